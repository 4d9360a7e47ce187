package com.telrator.server.customproc;

import com.telrator.cdms.datasource.AbstractConnection;
import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.IafException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.extension.CustomProcedure;
import com.telrator.extension.CustomProcedureException;
import com.telrator.server.customproc.cvt.ProcedureReference2ProcedureRequest;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.sql.SQLException;

public class CustomProcConnection extends AbstractConnection
{
    private static final Logger logger = Logger.getLogger(CustomProcConnection.class.getName());

    /*
     * Constructors
     */

    public CustomProcConnection(DataSource dataSource, TransactionContext tcontext)
            throws IafException
    {
        super(dataSource, tcontext);
    }

    public ProcedureRequest call(Request parentRequest, TransactionContext tcontext,
            int dataSourceId, boolean isInternal, Path procedurePath, Procedure procedure)
            throws IafException
    {
        if (logger.isDebug()) {
            logger.debug("Load custom proc '" + procedure.getName() + "'");
        }

        // The procedure must belong to this connection's data source. A mismatch is refused, with
        // both ids, before any class is loaded.
        if (procedure.getDatasourceId() != ds.getId()) {
            throw new IafException(2950000, new Object[] {
                    procedure.getDatasourceId(),
                    ds.getId() });
        }

        ClassLoader classLoader;

        try {
            // ds must be a CustomProcDataSource. Its loader is cached per data source id, so
            // repeated calls reuse one loader.
            classLoader = ((CustomProcDataSource) ds).getClassLoader();
        } catch (DataSourceException ex) {
            throw new IafException(ex);
        }
        
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        // The context loader is switched during loading and again during instantiation, so static
        // initializers and the constructor see the procedure's loader. Each step restores the
        // caller's loader in finally.
        Thread.currentThread().setContextClassLoader(classLoader);

        String className = (String) procedure.getAttribute("className");
        Class procClass;

        try {
            procClass = classLoader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            throw new IafException(2950001, new Object[] { className }, ex);
        } finally {
            Thread.currentThread().setContextClassLoader(ccl); 
        }
        
        Thread.currentThread().setContextClassLoader(classLoader);

        CustomProcedure proc;

        try {
            proc = (CustomProcedure) procClass.newInstance();
        } catch (InstantiationException ex) {
            throw new IafException(ex);
        } catch (IllegalAccessException ex) {
            throw new IafException(ex);
        } finally {
            Thread.currentThread().setContextClassLoader(ccl);        
        }

        // Wrapping before initialize means initialize and every later call through the returned
        // request also run under the procedure's loader.
        proc = new CustomProcCCLDecorator(proc);
        
        /*
         * Runtime failures while resolving the procedure path are reported
         * through cprocEx as CompositeRuntimeExceptions.
         */
        String procName;
        try {
            procName = procedure.getPath().toString();
        } catch (RuntimeException ex) {
        	// Both RuntimeException and Error are caught, so a failure here reaches the caller as
        	// a CompositeRuntimeException tagged with the class name.
        	throw cprocEx(1900001, className, ex);
        } catch (Error ex) {
        	throw cprocEx(1900001, className, ex);
        }

        ExecutionEnvironmentImpl ee =
                new ExecutionEnvironmentImpl(
                        null,
                        procName,
                        procedure.getHookPosition()-1,
                        tcontext.getSession(), tcontext);

        try {
            proc.initialize(ee);
        } catch (CustomProcedureException ex) {
            throw new IafException(ex);
        } catch (SQLException ex) {
            throw new IafException(ex);
        }

        return new ProcedureReference2ProcedureRequest(
                parentRequest,
                tcontext,
                dataSourceId,
                isInternal,
                proc,
                procedurePath,
                procedure,
                ee);
    }
    
    /**
     * If the cause of the given throwable is already a CompositeRuntimeException,
     * returns that cause. Otherwise throws a new CompositeRuntimeException
     * wrapping the throwable.
     * 
     * @param code
     * @param procName
     * @param t
     * @return the existing CompositeRuntimeException cause
     */
    public static CompositeRuntimeException cprocEx(int code, String procName, Throwable t)
    {
        // A cause that is already a CompositeRuntimeException is passed through so it is not
        // nested twice. Callers throw whatever comes back, so both paths end in a throw.
        if (t.getCause() instanceof CompositeRuntimeException) {
            return (CompositeRuntimeException) t.getCause();
        }
        CompositeRuntimeException cre =  new CompositeRuntimeException("cproc",
        		t, code, new Object []{procName, t.getMessage(), t.getClass().getName()});
        throw cre;
    }
}
