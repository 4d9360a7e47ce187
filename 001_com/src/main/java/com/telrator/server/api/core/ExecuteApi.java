package com.telrator.server.api.core;

import com.telrator.cdms.services.parser.Literal;
import com.telrator.cdms.services.parser.NegateFunction;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.PsmLexer;
import com.telrator.cdms.services.parser.PsmParser;
import com.telrator.cdms.services.parser.RowSelectable;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VectorSelectable;
import com.telrator.cdms.webapi.support.QueryPlan;
import com.telrator.common.StringUtil;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.graphnode.GraphNode;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.ArrayValue;
import com.telrator.data.internal.TreeValue;
import com.telrator.server.api.core.execute.ParameterValue;
import com.telrator.server.api.core.execute.ProceduralResult;
import com.telrator.server.api.core.execute.RequestResult;
import com.telrator.server.api.core.execute.TabularResult;
import com.telrator.server.qe.QEPreparedStatement;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryAuthException;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.User;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptEngine;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.session.SessionTlv;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ExecuteApi {
    static Logger logger = Logger.getLogger(ExecuteApi.class.getName());
    static AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

    static RequestResult getRequestResult(TransactionContext tcontext, String resultId) {
        RequestResult result = tcontext.getRequestResult(resultId);
        // An unknown or already removed result id is reported as NotFound, never as null.
        if (result == null)
            throw new ApiException("NotFound", 9901409, new Object[]{resultId});
        return result;
    }

    /**
     * Closes result set (ProceduralResult or TabularResult).
     *
     * @param tcontext the TransactionContext
     * @param resultId the result id
     */
    public static void closeResult(TransactionContext tcontext, String resultId) {
        final RequestResult result = getRequestResult(tcontext, resultId);
        result.close();
    }

    /**
     * Executes the table or procedure.
     *
     * @param parentRequest the parent request
     * @param tcontext the TransactionContext
     * @param dataServiceName the Data Service name
     * @param path the Table or Procedure Path
     * @param type the Data Service Object type
     * @param inputs the input parameters
     * @param isBlocking if result should be blocking
     * @param includeMetadata <code>true</code> if output includes metadata descriptions.
     * @param userRefs the list of DomainMemberReferences for Domain and User
     * @param groupRefs the list of DomainMemberReferences for Domain and Group
     *
     * @return the reference of RequestResult
     *
     * @throws ApiException
     */
    public static RequestResult executeProcedure(
            Request parentRequest, TransactionContext tcontext, String dataServiceName,
            Path path, short type, List<ParameterValue> inputs, boolean isBlocking,
            boolean includeMetadata, List<DomainMemberReference> userRefs, List<DomainMemberReference> groupRefs) {
        // Only types 2 and 3 are accepted. The check runs before the license and data source
        // checks, so an unsupported type fails first.
        if (type != 2 && type != 3)
            throw new ApiException("RuntimeError", 9901507, new Object[]{ConvertApi.convertMetadataTypeToTypeString(type)});

        // The license is verified before the data source lookup, so an unlicensed caller never
        // reaches the repository lookup.
        ServerApi.verifyFullLicense(tcontext);

        int dataSourceId = getDataSourceId(tcontext, dataServiceName);

        // Null inputs leave inputValues null, which checkInputParameter counts as zero inputs.
        Value[] inputValues = null;
        if (inputs != null) {
            inputValues = new Value[inputs.size()];
            int index = 0;
            for (ParameterValue param : inputs) {
                inputValues[index++] = param.getValue();
            }
        }

        RequestResult result = null;
        Request r = null;
        
        // Set the member ids of the users and groups being accessed. If empty list, no restrictions. 
        int[] memberIds = getMemberIds(tcontext, userRefs, groupRefs);
        int[] currentMemberIds = SessionTlv.getSystemTableMemberIdsInThread();
        
        // The thread's member ids are swapped only inside this try, and the finally always puts
        // back the ids captured just above, even on failure. getMemberIds runs before the try, so
        // if it throws, the thread state has not been touched and there is nothing to restore.
        try {
            // A null memberIds leaves the thread's current ids in place rather than clearing them.
            // Null means either no user or group references were given, or the lists held no
            // entries.
            if (memberIds != null) {
                SessionTlv.setSystemTableMemberIdsInThread(memberIds);
            }

            switch (type) {
                case 2: {
                    String tableName = path.toSqlString();
                    // Only when a data service is named, and only if a '/' appears after the first
                    // character of the SQL path text, the name is cut to the part after the last
                    // '/'. For example, "a/b/T" becomes "T", while "/T" stays as it is.
                    if (dataServiceName != null && tableName.lastIndexOf("/") > 0) {
                        tableName = tableName.substring(tableName.lastIndexOf("/") + 1, tableName.length());
                    }

                    String sqlText =  "select * from " + tableName;
                    SqlRequest sqlRequest = null;
                    // -1 is what getDataSourceId returns when no data service name is given, after
                    // it has verified the same right as verifyAccessToolRight.
                    if (dataSourceId == -1) {
                        sqlRequest = RequestManager.Provider.getInstance().createSqlRequest(parentRequest, tcontext, sqlText);
                    } else {
                        sqlRequest = RequestManager.Provider.getInstance().createSqlRequestWithHooks(parentRequest, tcontext, dataSourceId, sqlText);
                    }
                    r = sqlRequest;
                    try {
                        sqlRequest.execute();
                    }
                    catch (RuntimeException ex) {
                        throw new ApiException(ex, "RuntimeError", 9901416, new Object[]{ex.getMessage()});
                    }
                    // The result is built and registered only after execute, and after the
                    // blocking fetch if one was requested, have both succeeded. If the fetch
                    // fails, the outer catch closes the request and no result id is left behind.
                    result = new TabularResult(sqlRequest, 0, memberIds);
                    result.setIncludeMetadata(includeMetadata);
                    // The blocking fetch passes no skip or max-row limit and asks for remaining
                    // rows to be consumed.
                    if (isBlocking) {
                        ((TabularResult)result).fetchData(null, null, true);
                    }

                    tcontext.addRequestResult(result);
                } break;

                case 3: {
                    // if dataServiceName is not null, prefix the path with the data service's path under PATH_DATABASES
                    if (dataServiceName != null) {
                        Path dsPath = new Path(NamespaceConstants.PATH_DATABASES, dataServiceName);
                        path = new Path(dsPath, path);
                    }
                    
                    ProcedureRequest request = null;
                    request = RequestManager.Provider.getInstance().createProcedureRequestWithHooks(parentRequest, tcontext, dataSourceId, path);
                    r = request;
                    // The input count is checked before invoke, so a count mismatch never runs the
                    // procedure. The request already exists, so the outer catch closes it.
                    checkInputParameter(request.getProcedure(), inputValues, "executeProcedure");
                    try {
                        request.invoke(inputValues);
                    }
                    catch (RuntimeException ex) {
                        throw new ApiException(ex, "RuntimeError", 9901416, new Object[]{ex.getMessage()});
                    }
                    result = new ProceduralResult(request, memberIds);
                    result.setIncludeMetadata(includeMetadata);
                    ((ProceduralResult)result).setBlocking(isBlocking);

                    if (isBlocking) {
                        ((ProceduralResult)result).fillInResult();
                    }

                    // The result is added to the context before validateRequest runs, so its id is
                    // registered even when validation throws and the outer catch closes the
                    // request.
                    tcontext.addRequestResult(result);
                    try {
                        ((ProceduralResult)result).validateRequest();
                    }
                    catch (RuntimeException ex) {
                        throw ex;
                    }
                } break;
                default:
                    throw new ApiException("RuntimeError", 9901507, new Object[]{ConvertApi.convertMetadataTypeToTypeString(type)});
            }
        }
        catch (RuntimeException ex) {
            // r is set as soon as a request exists, so a failure while creating it leaves nothing
            // to close. Any later failure closes the request unless it is already closed. The
            // exception is rethrown unchanged here, because execute and invoke failures were
            // already wrapped as RuntimeError by the inner catches.
            if (r != null && !r.isClosed()) {
                r.close(Request.REQUEST_STATUS_FAILED);
            }

            throw ex;
        }
        finally {
            SessionTlv.setSystemTableMemberIdsInThread(currentMemberIds);
        }

        return result;
    }

    /**
     * Executes the SQL script on the server.
     * @param parentRequest the parent request
     * @param tcontext the TransactionContext
     * @param scriptText the SQL string
     * @param inputs the input parameters
     * @param isBlocking if result should be blocking
     * @param includeMetadata if result should include metadata
     * @param userRefs the list of DomainMemberReferences for Domain and User
     * @param groupRefs the list of DomainMemberReferences for Domain and Group
     *
     * @return the RequestResult
     *
     * @throws ApiException
     */
    public static RequestResult executeSqlScript(
            Request parentRequest, TransactionContext tcontext, String scriptText,
            List<ParameterValue> inputs, boolean isBlocking, boolean includeMetadata,
            List<DomainMemberReference> userRefs, List<DomainMemberReference> groupRefs) {
        ServerApi.verifyFullLicense(tcontext);
        verifyAccessToolRight(tcontext);

        Value[] inputValues = null;
        if (inputs != null) {
            inputValues = new Value[inputs.size()];
            int index = 0;
            for (ParameterValue param : inputs) {
                inputValues[index++] = param.getValue();
            }
        }

        RequestResult result = null;
        boolean isProcedure = false;
        // The branch is chosen by a plain prefix test after trimming and uppercasing. Any text
        // that begins with the letters PROCEDURE runs as an anonymous script, and everything else
        // runs as SQL. scriptText must not be null.
        String sql = scriptText.trim().toUpperCase();
        if (sql.startsWith("PROCEDURE")) {
            isProcedure = true;
        }

        Request r = null;
        
        // set the member ids of the users and groups being accessed. if empty list, no restrictions.  
        int[] memberIds = getMemberIds(tcontext, userRefs, groupRefs);
        int[] currentMemberIds = SessionTlv.getSystemTableMemberIdsInThread();
        
        try {
            if (memberIds != null) {
                SessionTlv.setSystemTableMemberIdsInThread(memberIds);
            }

            if (isProcedure) {
                ProcedureRequest request = null;
                request = RequestManager.Provider.getInstance().createAnonymousSqlScriptRequest(parentRequest, tcontext, scriptText, null);
                r = request;
                // The input count is checked before invoke, and a mismatch reaches the outer
                // catch, which closes the request.
                checkInputParameter(request.getProcedure(), inputValues, "executeSqlScript");
                request.invoke(inputValues);
                result = new ProceduralResult(request, memberIds);
                result.setIncludeMetadata(includeMetadata);
                ((ProceduralResult)result).setBlocking(isBlocking);

                if (isBlocking) {
                    ((ProceduralResult)result).fillInResult();
                }

                tcontext.addRequestResult(result);
                try {
                    ((ProceduralResult)result).validateRequest();
                }
                catch (RuntimeException ex) {
                    throw ex;
                }
            }
            else {
                // Script SQL always uses data source id -1 here, whatever data services exist.
                int dataSourceId = -1;
                SqlRequest sqlRequest = null;
                sqlRequest = RequestManager.Provider.getInstance().createSqlRequestWithHooks(parentRequest, tcontext, dataSourceId, scriptText);
                r = sqlRequest;
                sqlRequest.execute();
                result = new TabularResult(sqlRequest, 0, memberIds);
                result.setIncludeMetadata(includeMetadata);

                if (isBlocking) {
                    ((TabularResult)result).fetchData(null, null, true);
                }

                tcontext.addRequestResult(result);
            }
        }
        catch (RuntimeException ex) {
            if (r != null && !r.isClosed()) {
                r.close(Request.REQUEST_STATUS_FAILED);
            }
            // Every runtime failure inside the try is wrapped again as RuntimeError. That includes
            // an ApiException from checkInputParameter. getMemberIds failures happen before the
            // try and are not wrapped.
            throw new ApiException(ex, "RuntimeError", 9901416, new Object[]{ex.getMessage()});
        }
        finally {
            SessionTlv.setSystemTableMemberIdsInThread(currentMemberIds);
        }

        return result;
    }

    /**
     * Retrieves the procedural result defined by <code>resultId</code>.
     * @param tcontext the TransactionContext
     * @param resultId the result id
     * @param isBlocking if result should be blocking
     * @param includeMetadata if result should include metadata
     *
     * @return the Request Result
     *
     * @throws ApiException
     */
    public static RequestResult getProceduralResult(TransactionContext tcontext, String resultId, boolean isBlocking, boolean includeMetadata) {
        // The member ids stored with the result at execute time are put back on the thread, so
        // later fetches see the same restrictions as the original execution.
        RequestResult requestResult = getRequestResult(tcontext, resultId);
        int[] memberIds = requestResult.getMemberIds();
        int[] currentMemberIds = SessionTlv.getSystemTableMemberIdsInThread();
        try {
            if (memberIds != null) {
                SessionTlv.setSystemTableMemberIdsInThread(memberIds);
            }
            if (requestResult instanceof ProceduralResult) {
                ProceduralResult result = (ProceduralResult)requestResult;
                result.setIncludeMetadata(includeMetadata);
                result.setBlocking(isBlocking);
                if (isBlocking) {
                    result.fillInResult();
                }
                return result;
            }
            // Any result that is not a ProceduralResult is cast to TabularResult. A result of
            // another kind fails with ClassCastException instead of an ApiException.
            TabularResult result = (TabularResult)requestResult;
            result.setIncludeMetadata(includeMetadata);
            if (isBlocking) {
                ((TabularResult)result).fetchData(null, null, true);
            }
            return result;
        }
        finally {
            SessionTlv.setSystemTableMemberIdsInThread(currentMemberIds);
        }
    }

    /**
     * Executes native SQL against the data source.
     * @param parentRequest the parent request
     * @param tcontext the TransactionContext
     * @param dataSourcePath the Path to the data source
     * @param sqlText the SQL string
     * @param skipRows the number of rows to skip before retrieving rows of result set
     * @param maxRows the maximum number of rows to return
     * @param consumeRemainingRows <code>true</code> if the remaining unreturned
     *                             rows will be fetched and discarded (consumed)
     * @param isBlocking if result should be blocking
     * @param includeMetadata if result should include metadata
     * @param userRefs the list of DomainMemberReferences for Domain and User
     * @param groupRefs the list of DomainMemberReferences for Domain and Group
     *
     * @return the TabularResult
     *
     * @throws ApiException
     */
    public static TabularResult executeNativeSql(
            Request parentRequest, TransactionContext tcontext, Path dataSourcePath,
            String sqlText, Integer skipRows, Integer maxRows, boolean consumeRemainingRows,
            boolean isBlocking, boolean includeMetadata, List<DomainMemberReference> userRefs, List<DomainMemberReference> groupRefs) {
        verifyAccessToolRight(tcontext);
        int dataSourceId = getDataSourceId(tcontext, dataSourcePath);
        
        // check right to the data source
        checkResourceRight(tcontext, dataSourcePath, (short) 8, 3);

        // set the member ids of the users and groups being accessed. if empty list, no restrictions.  
        int[] memberIds = getMemberIds(tcontext, userRefs, groupRefs);

        SqlRequest request;
        if (dataSourceId == -1) {
            request = RequestManager.Provider.getInstance().createSqlRequest(parentRequest, tcontext, sqlText);
        } else {
            request = RequestManager.Provider.getInstance().createSqlRequestWithHooks(parentRequest, tcontext, dataSourceId, sqlText);
        }
        int[] currentMemberIds = SessionTlv.getSystemTableMemberIdsInThread();

        try {
            if (memberIds != null) {
                SessionTlv.setSystemTableMemberIdsInThread(memberIds);
            }

            try {
                request.execute();
            }
            catch (RuntimeException ex) {
                // A failed execute closes the request before it is wrapped, because the result
                // that would own the request has not been created yet.
                if (!request.isClosed()) {
                    request.close(Request.REQUEST_STATUS_FAILED);
                }
                throw new ApiException(ex, "RuntimeError", 9901416, new Object[]{ex.getMessage()});
            }

            TabularResult result = new TabularResult(request, 0, memberIds);
            result.setIncludeMetadata(includeMetadata);

            // skipRows, maxRows and consumeRemainingRows are used only on the blocking path. A
            // non-blocking caller passes them later through getTabularResult.
            if (isBlocking) {
            	try {
            	    result.fetchData(skipRows, maxRows, consumeRemainingRows);
            	}
            	catch (RuntimeException ex) {
            	    if (!request.isClosed()) {
            	        request.close(Request.REQUEST_STATUS_FAILED);
            	    }
            	    throw ex;
            	}
            }

            tcontext.addRequestResult(result);

		    return result;

        }
        finally {
            SessionTlv.setSystemTableMemberIdsInThread(currentMemberIds);
        }
    }

    /**
     * Executes the SQL.
     * @param parentRequest the parent request
     * @param tcontext the TransactionContext
     * @param dataServiceName the Data Service name
     * @param sqlText the SQL string
     * @param skipRows the number of rows to skip before retrieving rows of result set
     * @param maxRows the maximum number of rows to return
     * @param consumeRemainingRows <code>true</code> if the remaining unreturned
     *                             rows will be fetched and discarded (consumed)
     * @param isBlocking if result should be blocking
     * @param includeMetadata if result should include metadata
     * @param userRefs the list of DomainMemberReferences for Domain and User
     * @param groupRefs the list of DomainMemberReferences for Domain and Group
     *
     * @return the TabularResult
     *
     * @throws ApiException
     */
    public static TabularResult executeSql(
            Request parentRequest, TransactionContext tcontext, String dataServiceName,
            String sqlText, Integer skipRows, Integer maxRows, boolean consumeRemainingRows,
            boolean isBlocking, boolean includeMetadata, List<DomainMemberReference> userRefs, List<DomainMemberReference> groupRefs) {
        // This method does not call verifyAccessToolRight. With a null name, getDataSourceId
        // verifies the same right. With a name, only the data source lookup applies.
        int dataSourceId = getDataSourceId(tcontext, dataServiceName);

        // set the member ids of the users and groups being accessed. if empty list, no restrictions.  
        int[] memberIds = getMemberIds(tcontext, userRefs, groupRefs);

        SqlRequest request;
        if (dataSourceId == -1) {
            request = RequestManager.Provider.getInstance().createSqlRequest(parentRequest, tcontext, sqlText);
        } else {
            request = RequestManager.Provider.getInstance().createSqlRequestWithHooks(parentRequest, tcontext, dataSourceId, sqlText);
        }
        int[] currentMemberIds = SessionTlv.getSystemTableMemberIdsInThread();

        try {
            if (memberIds != null) {
                SessionTlv.setSystemTableMemberIdsInThread(memberIds);
            }

            try {
                request.execute();
            }
            catch (RuntimeException ex) {
                if (!request.isClosed()) {
                    request.close(Request.REQUEST_STATUS_FAILED);
                }
                throw new ApiException(ex, "RuntimeError", 9901416, new Object[]{ex.getMessage()});
            }

            TabularResult result = new TabularResult(request, 0, memberIds);
            result.setIncludeMetadata(includeMetadata);

            if (isBlocking) {
            	try {
            	    result.fetchData(skipRows, maxRows, consumeRemainingRows);
            	}
            	catch (RuntimeException ex) {
            	    if (!request.isClosed()) {
            	        request.close(Request.REQUEST_STATUS_FAILED);
            	    }
            	    throw ex;
            	}
            }

            tcontext.addRequestResult(result);

            return result;
        }
        finally {
            SessionTlv.setSystemTableMemberIdsInThread(currentMemberIds);
        }
    }

    /**
     * Retrieves the tabular result set.
     * @param tcontext the TransactionContext
     * @param resultId the result id
     * @param skipRows the number of rows to skip before retrieving rows of result set
     * @param maxRows the maximum number of rows to return
     * @param consumeRemainingRows <code>true</code> if the remaining unreturned
     *                             rows will be fetched and discarded (consumed)
     * @param includeMetadata if result should include metadata
     * @param isBlocking if result should be blocking
     *
     * @return the TabularResult
     *
     * @throws ApiException
     */
    public static TabularResult getTabularResult(
            TransactionContext tcontext, String resultId, Integer skipRows, Integer maxRows,
            boolean consumeRemainingRows, boolean includeMetadata, boolean isBlocking) {

        RequestResult result = getRequestResult(tcontext, resultId);

        // The kind of result is checked before any thread state is changed, so a wrong id type
        // needs no cleanup.
        if (!(result instanceof TabularResult)) {
        	throw new ApiException("IllegalArgument", 9901410, new Object[]{resultId});
        }

        TabularResult tabularResult = (TabularResult)result;
        // includeMetadata is stored on the result even when no fetch happens now, so it applies to
        // later reads.
        tabularResult.setIncludeMetadata(includeMetadata);

        int[] memberIds = tabularResult.getMemberIds();
        int[] currentMemberIds = SessionTlv.getSystemTableMemberIdsInThread();
        try {
            if (memberIds != null) {
                SessionTlv.setSystemTableMemberIdsInThread(memberIds);
            }

            if (isBlocking) {
            	tabularResult.fetchData(skipRows, maxRows, consumeRemainingRows);
            }
        }
        finally {
            SessionTlv.setSystemTableMemberIdsInThread(currentMemberIds);
        }

		return tabularResult;
    }

    /**
     * Retrieves the Graph XML representation of the Query Plan for the SQL script.
     * @param parentRequest the parent request
     * @param tcontext the TransactionContext
     * @param title the Query Plan GraphNode title
     * @param sqlText the SQL string
     * @param inputs the input parameters
     *
     * @return the GraphNode
     *
     * @throws ApiException
     */
    public static GraphNode getSqlPlan(
            Request parentRequest, TransactionContext tcontext, String title, String sqlText, List<ParameterValue> inputs) {
        // require full license
        ServerApi.verifyFullLicense(tcontext);

        // require server access tool right
        verifyAccessToolRight(tcontext);
        
        Value[] inputValues = null;
        if (inputs != null) {
            inputValues = new Value[inputs.size()];
            int index = 0;
            for (ParameterValue param : inputs) {
                inputValues[index++] = param.getValue();
            }
        }

        DataType[] inputTypes = null;
        if (inputs != null) {
        	inputTypes = new DataType[inputs.size()];
        	int index = 0;
            for (ParameterValue param : inputs) {
                inputTypes[index++] = param.getType();
            }
        }

        boolean isProcedure = false;
        String sql = sqlText.trim().toUpperCase();
        if (sql.startsWith("PROCEDURE")) {
            isProcedure = true;
        }

        boolean isPreparedStatement = false;
        // Any '?' anywhere in the text makes this a prepared statement. That includes a '?' inside
        // a string literal or comment. The parameter types then come from inputs.
        if (sqlText.contains("?")) {
            isPreparedStatement = true;
        }

        Request request = null;
        try {
            if (!isProcedure) {
                // SQL given for a plan always uses data source id -1.
                int dataSourceId = -1;

                if (isPreparedStatement) {
                	QEPreparedStatement qeps = RequestManager.Provider.getInstance().prepareStatement(tcontext, dataSourceId, sqlText, inputTypes);
                	request = RequestManager.Provider.getInstance().createPreparedSqlRequest(parentRequest, tcontext, qeps, inputValues);
                }
                else {
                	// This overload takes no parent request, unlike the prepared and procedure
                	// branches.
                	request = RequestManager.Provider.getInstance().createSqlRequestWithHooks(tcontext, dataSourceId, sqlText);
                }
                ((SqlRequest)request).execute();
            }
            else {
                request = RequestManager.Provider.getInstance().createAnonymousSqlScriptRequest(parentRequest, tcontext, sqlText, null);
                // A count mismatch throws before invoke, and the catch below closes the request.
                checkInputParameter(((ProcedureRequest)request).getProcedure(), inputValues, "getSqlPlan");
                ((ProcedureRequest)request).invoke(inputValues);
            }
        }
        catch (RuntimeException ex) {
            // Close errors are swallowed so the original failure is the one reported.
            try {
                if (request != null) {
                    request.close(Request.REQUEST_STATUS_FAILED);
                }
            }
            catch (Exception ex2) {}
            throw new ApiException(ex, "RuntimeError", 9901416, new Object[]{ex.getMessage()});
        }

        // The plan is read while the request is still open, and the request is closed with 6 only
        // after success. On failure, getQueryPlan has already closed the request with 7 and rolled
        // back.
        GraphNode node = getQueryPlan(tcontext, title, request);
        request.close(Request.REQUEST_STATUS_SUCCESS);
        return node;
    }

    /**
     * Retrieves the Graph XML representation of the Query Plan for the current execution of result set.
     * @param tcontext the TransactionContext
     * @param title the Query Plan GraphNode title
     * @param resultId the result id
     *
     * @return the GraphNode
     *
     * @throws ApiException
     */
    public static GraphNode getResultSetPlan(TransactionContext tcontext, String title, String resultId) {

        RequestResult result = getRequestResult(tcontext, resultId);

        Request request = result.getRequest();
        return getQueryPlan(tcontext, title, request);
    }

    /**
     * Retrieves the Graph XML representation of the Query Plan for the specified resource (table or a procedure).
     * @param parentRequest the parent request
     * @param tcontext the TransactionContext
     * @param title the Query Plan GraphNode title
     * @param path the Table or Procedure Path
     * @param type the Metadata type (Table or Procedure)
     * @param inputs the input parameters (only needed for Procedure)
     *
     * @return the GraphNode
     *
     * @throws ApiException
     * @throws Exception if checks failed
     */
    public static GraphNode getResourcePlan(
            Request parentRequest, TransactionContext tcontext, String title, Path path, short type, List<ParameterValue> inputs) throws Exception {

        if (type != 2 && type != 3)
            throw new ApiException("RuntimeError", 9901507, new Object[]{ConvertApi.convertMetadataTypeToTypeString(type)});

        // must explicitly check that the resource exists
        checkResourceExist(tcontext, path, type);

        // must have the server access tool right
        verifyAccessToolRight(tcontext);

        Value[] inputValues = null;
        if (inputs != null) {
            inputValues = new Value[inputs.size()];
            int index = 0;
            for (ParameterValue param : inputs) {
                inputValues[index++] = param.getValue();
            }
        }

        Request request = null;
        try {
            if (type == 2) {
                // Unlike executeProcedure, the full SQL path is used here and no data service
                // prefix is stripped.
                String sql = "select * from " + path.toSqlString();

                // execute a request in the parent's transaction.
                request = RequestManager.Provider.getInstance().createSqlRequestWithHooks(parentRequest, tcontext, Integer.MIN_VALUE, sql);
                ((SqlRequest)request).execute();
            }
            else if (type == 3) {
                request = RequestManager.Provider.getInstance().createProcedureRequest(parentRequest, tcontext, path);
                checkInputParameter(((ProcedureRequest)request).getProcedure(), inputValues, "getResourcePlan");
                ((ProcedureRequest)request).invoke(inputValues);
            }
        }
        catch (RuntimeException ex) {
            try {
                if (request != null) {
                    request.close(Request.REQUEST_STATUS_FAILED);
                }
            }
            catch (Exception ex2) {}
            throw new ApiException(ex, "RuntimeError", 9901416, new Object[]{ex.getMessage()});
        }

        GraphNode node = getQueryPlan(tcontext, title, request);
        request.close(Request.REQUEST_STATUS_SUCCESS);
        return node;
    }

    /**
     * Checks that the resource exists.
     * @param tcontext the TransactionContext
     * @param path the Path
     * @param type the Metadata type
     *
     * @throws ApiException
     */
    static void checkResourceExist(TransactionContext tcontext, Path path, short type) {
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        Resource resource = repoConn.getResource(path, type);
        if (resource == null)
            ExecuteApi.throwResourceNotFoundException(path.toString());
    }

    /**
     * Verifies that user has the Server Access Tool right.
     * @param tcontext the TransactionContext
     */
    static void verifyAccessToolRight(TransactionContext tcontext) {
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        // The failure of this check is raised by verifyEffectiveRight and is not wrapped here.
        azm.verifyEffectiveRight(repoConn, 1);
    }

    /**
     * Checks that user has specified right on the resource.
     * @param tcontext the TransactionContext
     * @param path the Path
     * @param type the Metadata type
     * @param right the RIGHT
     *
     * @throws ApiException
     */
    static void checkResourceRight(TransactionContext tcontext, Path path, short type, int right) {
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        Resource resource = repoConn.getResource(path, type);
        // The resource is taken as found. Callers resolve it first, as executeNativeSql does
        // through getDataSourceId.
        if (!azm.hasEffectiveResourcePrivilege(repoConn, resource, right)) {
            throwRepositoryAuthException(repoConn, resource, right);
        }
    }

    /**
     * Retrieves the Graph XML representation of the Query Plan for the request.
     * @param tcontext the TransactionContext
     * @param title the Query Plan GraphNode title
     * @param request the Request
     *
     * @return the GraphNode
     *
     * @throws ApiException
     */
    static GraphNode getQueryPlan(TransactionContext tcontext, String title, Request request) {
        GraphNode node = null;
        try {
            // The last argument is always false from this class.
            node = QueryPlan.getQueryPlan(tcontext, title, request, false);
        }
        catch (Throwable t) {
            // Any Throwable, including Errors, closes the request with 7 and rolls back a
            // transaction that is not finished, before being wrapped as RuntimeError.
            if (request != null) {
                try {
                    request.close(Request.REQUEST_STATUS_FAILED);
                }
                catch (Exception ex2) {}
            }
            if (tcontext != null && !tcontext.isFinished())
                tcontext.rollback();

            throw new ApiException(t, "RuntimeError", 9901416, new Object[]{t.getMessage()});
        }
        return node;
    }

    /**
     * Parses the SQL string at server side. This API can be used to test the syntax
     * of the SQL string or procedure script.
     * @param tcontext the TransactionContext
     * @param sqlText the SQL string
     *
     * @return always return <code>null</code>
     *
     * @throws ApiException
     */
    public static String parseSqlQuery(TransactionContext tcontext, String sqlText) throws Exception {
        verifyAccessToolRight(tcontext);

        String script = sqlText.trim().toLowerCase();

        // Text that starts with "procedure" in any case is compiled by the script engine, and all
        // other text goes to the SQL parser. Syntax errors surface only as exceptions, and the
        // return value is always null.
        if (script != null && script.length() > 0 && script.startsWith("procedure")) {
            ScriptEngine.getInstance().compile(null, tcontext.getRepositoryConnection(), sqlText, false, null, null, null);
        }
        else {
            ParserImpl.parseSql(sqlText);
        }

        return null;
    }

    /**
     * The text must parse as a single value expression that is a vector. Any other shape, or any
     * length or decode error, is rethrown as IllegalArgumentException carrying the cause's
     * message.
     */
    public static void decodeArray(String s, ArrayValue arrayValue) {
        PsmLexer lexer = new PsmLexer(new StringReader(s));
        PsmParser parser = new PsmParser(lexer);

        try {
            Selectable selectable = parser.value_expression_eof();
            VectorSelectable v = (VectorSelectable) (Object) selectable;
            setArray(arrayValue, v);
        } catch (Exception e) {
            throw (RuntimeException) new IllegalArgumentException(e.getMessage()).initCause(e);
        }
    }

    private static void setArray(ArrayValue arrayValue, VectorSelectable v) {
        ArrayDataType arrayDataType = (ArrayDataType)arrayValue.getDataType();
        int expectedMaxLen = arrayDataType.getMaxLength();
        int expectedMinLen = arrayDataType.getMinLength();

        // A max length of 0 or less means no upper bound, while the min length is always enforced.
        // Example: with max 3 and min 1, 4 values or 0 values are rejected. With max 0 and min 1,
        // any count from 1 up is accepted.
        if (v.getValueCount() > expectedMaxLen && expectedMaxLen > 0) {
            throw new IllegalArgumentException("The actual max length for the " + v + " exceeds the expected max lengh " + expectedMaxLen);
        }

        if (v.getValueCount() < expectedMinLen) {
            throw new IllegalArgumentException("The actual min length for the " + v + " is less than the expected min lengh " + expectedMinLen);
        }

        // The element count is set before filling, so the arrayValue.getValue(j) calls in the row
        // branch find existing elements to fill in place.
        arrayValue.setNumElements(v.getValueCount());
        for (int j = 0; j < v.getValueCount(); j++) {
            Selectable sel = v.getValue(j);
            if (sel instanceof Literal) {
                Literal lit = (Literal)sel;
                arrayValue.setValue(j, lit.getIafValue());
            } else if (sel instanceof RowSelectable) {
                // fill the columns of the row element
                Value value = arrayValue.getValue(j);
                // A row element must already hold a TreeValue, so the array's item type has to be
                // a record. A ClassCastException here ends up as IllegalArgumentException through
                // decodeArray.
                TreeValue tree = (TreeValue) value;
                setRow(tree, (RowSelectable) sel);
            } else if ((Object) sel instanceof NegateFunction) {
                NegateFunction n = (NegateFunction) (Object) sel;
                Literal l = (Literal) n.getArgument(0);
                Value value = l.getIafValue();
                value.setString("-" + value.toString());
                arrayValue.setValue(j, value);
            } else {
                throw new IllegalArgumentException("Unable to decode value for " + sel);
            }
        }
    }

    private static void setRow(TreeValue tree, RowSelectable row) {
        tree.setNumElements(row.getValueCount());
        for (int j = 0; j < row.getValueCount(); j++) {
            Selectable sel = row.getValue(j);
            if (sel instanceof Literal) {
                Literal lit = (Literal)sel;
                tree.setValue(j, lit.getIafValue());
            } else if ((Object) sel instanceof VectorSelectable) {
                VectorSelectable v = (VectorSelectable) (Object) sel;
                // The type of a nested array comes from record element j. A new ArrayValue is
                // created for it, filled with setArray under the same length rules, and then
                // stored in the row.
                ArrayDataType arrayType = (ArrayDataType)((RecordDataType)tree.getDataType()).getElement(j).getDataType();
                ArrayValue arrayValue = new ArrayValue(DataTypeFactory.createArrayType(arrayType.getName(), arrayType.getItemType()));
                setArray(arrayValue, v);
                tree.setValue(j, arrayValue);
            } else if ((Object) sel instanceof NegateFunction) {
                NegateFunction n = (NegateFunction) (Object) sel;
                Literal l = (Literal) n.getArgument(0); // should only have a literal
                Value value = l.getIafValue();
                value.setString("-" + value.toString());
                tree.setValue(j, value);
            } else {
                throw new IllegalArgumentException("Unable to decode value for " + sel);
            }
        }
    }

    /**
     * The parameter text must give exactly one entry per record field. Unquoted NULL, exact case,
     * sets a null value. Base type 267 values must be quoted, and their quotes are stripped. Every
     * other value is set from the raw text. Each value is validated as it is set, so the first bad
     * entry stops the whole call.
     */
    public static Value[] populateValues(RecordDataType rdt, String parameters) {
        Value[] values = rdt.createValueArray();
        String[] params = StringUtil.parseCommaSeparated(parameters);
        // Example: a record with three fields and the text "1,NULL" is rejected here with counts 3
        // and 2.
        if (params.length != values.length) {
            throw new ApiException("IllegalArgument", 9901107, new Object[]{new Integer(values.length), new Integer(params.length)});
        }
        for (int i = 0; i < params.length; i++) {
            if ("NULL".equals(params[i])) {
                values[i].setNull();
            } else
            if (values[i].getBaseType() == 267) {
                if (!StringUtil.isQuoted(params[i])) {
                    throw new ApiException("IllegalArgument", 9901108, new Object[]{params[i]});
                }
                values[i].setString(StringUtil.stripQuotes(params[i]));
            } else {
                values[i].setString(params[i]);
            }
            values[i].validate(true);
        }
        return values;
    }

    /**
     * Entries are joined by a single comma with no spaces, and an empty array gives an empty
     * string. For example, the values 5 and null give "5,NULL". Nulls and base type 267 are
     * written in the form populateValues reads back.
     */
    public static String encodeParameters(Value[] values) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (values[i].isNull()) {
                    buf.append("NULL");
            } else if (values[i].getBaseType() == 267) {
                    buf.append(StringUtil.quoteString(values[i].toString()));
            } else if (values[i].getBaseType() == 269) {
                    // Only durable values of base type 269 are written out. A non-durable one is
                    // replaced by a fixed quoted placeholder.
                    if (values[i].isDurable()) {
                            buf.append(values[i].toString());
                    } else {
                            // non-durable XML can no longer be read
                            buf.append("'**streamed XML no longer available**'");
                    }
            } else {
                    buf.append(values[i].toString());
            }
            if ((i + 1) < values.length) {
                    buf.append(",");
            }
        }
        return buf.toString();
    }

    /**
     * Parameters with direction 1 or 2 count as inputs, and a null inputValues counts as zero.
     * Example: directions 1, 2 and 3 expect exactly 2 input values. The error names the procedure
     * path, or the calling API name when the path is null.
     */
    private static void checkInputParameter(Procedure procedure, Value[] inputValues, String name) {
    	int inputCount = 0;
    	for (int i = 0; i < procedure.getNumParameters(); i++) {
    		com.telrator.server.repository.Parameter param = procedure.getParameter(i);
    		if (param.getDirection() == 1 || param.getDirection() == 2) {
    			inputCount++;
    		}
    	}

    	int expectInputCount = (inputValues == null) ? 0 : inputValues.length;
    	if (inputCount != expectInputCount) {
    		throw new ApiException("IllegalArgument", 9901505, new Object[]{procedure.getPath() == null ? name : procedure.getPath()});
    	}
    }

    private static int getDataSourceId(TransactionContext tcontext, Path dataSourcePath) {
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        // A missing data source is reported with the path text, so callers never get a null
        // resource or a placeholder id.
        Resource ds = repoConn.getResource(dataSourcePath, (short) 8, 1);
        if (ds == null)
            throw new ApiException("NotFound", 9901418, new Object[]{dataSourcePath.toString()});
        return ds.getId();
    }

    /**
     * A null name verifies the access right and returns -1. Otherwise the name is resolved under
     * PATH_DATABASES, and NotFound is thrown if no such data source exists.
     */
    private static int getDataSourceId(TransactionContext tcontext, String dataServiceName) {
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        if (dataServiceName == null) {
            azm.verifyEffectiveRight(repoConn, 1);
            return -1;
        }
        else {
            Path dsPath = new Path(NamespaceConstants.PATH_DATABASES, dataServiceName);
            return getDataSourceId(tcontext, dsPath);
        }
    }
    
    /**
     * Retrieves the member ids of the users and groups being accessed. 
     * <code>null</code> means no membership check.
     *
     * @param tcontext the TransactionContext
     * @param userRefs the list of DomainMemberReferences for Domain and User
     * @param groupRefs the list of DomainMemberReferences for Domain and Group
     * @return the array of membership ids
     * @throws ApiException 
     * 
     */
    private static int[] getMemberIds(TransactionContext tcontext, List<DomainMemberReference> userRefs, List<DomainMemberReference> groupRefs) {
    	// Only when both lists are null is the right check skipped and null returned.
    	if (userRefs == null && groupRefs == null) {
    		return null;
    	}

    	RepositoryConnection repoConn = tcontext.getRepositoryConnection();
		// The caller needs right 4 or right 8. If both are missing, verifying right 4 throws the
		// authorization error.
		if (!azm.hasEffectiveRight(repoConn, 4) &&
			!azm.hasEffectiveRight(repoConn, 8)) {
			// check the right for acl operations
			azm.verifyEffectiveRight(repoConn, 4);
		}

        // User ids are added first, then group ids, in list order, and duplicates are kept. The
        // first unknown domain, user or group stops the whole call with NotFound.
        List<Integer> memberIds = new ArrayList<Integer>();
        if (userRefs != null) {
        	for (DomainMemberReference userRef : userRefs) {
        		Domain userDomain = tcontext.getRepositoryConnection().getDomain(userRef.getDomainName());
        		if (userDomain == null) {
        			throw new ApiException("NotFound", 9901111, new Object[]{userRef.getDomainName()});
        		}

        		User user = userDomain.getUser(userRef.getMemberName());
        		if (user == null) {
        			throw new ApiException("NotFound", 9901113, new Object[]{userRef.getMemberName()});
        		}
        		memberIds.add(user.getId());        		
			}
        }

        if (groupRefs != null) {
        	for (DomainMemberReference groupRef : groupRefs) {
        		Domain groupDomain = tcontext.getRepositoryConnection().getDomain(groupRef.getDomainName());
        		if (groupDomain == null) {
        			throw new ApiException("NotFound", 9901111, new Object[]{groupRef.getDomainName()});
        		}

        		Group group = groupDomain.getGroup(groupRef.getMemberName());
        		if (group == null) {
        			throw new ApiException("NotFound", 9901112, new Object[]{groupRef.getMemberName()});
        		}

        		memberIds.add(group.getId());        		
			}
        }

        int[] ids = null;
        // Lists that are present but empty also give null, which means no membership restriction,
        // the same as passing no lists.
        if (memberIds.size() > 0) {
        	ids = new int[memberIds.size()];
        	for (int i = 0; i < memberIds.size(); i++) {
				ids[i] = memberIds.get(i);
			}
        }
        return ids;
    }
    
    static void throwResourceNotFoundException(String path) {
    	// This always throws, so callers need no return value after calling it.
    	throw new ApiException("NotFound", 9901012, new Object[]{path});
    }

    static void throwRepositoryAuthException(RepositoryConnection repoConn, Metadata meta, int requiredAccess) {
        String userName = null;
        int effectivePrivs = 0;
        try {
            // If the current user cannot be read, the message falls back to the numeric user id
            // from IdentityService, and effectivePrivs stays 0.
            User user = SessionTlv.getUserInThread(repoConn);
            Domain domain = user.getDomain();
            userName = domain.getName() + "/" + user.getName();
            effectivePrivs = azm.getEffectiveUserResourcePrivilege(repoConn, meta.getUserId(), meta.getId(), user);
        }
        catch (Exception e) {
            int userId = IdentityService.Provider.getInstance().getUserIdInContext();
            userName = "" + userId;
            logger.log("Error obtaining user name for user " + userId, e);
        }

        // Each required-access value maps to its own message code. Any value not listed falls back
        // to the code used for 1.
        int code;
        switch(requiredAccess) {
            case 1:
                code = 1900300;
                break;
            case 2:
                code = 1900310;
                break;
            case 3:
                code = 1900362;
                break;
            case 4:
                code = 1900320;
                break;
            case 8:
                code = 1900330;
                break;
            case 16:
                code = 1900340;
                break;
            case 32:
                code = 1900350;
                break;
            case 64:
                code = 1900360;
                break;
            default:
                code = 1900300;
                break;
        }

        // This method never returns normally. It always ends by throwing.
        throw new RepositoryAuthException(code, userName, meta.getPath().toString(), ConvertApi.convertToPrivilegeString(effectivePrivs));
    }
}
