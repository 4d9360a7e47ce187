package com.telrator.common.soa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Asks for the messages of a service to be validated against its WSDL schema, in one direction or
 * both.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface CisSchemaValidation {

  Direction value() default Direction.BOTH;

  enum Direction {
    INPUT, OUTPUT, BOTH
  }
}
