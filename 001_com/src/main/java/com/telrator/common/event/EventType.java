/*
 * Declares every server event kind as a constant with fixed attributes; all fields are final and
 * set only by the constructor. EventTypeUtil builds a map from SNMP id to constant when it loads
 * and returns INVALID for any id not in it. EventConstants reads the severity, status, config key
 * and description through that lookup. Descriptions are MessageFormat patterns: EventConstants
 * fills each {n} with the event's values and appends any values that have no placeholder. Ids come
 * in one block per family, from 20000 for SYSTEM up to 22000 for SECURITY, except INVALID at -1.
 */
package com.telrator.common.event;

/**
 * The kinds of server events: SNMP id, family, SNMP trap name, severity, status, the setting
 * that chooses where it is logged, and the description, whose {n} are the event's values.
 */
public enum EventType {
  /**
   * Each SNMP id must be unique. EventTypeUtil puts the constants into a HashMap in declaration
   * order, so a repeated id would make the later constant replace the earlier one, and the earlier
   * one could no longer be found by id. A description with no placeholder still shows its values:
   * with values {"a"}, EventConstants produces "Server start: a".
   */
  SERVER_START(20000, Family.SYSTEM, "serverStart", "INFO", "SUCCESS", "/server/event/generation/systemOverview/serverStart",
      "Server start"),
  SERVER_STOP(20001, Family.SYSTEM, "serverStop", "INFO", "SUCCESS", "/server/event/generation/systemOverview/serverStop",
      "Server stop"),
  /**
   * Placeholders must run from {0} without gaps, because EventConstants counts them by looking for
   * {0}, {1} and so on in turn, stopping at the first one absent. With values {"u1", "d1", "x"}
   * this entry gives "User create: User=u1, Domain=d1, x".
   */
  USER_CREATE(20002, Family.SYSTEM, "userCreate", "INFO", "SUCCESS", "/server/event/generation/systemOverview/userCreate",
      "User create: User={0}, Domain={1}"),
  GROUP_CREATE(20003, Family.SYSTEM, "groupCreate", "INFO", "SUCCESS", "/server/event/generation/systemOverview/groupCreate",
      "Group create: Group={0}, Domain={1}"),
  USER_DELETE(20004, Family.SYSTEM, "userDelete", "INFO", "SUCCESS", "/server/event/generation/systemOverview/userDelete",
      "User delete: User={0}, Domain={1}"),
  GROUP_DELETE(20005, Family.SYSTEM, "groupDelete", "INFO", "SUCCESS", "/server/event/generation/systemOverview/groupDelete",
      "Group delete: Group={0}, Domain={1}"),
  USER_ADD_TO_GROUP(20006, Family.SYSTEM, "userAddToGroup", "INFO", "SUCCESS", "/server/event/generation/systemOverview/userAddToGroup",
      "User add to group: User={0}, UserDomain={1}, Group={2}, GroupDomain={3}"),
  USER_REMOVE_FROM_GROUP(20007, Family.SYSTEM, "userRemoveFromGroup", "INFO", "SUCCESS", "/server/event/generation/systemOverview/userRemoveFromGroup",
      "User remove from group: User={0}, UserDomain={1}, Group={2}, GroupDomain={3}"),
  DOMAIN_CREATE(20008, Family.SYSTEM, "domainCreate", "INFO", "SUCCESS", "/server/event/generation/systemOverview/domainCreate",
      "Domain create: Domain={0}"),
  DOMAIN_DELETE(20009, Family.SYSTEM, "domainDelete", "INFO", "SUCCESS", "/server/event/generation/systemOverview/domainDelete",
      "Domain delete: Domain={0}"),
  USER_PASSWORD_MODIFY(20010, Family.SYSTEM, "userPasswordModify", "INFO", "SUCCESS", "/server/event/generation/systemOverview/userPasswordModify",
      "User password modify: User={0}, Domain={1}"),
  /**
   * This entry takes eight values, {0} to {7}. If a caller passes fewer, the missing ones stay in
   * the result as literal "{n}" text, because MessageFormat prints a placeholder unchanged when
   * its argument is missing.
   */
  REQUEST_START(20100, Family.REQUEST, "requestStart", "INFO", "SUCCESS", "/server/event/generation/requests/requestStart",
      "Request start: Request ID={0}, Transaction ID={1}, Session ID={2}, Session Host={3}, Session Client Type={4}, User Name={5}, Domain Name={6}, Internal={7}"),
  /**
   * MEDIUM has id 2 in EventConstants.SEVERITY and HIGH has id 3, so MEDIUM and HIGH entries reach
   * the trigger threshold while INFO entries, at id 0, do not. In the entries here, INFO pairs
   * with SUCCESS, MEDIUM with WARNING and HIGH with FAILURE; the one exception is INVALID, which
   * is INFO with FAILURE.
   */
  REQUEST_WAIT(20101, Family.REQUEST, "requestWait", "MEDIUM", "WARNING", "/server/event/generation/requests/requestWait",
      "Request wait: Request ID={0}, Transaction ID={1}, Session ID={2}, Session Host={3}, Session Client Type={4}, User Name={5}, Domain Name={6}"),
  REQUEST_END(20102, Family.REQUEST, "requestEnd", "INFO", "SUCCESS", "/server/event/generation/requests/requestEnd",
      "Request end"),
  REQUEST_FAIL(20103, Family.REQUEST, "requestFail", "HIGH", "FAILURE", "/server/event/generation/requests/requestFail",
      "Request fail"),
  REQUEST_CANCEL(20104, Family.REQUEST, "requestCancel", "MEDIUM", "WARNING", "/server/event/generation/requests/requestCancel",
      "Request cancel"),
  REQUEST_WAIT_QUEUE_THRESHOLD_PASS(20105, Family.REQUEST, "requestWaitQueueThresholdPass", "MEDIUM", "WARNING", "/server/event/generation/requests/requestWaitQueueThresholdPass",
      "Request wait queue threshold pass: Request ID={0}, Transaction ID={1}, Session ID={2}"),
  REQUEST_WAIT_QUEUE_THRESHOLD_RESET(20106, Family.REQUEST, "requestWaitQueueThresholdReset", "MEDIUM", "WARNING", "/server/event/generation/requests/requestWaitQueueThresholdReset",
      "Request wait queue threshold reset: Request ID={0}, Transaction ID={1}, Session ID={2}"),
  /**
   * This entry starts its values at Transaction ID, while the request entries above start at
   * Request ID. So the same index holds different data across entries of one family.
   */
  PREPARED_STATEMENT_SUCCESS(20107, Family.REQUEST, "preparedStatementSuccess", "INFO", "SUCCESS", "/server/event/generation/requests/preparedStatementSuccess",
      "Prepared statement success: Transaction ID={0}, Session ID={1}"),
  PREPARED_STATEMENT_FAIL(20108, Family.REQUEST, "preparedStatementFail", "HIGH", "FAILURE", "/server/event/generation/requests/preparedStatementFail",
      "Prepared statement fail: Transaction ID={0}, SQL={1}, Session ID={2}"),
  /**
   * The config key is null here, as it is for REQUEST_RUN_FOR_TOO_LONG, SESSION_RUN_FOR_TOO_LONG
   * and INVALID. For these four, EventConstants.getConfigKey returns null, and no setting under
   * /server/event/generation chooses their exposure.
   */
  REQUEST_INACTIVE(20109, Family.REQUEST, "requestInactive", "MEDIUM", "WARNING", null,
      "Request inactive: Request ID={0}, Transaction ID={1}, Session ID={2}, Inactive Minutes={3}, SQL={4}"),
  REQUEST_RUN_FOR_TOO_LONG(20110, Family.REQUEST, "requestRunForTooLong", "MEDIUM", "WARNING", null,
      "Request run for too long: Request ID={0}, Transaction ID={1}, Session ID={2}, Run Minutes={3}, SQL={4}"),
  /**
   * Each config key is /server/event/generation/, then a family segment, then the SNMP name. For
   * TRANSACTION the segment is transactions, so TRANSACTION_START reads
   * /server/event/generation/transactions/transactionStart.
   */
  TRANSACTION_START(20200, Family.TRANSACTION, "transactionStart", "INFO", "SUCCESS", "/server/event/generation/transactions/transactionStart",
      "Transaction start: Transaction ID={0}, Session ID={1}"),
  TRANSACTION_COMMIT(20201, Family.TRANSACTION, "transactionCommit", "INFO", "SUCCESS", "/server/event/generation/transactions/transactionCommit",
      "Transaction commit: Transaction ID={0}, Session ID={1}"),
  /**
   * Session ID comes last here, at {3}, after Message and Stack Trace, so values must be passed in
   * that order. The position in the array decides where each value appears, not the label.
   */
  TRANSACTION_FAIL(20202, Family.TRANSACTION, "transactionFail", "HIGH", "FAILURE", "/server/event/generation/transactions/transactionFail",
      "Transaction fail: Transaction ID={0}, Message={1}, Stack Trace={2}, Session ID={3}"),
  TRANSACTION_ROLL_BACK(20203, Family.TRANSACTION, "transactionRollBack", "INFO", "SUCCESS", "/server/event/generation/transactions/transactionRollBack",
      "Transaction roll back: Transaction ID={0}, Session ID={1}"),
  TRANSACTION_COMPENSATE(20204, Family.TRANSACTION, "transactionCompensate", "INFO", "SUCCESS", "/server/event/generation/transactions/transactionCompensate",
      "Transaction compensate: Transaction ID={0}, Message={1}, Session ID={2}"),
  CACHE_ENABLE(20300, Family.CACHE, "cacheEnable", "INFO", "SUCCESS", "/server/event/generation/caches/cacheEnable",
      "Cache enable: Name={0}"),
  CACHE_DISABLE(20301, Family.CACHE, "cacheDisable", "MEDIUM", "WARNING", "/server/event/generation/caches/cacheDisable",
      "Cache disable: Name={0}"),
  CACHE_CLEAR(20302, Family.CACHE, "cacheClear", "INFO", "SUCCESS", "/server/event/generation/caches/cacheClear",
      "Cache clear: Name={0}, Params={1}"),
  CACHE_REFRESH_START(20303, Family.CACHE, "cacheRefreshStart", "INFO", "SUCCESS", "/server/event/generation/caches/cacheRefreshStart",
      "Cache refresh start: Name={0}, Params={1}"),
  CACHE_REFRESH_END(20304, Family.CACHE, "cacheRefreshEnd", "INFO", "SUCCESS", "/server/event/generation/caches/cacheRefreshEnd",
      "Cache refresh end: Name={0}, Params={1}"),
  CACHE_REFRESH_FAIL(20305, Family.CACHE, "cacheRefreshFail", "HIGH", "FAILURE", "/server/event/generation/caches/cacheRefreshFail",
      "Cache refresh fail: Name={0}, Params={1}"),
  TRIGGER_START(20400, Family.TRIGGER, "triggerStart", "INFO", "SUCCESS", "/server/event/generation/triggers/triggerStart",
      "Trigger start: Name={0}, Type={1}, Action={2}"),
  TRIGGER_END(20401, Family.TRIGGER, "triggerEnd", "INFO", "SUCCESS", "/server/event/generation/triggers/triggerEnd",
      "Trigger end: Name={0}, Type={1}, Action={2}"),
  TRIGGER_FAIL(20402, Family.TRIGGER, "triggerFail", "HIGH", "FAILURE", "/server/event/generation/triggers/triggerFail",
      "Trigger fail: Name={0}, Type={1}, Action={2}"),
  DATA_SOURCE_ON(20500, Family.DATA_SOURCE, "dataSourceOn", "INFO", "SUCCESS", "/server/event/generation/dataSources/dataSourceOn",
      "Data source on: Name={0}, Type={1}"),
  DATA_SOURCE_OFF(20501, Family.DATA_SOURCE, "dataSourceOff", "MEDIUM", "WARNING", "/server/event/generation/dataSources/dataSourceOff",
      "Data source off: Name={0}, Type={1}"),
  DATA_SOURCE_UP(20502, Family.DATA_SOURCE, "dataSourceUp", "INFO", "SUCCESS", "/server/event/generation/dataSources/dataSourceUp",
      "Data source up: Name={0}, Type={1}"),
  DATA_SOURCE_DOWN(20503, Family.DATA_SOURCE, "dataSourceDown", "HIGH", "FAILURE", "/server/event/generation/dataSources/dataSourceDown",
      "Data source down: Name={0}, Type={1}"),
  DATA_SOURCE_MODIFY(20504, Family.DATA_SOURCE, "dataSourceModify", "INFO", "SUCCESS", "/server/event/generation/dataSources/dataSourceModify",
      "Data source modify: Name={0}, Type={1}"),
  INTROSPECT_START(20505, Family.DATA_SOURCE, "introspectStart", "INFO", "SUCCESS", "/server/event/generation/dataSources/introspectStart",
      "Introspect start: Name={0}, Type={1}"),
  INTROSPECT_END(20506, Family.DATA_SOURCE, "introspectEnd", "INFO", "SUCCESS", "/server/event/generation/dataSources/introspectEnd",
      "Introspect end: Name={0}, Type={1}, Report={2}"),
  INTROSPECT_CANCEL(20507, Family.DATA_SOURCE, "introspectCancel", "MEDIUM", "WARNING", "/server/event/generation/dataSources/introspectCancel",
      "Introspect cancel: Name={0}, Type={1}"),
  INTROSPECT_FAIL(20508, Family.DATA_SOURCE, "introspectFail", "HIGH", "FAILURE", "/server/event/generation/dataSources/introspectFail",
      "Introspect fail: Name={0}, Type={1}, Message={2}"),
  TEST_START(20509, Family.DATA_SOURCE, "testStart", "INFO", "SUCCESS", "/server/event/generation/dataSources/testStart",
      "Test start: Name={0}, Type={1}"),
  TEST_SUCCESS(20510, Family.DATA_SOURCE, "testSuccess", "INFO", "SUCCESS", "/server/event/generation/dataSources/testSuccess",
      "Test success: Name={0}, Type={1}"),
  TEST_FAIL(20511, Family.DATA_SOURCE, "testFail", "HIGH", "FAILURE", "/server/event/generation/dataSources/testFail",
      "Test fail: Name={0}, Type={1}"),
  CONN_POOL_SIZE_INCREASE(20512, Family.DATA_SOURCE, "connPoolSizeIncrease", "INFO", "SUCCESS", "/server/event/generation/dataSources/connPoolSizeIncrease",
      "Conn pool size increase: ID={0}"),
  CONN_POOL_SIZE_DECREASE(20513, Family.DATA_SOURCE, "connPoolSizeDecrease", "INFO", "SUCCESS", "/server/event/generation/dataSources/connPoolSizeDecrease",
      "Conn pool size decrease: ID={0}"),
  CONN_CHECK_OUT(20514, Family.DATA_SOURCE, "connCheckOut", "INFO", "SUCCESS", "/server/event/generation/dataSources/connCheckOut",
      "Conn check out: ID={0}"),
  CONN_CHECK_IN(20515, Family.DATA_SOURCE, "connCheckIn", "INFO", "SUCCESS", "/server/event/generation/dataSources/connCheckIn",
      "Conn check in: ID={0}"),
  CONN_INVALID(20516, Family.DATA_SOURCE, "connInvalid", "HIGH", "FAILURE", "/server/event/generation/dataSources/connInvalid",
      "Conn invalid: ID={0}"),
  CONN_FAIL(20517, Family.DATA_SOURCE, "connFail", "HIGH", "FAILURE", "/server/event/generation/dataSources/connFail",
      "Conn fail: ID={0}"),
  CONN_POOL_EXHAUST(20518, Family.DATA_SOURCE, "connPoolExhaust", "HIGH", "FAILURE", "/server/event/generation/dataSources/connPoolExhaust",
      "Conn pool exhaust: ID={0}"),
  /**
   * The two data source statistics entries with these names reuse the SNMP names of the resource
   * statistics entries at 20802 and 20803, so a name does not identify a constant on its own.
   * Their config keys differ only in the family segment, dataSources versus resources.
   */
  DATA_SOURCE_STATISTICS_PROCESSING_START_PROCESS(20519, Family.DATA_SOURCE, "statisticsProcessingStartProcess", "INFO", "SUCCESS", "/server/event/generation/dataSources/statisticsProcessingStartProcess",
      "Statistics processing start process: Data Source Path={0}"),
  DATA_SOURCE_STATISTICS_PROCESSING_COMPLETE(20520, Family.DATA_SOURCE, "statisticsProcessingComplete", "INFO", "SUCCESS", "/server/event/generation/dataSources/statisticsProcessingComplete",
      "Statistics processing complete: Data Source Path={0}"),
  /**
   * The DATA_SOURCE block skips 20521 and this entry takes 20522. EventTypeUtil therefore returns
   * INVALID for 20521.
   */
  DATA_SOURCE_STATISTICS_PROCESSING_FAILED(20522, Family.DATA_SOURCE, "statisticsProcessingFailed", "HIGH", "FAILURE", "/server/event/generation/dataSources/statisticsProcessingFailed",
      "Statistics processing failed: Data Source Path={0}, Error Message={1}"),
  SESSION_LOGIN_FAIL(20700, Family.SESSION, "sessionLoginFail", "HIGH", "FAILURE", "/server/event/generation/sessions/sessionLoginFail",
      "Session login fail: User={0}, Domain={1}, Hostname={2}, IpAddress={3}, Client Type={4}"),
  SESSION_START(20701, Family.SESSION, "sessionStart", "INFO", "SUCCESS", "/server/event/generation/sessions/sessionStart",
      "Session start: Session ID={0}, User={1}, Domain={2}, Hostname={3}, IpAddress={4}, Client Type={5}"),
  SESSION_END(20702, Family.SESSION, "sessionEnd", "INFO", "SUCCESS", "/server/event/generation/sessions/sessionEnd",
      "Session end: Session ID={0}, User={1}, Domain={2}, Hostname={3}, IpAddress={4}, Client Type={5}"),
  SESSION_TERMINATE(20703, Family.SESSION, "sessionTerminate", "MEDIUM", "WARNING", "/server/event/generation/sessions/sessionTerminate",
      "Session terminate: Session ID={0}, User={1}, Domain={2}, Hostname={3}, IpAddress={4}, Client Type={5}"),
  SESSION_NON_LOCALHOST_REQUEST_FAIL(20704, Family.SESSION, "sessionNonLocalhostRequestFail", "HIGH", "FAILURE", "/server/event/generation/sessions/sessionNonLocalhostRequestFail",
      "Session non localhost request fail: User Name={0}, Domain Name={1}, Hostname={2}, Local Hostname={3}, Local Host IP={4}"),
  SESSION_MAX_CONNECTIONS_EXHAUST(20705, Family.SESSION, "sessionMaxConnectionsExhaust", "HIGH", "FAILURE", "/server/event/generation/sessions/sessionMaxConnectionsExhaust",
      "Session max connections exhaust: User Name={0}, Domain Name={1}, Hostname={2}, Max Connections={3}"),
  SESSION_RUN_FOR_TOO_LONG(20706, Family.SESSION, "sessionRunForTooLong", "MEDIUM", "WARNING", null,
      "Session run for too long: User Name={0}, Domain Name={1}, Hostname={2}, Minutes={3}"),
  RESOURCE_CREATE(20800, Family.RESOURCE, "resourceCreate", "INFO", "SUCCESS", "/server/event/generation/resources/resourceCreate",
      "Resource create: Name={0}, Path={1}, Type={2}, SubType={3}"),
  RESOURCE_DELETE(20801, Family.RESOURCE, "resourceDelete", "INFO", "SUCCESS", "/server/event/generation/resources/resourceDelete",
      "Resource delete: Name={0}, Path={1}, Type={2}, SubType={3}"),
  RESOURCE_STATISTICS_PROCESSING_START_PROCESS(20802, Family.RESOURCE, "statisticsProcessingStartProcess", "INFO", "SUCCESS", "/server/event/generation/resources/statisticsProcessingStartProcess",
      "Statistics processing start process: Resource Path={0}"),
  RESOURCE_STATISTICS_PROCESSING_COMPLETE(20803, Family.RESOURCE, "statisticsProcessingComplete", "INFO", "SUCCESS", "/server/event/generation/resources/statisticsProcessingComplete",
      "Statistics processing complete: Resource Path={0}"),
  RESOURCE_STATISTICS_PROCESSING_FAILED(20804, Family.RESOURCE, "statisticsProcessingFailed", "HIGH", "FAILURE", "/server/event/generation/resources/statisticsProcessingFailed",
      "Statistics processing failed: Resource Path={0}, Error Message={1}"),
  /**
   * RESOURCE_LOCK and RESOURCE_UNLOCK are MEDIUM, so unlike RESOURCE_CREATE and RESOURCE_DELETE
   * they reach trigger severity. RESOURCE_UNLOCK takes seven values, {0} to {6}.
   */
  RESOURCE_LOCK(20805, Family.RESOURCE, "resourceLock", "MEDIUM", "WARNING", "/server/event/generation/resources/resourceLock",
      "Resource lock: User={0}, Domain={1}, LockTime={2}, Path={3}, Type={4}, SubType={5}"),
  RESOURCE_UNLOCK(20806, Family.RESOURCE, "resourceUnlock", "MEDIUM", "WARNING", "/server/event/generation/resources/resourceUnlock",
      "Resource unlock: User={0}, Domain={1}, UnlockTime={2}, Path={3}, Type={4}, SubType={5}, Comment={6}"),
  STORAGE_LOW_WARNING(21000, Family.STORAGE, "storageLowWarning", "MEDIUM", "WARNING", "/server/event/generation/storage/storageLowWarning",
      "Storage low warning"),
  STORAGE_LOW_CRITICAL(21001, Family.STORAGE, "storageLowCritical", "HIGH", "FAILURE", "/server/event/generation/storage/storageLowCritical",
      "Storage low critical"),
  RBS_CREATE(22000, Family.SECURITY, "rbsCreate", "INFO", "SUCCESS", "/server/event/generation/security/rbsCreate",
      "Rbs create: Name={0}, Assignment={1}"),
  RBS_UPDATE(22001, Family.SECURITY, "rbsUpdate", "INFO", "SUCCESS", "/server/event/generation/security/rbsUpdate",
      "Rbs update: Name={0}, OriginalAssignment={1}, NewAssignment={2}"),
  RBS_DELETE(22002, Family.SECURITY, "rbsDelete", "INFO", "SUCCESS", "/server/event/generation/security/rbsDelete",
      "Rbs delete: Name={0}, Assignment={1}"),
  RBS_ENABLE(22003, Family.SECURITY, "rbsEnable", "INFO", "SUCCESS", "/server/event/generation/security/rbsEnable",
      "Rbs enable"),
  RBS_DISABLE(22004, Family.SECURITY, "rbsDisable", "MEDIUM", "WARNING", "/server/event/generation/security/rbsDisable",
      "Rbs disable"),
  RBS_ASSIGN(22005, Family.SECURITY, "rbsAssign", "INFO", "SUCCESS", "/server/event/generation/security/rbsAssign",
      "Rbs assign: Name={0}, Assignment={1}"),
  RBS_REMOVE(22006, Family.SECURITY, "rbsRemove", "INFO", "SUCCESS", "/server/event/generation/security/rbsRemove",
      "Rbs remove: Name={0}, Removement={1}"),
  LOCK_STATUS(22007, Family.SECURITY, "lockStatus", "MEDIUM", "WARNING", "/server/event/generation/security/lockStatus",
      "Lock status: User={0}, Locked={1}, By={2}"),
  USER_IMPLICITLY_LOCKED(22008, Family.SECURITY, "userImplicitlyLocked", "MEDIUM", "WARNING", "/server/event/generation/security/userImplicitlyLocked",
      "User implicitly locked: User={0}, Domain={1}"),
  /**
   * INVALID is what EventTypeUtil returns for any id not in its map, and also for -1 itself.
   * EventConstants compares against it to return null descriptions. Its other getters still answer
   * for unknown ids, giving "invalid", "INFO", "FAILURE" and a null config key.
   */
  INVALID(-1, Family.SYSTEM, "invalid", "INFO", "FAILURE", null, "Invalid event");

  /** The groups of events, as in the settings under /server/event/generation. */
  public enum Family {
    /**
     * The config key segments follow the families in this order: systemOverview, requests,
     * transactions, caches, triggers, dataSources, sessions, resources, storage, security.
     */
    SYSTEM, REQUEST, TRANSACTION, CACHE, TRIGGER, DATA_SOURCE, SESSION, RESOURCE, STORAGE, SECURITY
  }

  private final int snmpId;
  private final Family family;
  private final String snmpName;
  private final String severity;
  private final String status;
  private final String configKey;
  /**
   * This is a MessageFormat pattern, so a single quote in it would start quoted text and must be
   * doubled to print. None of the descriptions above contains one.
   */
  private final String description;

  /**
   * The arguments follow the field order: id, family, SNMP name, severity, status, config key,
   * description. Severity and status are plain strings, so a misspelt severity makes
   * EventConstants.getSeverityId return -1.
   */
  EventType(int snmpId, Family family, String snmpName, String severity, String status, String configKey,
      String description) {
    this.snmpId = snmpId;
    this.family = family;
    this.snmpName = snmpName;
    this.severity = severity;
    this.status = status;
    this.configKey = configKey;
    this.description = description;
  }

  /**
   * This is the key EventTypeUtil indexes by.
   */
  public int getSnmpId() {
    return snmpId;
  }

  public Family getFamily() {
    return family;
  }

  public String getSnmpName() {
    return snmpName;
  }

  /**
   * This returns the severity name, not its id; compare levels through
   * EventConstants.getSeverityId.
   */
  public String getSeverity() {
    return severity;
  }

  public String getStatus() {
    return status;
  }

  public String getConfigKey() {
    return configKey;
  }

  public String getDescription() {
    return description;
  }
}
