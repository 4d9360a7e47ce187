package com.telrator.common.soa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a parameter of a REST service method to a column: its name, and optionally the path and
 * type of the resource that holds it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Projection {

  String name();

  String path() default "";

  String type() default "";
}
