package com.telrator.common.security.annotation;

import com.telrator.common.security.UserRight;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The rights the session user needs to call a method of a SecureApi class. A method that needs
 * no session may require no rights.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiredRights {

  UserRight[] value() default {};

  boolean sessionRequired() default true;
}
