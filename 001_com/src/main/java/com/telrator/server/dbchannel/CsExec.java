/*
 * Serves a database channel's statement calls: running SQL text or prepared statements, invoking
 * stored procedures written as JDBC-style call escapes, preparing statements, describing
 * parameters, and a health ping. Each entry point picks a transaction. With autoCommit set it
 * creates a fresh auto-commit transaction, otherwise it uses the session's own, and on a
 * RuntimeException or Error it rolls back only the auto-commit one before rethrowing. A procedure
 * call runs parseCall, findProcedure, insertOutputCursorParams (when the session does not register
 * output cursors), getInputParams, invoke, getOutputArray and removeOutputCursorIndicies in that
 * order; the cursor helpers work as a pair, one shifting client positional input keys up and the
 * other shifting output keys back down. Arguments travel as flat arrays of key/value pairs, where
 * a key is an Integer placeholder ordinal or a parameter name.
 */
package com.telrator.server.dbchannel;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.coder.JavaObjectCoder;
import com.telrator.server.dbchannel.resources.DbChannelMessageKeys;
import com.telrator.server.qe.QEPreparedStatement;
import com.telrator.server.qe.QueryEngine;
import com.telrator.server.repository.Catalog;
import com.telrator.server.repository.CommitProgressInfo;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Relational;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Schema;
import com.telrator.server.request.HookSqlRequest;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import cs.jdbc.driver.protocol.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Instances carry no fields of their own; the only shared state is the static logger, two config
 * values and the sub-id counter, so one instance can serve many sessions.
 */
public class CsExec implements DbChannelMessageKeys {
    private static Logger logger = new ServerLogger(CsExec.class);

    /**
     * ping2 treats pingIntervalCv as seconds, multiplying it by 1000 before comparing it with
     * millisecond timestamps.
     */
    private static final ConfigValue
        pingIntervalCv = ConfigValue.get( "/server/config/monitor/pingInterval"),
        queueSize = ConfigValue.get("/server/jdbc/performance/dbchannelQueueSize");

    /**
     * Runs literal SQL text by delegating to the static overload with no prepared statement and no
     * input values.
     */
    public CsResult exec(CsSession session, boolean autoCommit, String sql, long bytesRead, int maxRows) {
        return exec(session, autoCommit, sql, null, null, bytesRead, maxRows);
    }

    /**
     * Builds a request from either SQL text or a prepared statement, records the bytes read and
     * the row limit, executes it and wraps it in a CsResult; the auto-commit transaction is rolled
     * back on failure but is not committed here.
     */
    static CsResult exec(CsSession session, boolean autoCommit, String sql, QEPreparedStatement qeps, Value[] inputValues, long bytesRead, int maxRows) {
        TransactionContext tcontext;
        SqlRequest request = null;
        CsResult csResult = null;
        if (autoCommit) {
            tcontext = TransactionManager.createTransaction(session.getServerSession(), TransactionContext.TXN_MODE_AUTO_COMMIT, 0);
        } else {
            tcontext = session.getTransactionContext();
        }
        try {
            if (sql != null) {
                // SQL text takes precedence: when sql is non-null, qeps and inputValues are not
                // used to build the request.
                request = getRequestMgr().createSqlRequestWithHooks( tcontext, Integer.MIN_VALUE, sql);
            } else {
                request = getRequestMgr().createPreparedSqlRequest(tcontext, qeps, inputValues);
            }
            request.incrementBytesIn(bytesRead);
            request.setMaxRows(maxRows);

            if( logger.isDebugEnabled() ) {
                if( request != null ) {
                    long txnId = -1;
                    if( request.getTransactionContext() != null )
                        txnId = request.getTransactionContext().getId();
                    String sqlSource = request.getSourceCode();
                    long reqId = -1;
                    // For a hook-wrapped request, the logged id is that of the wrapped inner
                    // request rather than the wrapper.
                    if( request instanceof HookSqlRequest )
                        reqId = ((HookSqlRequest)request).getRequest().getRequestId();
                    else
                        reqId = request.getRequestId();

                    logger.debug( "CsExec [Thread_Name="+ Thread.currentThread().getName() +
                                      " Transcation_Id="+ txnId +
                                      " Request_Id=" + reqId +
                                      " SQL_Text="+ sqlSource + " ]");
                }
            }

            request.execute();
            csResult = new CsResult( request, qeps );
        } catch (final RuntimeException ex) {
            if (autoCommit) {
                try { tcontext.rollback(); } catch (Throwable t) {}
            }
            throw ex;
        } catch (final Error ex) {
            if (autoCommit) {
                try { tcontext.rollback(); } catch (Throwable t) {}
            }
            throw ex;
        }

        // On success the auto-commit transaction is handed to the result inside a
        // TransactionContextRef with a null procedure request, rather than being committed by this
        // method.
        if( autoCommit ) {
            csResult.setTransactionContextRef( new TransactionContextRef(tcontext, null) );
        }
        
        return csResult;
        }

    /**
     * Invokes a stored procedure from a call escape and returns the output pairs, led by the
     * affected-row count; on failure it closes the procedure request with status 8 and rolls back
     * an auto-commit transaction.
     */
    public Object[] call( ServerChannelConnection connection, CsSession session, String requestId, boolean autoCommit, String sql, Object[] inputArray, Object[] outputTypes, long bytesRead ) {
        Object[] outputArray;
        ProcedureRequest procRequest = null;

        // Parsing happens before any transaction is created, so a syntax error leaves nothing to
        // roll back.
        ParseInfo parseInfo = parseCall(sql);

        TransactionContext tcontext;
        if (autoCommit) {
            tcontext = TransactionManager.createTransaction(session.getServerSession(), TransactionContext.TXN_MODE_AUTO_COMMIT, 0);
        } else {
            tcontext = session.getTransactionContext();
        }

        try {
            Path path = null;
            // A fully qualified name is accepted only when the server session has no data source
            // (id -1); otherwise error 1918020 is thrown with the path.
            if (parseInfo.hasFullName()) {
                path = new Path(Path.ROOT, parseInfo.getFullName());
                if (session.getServerSession().getDataSourceId() != -1) {
                    throw new DbchannelRuntimeException( "1918020", path.toString());
                }
            } else {
                // Resolution uses the data-source id without test mode, whereas the
                // fully-qualified check above uses the server session's own id.
                path = findProcedure( session.getDataSourceIdSansTestMode(), parseInfo, tcontext );
            }
            procRequest = getRequestMgr().createProcedureRequestWithHooks( tcontext, Integer.MIN_VALUE,  path);
            procRequest.incrementBytesIn(bytesRead);

            Procedure proc = procRequest.getProcedure();
            // When the client does not register output cursors, placeholders for cursor outputs
            // are added to the parsed arguments and the client's positional input keys are shifted
            // to match.
            if (!session.getRegisterOutputCursors())
                parseInfo = insertOutputCursorParams(parseInfo, inputArray, proc);
            Value[] inputParams = getInputParams(inputArray, outputTypes, parseInfo, proc);
            procRequest.invoke(inputParams);
            Value[] outputValues = procRequest.getOutputValues();
            // The auto-commit transaction is passed on so getOutputArray can hand it to any cursor
            // results it creates.
            outputArray = getOutputArray(connection, session, tcontext, autoCommit, requestId, outputTypes, outputValues, procRequest.getNumRowsAffected(), parseInfo, procRequest);
            // Undoes the key shift made for the inserted cursor placeholders and hides the cursor
            // entries from a client that never asked for them.
            if (!session.getRegisterOutputCursors())
                removeOutputCursorIndicies(outputArray);
        } catch (final RuntimeException ex) {
            if (procRequest != null) {
                try { procRequest.close( 8); } catch (final Throwable t) {logger.debug(t);}
            }
            if (autoCommit) {
                try { tcontext.rollback(); } catch (Throwable t) {}
            }
            throw ex;
        } catch (final Error ex) {
            if (procRequest != null) {
                try { procRequest.close( 8); } catch (final Throwable t) {logger.debug(t);}
            }
            if (autoCommit) {
                try { tcontext.rollback(); } catch (Throwable t) {}
            }
            throw ex;
        }

        return outputArray;
    }

    // parameter directions: 1 = in, 2 = in/out, 4 and 8 = output only
    private ParseInfo insertOutputCursorParams(ParseInfo parseInfo, Object[] inputArray, Procedure proc) {
        int outputCursorCount = 0;
        for (int i=0; i<proc.getNumParameters(); i++) {
            switch (proc.getParameter(i).getDirection()) {
                case 2:
                case 4:
                case 8:
                    if (isCursorType(proc.getParameter(i).getDataType().getBaseType(), proc.getParameter(i).getDataType().getSubType()))
                        outputCursorCount++;
                    break;
            }
        }

        int numParams = proc.getNumParameters();
        Value[] oldArgs = parseInfo.getArgs();

        // Reports the expected count without cursors against what was parsed, e.g. 3 parameters
        // with 1 cursor and 3 args gives expected 2, got 3.
        if ((oldArgs.length+outputCursorCount) != numParams)
            throw new DbchannelRuntimeException( "1918024", parseInfo.getProcedure(), Integer.toString(numParams-outputCursorCount), Integer.toString(oldArgs.length));

        // With no cursor outputs the same ParseInfo is returned and inputArray is left untouched.
        if (outputCursorCount == 0)
            return parseInfo;

        Value[] newArgs = new Value[numParams];
        int oldArgIndex = 0;

        int[] outputCursorIndicies = new int[outputCursorCount];
        int outputCursorIndex = 0;

        // Parameters with any direction other than 1, 2, 4 or 8 would get no entry here, leaving
        // their slot null.
        for (int i=0; i<proc.getNumParameters(); i++) {
            switch (proc.getParameter(i).getDirection()) {
                case 1:
                    newArgs[i] = oldArgs[oldArgIndex++];
                    break;
                case 2:
                case 4:
                case 8:
                    if (isCursorType(proc.getParameter(i).getDataType().getBaseType(), proc.getParameter(i).getDataType().getSubType())) {
                        newArgs[i] = null;
                        outputCursorIndicies[outputCursorIndex++] = i;
                    } else {
                        newArgs[i] = oldArgs[oldArgIndex++];
                    }
                    break;
            }
        }

        // Shifts each Integer input key by the number of cursor positions lying before it. Keys
        // are 1-based placeholder ordinals and cursor positions 0-based, so with a cursor at
        // position 0, key 1 meets 0 < 1, offset becomes 1, and the key becomes 2, matching the
        // ordinal getInputParams assigns after counting the inserted placeholder.
        if (inputArray != null) {
            for (int i=0; i<inputArray.length; i+=2) {
                if (inputArray[i] instanceof Integer) {
                    int index = ((Integer)inputArray[i]).intValue();

                    int offset = 0;
                    for (int j=0; j<outputCursorIndicies.length; j++) {
                        if (outputCursorIndicies[j] < index + offset) 
                            offset++;
                    }
                    if (offset > 0)
                        inputArray[i] = new Integer(index+offset);
                }
            }
        }

        // Returns a new ParseInfo so the caller's original is left unchanged.
        return new ParseInfo(parseInfo.getName(), newArgs, parseInfo.hasReturn());
    }

    /**
     * Walks output pairs in order. A pair whose value is a Request gets key -1 if positional, and
     * every later Integer key drops by the number of such pairs seen so far. Example: keys 0, 2
     * (Request), 3 become 0, -1, 2.
     */
    private void removeOutputCursorIndicies(Object[] outputArray) {
        int offset = 0;
        for (int i=0; i<outputArray.length; i+=2) {
            if (outputArray[i+1] instanceof Request) {
                if (outputArray[i] instanceof Integer) //If positional, make output cursor index invalid
                    outputArray[i] = new Integer(-1);
                offset++;
            } else if ((offset > 0) && (outputArray[i] instanceof Integer)) {
                outputArray[i] = new Integer(((Integer)outputArray[i]).intValue()-offset);
            }
        }
    }

    /**
     * Recognizes a cursor by base type alone for one base type, and by base type plus one of two
     * subtypes for another; used both to find cursor parameters and to route cursor output values.
     */
    private static boolean isCursorType(int baseType, int subType) {
        return  (baseType == 0x1001 || 
                (baseType == 0x1002 && (subType == 0x1081 || subType == 0x1085)));
    }

    /**
     * Holds a dotted procedure name split into its parts as filled by getProcedureName, plus the
     * text it came from.
     */
    class ProcName {
        String dataSource;
        String catalog;
        String schema;
        String procedure;
        String origProcedureName;

        /**
         * Complete only when all four parts are set; a two-part name leaves catalog null.
         */
        boolean isCompleteName() {
            return dataSource != null && catalog != null && schema != null && procedure != null;
        }

        /**
         * Appends catalog and schema only when present, e.g. data source "/ds", schema "s",
         * procedure "p" gives "/ds/s/p"; a null data source prints as "null".
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append(dataSource);
            buf.append('/');
            if (catalog != null) {
                buf.append(catalog);
                buf.append('/');
            }
            if (schema != null) {
                buf.append(schema);
                buf.append('/');
            }
            buf.append(procedure);
            return buf.toString();
        }
    }

    /**
     * Turns a parsed call into a repository path under the session's data source, first filling in
     * a missing catalog or schema by searching a relational container's metadata.
     */
    private Path findProcedure( int dataSourceId, ParseInfo info, TransactionContext tcontext ) {

        // no data source: the parsed path is used as is
        if( dataSourceId == -1 )
            return info.getPath();

        Container container = null;
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        DataSource ds;
        try {
            // A data source that cannot be loaded becomes error 1918048 with the cause kept.
            ds = DataSourceManager.Provider.getInstance().getDataSource(dataSourceId, repoConn);
        } catch (DataSourceException e) {
            throw new DbchannelRuntimeException( e, "1918048");
        }

        container = ds.getMetadata();
        // The search runs only when the parsed name lacks a catalog or schema and the metadata is
        // relational; otherwise the parsed path is appended unchanged.
        if( !info.hasCatalogAndSchema() && container instanceof Relational )
            findProcedure( (Relational)container, info );
        // The search writes the catalog and schema it finds into info, so info.getPath() is read
        // after it has run.
        Path p = new Path(container.getPath());
        return p.append(info.getPath());
    }

    /**
     * Shifts each dot-separated token in from the right, so the last token is the procedure, the
     * one before it the schema, the one before that the catalog. For "a.b.c.d", catalog is b,
     * schema c, procedure d, and "a" is dropped.
     */
    private ProcName getProcedureName(Container container, String partialProcedureName) {
        ProcName proc = new ProcName();
        proc.origProcedureName = partialProcedureName;
        proc.dataSource = container.getPath().toString();
        StringTokenizer st = new StringTokenizer(partialProcedureName, ".");
        while (st.hasMoreTokens()) {
            proc.catalog = proc.schema;
            proc.schema = proc.procedure;
            proc.procedure = st.nextToken();
        }
        // An input with no tokens, such as an empty string or only dots, leaves the procedure null
        // and fails with 1918018.
        if (proc.procedure == null) {
            throw new DbchannelRuntimeException( "1918018", partialProcedureName);
        }
        return proc;
    }

    /**
     * Searches three levels in turn, catalog/schema, then schema without catalog, then
     * unqualified, and fails with 1918019 as soon as a second match appears anywhere. With no
     * match at all, info is left unchanged.
     */
    private void findProcedure( Relational relational, ParseInfo info )
    {
        // search all catalogs for all schemas, looking for a matching proc
        boolean match = false;
        Catalog[] catalogs = relational.getCatalogs();
        for (int catIndex=0; catIndex<catalogs.length; catIndex++) {
            Catalog catalog = catalogs[catIndex];
            if (catalog != null) {
                Schema[] schemas;
                // With a schema given, only that schema is checked in each catalog; a catalog
                // lacking it yields null, which the loop skips.
                if( !info.hasSchema() )	{
                    schemas = catalog.getSchemas();
				} else {
                    schemas = new Schema[] { catalog.getSchema(info.getSchema()) };
				}
                for (int schemaIndex=0; schemaIndex<schemas.length; schemaIndex++) {
                    Schema schema = schemas[schemaIndex];
                    if (schema != null) {
                        if (schema.getProcedure(info.getProcedure()) != null) {
                            // A match found earlier, in this pass or another catalog, makes the
                            // name ambiguous to this search.
                            if (match) {
                                throw new DbchannelRuntimeException( "1918019", info.getProcedure());
                            }
                            // Storing the schema makes info.hasSchema() true, so the later passes
                            // look only at that schema name, and the unqualified pass is skipped.
                            info.setCatalog( catalog.getName() );
                            info.setSchema( schema.getName() );
                            match = true;
                        }
                    }
                }
            }
        }

        // search schemas (w/o catalog) for matching proc
        Schema[] schemas;
        if( !info.hasSchema() ) {
            schemas = relational.getSchemas();
        } else {
            schemas = new Schema[] { relational.getSchema(info.getSchema()) };
        }
        for (int schemaIndex=0; schemaIndex<schemas.length; schemaIndex++) {
            Schema schema = schemas[schemaIndex];
            if (schema != null) {
                if (schema.getProcedure(info.getProcedure()) != null) {
                    if (match) {
                        throw new DbchannelRuntimeException( "1918019", info.getProcedure());
                    }
                    info.setSchema( schema.getName() );
                    match = true;
                }
            }
        }

        // search unqualified of catalog and schema for matching proc
        if( !info.hasSchema() ) {
            // Reached only when no schema was given and none was found by the passes above.
            if (relational.getProcedure(info.getProcedure()) != null) {
                if (match) {
                    throw new DbchannelRuntimeException( "1918019", info.getProcedure());
                }
                match = true;
            }
        }
    }

    /**
     * Runs the call grammar over the SQL text and returns its parse result; either kind of parse
     * failure becomes 1906510 with the SQL's newlines turned into spaces so the message stays on
     * one line.
     */
    private static ParseInfo parseCall(String sql) {
        // String.getBytes() uses the platform default charset, so the lexer reads the text in that
        // encoding.
        ByteArrayInputStream is = new ByteArrayInputStream(sql.getBytes());
        CallLexer lexer = new CallLexer(new DataInputStream(is));
        CallParser parser = new CallParser(lexer);
        try {
            return parser.parse();
        } catch (RecognitionException ex) {
        	throw new DbchannelRuntimeException( ex, "1906510", sql.replaceAll("(?s)\\n", " "));
        } catch (TokenStreamException ex) {
        	throw new DbchannelRuntimeException( ex, "1906510", sql.replaceAll("(?s)\\n", " "));
        }
    }

    /**
     * Checks the client's input pairs against the procedure's placeholders and returns the input
     * values in parameter order, mixing literal arguments from the SQL with client values
     * converted to each parameter's type.
     */
    private static Value[] getInputParams(Object[] inputArray, Object[] outputTypes, ParseInfo parseInfo, Procedure proc) {
        Value[] parseParams = parseInfo.getArgs();
        
        // validate args count
        int paramLength = proc.getNumParameters();
        // Without inserted cursor placeholders, every parameter including cursor outputs must
        // appear in the call text, literally or as a placeholder.
        if (parseParams.length != paramLength) {
            throw new DbchannelRuntimeException( "1918021", parseInfo.getName(), Integer.toString(paramLength), Integer.toString(parseParams.length));
        }
        
        int inCount = 0;
        int outCount = 0;
        int direction = 0;
        for (int i=0; i<proc.getNumParameters(); i++) {
            direction = proc.getParameter(i).getDirection();
            if (parseParams[i] != null) {
            	
            	// this param was given in the original sql and may need to be cast
            	if( 1 == direction ) {
            		Parameter parameter = proc.getParameter(i);
            		// if types are not equal, then we will need to do some conversion
            		if( !parameter.getDataType().equals(parseParams[i].getDataType()) ) {
            			Value newValue = parameter.getDataType().createValue();
            			boolean compatible = DataTypeComparator.isAssignableFrom( parameter.getDataType(), parseParams[i].getDataType() )
            					|| DataTypeComparator.canImplicitlyCastTo( parseParams[i].getDataType(), parameter.getDataType() );
            					
            			// An incompatible literal is left with its parsed type rather than
            			// rejected here.
            			if( compatible ) {
            				newValue.copyFrom(parseParams[i]);
            				parseParams[i] = newValue;
            			}
            		} 
            	}
            } else {
	            // Each placeholder is counted by direction; an in/out placeholder counts once as
	            // input and once as output.
	            switch (direction) {
	            	case 1:
	            		inCount++;
	            		break;
	            	case 2:
	            		inCount++;
	            		outCount++;
	            		break;
	            	case 4:
	            	case 8:
	            		outCount++;
	            		break;
	            }
            }
        }

        // inputArray holds key/value pairs, so its length must be exactly twice the input count.
        // Example: placeholders for (in, in/out, out) give inCount 2, so 4 elements are required.
        if (inputArray.length != inCount*2)
        	throw new DbchannelRuntimeException( "1918022", parseInfo.getName(), Integer.toString(inCount), Integer.toString(inputArray.length/2));
        // Output types may cover fewer placeholders than exist; unrequested outputs are given
        // Types.OTHER later.
        if (outputTypes.length > outCount*2)
        	throw new DbchannelRuntimeException( "1918023", parseInfo.getName(), Integer.toString(outCount), Integer.toString(outputTypes.length/2));

        ArrayList inputList  = new ArrayList();
        HashMap inputMap = new HashMap();
        
        // A repeated key keeps only its last value, so a needed key can go missing and fail with
        // 1918025 even after the length check passed.
        for (int i=0; i<inputArray.length; i+=2) {
            inputMap.put(inputArray[i], inputArray[i+1]);
        }
        
        int inputParamIndex = 0;
        for (int infoIndex=0; infoIndex<proc.getNumParameters(); infoIndex++) {
            // The ordinal counts every placeholder in order, including output-only ones, and is
            // 1-based because it is raised before it is used.
            if (parseParams[infoIndex] == null) {
                inputParamIndex++;
            }
            direction = proc.getParameter(infoIndex).getDirection();
            if ((direction == 1) || (direction == 2)) {
                if (parseParams[infoIndex] != null) {
                    inputList.add(parseParams[infoIndex]);
                } else {
                    Object obj;
                    Integer inputParamKey = new Integer(inputParamIndex);
                    String inputParamName = proc.getParameter(infoIndex).getName();
                    // A positional key wins over a parameter-name key when both are present;
                    // either one is removed from the map once consumed.
                    if (inputMap.containsKey(inputParamKey)) {
                        obj = inputMap.remove(inputParamKey);
                    } else if (inputMap.containsKey(inputParamName)) {
                        obj = inputMap.remove(inputParamName);
                    } else {
                    	throw new DbchannelRuntimeException( "1918025", parseInfo.getName(), inputParamName, inputParamKey.toString());
                    }
                    try {
						// Conversion failures signalled by IllegalStateException are wrapped in
						// CompositeRuntimeException.
						inputList.add(JavaObjectCoder.javaObjectToValue(obj, proc.getParameter(infoIndex).getDataType()));
					} catch (IllegalStateException ex) {
						throw new CompositeRuntimeException(ex);
					}
                }
            }
        }

        // Any pair left unconsumed is an error; each leftover is listed as key -- value on its own
        // line in the message.
        if (inputMap.size() != 0) {
            StringBuffer buf = new StringBuffer();
            Iterator iter = inputMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                buf.append("   ");
                buf.append(entry.getKey().toString());
                buf.append(" -- ");
                buf.append(entry.getValue());
                buf.append('\n');
            }
            throw new DbchannelRuntimeException( "1918027", buf.toString());
        }

        return (Value[])inputList.toArray(new Value[inputList.size()]);
    }

    /**
     * Builds the output pairs: first (0, row count), then one pair per output-capable parameter,
     * converting each value to its requested JDBC type or wrapping a cursor as a Request. Outbound
     * bytes are charged to the procedure request as it goes.
     */
    private static Object[] getOutputArray(ServerChannelConnection connection, CsSession session, TransactionContext tcontext, boolean autoCommit, String requestId, Object[] outputTypes, Value[] outputValues, int numRowsAffected, ParseInfo parseInfo, ProcedureRequest procRequest) {
        Object[] outputArray;
        TransactionContextRef tcontextRef = null;
        // Stays 7 unless the loop finishes, so the finally block reports 6 only on success.
        int closeStatus = 7;
        int bytesOut = 0;
        // Fixed overhead plus the session id and decimal request id lengths; session id "abc" and
        // request id 42 give 6 + 3 + 1 + 2 + 2 = 14.
        bytesOut += 6 + session.getSessionId().length()+ 1 + Long.toString(procRequest.getRequestId()).length() + 2;
        try {
            // Each output value can satisfy at most one type pair, so more type pairs than values
            // fails with 1918023.
            if (outputTypes.length > outputValues.length*2)
            	throw new DbchannelRuntimeException( "1918023", parseInfo.getName(), Integer.toString(outputValues.length), Integer.toString(outputTypes.length/2));
            
            int direction = 0;
            Value[] parseParams = parseInfo.getArgs();
            HashMap outputMap = new HashMap();
            for (int i=0; i<outputTypes.length; i+=2) {
                outputMap.put(outputTypes[i], outputTypes[i+1]);
            }

            // One reference is shared by every cursor result and this method; the transaction is
            // attached only when it was created for auto-commit.
            tcontextRef = new TransactionContextRef( autoCommit ? tcontext : null, procRequest);

            // Two slots per output value plus two for the leading row-count pair.
            outputArray = new Object[2*(outputValues.length+1)];
            
            int outputIndex = 0;
            int outputParamIndex = 0;

            outputArray[outputIndex*2+0] = Integer.valueOf(0);
            outputArray[outputIndex*2+1] = Integer.valueOf(numRowsAffected);
            bytesOut += 10;
            outputIndex++;

            Procedure proc = procRequest.getProcedure();
            for (int infoIndex=0; infoIndex<proc.getNumParameters(); infoIndex++) {
                if (parseParams[infoIndex] == null) {
                    outputParamIndex++;
                }
                direction = proc.getParameter(infoIndex).getDirection();
                if ((direction == 4) || (direction == 2) || (direction == 8)) {
                    Object key;
                    Integer paramIndexKey = new Integer(outputParamIndex);
                    String paramName = proc.getParameter(infoIndex).getName();
                    int outputType;
                    // The key echoed back follows how the client asked: its ordinal, else its
                    // parameter name, else the ordinal with Types.OTHER when the client asked for
                    // nothing.
                    if (outputMap.containsKey(paramIndexKey)) {
                        key = paramIndexKey;
                        bytesOut+=5;
                        outputType = ((Integer)outputMap.remove(paramIndexKey)).intValue();
                    } else if (outputMap.containsKey(paramName)) {
                        key = paramName;
                        bytesOut+=paramName.length() + 1; // 1 for the size
                        outputType = ((Integer)outputMap.remove(paramName)).intValue();
                    } else {
                        key = paramIndexKey;
                        bytesOut+=5;
                        outputType = Types.OTHER;
                    }
                    
                    Object jdbcVal;
                    // outputValues is read in step with outputIndex, so it must hold one value per
                    // output-capable parameter in parameter order.
                    Value value = outputValues[outputIndex-1];
                    // A cursor may only be returned when the requested type is Types.OTHER; any
                    // other requested type fails with 1918028.
                    if ((value != null) && (isCursorType(value.getBaseType(), value.getSubType()))) {
                        if (outputType == Types.OTHER) {
                            CsResult result = new CsResult(value, procRequest);
                            // Each cursor result takes its own reference, so the shared reference
                            // outlives this method's release in the finally block.
                            tcontextRef.incrRefCount();
                            result.setTransactionContextRef(tcontextRef);
                            Request r = new Request( makeUniqueSubId(requestId), result);
                            // append request path to output
                            jdbcVal = r;
                            bytesOut += r.getRequestId().length() + 1;
                        } else {
                            throw new DbchannelRuntimeException( "1918028", parseInfo.getName(), paramName+" ["+paramIndexKey+"]", Integer.toString(outputType));
                        }
                    } else {
                        try {
                            jdbcVal = JavaObjectCoder.valueToJavaObject(outputValues[outputIndex-1], outputType);
                            // Outbound accounting charges 1 byte for a null value and 8 otherwise,
                            // whatever the type.
                            bytesOut += jdbcVal == null ? 1 : 8;
                        } catch (IllegalStateException ex) {
                            throw new DbchannelRuntimeException( ex, "1918047");
                        }
                    }
                    outputArray[outputIndex*2+0] = key;
                    outputArray[outputIndex*2+1] = jdbcVal;
                    outputIndex++;
                    bytesOut++;
                    // Bytes are charged per parameter and the counter reset, so the header and
                    // row-count bytes go with the first output parameter.
                    procRequest.incrementBytesOut(bytesOut);
                    bytesOut = 0;
                }
            }
            closeStatus = 6;
        } finally {
            // Releases this method's own reference on the success and failure paths alike.
            if (tcontextRef != null) {
                tcontextRef.decrRefCountForCommit(closeStatus);
            }
        }

        return outputArray;
    }

    /**
     * Process-wide counter starting at 1, shared by all requests, so ids stay distinct even when
     * the same requestId is reused.
     */
    final static private AtomicLong subIdCounter = new AtomicLong(1);
    /**
     * For requestId "req7", successive calls give "req7-1", "req7-2", and so on.
     */
    private static String makeUniqueSubId( String requestId ) {
        // <requestId>-<id>
        return requestId+"-"+subIdCounter.getAndIncrement();
    }


    /**
     * Prepares a statement for later execution; an auto-commit transaction is committed right
     * after a successful prepare and rolled back on failure.
     */
    static QEPreparedStatement prepare(CsSession session, boolean autoCommit, String sql, DataType[] inputTypes) {
        TransactionContext tcontext;
        if (autoCommit) {
            tcontext = TransactionManager.createTransaction(session.getServerSession(), TransactionContext.TXN_MODE_AUTO_COMMIT, 0);
        } else {
            tcontext = session.getTransactionContext();
        }

        QEPreparedStatement qeps;
        try {
            // The data source id comes from the transaction's session, which for an auto-commit
            // transaction is the one passed to createTransaction.
            qeps = getRequestMgr().prepareStatement(tcontext, tcontext.getSession().getDataSourceId(), sql, inputTypes);
        } catch (RuntimeException ex) {
            if (autoCommit) {
                try { tcontext.rollback(); } catch (Throwable t) {}
            }
            throw ex;
        } catch (Error ex) {
            if (autoCommit) {
                try { tcontext.rollback(); } catch (Throwable t) {}
            }
            throw ex;
        }
        if (autoCommit) {
            tcontext.commit();
        }
        return qeps;
    }

    /**
     * Describes the parameters of a statement: call escapes are resolved against the procedure's
     * declared parameters, other SQL through the query engine's parameter parsing.
     */
    public ParameterMetaDataCvt[] getparametermetadata(CsSession session, boolean autoCommit, String sql, long bytesRead) {
        TransactionContext tcontext;
        if (autoCommit) {
            tcontext = TransactionManager.createTransaction(session.getServerSession(), TransactionContext.TXN_MODE_AUTO_COMMIT, 0);
        } else {
            tcontext = session.getTransactionContext();
        }
        ParameterMetaDataCvt[] metaData;
        try {
            if (isCallableStatement(sql)) {
                metaData = getCallableParameterMetaData(session, tcontext, sql);
            } else {
                int dataSourceId = session.getServerSession().getDataSourceId();
                // One metadata entry is made per element of the parsed parameter record type.
                RecordDataType types = QueryEngine.getInstance().parseParams(dataSourceId, tcontext, sql);
                metaData = new ParameterMetaDataCvt[types.getNumElements()];
                for (int p=0; p<metaData.length; p++) {
                    metaData[p] = new ParameterMetaDataCvt(types, p);
                }
            }
        } catch (RuntimeException ex) {
            if (autoCommit) {
                try { tcontext.rollback(); } catch (Throwable t) {}
            }
            throw ex;
        } catch (Error ex) {
            if (autoCommit) {
                try { tcontext.rollback(); } catch (Throwable t) {}
            }
            throw ex;
        }
        if (autoCommit) {
            tcontext.commit();
        }
        return metaData;
    }

    /**
     * Skips leading whitespace and matches "{", an optional "?", an optional "=", then "call" in
     * any case followed by whitespace. "{ ? = CALL p(?)}" matches, while "{call(p)}" does not
     * because "call" must be followed by whitespace.
     */
    private boolean isCallableStatement(String sql) {
        boolean isCall = false;
        int index;
        for (index=0; Character.isWhitespace(sql.charAt(index)); index++) {};
        if (sql.charAt(index) == '{') {
            index++;
            for (; Character.isWhitespace(sql.charAt(index)); index++) {};
            if (sql.charAt(index) == '?') {
                index++;
                for (; Character.isWhitespace(sql.charAt(index)); index++) {};
            }
            // The "=" check is independent of the "?" check, so "{= call p}" is also accepted.
            if (sql.charAt(index) == '=') {
                index++;
                for (; Character.isWhitespace(sql.charAt(index)); index++) {};
            }
            if (Character.toLowerCase(sql.charAt(index)) == 'c') {
                index++;
                if (Character.toLowerCase(sql.charAt(index)) == 'a') {
                    index++;
                    if (Character.toLowerCase(sql.charAt(index)) == 'l') {
                        index++;
                        if (Character.toLowerCase(sql.charAt(index)) == 'l') {
                            index++;
                            if (Character.isWhitespace(sql.charAt(index)))
                                isCall = true;
                        }
                    }
                }
            }
        }
        return isCall;
    }

    /**
     * Resolves the procedure the same way call does, loads it from the repository, and returns
     * metadata for each placeholder that is not a cursor; error 1918020 is thrown when the path
     * finds no procedure.
     */
    private ParameterMetaDataCvt[] getCallableParameterMetaData(CsSession session, TransactionContext tcontext, String sql) {
        ParseInfo parseInfo = parseCall(sql);
        Path path = null;
        if (parseInfo.hasFullName()) {
            path = new Path(Path.ROOT, parseInfo.getFullName());
            if (session.getServerSession().getDataSourceId() != -1) {
                throw new DbchannelRuntimeException( "1918020", path.toString());
            }
        } else {
            path = findProcedure( session.getDataSourceIdSansTestMode(), parseInfo, tcontext );
        }

        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        Procedure proc = null;

        try {
            // Any exception from the repository lookup is wrapped in CompositeRuntimeException.
            proc = (Procedure) repoConn.getResource(path, (short) 3, false, 4, -1, -1 );
        } catch (Exception ex) {
            throw new CompositeRuntimeException(ex);
        }
        if( proc == null ) {
            throw new DbchannelRuntimeException( "1918020", path.toString());
        }

        // A null inputArray inserts the cursor placeholders without remapping any client keys.
        if (!session.getRegisterOutputCursors())
            parseInfo = insertOutputCursorParams(parseInfo, null, proc);

        Value[] parseParams = parseInfo.getArgs();

        // validate args count
        int paramLength = proc.getNumParameters();
        if (parseParams.length != paramLength) {
            throw new DbchannelRuntimeException( "1918021", parseInfo.getName(), Integer.toString(paramLength), Integer.toString(parseParams.length));
        }

        ArrayList list = new ArrayList();
        // Literal arguments get no entry, and cursor placeholders are hidden whether inserted here
        // or written by the client.
        for (int i=0; i<proc.getNumParameters(); i++) {
            if (parseParams[i] == null) {
                Parameter param = proc.getParameter(i);
                if (!isCursorType(param.getDataType().getBaseType(), param.getDataType().getSubType()))
                    list.add(new ParameterMetaDataCvt(param));
            }
        }

        return (ParameterMetaDataCvt[])list.toArray(new ParameterMetaDataCvt[list.size()]);
    }


    /**
     * Health check that returns false when a repository commit has not progressed within the ping
     * interval or when a fixed count query on the system database fails; any Exception is logged
     * and turned into false.
     */
    public boolean ping2() {
    	TransactionContext tcontext = null;
    	SqlRequest request = null;
    	boolean success = false;

        try {
        	Repository r = RepositoryManager.Provider.getInstance().getRepository();
        	CommitProgressInfo cpi = r.getCommitProgressInfo();

            // an active commit that has not progressed within the ping interval fails the ping

        	if (cpi != null) {
        		long updateTime = cpi.getLastUpdateTime();
        		long monitorPingInterval = pingIntervalCv.getInteger() * 1000;
        		// An active commit whose last progress is older than the interval fails the ping;
        		// e.g. a 30 s interval fails once 30000 ms pass without an update.
        		if (System.currentTimeMillis() - updateTime > monitorPingInterval) {
                    throw new DbchannelRuntimeException( "1918032" );
        		}
        	}
        	
        	
        	Session session = SessionManager.Provider.getInstance().getSystemSession();

            SecurityContext priorContext = null;
            try {
                // The query runs under a different security context, and the caller's prior
                // context is restored in the finally block even when the query fails.
                priorContext = IdentityService.Provider.getInstance().beginContext(-1974);
            	
                tcontext = TransactionManager.createTransaction( session, TransactionContext.TXN_MODE_AUTO_COMMIT, 0 );
                request = getRequestMgr().createSqlRequest( tcontext, "select count(*) from /services/databases/system/all_domains");
                request.execute();
                success = true;
            } finally {
                if (priorContext != null)
                    IdentityService.Provider.getInstance().setContext(priorContext);
            }
        } catch( Exception ex ) {
        	// Returning here still runs the outer finally, which closes the request with status 7
        	// and rolls back the transaction if it is unfinished.
        	success = false;
        	logger.error("Ping2 request on server failed.");
        	logger.error(ex);
        	return false;
        } finally {
        	// Close status is 6 after success and 7 otherwise; a failed commit is ignored, so the
        	// ping still reports true.
        	if( request != null ) {
        		request.close(success ? 6 : 7 );
        	}
        	if( tcontext != null ) {
        		if( success ) {
        			try { tcontext.commit(); } catch (final Exception ignore) {}
        		} else {
        			if( !tcontext.isFinished() ) { 
        				try { tcontext.rollback(); } catch (final Exception ignore) {}
        			}
        		}
        	}
        }
        return true;
    }


    // ------------------------
    // Common services
    private static RequestManager getRequestMgr() {
        // Looked up through the provider on every call rather than cached in a field.
        return RequestManager.Provider.getInstance();
    }
    

}
