package com.telrator.server.api.runtime.util;

import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

  /**
   * Takes no inputs and returns no outputs. It clears credentials only on the calling request's
   * session.
   */
  public class ClearAllDataSourceCredentialsProcedure extends AbstractBuiltInProcedure {

    /**
     ** getPath - get the path to this procedure.
     ** 
     ** @return the path to this procedure.
     */
      public String getPath() {
          return "/lib/util/ClearAllDataSourceCredentials"; //$NON-NLS-1$     // full path of ClearAllDataSourceCredentials
      }

    /**
     ** getBuiltInProcedureInfo - get the info about this procedure.
     ** 
     ** @return the info about this procedure.
     */
    @Override
      public BuiltInProcedureInfo getBuiltInProcedureInfo() {
          BuiltInProcedureInfo bpInfo = createInfo("ClearAllDataSourceCredentials", 3); //$NON-NLS-1$

          return bpInfo;
      }
    
    /**
     ** invokeInternal - invoke this procedure.
     ** 
     ** @param request    - the request
     ** @param tcontext   - the transaction context
     ** @param args       - the input values
     ** @param outValues  - the output values
     ** 
     ** @return             - the result value
     */
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // Any argument or output slot is treated as a type error.
        if (args.length != 0 || outValues.length != 0) throwBadArgumentTypeException();

        request.getSession().clearAllCredentials();

        return 0;
    }

}
