package com.telrator.common.jmx.mbean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the methods of a management bean only for callers with the rights the method requires.
 */
public interface IAuthorizedMethodInvoker {

  /** Throws when the current caller may not call the method. */
  void authorize(Method method);

  /** Authorizes, then calls the method on the object. */
  Object invoke(Method method, Object object, Object... args) throws InvocationTargetException, IllegalAccessException;
}
