package com.telrator.server.api;

import com.telrator.common.api.ApiException;
import com.telrator.common.logging.Logger;
import com.telrator.common.script.ScriptException;
import com.telrator.data.Value;
import com.telrator.server.repository.RepositoryAuthException;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

/**
 * Base implementation for built-in procedure method implementation classes.
 */
public abstract class AbstractBuiltInProcedure implements BuiltInProcedure {

   static Logger logger = Logger.getLogger(AbstractBuiltInProcedure.class);
   final static AnnotationUtility ANNOTATION_UTIL = new AnnotationUtility("procedure.annotations");

   public AbstractBuiltInProcedure() {
   }

   /**
    * This class is always stateless. Subclasses of this class that need to be stateful
    * must override this method.
    */
   public boolean isStateful() {
      return false;
   }

   /**
    * This class is always not transaction cached. Subclasses of this class that need to be transaction
    * cached must override this method.
    */
   public boolean isTransactionCached() {
      return false;
   }

   /**
    * A name with no annotation gets the utility's "not found" text, not null.
    */
   protected BuiltInProcedureInfo createInfo(final String requestName, final int status) {
      final BuiltInProcedureInfo bpInfo = new BuiltInProcedureInfo();
      bpInfo.setName(requestName);
      bpInfo.setState(status);
      bpInfo.setAnnotation(getAnnotation(requestName));
      return bpInfo;
   }

   /**
    * {@inheritDoc BuiltInProcedure#initialize()}
    */
   public void initialize() {
      // Stateful subclasses must override this without calling super, because this check throws
      // for them.
      if (isStateful()) {
         throw new IllegalStateException("cannot call initialize on stateless procedure");
      }
      // No need to do anything in this implementation.
   }

   /**
    * {@inheritDoc BuiltInProcedure#cancel()}
    */
   public void cancel() {
      if (isStateful()) {
         throw new IllegalStateException("cannot call cancel on stateless procedure");
      }
      // No need to do anything in this implementation.
   }

   /**
    * {@inheritDoc BuiltInProcedure#close()}
    */
   public void close() {
      if (isStateful()) {
         throw new IllegalStateException("cannot call close on stateless procedure");
      }
      // No need to do anything in this implementation.
   }

   /**
    * {@inheritDoc BuiltInProcedure#clone()}
    */
   public Object clone() {
      // Always throws; subclasses that need copies must override.
      throw new IllegalStateException("Clone not supported for this procedure " + this);
   }

   /**
    * The fixed-length cut assumes the class lives under com.telrator.server. For example,
    * com.telrator.server.api.Foo logs as "api.Foo".
    */
   protected void procedureEntry() {
      if (logger.isDebug()) {
         logger.debug(getClass().getName().substring("com.telrator.server.".length()));
      }
   }

   /**
    * {@inheritDoc BuiltInProcedure#invoke(Request, TransactionContext, Value[], Value[])}
    */
   public final int invoke(final Request request, final TransactionContext tcontext,
                           final Value[] args, final Value[] outValues) {
      // Every RuntimeException from a subclass leaves as a ScriptException carrying this
      // procedure's path.
      try {
         procedureEntry();
         return invokeInternal(request, tcontext, args, outValues);
      } catch (RuntimeException e) {
         throwCorrectException(e);
         // Never reached, since throwCorrectException always throws. The return satisfies the
         // compiler.
         return 0;
      }
   }

   /**
    * Procedure implementation method, to be implemented by subclasses.
    */
   protected abstract int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues);

   /**
    * Return the path to the built-in function to be added to the script exception.
    *
    * @return a String containing the path to the script.
    */
   protected abstract String getPath();

   /**
    * Goes through invoke as category IllegalArgument and so is reported with code 1900027.
    */
   protected void throwBadArgumentTypeException() {
      final ApiException e = new ApiException("IllegalArgument", 9901209);
      throw e;
   }

   /**
    * Maps an ApiException category to a script error code. An unknown category, and any other
    * exception type, gets 1900011. Every branch throws, so this never returns normally.
    */
   protected void throwCorrectException(final RuntimeException e) {
      if (e instanceof ApiException) {
         final String category = ((ApiException) e).getCategory();
         if ("DuplicateName".equals(category)) {
            throwScriptException(e, 1900029);
         } else if ("IllegalArgument".equals(category)) {
            throwScriptException(e, 1900027);
         } else if ("IllegalState".equals(category)) {
            throwScriptException(e, 1900030);
         } else if ("NotAllowed".equals(category)) {
            throwScriptException(e, 1900031);
         } else if ("NotFound".equals(category)) {
            throwScriptException(e, 1900032);
         } else if ("NotSupported".equals(category)) {
            throwScriptException(e, 1900033);
         } else if ("ProtocolError".equals(category)) {
            throwScriptException(e, 1900034);
         } else if ("Security".equals(category)) {
            throwScriptException(e, 1900026);
         } else if ("TransactionFailure".equals(category)) {
            throwScriptException(e, 1900035);
         } else {
            throwScriptException(e, 1900011);
         }
      } else if (e instanceof RepositoryAuthException) {
         // If auth failure, then won't be caught by above
         throwScriptException(e, 1900026);
      } else if (e instanceof UnsupportedOperationException) {
         throwScriptException(e, 1900033);
      } else {
         throw new ScriptException(e, 1900011, e.getMessage(), "\n  at " + this.getPath());
      }
   }

   /**
    * The path is appended as "\n  at <path>" so script errors show where they came from.
    */
   private void throwScriptException(final RuntimeException e, final int code) {
      throw new ScriptException(e, code, e.getMessage(), "\n  at " + this.getPath());
   }

   /**
    * All subclasses share one lazily loaded annotations file.
    */
   public static String getAnnotation(final String request) {
      return ANNOTATION_UTIL.getAnnotation(request);
   }
}
