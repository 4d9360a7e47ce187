package com.telrator.server.request;

import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.common.cache.CacheUtil;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.TableCursorWrapper;
import com.telrator.data.Value;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.cache.CacheKey;
import com.telrator.server.cache.CacheManager;
import com.telrator.server.qe.QueryStats;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Table;
import com.telrator.server.script.util.TypeWrapCursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements a Request object for cached procedure evaluation.
 * This object works by issuing select commands against the cache data storage
 * tables to make the cursors.  If the size of the parameter keys is too large then
 * no caching will be performed and it will directly invoke the procedure underneath.
 */
public class CachedProcedureRequest extends AbstractProcedureRequest {
	// A list of the requests that this request has created (executing or already executed).
	private List<RequestInfo> childRequests = new ArrayList<RequestInfo>();

    // The values to return to the client
    private Value[] outValues;

    //-- Members that are only used when this object wraps another procedure request ----------------------------

    private ProcedureRequest subRequest;

    /**
     * subRequest stays null unless the direct path runs; getOutputValues, getNumRowsAffected and
     * getRequestType use that null to tell which path was taken.
     */
    public CachedProcedureRequest(
                Request parentRequest, TransactionContext tcontext,
                int dataSourceId, boolean isInternal, Path procedurePath, Procedure procedure) {
        super(parentRequest, tcontext, dataSourceId, isInternal, procedurePath, procedure);
        subRequest = null;
    }

    @Override
    public void invoke(Value[] inputParams) {
        try {
            prepareInvoke(inputParams);
            CacheManager cm = CacheManager.Provider.getInstance();

            // Try to find the cache.  If the cache could not be found, request a cache load.
            String paramKey = cm.makeParameterKey(inputParams);
            // CACHE_PARAM_KEY_TOO_BIG is a shared sentinel compared by identity, not a real cache
            // key, so its cacheKey field must never reach invokeViaCache.
            CacheKey cacheKey = cm.ensureCacheIsLoaded(tcontext, procedure, paramKey);

            // Parameter key too big for caching: call the procedure directly, otherwise select from the cache
            if (cacheKey == CacheKey.CACHE_PARAM_KEY_TOO_BIG) {
                invokeDirectly(inputParams);
            } else {
                invokeViaCache(cacheKey.cacheKey, paramKey);
            }

            // The status is set only after either path returns without throwing.
            setStatus(4);
        } catch (RuntimeException t) {
			// The failure is stored on the request, children and output cursors are closed as
			// failed, and the same exception is rethrown to the caller.
			exception = t;
			internalClose(REQUEST_STATUS_FAILED);
			throw exception;
		}
    }

    /**
     * Runs one SELECT per output group against that group's cache storage table, filtered by
     * cacheKey. The group under the empty name holds the scalar outputs and must come back as
     * exactly one row; every other group becomes a cursor output of the same name.
     */
    private void invokeViaCache(int cacheKey, String paramKey) {
        CacheManager cm = CacheManager.Provider.getInstance();

        // Wait for the cache to be loaded
        cm.waitForCacheToBeLoaded(tcontext, procedure, paramKey, cacheKey, this);
        
        RecordDataType procDt = procedure.getSignatureDataType();
        RecordDataType outDt = procDt.getOutputType();

        outValues = outDt.createValueArray();
        Map outMap = CacheUtil.getResourceOutputsMap(procDt);

        Map<String, String> targetsMap = CacheApi.getStorageTargets(procedure);

        // construct a query for each of the params to query the cache
        Iterator entryIterator = outMap.entrySet().iterator();
        while(entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            RecordDataType paramDt = (RecordDataType) entry.getValue();
            String paramName = (String) entry.getKey();
            String tableName = targetsMap.get(paramName);

            // A missing storage target is an error here, not a reason to fall back to calling the
            // procedure directly.
            if (tableName == null) throw new IllegalStateException("Cache storage target table cannot be null.");

            Path tablePath;
            try {
                tablePath = new Path(tableName);
            } catch (Exception ex) {
                throw new IllegalStateException("Cache storage target table '" + tableName + "' is not a properly formed path.");
            }

            // Get the target cache storage table
            RepositoryManager rm = RepositoryManager.Provider.getInstance();

            RepositoryConnection rconn = rm.getReadOnlyConnection();
            Metadata targetMeta = rconn.getResource(tablePath, (short) 2);
            Table targetTable = (Table)targetMeta;

            // Map the columns to the cache table names
            RecordDataType sourceDt = (RecordDataType) entry.getValue();
            RecordDataType targetDt = targetTable.getTableDataType();
            // colMap maps procedure element names to cache table column names; every element of
            // paramDt must be present, or no query is built.
            Map<String, String> colMap = CacheApi.getColumnNameMappingForProcedure(sourceDt, targetDt, procedure, targetTable);
            
            // Build the query.
            StringBuilder sql = new StringBuilder();
            // Each column is aliased back to its procedure element name. For elements A and B
            // stored as c1 and c2 with cacheKey 42, this builds "SELECT c1 as A,c2 as B FROM
            // <table> WHERE cachekey=42" (names pass through ParserUtil.convert).
            sql.append("SELECT ");
            for(int i = 0; i < paramDt.getNumElements(); i++) {
                if (i != 0) sql.append(",");
                if (!colMap.containsKey(paramDt.getElementName(i))) {
                    throw new IllegalStateException("Column " + ParserUtil.convert(paramDt.getElementName(i)) + " could not be mapped to the cache target table");
                }
                sql.append(ParserUtil.convert(colMap.get(paramDt.getElementName(i))));
                sql.append(" as ");
                sql.append(ParserUtil.convert(paramDt.getElementName(i)));
            }
            sql.append(" FROM ");
            sql.append(tablePath.toSqlString());
            sql.append(" WHERE cachekey=");
            sql.append(cacheKey);

            // Construct the select request 
            RequestManager rqm = RequestManager.Provider.getInstance();
            // The select runs as a child of this request and is recorded before it executes, so a
            // failing execute still leaves it in childRequests for internalClose to close as
            // unsuccessful.
            SqlRequest req = rqm.createSqlRequest(this, tcontext, sql.toString());
            // Record the request as a child
            RequestInfo ri = new RequestInfo(
                    3, req);
            childRequests.add(ri);

            // Execute the request
            req.execute();

            // Get the cursor and expand it
            TableCursor resultCursor = req.getResultCursor();

            if ("".equals(paramName)) {
                // Scalar result.
                Value[] scalarValues = resultCursor.createValueArray();

                // Exactly one row is required; the second next() only probes for an extra row.
                if (!resultCursor.next(scalarValues)) throw new IllegalStateException("Scalar results must have one row, not zero.");
                if (resultCursor.next(scalarValues)) throw new IllegalStateException("Scalar results must have exactly one row, not more than one.");
                
                // Scalar columns are matched to output slots by name; output slots with no
                // matching column keep the values createValueArray gave them.
                for(int i = 0; i < paramDt.getNumElements(); i++) {
                    String scalarName = paramDt.getElementName(i);
                    for(int j = 0; j < outDt.getNumElements(); j++) {
                        if (scalarName.equals(outDt.getElementName(j))) {
                            outValues[j].copyFrom(scalarValues[i]);
                        }
                    }
                }
            } else {
                // The result cursor is not read here but handed to the output value, so the child
                // SQL request must stay open until the output cursors are closed in internalClose
                // or cancel.
                for(int i = 0; i < outDt.getNumElements(); i++) {
                    if (outDt.getElementName(i).equals(paramName)) {

                        // Wrap the cursor in the required transform type wrapper
                        outValues[i].setTableCursorFactory(
                                new TableCursorWrapper(
                                        new TypeWrapCursor(
                                                paramDt,
                                                resultCursor)));
                    }
                }
            }
            // Success is marked only after the cursor is attached; internalClose uses it to pick
            // the close status for this child.
            ri.setSuccess(true);
        }
    }

    /**
     * Used when the parameter key is too large to cache. The procedure runs as a separate request
     * with no parent and no auth check, and all later output and row counts come from it.
     */
    private void invokeDirectly(Value[] inputParams) {
        RequestManager rqm = RequestManager.Provider.getInstance();

        subRequest = rqm.createProcedureRequestNoAuthCheckInternal(
				                null, tcontext, dataSourceId, false, procedurePath, procedure);

		// Recorded before invoking, so a failed invoke is still closed by internalClose as
		// unsuccessful.
		RequestInfo ri =
		        new RequestInfo(1, subRequest);
		childRequests.add(ri);
		
		subRequest.invoke(inputParams);
		ri.setSuccess(true);
    }

    @Override
    public Value[] getOutputValues() {
		testInvoked();
        if (subRequest == null) return outValues;
        return subRequest.getOutputValues();
    }

    @Override
    public int getNumRowsAffected() {
        // Results read from the cache report zero rows affected.
        if (subRequest == null) return 0;
        return subRequest.getNumRowsAffected();
    }

    @Override
    public void cancel() {
		// Output cursors are cancelled before the child requests; finishCancel runs even if a
		// cursor cancel throws.
		try {
            // Cancel the output cursor(s), if any
			if (outValues != null) {
				for (int i = 0; i < outValues.length; i++) {
					if (outValues[i] != null
							&& outValues[i].getBaseType() == 4097
							&& !outValues[i].isNull()) {
						outValues[i].getTableCursorFactory().cancel();
					}
				}
			}

            // Cancel outstanding children; a failing child must not halt the cancel
			for (int i = 0; i < childRequests.size(); i++) {
				RequestInfo rinfo = childRequests.get(i);
				try {
					rinfo.getRequest().cancel();
				} catch (Throwable t) {
					// ignored
				}
			}				
		} finally {
			finishCancel();
		}
    }

    @Override
    public void close(int newStatus) {
        // The check and set are done under the lock so repeated or concurrent close calls run
        // internalClose only once.
        synchronized (this) {
            if (isClosed() || getStatus() == 5) return;
            setStatus(5);
        }
        internalClose(newStatus);
    }

    private void internalClose(int newStatus) {
        // Set again here because invoke's failure path calls internalClose without going through
        // close.
        setStatus(5);
        // Close the output cursor(s), if any
        if (outValues != null) {
            for (int i = 0; i < outValues.length; i++) {
                if (outValues[i] != null
                        && outValues[i].getBaseType() == 4097
                        && !outValues[i].isNull()) {
                    outValues[i].getTableCursorFactory().close();
                }
            }
        }

        // close all the child requests
        for (int i = 0; i < childRequests.size(); i++) {
            RequestInfo rinfo = childRequests.get(i);
            Request request = rinfo.getRequest();
            // Children already closed are skipped.
            if (request != null && !request.isClosed()) {
                try {
                    // do not close the request more than once
                    request.close(rinfo.getSccessed() ? 6 : 7);
                } catch (Throwable e) {
                    // Errors are logged and the loop goes on, so one failing child does not leave
                    // the others open.
                    logger.log("Error closing request which id is " + rinfo.getRequest().getRequestId(), e);
                }
            }
        }

        finishClose(newStatus);
    }

    @Override
    public String getSourceCode() {
        return null;
    }

    @Override
    public QueryStats getQueryStats() {
		// A new QueryStats is built on every call.
		return new QueryStats(this);
    }

    @Override
    public List<RequestInfo> getChildRequests() {
        // Returns the live list, so callers see children added later.
        return childRequests;
    }

    @Override
    public String getRequestType() {
        if (subRequest == null) return "Cached Procedure";
        return "Procedure Wrapper (caching not performed due to parameters too large)";
    }
}
