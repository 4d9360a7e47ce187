/*
 * Runs a repository procedure as a "packaged query" against the data source. executePackagedQuery
 * checks the data source and connection, looks up the Procedure by id and gets its query text.
 * executeQuery then substitutes the input values and fetches the rows. The hooks
 * introspectDataType, executeFetch, assertConnectionInitialized and getQueryStatement throw error
 * 2900001 here, so a subclass must override them for this path to succeed. metaInfo is filled
 * lazily by getMetaInfo and passed to the substitution utilities. executeQuery reads the field
 * directly, so it is still null unless getMetaInfo ran earlier. Most failures mark the request
 * failed through updateFailedRequest before they propagate.
 */
package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.util.PkgQueryUtil;
import com.telrator.cdms.datasource.util.PkgQueryUtil2;
import com.telrator.cdms.datasource.util.mgmtconsole.DataSourceRequest;
import com.telrator.common.logging.Logger;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.TransactionContext;

public abstract class AbstractConnectionWithPackagedQueryImpl extends AbstractConnection {
	private static Logger logger = Logger.getLogger(AbstractConnectionWithPackagedQueryImpl.class);
	
    /**
     * Cached capabilities. getMetaInfo fills this field, and it stays null until that method is
     * called.
     */
    protected Capabilities metaInfo;

    public AbstractConnectionWithPackagedQueryImpl(DataSource dataSource, TransactionContext tcontext)
    {
        super(dataSource, tcontext);
    }

    @Override
    public TableCursor executePackagedQuery(final int procedureId, final Value[] inValues, final boolean testResult) throws IafException {
        // The request record is created first, so a failure in any of the checks below can be
        // recorded against it.
        DataSourceRequest req = createRequest((byte) 1);
        Procedure proc;
        String queryText;
        try {
            checkDataSourceState(req);
            assertConnectionInitialized();
            proc = getProcedure(procedureId);
            queryText = getQueryStatement(proc);
        } catch (IafException e) {
            updateFailedRequest(req);
            throw e;
        }
        // A null query text means the procedure is not a packaged query. This case is reported as
        // an unchecked IllegalArgumentException rather than an IafException, after the request has
        // been marked failed.
        if (queryText == null) {
            updateFailedRequest(req);
            throw new IllegalArgumentException(proc.getName() + " is not valid packaged query");
        }

        return executeQuery(proc, queryText, inValues, req, testResult);
    }

    /**
     * Resolves the id through the transaction's repository connection and casts the result to
     * Procedure. A missing resource raises error 2911043, which carries the requested id.
     */
    private Procedure getProcedure(final int procedureId) throws IafException {

        Procedure proc = null;
        RepositoryConnection reposConn = getTransactionContext().getRepositoryConnection();
        proc = (Procedure)reposConn.getResource(procedureId);
        if (proc == null) {
            throw new IafException(2911043, new Object[] { new Integer(procedureId) });
        }
        return proc;
    }

    private TableCursor executeQuery(final Procedure procedure, final String queryText, final Value[] inValues,
                                           final DataSourceRequest req, final boolean testResult)
	throws IafException {
    
        // This check sits outside the try, so if the connection is closed its exception is not
        // wrapped and the request is not marked failed.
        checkClosed();

        String fetchStr = queryText;

        // Keep track of the request
        req.setRequestString(queryText);
        // The incoming byte count is taken as the character length of the raw text, before any
        // substitution.
        req.incrBytesIn(queryText.length());

        try {
            // The input values are validated before any statement is executed, so rejected input
            // runs nothing.
            PkgQueryUtil.validateExternalSqlInput(inValues);
            
            // A query text starting with "<version 2>" is split into several statements:
            // all but the last are executed first, the last one is fetched.
            
            if (queryText.startsWith("<version 2>")) {
                String[] queryList = PkgQueryUtil2.formatQuery(queryText, inValues, metaInfo);
                // The last element is the statement that gets fetched. With three statements, the
                // first two go through execute in order and the third is passed to executeFetch.
                fetchStr = queryList[queryList.length-1];
                
                if (logger.isDebug()) logger.debug("Final statement: " + fetchStr);
                
                // Run all of the statements up to the last one
                
                for (int i = 0; i < queryList.length-1; i++) {
                    if (logger.isDebug()) logger.debug("Executing statement: " + queryList[i]);
                    execute(queryList[i]);
                }
            }
            else {
                // If we just have one query then perform the variable substitution on it
                fetchStr = PkgQueryUtil.performVariableSubstitution(inValues, queryText, metaInfo);
            }

            // No declared column info (or a test run), so introspect
            RecordDataType type = getQueryDataType(procedure);
            // A test run always introspects the fetch statement, even when the procedure declares
            // a row type.
            if (testResult || type == null) {
                type = introspectDataType(fetchStr);
            }

            return executeFetch(fetchStr, type, req);

        } catch (Exception e) {
        	updateFailedRequest(req);
            throw new IafException(e);
        }
    }

    /**
     * Returns the declared row type only when the output signature has exactly one element, that
     * element is a table, and it has at least one column. Two outputs, a non-table output or an
     * empty table all yield null.
     */
    protected RecordDataType getQueryDataType(final Procedure proc) throws IafException {
        checkClosed();

        RecordDataType sig = proc.getSignatureDataType().getOutputType();

        if (sig.getNumElements() == 1 && sig.getElementType(0).isTable() && ((RecordDataType)sig.getElementType(0)).getNumElements() != 0) 
	{
            return (RecordDataType)sig.getElementType(0);
        }
        return null;
    }
    
    /**
     * Fetches the capabilities once from the data source and caches them. A DataSourceException is
     * wrapped in an IafException.
     */
    public Capabilities getMetaInfo() throws IafException {
        if (metaInfo != null) 
	    return metaInfo;

        try {
            metaInfo = ds.getMetaInfo(tcontext);    
        } catch (DataSourceException e) {
            throw new IafException(e);
        }
        return metaInfo;
    }

    /**
     * Each default hook throws error 2900001 carrying its own qualified signature, so the error
     * names the method a subclass failed to override.
     */
    protected RecordDataType introspectDataType(final String queryText) throws Exception {
        throw new IafException( 2900001, new Object[]{ getClass().getName() + ".introspectDataType(String)" } );
    }

    public TableCursor executeFetch(final String fetchQuery, final RecordDataType dataType, final DataSourceRequest req) throws IafException {
        throw new IafException( 2900001, new Object[]{ getClass().getName() + ".executeFetch(String, RecordDataType, DataSourceRequest)" } );
    }

    public void assertConnectionInitialized() throws IafException {
        throw new IafException( 2900001, new Object[]{ getClass().getName() + ".assertConnectionInitialized()" } );
    }

    protected String getQueryStatement(final Procedure procedure) throws IafException {
        throw new IafException( 2900001, new Object[]{ getClass().getName() + ".getQueryStatement(Procedure)" } );
    }
}
