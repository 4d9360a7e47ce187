/*
 * Declares the service contract for building SQL, prepared-statement, procedure and script
 * requests, together with request counts, request lists, byte counters, throttling and shutdown.
 * Callers reach the single implementation through the static Provider field instead of
 * constructing one.
 */
package com.telrator.server.request;

import com.telrator.cdms.services.parser.Command;
import com.telrator.common.repository.Path;
import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;
import com.telrator.common.thread.ThreadPoolErrorListener;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.server.qe.QEPreparedStatement;
import com.telrator.server.qe.topology.SelectPTree;
import com.telrator.server.repository.Procedure;
import com.telrator.server.session.Session;

import java.util.List;

public interface RequestManager extends Provided {
	/**
	 * Interface fields are implicitly public static final, so every caller shares this one
	 * SingletonProvider, which is keyed on the RequestManager class.
	 */
	SingletonProvider<RequestManager> Provider = new SingletonProvider<>(RequestManager.class);

	/**
	 * SQL request overloads vary by optional parent Request, session id, cache and finalize flags,
	 * and whether the input is SQL text, a parsed Command, or text plus a SelectPTree topology;
	 * every overload returns a SqlRequest.
	 */
	SqlRequest createSqlRequestWithHooks(Request parent, TransactionContext txContext, int sessionId, String sql);
	SqlRequest createSqlRequestWithHooks(TransactionContext txContext, int sessionId, String sql);
	SqlRequest createSqlRequestWithThrottle(TransactionContext txContext, String sql);
	SqlRequest createSqlRequest(TransactionContext txContext, String sql);
	SqlRequest createSqlRequest(Request parent, TransactionContext txContext, String sql);
	SqlRequest createSqlRequest(Request parent, TransactionContext txContext, String sql, boolean useCache);
	SqlRequest createSqlRequest(Request parent, TransactionContext txContext, String sql, boolean useCache, boolean finalizeRequest);
	SqlRequest createSqlRequest(Request parent, TransactionContext txContext, Command command);
	SqlRequest createSqlRequest(Request parent, TransactionContext txContext, String sql, SelectPTree topology, boolean createChild);
	/**
	 * The Internal variants also take an int timeout and an explicit finalizeRequest flag, with or
	 * without a parent Request.
	 */
	SqlRequest createSqlRequestInternal(TransactionContext txContext, int timeout, boolean finalizeRequest, String sql);
	SqlRequest createSqlRequestInternal(Request parent, TransactionContext txContext, int timeout, boolean finalizeRequest, String sql);
	/**
	 * Two-step path: prepareStatement turns SQL text and parameter DataTypes into a
	 * QEPreparedStatement, which createPreparedSqlRequest then pairs with a Value array holding
	 * one value per parameter.
	 */
	QEPreparedStatement prepareStatement(TransactionContext txContext, Integer sessionId, String sql, DataType[] paramTypes);
	SqlRequest createPreparedSqlRequest(Request parent, TransactionContext txContext, QEPreparedStatement preparedStatement, Value[] values);
	SqlRequest createPreparedSqlRequest(TransactionContext txContext, QEPreparedStatement preparedStatement, Value[] values);
	/**
	 * Procedure requests are addressed by repository Path; the NoAuthCheck variants also receive
	 * an already resolved Procedure object alongside that Path.
	 */
	ProcedureRequest createProcedureRequestWithHooks(TransactionContext txContext, int sessionId, Path procedurePath);
	ProcedureRequest createProcedureRequestWithHooks(Request parent, TransactionContext txContext, int sessionId, Path procedurePath);
	ProcedureRequest createProcedureRequestWithThrottle(TransactionContext txContext, Path procedurePath);
	ProcedureRequest createProcedureRequest(TransactionContext txContext, Path procedurePath);
	ProcedureRequest createProcedureRequest(Request parent, TransactionContext txContext, Path procedurePath);
	ProcedureRequest createProcedureRequestNoAuthCheck(Request parent, TransactionContext txContext, int sessionId, Path procedurePath, Procedure procedure);
	ProcedureRequest createProcedureRequestInternal(Request parent, TransactionContext txContext, boolean finalizeRequest, Path procedurePath);
	ProcedureRequest createProcedureRequestNoTransactionCacheInternal(Request parent, TransactionContext txContext, int timeout, boolean finalizeRequest, Path procedurePath);
	ProcedureRequest createProcedureRequestNoAuthCheckInternal(Request parent, TransactionContext txContext, int timeout, boolean finalizeRequest, Path procedurePath, Procedure procedure);
	/**
	 * Anonymous requests run code given inline rather than by path: script text with a containing
	 * schema name, or external language code sent to a datasource Path.
	 */
	ProcedureRequest createAnonymousSqlScriptRequest(TransactionContext txContext, String scriptText, String containingSchemaName);
	ProcedureRequest createAnonymousSqlScriptRequest(Request parent, TransactionContext txContext, String scriptText, String containingSchemaName);
	ProcedureRequest createAnonymousExternalSqlRequest(TransactionContext txContext, Path datasourcePath, String externalLanguageCode);

	/**
	 * Counters and snapshots of requests, split by session, user, recency, memory and time;
	 * getRecentRequest looks one up by its long id.
	 */
	int getNumRequestsSinceServerStart();
	int getNumInternalRequestsSinceServerStart();
	int getNumActiveRequests();
	int getNumActiveRequestsBySession(long sessionId);
	int getNumActiveRequestsByUser(int userId);
	List<Request> getAllRequests();
	List<Request> getActiveRequests();
	List<Request> getActiveRequestsBySession(Session session);
	List<Request> getRecentRequests();
	List<Request> getTopMemoryRequests();
	List<Request> getTopTimeRequests();
	Request getRecentRequest(long id);
	void purgeAllDeadRequests();
	int getNumWaitingRequests();
	List<Thread> getWaitingRequests();
	int getWaitQueueThreshold();
	/**
	 * Byte counters grow through the increment methods, each of which takes a long delta.
	 */
	long getBytesIn();
	void incrementBytesIn(long val);
	long getBytesOut();
	void incrementBytesOut(long val);

	boolean isShutdown();
	void stopProcessingRequests();
	void closeRequest(Request currentRequest);
	void dumpSuspects();
	void dump();
	/**
	 * Takes a thread id, a time, a value and a byte count, and returns a long; getThrottleValue
	 * exposes the current throttle setting.
	 */
	long throttle(long threadid, long time, long value, long bytes);
	long getThrottleValue();


	void reportThreadFailure(String message, Throwable throwable);
	ThreadPoolErrorListener getErrorListener();

	/**
	 * Registers a RequestListener, whose requestRemoved hook receives a request id.
	 */
	void addRequestListener(RequestListener listener);
}
