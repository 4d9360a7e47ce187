/*
 * Carries out one decoded DB-channel command and writes its reply. run calls dispatchCommand,
 * which branches on the command name. The handshake, init, ping, ping2, noop and stopserver
 * commands run without a session. Every other command first resolves a CsSession from the
 * connection, then puts the session locale and a server security context on the thread, and clears
 * both in a finally block. Handlers reply through the shared encoder while holding the
 * connection's write lock. Select and prepare results are registered per session by request id, so
 * later commands such as getrows, getmetadata, execplan and cancel can find them again. SSO
 * authenticators are kept in a static map across init rounds so that a challenge can be answered.
 */
package com.telrator.server.dbchannel;

import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.common.Base64;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.Pair;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.config.NewConfig;
import com.telrator.common.format.FormatPrimitives;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptionManager;
import com.telrator.common.services.GeneralServices;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.TableCursor;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.security.KeyStoreUtil;
import com.telrator.server.security.authenticator.AuthIdentity;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.AuthenticatorStatus;
import com.telrator.server.security.authenticator.TokenAuthenticator;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;

import cs.jdbc.driver.protocol.CursorId;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static com.telrator.server.request.Request.REQUEST_STATUS_SUCCESS;
import static com.telrator.server.request.Request.REQUEST_STATUS_TERMINATED;

/**
 * Each instance holds one command's decoded parts: positional args, fields and rows from the wire,
 * and the byte count read for it. These are set once in the constructor and are only read
 * afterwards, by the handler that dispatchCommand picks.
 */
public class ServerCommand extends AbstractCommand {

    /** Used to parse the tokens from the specified String via matching on the provided pattern. */
    private static final Pattern TOKEN_PATTERN = Pattern.compile( "(.+?)=([^,]*),?" );

    /** The SSO authenticators (capable of handling a challenge). */
    private static final ConcurrentMap<String, TokenAuthenticator> ssoAuthenticatorsBySessionId =
        new ConcurrentHashMap<String, TokenAuthenticator>();

    /** The queue size. */
    private static ConfigValue queueSize = ConfigValue.get("/server/jdbc/performance/dbchannelQueueSize");
    /**
     * This is the server-side default. In init it is OR-ed with the client's own
     * stripTrailingZeros flag, so the client can switch stripping on but cannot switch it off when
     * the server enables it.
     */
    private static final ConfigValue stripTrailingZeros = ConfigValue.get("/server/jdbc/data/stripTrailingZeros");

    /**
     * Positional string arguments. Depending on the command they hold a request id, option strings
     * such as "autocommit=false", or numeric fetch limits that are parsed with Integer.parseInt.
     */
    private String[] args;
    /**
     * Single-value fields. exec and exec2 read the SQL text from the first element.
     */
    private Object[] fields;
    /**
     * Row data. init and setcred read each row as a name/value pair. call, prepare, execplan2 and
     * getparametermetadata read the SQL from the first cell, and the following rows hold input
     * values or types.
     */
    private Object[][] rows;
    /**
     * The number of bytes read for this command. It is passed on to every session lookup, request
     * lookup and execution call.
     */
    private long bytesRead;

    public ServerCommand(ServerChannelConnection connection, String name, String sessionId, String requestId, String[] args, Object[] fields, Object[][] rows, long bytesRead) {
        super(connection, name, sessionId, requestId);
        this.args = args;
        this.fields = fields;
        this.rows = rows;
        this.bytesRead = bytesRead;
    }

    /**
     * Process the request.
     */
    @Override
    public void run() {
        // An IOException here is treated as a failure to write the reply, so the connection is
        // closed. Errors during execution itself are normally caught inside each handler and sent
        // to the client as error replies.
        try {
            dispatchCommand();
        }
        catch (IOException ex) {
            String msg = "Failed to write result for \"" + name + "\"";

            // An EOFException, or a reset reported by the peer with this exact message, is logged
            // only at debug level as an ordinary disconnect. Any other I/O error is logged as an
            // error. In both cases the connection is registered for close.
            if (ex instanceof EOFException ||
                "An existing connection was forcibly closed by the remote host".equals(ex.getMessage()))
                logger.debug(msg, ex);
            else
                logger.error(msg, ex);

            connection.registerForClose(ex);
        }
        catch (Throwable t) {
            // Any other Throwable reaches here, including an unknown command name or a malformed
            // argument array. It closes the connection and is also reported to the RequestManager
            // as a thread failure.
            logger.error(null, t);
            connection.registerForClose(t);
            RequestManager.Provider.getInstance()
                .reportThreadFailure("DBChannel detected error in command", t);
        }
    }

    @Override
    protected void printCommand() {
        // Builds a two-line debug dump. For an exec with sessionId 5, requestId 7 and the single
        // arg "autocommit=false", the first line is "exec 5 7 autocommit=false" and the second is
        // "  f0 " followed by the SQL text.
        StringBuffer buf = new StringBuffer();
        buf.append(name + " " + sessionId + " " + requestId);
        if (args != null) {
            for (int i = 0; i < args.length; i++)
                buf.append(" " + args[i]);
        }
        buf.append('\n');
        if (fields != null) {
            for (int i = 0; i < fields.length; i++)
                buf.append("  f" + i + " " + fields[i]);
        }
        buf.append('\n');
        logger.debug(buf.toString());
    }

    private void dispatchCommand() throws IOException {
        // The commands before the session lookup must work before any session exists. An example
        // is init, which is the command that creates the session.
        if (name.equals("handshake")) {
            handshake(rows);
            return;
        }
        if (name.equals("init")) {
            init(rows);
            return;
        }
        if (name.equals("ping")) {
            ping(args);
            return;
        }
        if (name.equals("ping2")) {
            ping2();
            return;
        }
        if (name.equals("noop")) {
            noop();
            return;
        }
        // stopserver suppresses exception handling on the connection and authenticates the auth64
        // argument. It then replies ok and terminates the JVM. If the ok reply fails to write, the
        // error is only logged and the exit still happens. A failed authentication sends an
        // AuthenticationError and returns without exiting.
        if (name.equals("stopserver")) {
            connection.setIgnoreException(true);
            try {
                authenticate(name, getAuth64(args));
            }
            catch (CompositeRuntimeException ex) {
                sendError(ex, "AuthenticationError");
                return;
            }
            try {
                sendOk();
            }
            catch (IOException ex) {
                logger.error(ex);
            }
            System.exit(0);
            return;
        }
        CsSession session;
        try {
            // If the lookup fails, a BadSession error is sent and nothing else runs. The thread
            // contexts have not been set yet, so the finally below is not needed on this path.
            session = connection.getSession(sessionId, bytesRead);
        }
        catch (Throwable t) {
            logger.clientError("BadSession,command='" + name + " " + sessionId + " " + requestId + "'", t);
            sendError(t, "BadSession");
            return;
        }
        // pass session context to the global message provider
        GetMessage.setSessionLocale(session.getLocale());
        // set thread identity context to server session
        IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(session.getServerSession()));
        // Each branch reads the command's data from fixed positions. exec and exec2 take the SQL
        // from fields[0]. call takes the SQL from rows[0][0], input values from rows[1] and output
        // types from rows[2]. getrows parses args[1] and args[2] as the row and byte limits.
        try {
            if (name.equals("close"))
                close(session);
            else if (name.equals("exec"))
                exec(session, args, (String)fields[0]);
            else if (name.equals("exec2"))
                exec2(session, args, (String)fields[0]);
            else if (name.equals("call"))
                call(session, args, (String)rows[0][0], rows[1], rows[2]);
            else if (name.equals("getmetadata"))
                getmetadata(session, args[0]);
            else if (name.equals("getrows"))
                getrows(session, args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
            else if (name.equals("prepare"))
                prepare(session, args, (String)rows[0][0], rows[1]);
            else if (name.equals("getparametermetadata"))
                getparametermetadata(session, args, (String)rows[0][0]);
            else if (name.equals("execplan")) {
                // With prepare optimization on, the client sends the SQL in rows[0][0] and the
                // values in rows[1]. Otherwise args[0] names the request id of an earlier prepare
                // and rows[0] holds the values. This matches the two modes inside execplan.
                if (connection.getPrepareOptimization()) {
                    execplan(session, (String)rows[0][0], rows[1]);
                }
                else {
                    execplan(session, args[0], rows[0]);
                }
            }
            else if (name.equals("execplan2"))
                execplan2(session, (String) rows[0][0], rows[1], args);
            else if (name.equals("setcred"))
                setcred(session, rows);
            else if (name.equals("clrcreds"))
                clrcreds(session);
            else if (name.equals("getlob"))
                getlob(session, args[0], Integer.parseInt(args[1]));
            else if (name.equals("commit"))
                commit(session);
            else if (name.equals("rollback"))
                rollback(session);
            else if (name.equals("cancel"))
                cancel(session, args[0]);
            else if (name.equals("cancelnoclose"))
                cancelnoclose(session, args[0]);
            else
                throw new DbchannelRuntimeException("1918043", name);
        }
        finally {
            // Clearing the locale and identity here keeps this session's context from staying on
            // the thread after this command returns, whether it returns normally or by an
            // exception.
            GetMessage.setSessionLocale(null);
            IdentityService.Provider.getInstance().clearCurrentContext();
        }
    }

    /*
     * Extract a Locale from a spec string.
     */
    private Locale parseLocale(String s) {
        // "fr-CA" gives Locale("fr","CA",""), "en" gives Locale("en","",""), and "a-b-c-d" keeps
        // only the first three parts. A null string, an empty string or "--" (zero tokens) falls
        // back to Locale.US.
        Locale locale;
        if (s == null) {
            locale = Locale.US;
        }
        else {
            StringTokenizer st = new StringTokenizer(s, "-");
            switch (st.countTokens()) {
            case 0:
                locale = Locale.US;
                break;
            case 1:
                locale = new Locale(st.nextToken(), "", "");
                break;
            case 2:
                locale = new Locale(st.nextToken(), st.nextToken(), "");
                break;
            default:
                locale = new Locale(st.nextToken(), st.nextToken(), st.nextToken());
                break;
            }
        }
        return locale;
    }

    /**
     * Every path through this method sets the thread-local pre-session properties, either to a
     * parsed map or to null. So the value left by any earlier init on this thread is always
     * replaced.
     */
    private void processUserTokens(String user_tokens) throws IOException {
        if (user_tokens != null) {
            try {
                // user_tokens are URL-Encoded
                user_tokens = URLDecoder.decode(user_tokens, "UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                // Decoding failed, clear any current value for the properties.
                SessionTlv.setPreSessionProperties(null);
                return;
            }
            // For "(a=1,Transport-Type=http)" the map becomes {a=1, Transport-Type=db}. A string
            // without the surrounding parentheses, or the bare "()", falls through and clears the
            // properties.
            if (user_tokens.startsWith("(") && user_tokens.endsWith(")")
                    && user_tokens.length() > 2) { // NOTE: must have more than just empty parenthesis at this point (extra protection)!
                final Map<String, String> props = new HashMap<String, String>();
                // NOTE: substring indices are for starting with '1' and for everything up to '-2' from the last position
                for (final Pair<String, String> tokenPair : extractTokenPairs(user_tokens.substring(1, user_tokens.length() - 1))) {
                    // NOTE: later token values overwrite any prior token values
                    props.put(tokenPair.getLeft(), tokenPair.getRight());
                }
                // Force the "Transport-Type" token to be from a DBChannel protocol.
                // NOTE: do *not* allow the client engine to override this value.
                props.put("Transport-Type", "db");
                // Save the specified properties in a thread-local.
                SessionTlv.setPreSessionProperties(props);
                return;
            }
            // Invalid format found, clear any current value for the properties.
            // The only way this can happen is if the client encodes its
            // token properties incorrectly. The driver *should* URL-Encode.
            SessionTlv.setPreSessionProperties(null);
            return;
        }
        // Set to default (none) value for the properties. Regardless of whether
        // the "user_tokens" property was specified on the "init" request, the
        // prior property values (if any) on the thread-local *must* be cleared
        // so as to *not* be dragged forward onto an unrelated authentication.
        SessionTlv.setPreSessionProperties(null);
    }

    /*
     * Scan an input String searching for Token Name/Value pairs.
     * NOTE: Any Token which does not include its value will not have a Name/Value
     * pair returned for it.
     *
     * @param   s
     *          string to extract Token Name/Value pairs
     *
     * @return  Extracted Token Name/Value pairs.
     */
    private Set<Pair<String, String>> extractTokenPairs(final String s) {
        // Names are trimmed, but values are kept exactly as matched, including surrounding spaces.
        // The pattern scan finds consecutive matches, so any text not matched between them is
        // skipped.
        final Set<Pair<String, String>> pairs = new HashSet<Pair<String, String>>();
        final Matcher matcher = TOKEN_PATTERN.matcher(s);
        while (matcher.find()) {
            final String name = matcher.group(1);
            if (name != null) {
                pairs.add(new Pair<String, String>(name.trim(), matcher.group(2)));
            }
        }
        return pairs;
    }

    /**
     * The reply is a single row holding the name "server_certificate" and the Base64 text of the
     * encoded server certificate. Any exception, including one from the certificate lookup, is
     * sent as a HandshakeError instead. The rows argument is not read.
     */
    private void handshake(Object[][] rows) throws IOException {
        try {
            final byte[] cert = KeyStoreUtil.getEncodedServerCertificate();

            // The write lock is held from writeHeader through sendCommand so that replies from
            // other threads on this connection cannot interleave with this frame.
            synchronized (connection.getWriteLock()) {
                encoder.writeHeader("result", sessionId, requestId);
                encoder.writeRow();
                encoder.writeString("server_certificate");
                encoder.writeString(Base64.byteArrayToBase64(cert));
                encoder.sendCommand();
            }
        }
        catch (Exception e) {
            sendError(e, "HandshakeError");
        }
    }

    /**
     * Each row becomes a property, and a later row with the same name overwrites an earlier one.
     * The steps run in a fixed order: SSO first, then locale and user tokens, then per-connection
     * options, then session start, and finally a reply that lists the negotiated settings.
     */
    private void init(Object[][] rows) throws IOException {
        Properties info = new Properties();
        for (int r = 0; r < rows.length; r++)
            info.setProperty((String)rows[r][0], (String)rows[r][1]);

        AuthIdentity ssoUser = null;
        // A null return means authenticateSSO has already sent a reply, either a challenge or an
        // error. init therefore stops without starting a session, and the client is expected to
        // send another init with its next ssoToken.
        if (info.containsKey("sso")) {
            if ((ssoUser = authenticateSSO(info.getProperty("sso"), info.getProperty("ssoToken"))) == null)
                return;
        }

        // store the session specific locale
        final Locale locale = parseLocale(info.getProperty("locale"));
        // The locale is set so that messages produced during init use it. The finally block at the
        // end of the method clears it again.
        GetMessage.setSessionLocale(locale);
        // Find and process the optional "user_tokens" property.
        processUserTokens(info.getProperty("user_tokens"));

        try {
            // Versions are compared as strings. "1.3" is kept as "1.3", while "2.1" or "2.5" is
            // set to "2.1". When the property is absent, the connection's protocol version is left
            // as it was.
            String clientProtocolVersion = info.getProperty("clientProtocolVersion");
            if (clientProtocolVersion != null) {
                if (clientProtocolVersion.compareTo("2.1") >= 0)
                    connection.setProtocolVersion("2.1");
                else
                    connection.setProtocolVersion(clientProtocolVersion);
            }

            String dateEncoding = info.getProperty("dateEncoding");
            if (dateEncoding != null) {
                // Only the exact value "string" switches both encoder and decoder to string dates.
                // Any other value leaves the encoding unchanged.
                if (dateEncoding.equals("string")) {
                    encoder.setStringDateEncoding(true);
                    connection.setStringDateDecoding(true);
                }
            }

            // The client sends its current UTC offset in milliseconds. For example, with the
            // server at UTC+1, the client value "3600000" equals the server's offset, so
            // sameTimezone is set. An unparseable value takes the server's own offset and
            // therefore also counts as the same timezone.
            String timezoneString = info.getProperty("clientTimezone");
            if (timezoneString != null) {
                int clientTimezone = 0;
                try {
                    clientTimezone = Integer.parseInt(timezoneString);
                }
                catch (Exception ex) {
                    clientTimezone = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                }
                int serverTimezone = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                if (clientTimezone == serverTimezone) {
                    connection.setSameTimezone(true);
                }
            }
            // This check runs after the timezone comparison, so enableCISTimestamp=true always
            // wins and clears sameTimezone. The reply's sameTimezone row reflects this final
            // state.
            String enableCISTimestampString = info.getProperty("enableCISTimestamp");
            if (enableCISTimestampString != null) {
                boolean enableCISTimestamp = Boolean.parseBoolean(enableCISTimestampString.trim());
                if (enableCISTimestamp == true) {
                    connection.setSameTimezone(false);
                }
            }

            // The parsed flag is kept in this local because the reply echoes enableNanosecond only
            // when it is true.
            boolean enableNanosecond = false;
            String requestNanosecond = info.getProperty("requestNanosecond");
            if (requestNanosecond != null) {
                enableNanosecond = Boolean.parseBoolean(requestNanosecond.trim());
                connection.setEnableNanosecond(enableNanosecond);
            }

            // The flag is set explicitly to false when the property is absent. This ensures
            // dispatchCommand uses the request-id form of execplan for clients that never asked
            // for the optimization.
            boolean enablePrepareOptimization = false;
            String prepareOptimization = info.getProperty("prepareOptimization");
            if (prepareOptimization != null) {
                enablePrepareOptimization = Boolean.parseBoolean(prepareOptimization.trim());
                connection.setPrepareOptimization(enablePrepareOptimization);
            }
            else {
                connection.setPrepareOptimization(false);
            }

            String enableDecimal = info.getProperty("enableDecimal");
            if (enableDecimal != null) {
                connection.setUseBytesDecimal(Boolean.parseBoolean(enableDecimal.trim()));
            }

            String stripTrailingZerosString = info.getProperty("stripTrailingZeros");
            if (stripTrailingZerosString != null) {
                boolean b = Boolean.parseBoolean(stripTrailingZerosString.trim());
                // The client flag can only add to the server setting. With client "false" and
                // server true the result is true, and with client "true" and server false the
                // result is also true.
                connection.stripTrailingZeros(b || stripTrailingZeros.getBoolean());
            } else {
                    connection.stripTrailingZeros(stripTrailingZeros.getBoolean());
            }

            String enableDecimalLong = info.getProperty("enableDecimalLong");
            if (enableDecimalLong != null) {
                connection.setUseDecimalLong(Boolean.parseBoolean(enableDecimalLong.trim()));
            }

            // -1 is the default when no timeout is given. A non-numeric value, or any number below
            // -1, is rejected with the same message before any session is started, and the
            // connection is told to ignore the resulting exception.
            int sessionTimeout = -1;
            String value = info.getProperty("sessionTimeout");
            if (value != null) {
                try {
                    sessionTimeout = Integer.parseInt(value);
                }
                catch (NumberFormatException ex) {
                    connection.setIgnoreException(true);
                    sendError(msg("1918006", value));
                    return;
                }
                if (sessionTimeout < -1) {
                    connection.setIgnoreException(true);
                    sendError(msg("1918006", value));
                    return;
                }
            }

            // Each option adds its own bit. commitFailure=rollback, compensate=enabled and
            // commitInterrupt=log give 1|8|0x20 = 0x29. Unrecognised or absent values add nothing,
            // so with no options the flags stay 0.
            int txnFlags = 0;
            String commitFailure = info.getProperty("commitFailure");
            if ("rollback".equals(commitFailure))
                txnFlags |= 1;
            if ("bestEffort".equals(commitFailure))
                txnFlags |= 2;

            String compensate = info.getProperty("compensate");
            if ("disabled".equals(compensate))
                txnFlags |= 4;
            if ("enabled".equals(compensate))
                txnFlags |= 8;

            String commitInterrupt = info.getProperty("commitInterrupt");
            if ("ignore".equals(commitInterrupt))
                txnFlags |= 0x10;
            if ("log".equals(commitInterrupt))
                txnFlags |= 0x20;
            if ("fail".equals(commitInterrupt))
                txnFlags |= 0x40;

            // Pass-through is enabled only for the exact string "true". Any other value, or none,
            // turns it off.
            encoder.setPassThrough("true".equals(info.getProperty("passThru1")));

            try {
                String sessionKey = info.getProperty("sessionKey");
                String password = info.getProperty("password");

                // For protocol versions above "1.3" in string order, the password is decrypted
                // with the client-supplied sessionKey and the server private key. Older or
                // unspecified versions use clientDecrypt. A missing password is passed on as null.
                if (password != null) {
                    if (clientProtocolVersion != null && clientProtocolVersion.compareTo("1.3") > 0)
                        password = EncryptionManager.decrypt(password, sessionKey, KeyStoreUtil.getServerPrivateKey());
                    else
                        password = EncryptionManager.clientDecrypt(password);
                }
                // clientType defaults to the first entry of Session.CLIENT_TYPES when the client
                // sends none. ssoUser stays null unless an SSO exchange completed above.
                connection.startSession(sessionId, connection.getHost(), info.getProperty("user"), password, info.getProperty("domain"), info.getProperty("currentLoggedInUserName"), info.getProperty("dataSource"), info.getProperty("tracePerf"), info.getProperty("testMode"), txnFlags, sessionTimeout, locale, info.getProperty("sessionToken"), info.getProperty("clientType", Session.CLIENT_TYPES[0]), info.getProperty("registerOutputCursors"), info.getProperty("caseSensitive"), info.getProperty("ignoreTrailingSpaces"), ssoUser);
            }
            catch (Throwable t) {
                connection.setIgnoreException(true);
                String arg = null;
                // Only security exceptions are tagged AuthenticationError. Other start failures
                // are sent with a null tag.
                if (t instanceof CompositeSecurityException)
                    arg = "AuthenticationError";
                sendError(t, arg);
                return;
            }

            int dataSourceId;
            try {
                // The new session is looked up again only to read its data source id, which the
                // reply reports.
                dataSourceId = connection.getSession(sessionId, bytesRead).getServerSession().getDataSourceId();
            }
            catch (Throwable t) {
                connection.setIgnoreException(true);
                sendError(t, "BadSession");
                return;
            }

            CsConfig config = connection.getConfig();

            String fetchRows = info.getProperty("fetchRows");
            // A client value overrides the server configuration for this connection's fetch
            // limits. Otherwise the configured value is used.
            connection.setFetchRows(fetchRows != null ? Integer.parseInt(fetchRows) : config.getFetchRows());
            String fetchBytes = info.getProperty("fetchBytes");
            connection.setFetchBytes(fetchBytes != null ? Integer.parseInt(fetchBytes) : config.getFetchBytes());

            String[] cluster = config.getClusterServers(connection.getModuleManager());

            synchronized (connection.getWriteLock()) {
                encoder.writeHeader("result", sessionId, requestId);
                // writeProp echoes the client's numeric value when one was given and otherwise the
                // server's configured value. Each property becomes one name/value row.
                writeProp(encoder, info, "requestTimeout", config.getRequestTimeout());
                writeProp(encoder, info, "fetchRows", config.getFetchRows());
                writeProp(encoder, info, "fetchBytes", config.getFetchBytes());
                writeProp(encoder, info, "dataSourceId", dataSourceId);

                encoder.writeRow();
                encoder.writeString("serverProductVersion");
                encoder.writeString(NewConfig.getString("/server/config/info/version"));

                if (clientProtocolVersion != null) {
                    encoder.writeRow();
                    encoder.writeString("serverProtocolVersion");
                    if (clientProtocolVersion.compareTo("2.1") >= 0)
                        encoder.writeString("2.1");
                    else
                        encoder.writeString(clientProtocolVersion);
                }

                if (cluster != null) {
                    // The array is sorted in place, so the same sorted array is also the one
                    // stored by putCluster after the reply.
                    Arrays.sort(cluster);
                    for (int i = 0; i < cluster.length; i++) {
                        encoder.writeRow();
                        encoder.writeString("cluster");
                        encoder.writeString(cluster[i]);
                    }
                }

                encoder.writeRow();
                encoder.writeString("keyword");

                // The parser literals are sorted before they are uppercased and joined with
                // commas. For the literals {"select","from"} the value is "FROM,SELECT".
                final Collection col = ParserUtil.getLiterals();
                Vector<String> vecKeys = new Vector<String>(col);
                Collections.sort(vecKeys);
                StringBuffer keywordValue = new StringBuffer();
                keywordValue.append(vecKeys.elementAt(0));
                for ( int i = 1; i < vecKeys.size(); i++ ) {
                    final String key = vecKeys.elementAt(i);
                    keywordValue.append(",");
                    keywordValue.append(key);
                }

                encoder.writeString( keywordValue.toString().toUpperCase() );

                encoder.writeRow();
                // This row is always sent. Its value is the combined result of the clientTimezone
                // and enableCISTimestamp steps above.
                encoder.writeString("sameTimezone");
                encoder.writeString(String.valueOf(connection.hasSameTimezone()));

                if (enableNanosecond) {
                    encoder.writeRow();
                    encoder.writeString("enableNanosecond");
                    encoder.writeString(String.valueOf(enableNanosecond));
                }

                // enableDecimal and enableDecimalLong are echoed as the raw strings the client
                // sent, and only when the client sent them.
                if (enableDecimal != null) {
                    encoder.writeRow();
                    encoder.writeString("enableDecimal");
                    encoder.writeString(enableDecimal);
                }

                if (enableDecimalLong != null) {
                    encoder.writeRow();
                    encoder.writeString("enableDecimalLong");
                    encoder.writeString(enableDecimalLong);
                }

                encoder.writeRow();
                // supportPrepareOptimization and canCancel are fixed capability rows that every
                // successful init sends.
                encoder.writeString("supportPrepareOptimization");
                encoder.writeString("true"); // DB-Channel now support prepare optimization.

                writeProp(encoder, info, "pingInterval", config.getPingInterval());
                writeProp(encoder, info, "pingTimeoutWindow", config.getPingTimeoutWindow());

                encoder.writeRow();
                encoder.writeString("canCancel");
                encoder.writeString("true"); // DB-Channel now supports cancels

                encoder.sendCommand();
            }
            // The connection is marked inited only after the reply has been written. If
            // sendCommand throws, the IOException leaves it unmarked and run closes the
            // connection.
            connection.setInited(true);
            connection.putCluster(cluster);
        }
        finally {
            GetMessage.setSessionLocale(null);
        }
    }

    /**
     * Supports several rounds per session. The first call for a session id creates a
     * TokenAuthenticator with a fresh context and the given ssoType, then stores it. Later calls
     * with the same session id reuse the stored one and its context, and ssoType is then ignored.
     * The method returns the identity on success, and null after it has sent a challenge or an
     * error.
     */
    private AuthIdentity authenticateSSO(String ssoType, String ssoToken) throws IOException {
        try {
            AuthenticatorContext ctx = null;
            TokenAuthenticator auth = ssoAuthenticatorsBySessionId.get(sessionId);
            if (auth == null) {
                ctx = new AuthenticatorContext(true);
                auth = (TokenAuthenticator)GeneralServices.getService(TokenAuthenticator.class, new Object[] { ctx, ssoType });
                ssoAuthenticatorsBySessionId.put(sessionId, auth);
            }
            else {
                ctx = auth.getContext();
            }

            RepositoryConnection repoConn = null;
            try {
                // A read-only repository connection is attached to the context only for the
                // authenticate call. The inner finally detaches it whatever the outcome, and the
                // outer finally closes it.
                try {
                    // add RepositoryConnection to the AuthenticatorContext (but *no* session)
                    ctx.setRepositoryConnection(repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection());
                    auth.authenticate(ssoToken);
                }
                finally {
                    ctx.setRepositoryConnection(null);
                }

                final AuthenticatorStatus status = ctx.getStatus();
                // On failure the stored authenticator is dropped, so the next init starts a new
                // exchange. The context's error message is sent to the client.
                if (status == AuthenticatorStatus.AUTH_FAILURE) {
                    ssoAuthenticatorsBySessionId.remove(sessionId);
                    sendError(ctx.getErrorMessage());
                    return null;
                }
                else if (status == AuthenticatorStatus.AUTH_CHALLENGE) {
                    // On a challenge the authenticator stays in the map for the next round. The
                    // reply is a single ssoToken row carrying the challenge text.
                    synchronized (connection.getWriteLock()) {
                        encoder.writeHeader("result", sessionId, requestId);
                        encoder.writeRow();
                        encoder.writeString("ssoToken");
                        encoder.writeString(auth.getChallengeText());
                        encoder.sendCommand();
                    }
                    return null;
                }
                // On success the authenticator is no longer needed, and the identity is handed to
                // startSession.
                ssoAuthenticatorsBySessionId.remove(sessionId);
                return ctx.getIdentity();
            }
            finally {
                if (repoConn != null)
                    repoConn.close(true);
            }
        }
        catch (Exception e) {
            // Any exception, including one from the service lookup or from opening the repository
            // connection, drops the stored authenticator and is sent as an error.
            ssoAuthenticatorsBySessionId.remove(sessionId);
            sendError(e);
            return null;
        }
    }

    /**
     * -1 marks "no usable client value", so a client value of "-1" or a non-numeric one falls back
     * to the server's. With server fetchRows 500, the client value "200" writes "200", while "abc"
     * writes "500".
     */
    private static void writeProp(WireEncoder encoder, Properties info, String key, int serverValue)
        throws IOException {
        String prop;
        int value = -1;
        prop = info.getProperty(key);
        if (prop != null) {
            try {
                value = Integer.parseInt(prop);
            }
            catch (NumberFormatException ex) {}
        }
        if (value == -1)
            value = serverValue;
        encoder.writeRow();
        encoder.writeString(key);
        encoder.writeString(Integer.toString(value));
    }

    /**
     * For a select, the result is registered under this command's request id and only the column
     * metadata is sent. The rows are pulled later by getrows. For any other statement, the update
     * count is sent and the result is closed immediately.
     */
    private void exec(CsSession session, String[] args, String sql)
            throws IOException {
        CsExec exec = connection.getExec();
        CsResult result = null;
        final boolean autoCommit = getAutoCommit(args);
        try {
            result = exec.exec(session, autoCommit, sql, bytesRead, getMaxRows(args));
            if (result.isSelect()) {
                ColumnMetaData[] metaData = result.getMetaData();
                int size = queueSize.getInteger();
                if (size > 0)
                    connection.putRequest(sessionId, new Request(connection, sessionId, requestId, result, size, false));
                else
                    connection.putRequest(sessionId, new Request(requestId, result));
                sendMetaData(metaData);
            }
            else {
                int updateCount = result.getUpdateCount();
                // The update count is read before the result is closed. The forced DDL commit then
                // runs after the close, and the count is sent last.
                result.close(REQUEST_STATUS_SUCCESS);
                // force commit after DDL statement execution if auto commit disabled
                // non-DDL statements do not need to implicitly commit the transaction
                if (result.isDdl() && !autoCommit)
                    forceCommitAfterDDL(sql, result, session);
                sendUpdateCount(updateCount);
            }
        }
        catch (IOException ex) {
            // An IOException is rethrown so that run closes the connection. Any other failure
            // closes the result as terminated, if one exists, and is sent as an error reply while
            // the connection stays open.
            throw ex;
        }
        catch (Throwable t) {
            if (result != null) {
                try {
                    result.close(REQUEST_STATUS_TERMINATED);
                }
                catch (Throwable t2) {
                    logger.debug(t2);
                }
            }
            sendError(t);
        }
    }

    /**
     * Unlike exec, the first batch of rows is sent in the same exchange as the metadata. args[1]
     * and args[2] override the fetch row and byte limits, which default to 500 and 131072. args[3]
     * set to "true" suppresses the metadata. With args {"autocommit=true","100"} the values are
     * 100 rows, 131072 bytes, and metadata sent.
     */
    private void exec2(CsSession session, String[] args, String sql)
            throws IOException {
        CsExec exec = connection.getExec();
        CsResult result = null;
        final boolean autoCommit = getAutoCommit(args);
        try {
            result = exec.exec(session, autoCommit, sql, bytesRead, getMaxRows(args));
            connection.putRequest(sessionId, new Request(requestId, result));
            if (result.isSelect()) {
                int fetchRows = args.length > 1 ? Integer.parseInt(args[1]) : 500;
                int fetchBytes = args.length > 2 ? Integer.parseInt(args[2]) : 131072;
                boolean sendMetadata = args.length > 3 ? !Boolean.valueOf(args[3]).booleanValue() : true;
                int size = queueSize.getInteger();
                // With a queue, the registered Request fetches its own first batch. Without a
                // queue, processRowData writes the rows directly, using this request id both as
                // the reply id and as the exec id.
                if (size > 0) {
                    Request request = new Request(connection, sessionId, requestId, result, size, sendMetadata);
                    connection.putRequest(sessionId, request);

                    request.fetch(requestId);
                }
                else {
                    result.processRowData(connection, encoder, sessionId, requestId,
                            fetchRows, fetchBytes, requestId, sendMetadata);
                }
            }
            else {
                int updateCount = result.getUpdateCount();
                result.close(REQUEST_STATUS_SUCCESS);
                // force commit after DDL statement execution if auto commit disabled
                // non-DDL statements do not need to implicitly commit the transaction
                if (result.isDdl() && !autoCommit)
                    forceCommitAfterDDL(sql, result, session);
                sendUpdateCount(updateCount);
            }
        }
        catch (IOException ex) {
            throw ex;
        }
        catch (Throwable t) {
            if (result != null) {
                try {
                    result.close(REQUEST_STATUS_TERMINATED);
                }
                catch (Throwable t2) {
                    logger.debug(t2);
                }
            }
            sendError(t);
        }
    }

    /**
     * Performs a commit after a DDL statement is executed. A DDL operation should always implicitly commit the
     * transaction that was in force before it even when auto commit is disabled.
     * <p>
     * Any commit failure is reported in the current log file.
     * 
     * @param sql
     *            the DDL statement that is executed
     * @param result
     *            the result of the operation
     * @param session
     *            the current session that is used to perform the commit
     */
    private void forceCommitAfterDDL(final String sql, final CsResult result, final CsSession session) {
        // Open non-prepare requests on this session are closed before the commit. A commit failure
        // is only logged as a warning, so the client still receives the update count.
        try {
            connection.closeAllNonPrepareRequests(sessionId);
            session.commit();
            if (logger.isDebugEnabled())
                logger.debug("Forced commit after DDL statement '" + sql + "'");
        }
        catch (final Throwable t) {
            logger.warn("Force commit after DDL statement '" + sql + "' failed. Cause: "
                        + StackTraceUtil.LS + StackTraceUtil.getExceptionStackTrace(t));
        }
    }

    /**
     * exec.call receives the connection and the request id, and the output array it returns is
     * sent by sendOutputArray. Any cursor values in that array are registered there.
     */
    private void call(CsSession session, String[] args, String sql, Object[] inputValues, Object[] outputTypes)
            throws IOException {
        CsExec exec = connection.getExec();
        try {
            Object[] outputArray =
                exec.call(connection, session, requestId,
                        getAutoCommit(args), sql, inputValues, outputTypes, bytesRead);
            sendOutputArray(outputArray);
        }
        catch (IOException ex) {
            throw ex;
        }
        catch (Throwable t) {
            sendError(t);
        }
    }

    private static boolean getAutoCommit(String[] args) {
        // Only "false" in any letter case turns autocommit off. Any other value, or none, leaves
        // it on.
        return !"false".equalsIgnoreCase(getArg("autocommit", args));
    }

    /**
     * Returns 0 when maxrows is absent or not a valid int. For example, "99999999999" overflows,
     * logs a warning and gives 0.
     */
    private int getMaxRows(String[] args) {
        int maxRows = 0;
        String argValue = getArg("maxrows", args);
        if (argValue != null) {
            try {
                maxRows = Integer.valueOf(argValue);
            }
            catch (NumberFormatException e) {
                logger.warn("MaxRows value is out of Integer range: " + argValue);
            }
        }
        return maxRows;
    }

    private static String getAuth64(String[] args) {
        return getArg("auth64", args);
    }

    /**
     * The lookup uses the request id of the earlier exec, not this command's id. If that request
     * is missing, an error naming that id is sent.
     */
    private void getmetadata(CsSession session, String requestIdOfExec) throws IOException {
        Request request = connection.getRequest(sessionId, requestIdOfExec, bytesRead);
        if (request == null) {
            sendError(msg("1918002", requestIdOfExec));
            return;
        }
        try {
            CsResult result = (CsResult)request.getResult();
            // propagate request ID to a channel thread local hashmap (used by logging)
            if (result.getSqlRequest() != null)
                Logger.addRequestTL(result.getSqlRequest().getRequestId());
            ColumnMetaData[] metaData = result.getMetaData();
            sendMetaData(metaData);
        }
        catch (IOException ex) {
            throw ex;
        }
        catch (Throwable t) {
            // On failure the exec's registered request is closed so that it does not stay
            // registered after an error. Any error from the close is only logged.
            try {
                connection.closeRequest(sessionId, requestIdOfExec, 8);
            }
            catch (Throwable t2) {
                logger.debug(t2);
            }
            sendError(t);
        }
    }

    /**
     * maxRows and maxBytes limit this one batch. The rows are tagged with the exec's request id,
     * while the reply header carries this command's id.
     */
    private void getrows(CsSession session, String requestIdOfExec, int maxRows, int maxBytes)
        throws IOException {
        Request request = connection.getRequest(sessionId, requestIdOfExec, bytesRead);
        if (request == null) {
            sendError(msg("1918002", requestIdOfExec));
            return;
        }

        if (ServerChannelConnection.dataTransferPerfLogger.isDebug()) {
            ServerChannelConnection.dataTransferPerfLogger.debug(FormatPrimitives.formatCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS")
                + " Received GET ROWS in ServerCommand(" + connection.getEncoder().hashCode() + ") = " +
                    "(maxRows=" + maxRows + ",maxBytes=" + maxBytes + ")");
        }
        try {
            // A request built with a positive queue size serves the batch from its own fetch.
            // Otherwise processRowData reads directly from the result, without metadata.
            if (request.hasPrefetch()) {
                request.fetch(requestId);
            }
            else {
                CsResult result = (CsResult)request.getResult();
                if (result.getSqlRequest() != null)
                    Logger.addRequestTL(result.getSqlRequest().getRequestId());
                result.processRowData(connection, encoder, sessionId, requestId, maxRows, maxBytes, requestIdOfExec, false);
            }
        }
        catch (IOException ex) {
            throw ex;
        }
        catch (Throwable t) {
            if(logger.isDebugEnabled())
                logger.debug(" getrows exception .", t);
            // Log ArrayIndexOutOfBoundsException to help debugging
            if(t instanceof ArrayIndexOutOfBoundsException)
                logger.error(" getrows exception .", t);
            try {
                connection.closeRequest(sessionId, requestIdOfExec, 8);
            }
            catch (Throwable t2) {
                logger.debug(t2);
            }
            sendError(t);
        }
    }

    /**
     * The PrepareResult is registered before its metadata is computed, so a later execplan without
     * prepare optimization can find it by this command's request id. A null metadata result is
     * answered with a plain ok.
     */
    private void prepare(CsSession session, String[] args, String sql, Object[] inputTypes) throws IOException {
        PrepareResult result = null;
        try {
            result = new PrepareResult(sql);
            connection.putRequest(sessionId, new Request(requestId, result));
            ColumnMetaData[] metaData = result.getMetaData(session, getAutoCommit(args), inputTypes, bytesRead);
            if (metaData != null)
                sendMetaData(metaData);
            else
                sendOk();
        }
        catch (IOException ex) {
            throw ex;
        }
        catch (Throwable t) {
            sendError(t);
        }
    }

    /**
     * Parameter metadata is taken from exec.getparametermetadata for the SQL in rows[0][0] and
     * sent one row per parameter.
     */
    private void getparametermetadata(CsSession session, String[] args, String sql) throws IOException {
        CsExec exec = connection.getExec();
        try {
            ParameterMetaDataCvt[] metaData = exec.getparametermetadata(session, getAutoCommit(args), sql, bytesRead);
            sendParameterMetaData(metaData);
        }
        catch (IOException ex) {
            throw ex;
        }
        catch (Throwable t) {
            sendError(t);
        }
    }

    /**
     * Without prepare optimization, the argument is the request id of a prepare, and its
     * registered PrepareResult is reused. With the optimization, the argument is SQL text, and a
     * new PrepareResult is built on every call.
     */
    private void execplan(CsSession session, String sqlOrRquestIdOfPrepare, Object[] inputValues)
            throws IOException {
        PrepareResult pr = null;
        if (!connection.getPrepareOptimization()) {
            Request request = connection.getRequest(sessionId, sqlOrRquestIdOfPrepare, bytesRead);
            if (request == null) {
                sendError(msg("1918002", sqlOrRquestIdOfPrepare));
                return;
            }

            // The cast assumes the request registered under that id came from prepare. An id
            // belonging to an exec result fails here with a ClassCastException.
            pr = (PrepareResult)request.getResult();
            if (pr.getSqlRequest() != null)
                Logger.addRequestTL(pr.getSqlRequest().getRequestId());
        }
        else {
            pr = new PrepareResult(sqlOrRquestIdOfPrepare);
        }
        connection.getExec();
        CsResult result = null;
        try {
            result = pr.execplan(session, getAutoCommit(args), inputValues, bytesRead, getMaxRows(args));
            // Select results are registered and answered with metadata only, the same as in exec.
            // Non-select results send the update count after the result is closed.
            if (result.isSelect()) {
                ColumnMetaData[] metaData = result.getMetaData();
                int size = queueSize.getInteger();
                if (size > 0)
                    connection.putRequest(sessionId, new Request(connection, sessionId, requestId, result, size, false));
                else
                    connection.putRequest(sessionId, new Request(requestId, result));
                sendMetaData(metaData);
            }
            else {
                int updateCount = result.getUpdateCount();
                result.close(REQUEST_STATUS_SUCCESS);
                sendUpdateCount(updateCount);
            }
        }
        catch (IOException ex) {
            throw ex;
        }
        catch (Throwable t) {
            if (result != null) {
                try {
                    result.close(REQUEST_STATUS_TERMINATED);
                }
                catch (Throwable t2) {
                    logger.debug(t2);
                }
            }
            sendError(t);
        }
    }

    /**
     * Combines execplan's optimized form, which builds a PrepareResult from the SQL on each call,
     * with exec2's streaming of the first row batch. The fetch limits are read from the same args
     * positions as in exec2.
     */
    private void execplan2(CsSession session, String sql, Object[] inputValues, String[] args)
            throws IOException {
        PrepareResult pr = new PrepareResult(sql);
        connection.getExec();
        CsResult result = null;
        try {
            result = pr.execplan(session, getAutoCommit(args), inputValues, bytesRead, getMaxRows(args));
            if (result.isSelect()) {
                int fetchRows = args.length > 1 ? Integer.parseInt(args[1]) : 500;
                int fetchBytes = args.length > 2 ? Integer.parseInt(args[2]) : 131072;
                boolean sendMetadata = args.length > 3 ? !Boolean.valueOf(args[3]).booleanValue() : true;
                int size = queueSize.getInteger();
                if (size > 0) {
                    Request request = new Request(connection, sessionId, requestId, result, size, sendMetadata);
                    connection.putRequest(sessionId, request);

                    request.fetch(requestId);
                }
                else {
                    // Without a queue, a plain Request is registered before streaming, so getrows
                    // can continue from this result under this request id.
                    connection.putRequest(sessionId, new Request(requestId, result));
                    result.processRowData(connection, encoder, sessionId, requestId,
                            fetchRows, fetchBytes, requestId, sendMetadata);
                }
            }
            else {
                int updateCount = result.getUpdateCount();
                result.close(REQUEST_STATUS_SUCCESS);
                sendUpdateCount(updateCount);
            }
        }
        catch (IOException ex) {
            throw ex;
        }
        catch (Throwable t) {
            if (result != null) {
                try {
                    result.close(REQUEST_STATUS_TERMINATED);
                }
                catch (Throwable t2) {
                    logger.debug(t2);
                }
            }
            sendError(t);
        }
    }

    /**
     * The rows are read as name/value pairs. Missing dataSource, user or password entries are
     * passed to setCredential as null.
     */
    private void setcred(CsSession session, Object[][] rows) throws IOException {
        HashMap map = new HashMap();
        for (int r = 0; r < rows.length; r++)
            map.put(rows[r][0], rows[r][1]);
        try {
            session.setCredential(
                (String)map.get("dataSource"),
                (String)map.get("user"),
                (String)map.get("password"));
        }
        catch (Throwable t) {
            sendError(t);
            return;
        }
        sendOk();
    }

    private void clrcreds(CsSession session) throws IOException {
        try {
            session.clearAllCredentials();
        }
        catch (Throwable t) {
            sendError(t);
            return;
        }
        sendOk();
    }

    private void getlob(CsSession session, String lobId, int numBytes) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Non-prepare requests are closed before the commit, so open cursors are released while
     * registered prepares stay available.
     */
    private void commit(CsSession session) throws IOException {
        try {
            connection.closeAllNonPrepareRequests(sessionId);
            session.commit();
        }
        catch (Throwable t) {
            sendError(t);
            return;
        }
        sendOk();
    }

    /**
     * Non-prepare requests are closed before the rollback, the same as in commit.
     */
    private void rollback(CsSession session) throws IOException {
        try {
            connection.closeAllNonPrepareRequests(sessionId);
            session.rollback();
        }
        catch (Throwable t) {
            sendError(t);
            return;
        }
        sendOk();
    }

    /**
     * closeRequest ends the target request and removes its registration. cancelnoclose below calls
     * cancelRequest instead.
     */
    private void cancel(CsSession session, String requestIdToCancel) throws IOException {
        try {
            connection.closeRequest(sessionId, requestIdToCancel, 8);
        }
        catch (Throwable t) {
            sendError(t);
            return;
        }
        sendOk();
    }

    /**
     * Answers ok once cancelRequest returns, and sends an error if it throws.
     */
    private void cancelnoclose(CsSession session, String requestIdToCancel) throws IOException {
        try {
            connection.cancelRequest(sessionId, requestIdToCancel);
        }
        catch (Throwable t) {
            sendError(t);
            return;
        }
        sendOk();
    }

    private void ping(String[] args) throws IOException {
        // only set ignore exception on the special case of a ping
        // with sessionId=-1 and requestId=-1
        String s = name + " " + sessionId + " " + requestId;
        // Only the exact command "ping -1 -1" suppresses exception handling. Pings carrying real
        // ids do not.
        if ("ping -1 -1".equals(s))
            connection.setIgnoreException(true);

        String requestIdOfExec = null;
        String prefix = "requestIdOfExec=";
        // The first argument with the prefix wins. For example, "requestIdOfExec=12" gives "12".
        // Without such an argument the ping is answered with a plain ok.
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith(prefix)) {
                requestIdOfExec = args[i].substring(prefix.length());
                break;
            }
        }

        if (requestIdOfExec != null)
            sendRequestInfo(requestIdOfExec);
        else
            sendOk();
    }

    private void sendRequestInfo(String requestIdOfExec) throws IOException {
        Request request = connection.getRequest(sessionId, requestIdOfExec, bytesRead);

        // The whole status is written as alternating key/value strings in a single row.
        // requestExists is "false" when the request, its result or its SqlRequest is missing, and
        // the other fields are then omitted.
        synchronized(connection.getWriteLock()) {
            encoder.writeHeader("result", sessionId, requestId);
            encoder.writeRow();
            encoder.writeString("requestId");
            encoder.writeString(requestIdOfExec);
            if (request == null || request.getResult() == null || request.getResult().getSqlRequest() == null) {
                encoder.writeString("requestExists");
                encoder.writeString("false");
            }
            else {
                SqlRequest sqlRequest = request.getResult().getSqlRequest();

                encoder.writeString("requestExists");
                encoder.writeString("true");

                encoder.writeString("requestStatus");
                encoder.writeInt(sqlRequest.getStatus());

                encoder.writeString("eventId");
                encoder.writeLong(sqlRequest.getEventId());

                encoder.writeString("sqlRequestId");
                encoder.writeLong(sqlRequest.getRequestId());

                encoder.writeString("requestType");
                encoder.writeString(sqlRequest.getRequestType());

                encoder.writeString("sessionId");
                encoder.writeLong(sqlRequest.getSessionId());

                encoder.writeString("transactionId");
                encoder.writeLong(sqlRequest.getTransactionId());

                encoder.writeString("startTime");
                encoder.writeLong(sqlRequest.getStartTime());

                encoder.writeString("waitTime");
                encoder.writeLong(sqlRequest.getWaitTime());

                encoder.writeString("endTime");
                encoder.writeLong(sqlRequest.getEndTime());

                encoder.writeString("curTime");
                encoder.writeLong(System.currentTimeMillis());

                encoder.writeString("bytesIn");
                encoder.writeLong(sqlRequest.getBytesIn());

                encoder.writeString("bytesOut");
                encoder.writeLong(sqlRequest.getBytesOut());

                encoder.writeString("isClosed");
                encoder.writeBoolean(sqlRequest.isClosed());

                encoder.writeString("isSelect");
                encoder.writeBoolean(sqlRequest.isSelect());

                // cursorIsClosed is written only for selects, so the number of values in the row
                // depends on isSelect.
                if (sqlRequest.isSelect()) {
                    encoder.writeString("cursorIsClosed");
                    encoder.writeBoolean(sqlRequest.getResultCursor().isClosed());
                }

                encoder.writeString("exceptionMessage");
                encoder.writeString(sqlRequest.getExceptionMessage());

                encoder.writeString("exceptionStackTrace");
                // The full stack trace is rendered to text. When there is no exception, a null is
                // written so the key still has a value.
                if (sqlRequest.getException() != null) {
                    Writer result = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(result);
                    sqlRequest.getException().printStackTrace(printWriter);
                    encoder.writeString(result.toString());
                }
                else {
                    encoder.writeNull();
                }

                encoder.writeString("sourceCode");
                encoder.writeString(sqlRequest.getSourceCode());
            }

            encoder.sendCommand(sessionId, requestId);
        }
    }

    /**
     * An exception from exec.ping2 and a false status both produce an error reply, but with
     * different contents. Only a true status is answered with ok.
     */
    private void ping2() throws IOException {
        CsExec exec = connection.getExec();
        boolean status = false;
        try {
            status = exec.ping2();
        }
        catch (Throwable t) {
            sendError(t);
            return;
        }
        if (status)
            sendOk();
        else
            sendError(msg("1918004"));
    }

    /**
     * Sends no reply at all.
     */
    private void noop() throws IOException {}

    private static long overhead(CsSession session, long elapsedTime) {
        if (session.isPerfTraceEnabled())
            return elapsedTime;
        return -1;
    }

    /**
     * Each column becomes one row of 18 values in a fixed order: ten descriptive values followed
     * by eight boolean flags. The client must read them in the same order.
     */
    private void sendMetaData(ColumnMetaData[] md) throws IOException {
        synchronized(connection.getWriteLock()) {
            encoder.writeHeader("result", sessionId, requestId);
            for (int c = 0; c < md.length; c++) {
                encoder.writeRow();
                encoder.writeString(md[c].getColumnName());
                encoder.writeInt(md[c].getColumnType());
                encoder.writeString(md[c].getColumnLabel());
                encoder.writeInt(md[c].getColumnDisplaySize());
                encoder.writeString(md[c].getCatalogName());
                encoder.writeString(md[c].getSchemaName());
                encoder.writeString(md[c].getTableName());
                encoder.writeInt(md[c].getPrecision());
                encoder.writeInt(md[c].getScale());
                encoder.writeInt(md[c].isNullable());
                encoder.writeBoolean(md[c].isAutoIncrement());
                encoder.writeBoolean(md[c].isCaseSensitive());
                encoder.writeBoolean(md[c].isCurrency());
                encoder.writeBoolean(md[c].isDefinitelyWritable());
                encoder.writeBoolean(md[c].isReadOnly());
                encoder.writeBoolean(md[c].isSearchable());
                encoder.writeBoolean(md[c].isSigned());
                encoder.writeBoolean(md[c].isWritable());
            }
            encoder.sendCommand(sessionId, requestId);
        }
    }

    /**
     * Each parameter becomes one row of six values: mode, type, precision, scale, nullability and
     * signedness.
     */
    private void sendParameterMetaData(ParameterMetaDataCvt[] md) throws IOException {
        synchronized(connection.getWriteLock()) {
            encoder.writeHeader("result", sessionId, requestId);
            for (int p = 0; p < md.length; p++) {
                encoder.writeRow();
                encoder.writeInt(md[p].getParameterMode());
                encoder.writeInt(md[p].getParameterType());
                encoder.writeInt(md[p].getPrecision());
                encoder.writeInt(md[p].getScale());
                encoder.writeInt(md[p].isNullable());
                encoder.writeBoolean(md[p].isSigned());
            }
            encoder.sendCommand(sessionId, requestId);
        }
    }

    private void sendUpdateCount(int updateCount) throws IOException {
        synchronized(connection.getWriteLock()) {
            encoder.writeHeader("result", sessionId, requestId);
            // The count travels as a header argument rather than in a row.
            encoder.writeArg(Integer.toString(updateCount));
            encoder.sendCommand();
        }
    }

    /**
     * All outputs go in a single row. A Request output is registered under this session and sent
     * as a cursor id, so the client can fetch its rows later with getrows. Every other output is
     * written with writeObject.
     */
    private void sendOutputArray(Object[] outputArray) throws IOException {
        try {
            synchronized(connection.getWriteLock()) {
                encoder.writeHeader("result", sessionId, requestId);
                encoder.writeRow();
                for (int i = 0; i < outputArray.length; i++) {
                    if (outputArray[i] instanceof Request) {
                        Request request = (Request)outputArray[i];
                        connection.putRequest(sessionId, request);
                        encoder.writeCursorId(new CursorId(request.getRequestId()));
                    }
                    else
                        encoder.writeObject(outputArray[i]);
                }
                encoder.sendCommand(sessionId, requestId);
            }
        }
        catch (IOException ex) {
            // If an error, close any table cursors.
            for (int i = 0; i < outputArray.length; i++) {
                if (outputArray[i] instanceof TableCursor) {
                    try {
                        ((TableCursor)outputArray[i]).close();
                    }
                    catch (Throwable t) {
                    }
                }
            }
            throw ex;
        }
    }
}
