/*
 * Defines the repository module's runtime exception, which pairs an error code with up to three
 * message arguments, an optional cause and the module name, and takes its messages from the
 * repository resource bundle.
 */
package com.telrator.server.repository;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.ResourceBundleFactory;

////////////////////////////////////////////////////////////////////////////
//
// module : repository
// source : RepositoryException.java
//
////////////////////////////////////////////////////////////////////////////
public class RepositoryException extends CompositeRuntimeException
{
   /**
    * Passed to every superclass constructor so all codes belong to this module.
    */
   public static final String MODULE_NAME = "repository";

   /**
    * Overloads without a cause pack the given arguments, in order, into an argument array; none
    * passes an empty array.
    */
   public RepositoryException(int code)
   {
      super(MODULE_NAME, code, new Object[0]);
   }

   public RepositoryException(int code, Object arg1)
   {
      super(MODULE_NAME, code, new Object[] {arg1});
   }

   public RepositoryException(int code, Object arg1, Object arg2)
   {
      super(MODULE_NAME, code, new Object[] {arg1, arg2});
   }

   public RepositoryException(int code, Object arg1, Object arg2, Object arg3)
   {
      super(MODULE_NAME, code, new Object[] {arg1, arg2, arg3});
   }

   public RepositoryException(Throwable cause, int code)
   {
      super(MODULE_NAME, cause, code, new Object[0]);
   }

   public RepositoryException(Throwable cause, int code, Object arg1)
   {
      super(MODULE_NAME, cause, code, new Object[] {arg1});
   }

   public RepositoryException(Throwable cause, int code, Object arg1, Object arg2)
   {
      super(MODULE_NAME, cause, code, new Object[] {arg1, arg2});
   }

   public RepositoryException(Throwable cause, int code, Object arg1, Object arg2, Object arg3)
   {
      super(MODULE_NAME, cause, code, new Object[] {arg1, arg2, arg3});
   }

   /**
    * Takes a prebuilt argument array for more than three arguments.
    */
   public RepositoryException(Throwable cause, int code, Object[] args)
   {
      super(MODULE_NAME, cause, code, args);
   }

   /**
    * Wraps a cause with no code or arguments of its own.
    */
   public RepositoryException(Throwable cause)
   {
      super(MODULE_NAME, cause);
   }

   /**
    * Points message lookup for these codes at the repository bundle.
    */
   public ResourceBundleFactory getBundleFactory()
   {
      return RepositoryResources.getBundleParams();
   }
}
