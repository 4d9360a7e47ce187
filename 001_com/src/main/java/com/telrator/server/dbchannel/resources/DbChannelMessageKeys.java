/*
 * Defines the dbchannel message keys as string constants, grouped by numeric prefix.
 * DbChannelMessages implements this interface, so its code and any other implementing class can
 * name a key directly. Looking a key up through that bundle returns its stored text with
 * "[dbchannel-<key>]" appended, if the properties file has an entry for it. For example,
 * NoMoreRows gives a message ending in "[dbchannel-1918003]".
 */
package com.telrator.server.dbchannel.resources;

public interface DbChannelMessageKeys {
    /**
     * Keys 1918001 through 1918051 run in unbroken order, so the next key in this run would be
     * 1918052.
     */
    String VersionMismatch = "1918001";
    String InvalidRequestId = "1918002";
    String NoMoreRows = "1918003";
    String ServerNotResponding = "1918004";
    String InvalidSession = "1918005";
    String InvalidSessionTimeout = "1918006";
    String ServerNotInitialized = "1918007";
    String ConnectionLimitExceeded = "1918008";
    String MissingAuthenticationKey = "1918009";
    String InvalidAuthenticationKey = "1918010";
    String AuthenticationFailed = "1918011";
    String AdminAuthorizationFailed = "1918012";
    String InvalidDataSourceName = "1918013";
    String InvalidSuperQualifiedDataSource = "1918014";
    String InvalidUserAndDomain = "1918015";
    String InvalidDataSource = "1918016";
    String UnknownUserId = "1918017";
    String InvalidProcedureName = "1918018";
    String AmbiguousProcedureName = "1918019";
    String ProcedureNotFound = "1918020";
    String WrongNumberOfSqlParams = "1918021";
    String WrongNumberOfInputParams = "1918022";
    String WrongNumberOfOutputParams = "1918023";
    String WrongNumberOfOutputCursorParams = "1918024";
    String MissingInputParameter = "1918025";
    String MissingOutputParameter = "1918026";
    String InvalidInputParameters = "1918027";
    String ExpectingTypeOther = "1918028";
    String MissingPreparedInput = "1918029";
    String MissingDomain = "1918030";
    String MissingDataSource = "1918031";
    String RepositoryTimeout = "1918032";
    String MissingUserName = "1918033";
    String MissingPassword = "1918034";
    String UserNoPermission = "1918035";
    String SessionCreationFailed = "1918036";
    String FailedRegisterDBPort = "1918037";
    String FailedRegisterSSLPort = "1918038";
    String FailedAcceptClientConn = "1918039";
    String FailedWriteResponse = "1918040";
    String FailedConfigChannel = "1918041";
    String FailedCreateConnection = "1918042";
    String BadName = "1918043";
    String GetExceptionWhenExecSQL = "1918044";
    String GetErrorWhenExecSQL = "1918045";
    String UnrecogniseProcedure = "1918046";
    String UnableConvertToJavaObject = "1918047";
    String UnableGetDataSource = "1918048";
    String InvalidTableName = "1918049";
    String UnexpectedType = "1918050";
    String MaxTrialLicense = "1918051";
    /**
     * The remaining keys use other prefixes and do not continue the run above. Every value in this
     * interface is distinct. A new key must not reuse an existing value, because two constants
     * with the same value would fetch the same message.
     */
    String UnsupportedJdbcType = "1905502";
    String InvalidReturnedType = "1905503";
    String BadHexLength = "1945002";
    String BadEncLength = "1945003";
    String WinBug4881228 = "1906501";
    String FailedRegisterRead = "1906502";
    String FailedFinishedConnect = "1906503";
    String ConnectFailed = "1906504";
    String SSLCloseFailed = "1906505";
    String RequestCancelled = "1906506";
    String ErrorWhenExecCmd = "1906507";
    String WriteBeBlocking = "1906508";
    String ErrorWhenExecSQL = "1906510";
    String ConnectionClosed = "1908512";
}
