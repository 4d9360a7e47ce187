package com.telrator.server.services;

/**
 * Holds the method signature mapping used to dispatch calls received
 * from a Web Service.
 *
 */
public class ProcedureDispatch {
    private MethodSignatureMapping msMapping;
    
    /**
     * The mapping is kept as given, so later changes to it are seen here.
     */
    public ProcedureDispatch(MethodSignatureMapping msMapping){
        this.msMapping = msMapping;
    }
    
    public void dispatch(){
    }
}
