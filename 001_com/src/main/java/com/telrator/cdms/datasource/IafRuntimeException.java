/*
 * Unchecked exception whose superclass receives a module name, cause, code and argument array in
 * that order. The public constructors fix the module to data and pack zero to three loose
 * arguments into a new array, so more arguments need the protected form from a subclass. Forms
 * without a cause pass null for it.
 */
package com.telrator.cdms.datasource;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;

public class IafRuntimeException extends CompositeRuntimeException
{
    static Logger logger = Logger.getLogger(IafRuntimeException.class.getName());


    /** The module name of the IAF module */
    public static final String IAF_MODULE_NAME = "data" ;

    /**
     * Only this form lets a subclass choose the module name.
     */
    protected IafRuntimeException(String module, Throwable cause, int code, Object[] args) {
        super(module, cause, code, args);
    }

    public IafRuntimeException(int code) {
        super(IAF_MODULE_NAME, null, code, new Object[0]);
    }

    public IafRuntimeException(int code, Object arg1) {
        super(IAF_MODULE_NAME, null, code, new Object[]{arg1});
    }

    public IafRuntimeException(int code, Object arg1, Object arg2) {
        super(IAF_MODULE_NAME, null, code, new Object[]{arg1, arg2});
    }

    public IafRuntimeException(int code, Object arg1, Object arg2, Object arg3) {
        super(IAF_MODULE_NAME, null, code, new Object[]{arg1, arg2, arg3});
    }

    public IafRuntimeException(Throwable cause, int code) {
        super(IAF_MODULE_NAME, cause, code, new Object[0]);
    }

    public IafRuntimeException(Throwable cause, int code, Object arg1) {
        super(IAF_MODULE_NAME, cause, code, new Object[]{arg1});
    }

    public IafRuntimeException(Throwable cause, int code, Object arg1, Object arg2) {
        super(IAF_MODULE_NAME, cause, code, new Object[]{arg1, arg2});
    }

    public IafRuntimeException(Throwable cause, int code, Object arg1, Object arg2, Object arg3) {
        super(IAF_MODULE_NAME, cause, code, new Object[]{arg1, arg2, arg3});
    }

    public IafRuntimeException(Throwable cause) {
        // With only a cause, the code is -1 and the argument array is empty.
        super(IAF_MODULE_NAME, cause, -1, new Object[0]);
    }
}
