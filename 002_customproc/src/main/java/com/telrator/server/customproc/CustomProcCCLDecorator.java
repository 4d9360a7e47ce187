package com.telrator.server.customproc;

import com.telrator.extension.CustomProcedure;
import com.telrator.extension.CustomProcedureException;
import com.telrator.extension.ExecutionEnvironment;
import com.telrator.extension.ParameterInfo;

import java.sql.SQLException;

/**
 * This class modifies the current classloader while the custom java procedure is executing.  This way
 * resources used by it are coming from the expected location.
 *
 */
public class CustomProcCCLDecorator implements CustomProcedure
{
    /**
     * The wrapped procedure. Every call on this decorator goes to it with the thread context class
     * loader switched to the loader that defined its class.
     */
    private CustomProcedure customProc;

    public CustomProcCCLDecorator(CustomProcedure customProc)
    {
        this.customProc = customProc;
    }

    /**
     *
     * @return customProc
     */
    public CustomProcedure getDelegate()
    {
        // Returns the unwrapped procedure. Calls made on it directly run under whatever context
        // class loader the caller has.
        return customProc;
    }

    public void initialize(ExecutionEnvironment qenv) throws CustomProcedureException, SQLException 
    {
        // Saves the caller's loader so it can be put back. It may be null and is restored as is.
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(customProc.getClass().getClassLoader());

        try {
            customProc.initialize(qenv);
        } finally {
            // Restoring in finally keeps the caller's loader in place even when initialize throws.
            // Otherwise a reused server thread would keep the procedure's loader for later,
            // unrelated work.
            Thread.currentThread().setContextClassLoader(ccl);               
        }
    }

    public String getName()
    {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        // The same swap and restore wraps every delegated method, simple getters included, since
        // any of them may look up classes or resources through the context loader.
        Thread.currentThread().setContextClassLoader(customProc.getClass().getClassLoader());        
        try {
            return customProc.getName();
        } finally {            
            Thread.currentThread().setContextClassLoader(ccl);           
        }
    }

    public String getDescription()
    {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(customProc.getClass().getClassLoader());

        try {
            return customProc.getDescription();
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);                
        }
    }

    /**
     *
     * @return can commit
     */
    public boolean canCommit()
    {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(customProc.getClass().getClassLoader());                
        try {
            return customProc.canCommit();
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);            
        }
    }

    public void commit() throws CustomProcedureException, SQLException 
    {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(customProc.getClass().getClassLoader());
        
        try {
            customProc.commit();
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);                         
        }
    }

    public void rollback() throws CustomProcedureException, SQLException 
    {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(customProc.getClass().getClassLoader());
        
        try {
            customProc.rollback();
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);
        }
    }

    /**
     *
     * @return can compensate
     */
    public boolean canCompensate()
    {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(customProc.getClass().getClassLoader());

        try {
            return customProc.canCompensate();
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);
        }
    }

    public void compensate(ExecutionEnvironment qenv) throws CustomProcedureException, SQLException 
    {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(customProc.getClass().getClassLoader());
        
        try {
            customProc.compensate(qenv);        
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);        
        }
    }

    /**
     *
     * @return parameter info
     */
    public ParameterInfo[] getParameterInfo()
    {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(customProc.getClass().getClassLoader());
        
        try {
            return customProc.getParameterInfo();
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);
        }
    }

    public void invoke(Object[] inputValues) throws CustomProcedureException, SQLException 
    {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(customProc.getClass().getClassLoader());
        
        try {
            // invoke is where the procedure does its work, so anything it loads by name here
            // resolves through the loader that defined the procedure class.
            customProc.invoke(inputValues);
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);        
        }
    }

    /**
     *
     * @return num affected rows
     */
    public int getNumAffectedRows() throws CustomProcedureException, SQLException 
    {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(customProc.getClass().getClassLoader());
        
        try {
            return customProc.getNumAffectedRows();
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);               
        }
    }

    /**
     *
     * @return output values
     */
    public Object[] getOutputValues() throws CustomProcedureException, SQLException 
    {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(customProc.getClass().getClassLoader());
        
        try {
            return customProc.getOutputValues();
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);        
        }
    }

    public void close() throws CustomProcedureException, SQLException 
    {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(customProc.getClass().getClassLoader());

        try {
            customProc.close();
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);      
        }
    }
}
