/*
 * Base class for commands that run on one server channel connection: each command is a Runnable
 * bound to that connection and to the session and request ids its replies must carry. Subclasses
 * implement run and printCommand and reply through the send methods below. Those methods share the
 * connection's encoder and hold its write lock from header to sendCommand, so replies from
 * commands running at once cannot interleave on the wire. authenticate checks an encoded
 * credential against the repository before a command proceeds. getMessage and getStackTrace turn
 * exceptions into the strings sent back in error replies.
 */
package com.telrator.server.dbchannel;

import com.telrator.common.Base64;
import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.MsgFormatter;
import com.telrator.common.config.NewConfig;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptionManager;
import com.telrator.server.dbchannel.resources.DbChannelMessageKeys;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.User;
import com.telrator.server.security.AuthenticationManager;
import com.telrator.server.security.AuthorizationManager;

import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class AbstractCommand implements Runnable, DbChannelMessageKeys {

	protected static final String EOF_MESSAGE = "An existing connection was forcibly closed by the remote host";

	/**
	 * Read once, when the class loads, from the monitor section of the server configuration.
	 */
	protected static final int pingTimeout = NewConfig.getInteger("/server/config/monitor/pingTimeout");

	protected static final String SERVER_PROTOCOL_VERSION = "2.1";

	protected final Logger logger;
	protected final ServerChannelConnection connection;
	protected final WireEncoder encoder;

	protected final String name;
	protected final String sessionId;
	protected final String requestId;

	/**
	 * True only when the os.name property equals "linux", ignoring case.
	 */
	protected static final boolean isLinux = "linux".equalsIgnoreCase(System.getProperty("os.name"));

	/**
	 * Logger and encoder come from the connection, so every command on one connection writes
	 * through the same encoder.
	 */
	public AbstractCommand(ServerChannelConnection connection, String name, String sessionId, String requestId) {
		logger = connection.getLogger();
		this.connection = connection;
		encoder = connection.getEncoder();
		this.name = name;
		this.sessionId = sessionId;
		this.requestId = requestId;
	}

	@Override
	public abstract void run();

	protected abstract void printCommand();

	/**
	 * Authenticates a user using the specified string. The string is the base64 encoding of "user:password" where
	 * the password is encrypted. The user must also hold the required right; otherwise throws
	 * <code>CompositeRuntimeException</code>.
	 * 
	 * @param op an operation string
	 * @param auth64 the authentication string. Can be null.
	 */
	protected void authenticate(String op, String auth64) {
		// A missing credential fails at once, with the operation name in the message.
		if (auth64 == null)
			throw new DbchannelRuntimeException("1918009",op);
		try {
			// The decoded bytes become a String in the platform default charset; text that is not
			// valid base64 fails with the raw input in the message.
			auth64 = new String(Base64.base64ToByteArray(auth64));
		} catch (IllegalArgumentException ex) {
			throw new DbchannelRuntimeException(ex,"1918010",auth64);
		}
		// Splits at the first colon, so the user name cannot contain one but the encrypted
		// password may: "bob:ab:c" gives user "bob" and encrypted text "ab:c".
		int index = auth64.indexOf(':');
		if (index == -1) {
			throw new DbchannelRuntimeException("1918010",auth64);
		}
		String userName = auth64.substring(0, index);
		String password;
		try {
			password = EncryptionManager.decrypt(auth64.substring(index + 1));
		} catch (CompositeSecurityException ex) {
			throw new CompositeRuntimeException(ex);
		}
		RepositoryManager repository = RepositoryManager.Provider.getInstance();
		// The read-only repository connection is closed in the finally block on every path,
		// including failed authentication or authorization.
		RepositoryConnection rconn = repository.getReadOnlyConnection();
		try {
			AuthenticationManager manager = AuthenticationManager.Provider.getInstance();
			User user;
			user = manager.authenticate(rconn, userName, "composite", password);
			AuthorizationManager azMgr = AuthorizationManager.Provider.getInstance();
			// A user who authenticates but lacks this right gets a code -1 exception, so
			// getMessage sends its already formatted text unchanged.
			if(! azMgr.hasEffectiveRight(rconn, user, 512)) {
				throw new CompositeRuntimeException(
						-1,
						new Object[]{ msg("1918012",userName) });
			}
		} catch (CompositeSecurityException ex) {
			throw new CompositeRuntimeException(ex);
		} finally {
			rconn.close(false);
		}
	}

	/**
	 * Sends the ok reply before the session is closed, so the client gets its result first; a
	 * failure while closing is logged and not thrown.
	 */
	protected void close(CsSession session) throws IOException {
		connection.setIgnoreException(true);
		sendOk();
		try {
			connection.closeSession(sessionId);
		} catch (Throwable t) {
			logger.error(t);
		}
	}

	/**
	 * Returns the text after the first "name=" prefix, or null when args is null or nothing
	 * matches. For name "user" and args {"host=a", "user=bob"} the result is "bob". Because the
	 * prefix ends with '=', "username=x" does not match, and "user=" yields an empty string.
	 */
	protected static String getArg(String name, String[] args) {
		if (args != null) {
			String prefix = name + "=";
			for (int i = 0; i < args.length; i++) {
				if (args[i].startsWith(prefix)) {
					return args[i].substring(prefix.length());
				}
			}
		}
		return null;
	}

	/**
	 * Result reply carrying only the header.
	 */
	protected void sendOk() throws IOException {
		synchronized (connection.getWriteLock()) {
			encoder.writeHeader("result",sessionId,requestId);
			encoder.sendCommand();
		}
	}

	protected void sendResult(String arg) throws IOException {
		synchronized (connection.getWriteLock()) {
			encoder.writeHeader("result",sessionId,requestId);
			encoder.writeArg(arg);
			encoder.sendCommand();
		}
	}

	/**
	 * Result reply with one row holding a single string.
	 */
	protected void sendResult() throws IOException {
		synchronized (connection.getWriteLock()) {
			encoder.writeHeader("result",sessionId,requestId);
			encoder.writeRow();
			encoder.writeString("field data");
			encoder.sendCommand();
		}
	}

	/**
	 * Logs the client error only after the lock is released, so logging never delays other
	 * writers.
	 */
	protected void sendError(String msg) throws IOException {
		synchronized (connection.getWriteLock()) {
			encoder.writeHeader("error",sessionId,requestId);
			encoder.writeString(msg);
			encoder.sendCommand();
		}
		((ServerLogger) logger).clientError(msg);
	}

	protected void sendError(Throwable t) throws IOException {
		sendError(t,null);
	}

	/**
	 * Logs the throwable as thrown, then unwraps one level of a CompositeRuntimeException's cause
	 * so the client sees the underlying message and stack trace. The optional arg is written
	 * before the message.
	 */
	protected void sendError(Throwable t, String arg) throws IOException {
		((ServerLogger) logger).clientError(getMessage(t), t);
		if (t instanceof CompositeRuntimeException && t.getCause() != null) {
			t = t.getCause();
		}
		synchronized (connection.getWriteLock()) {
			encoder.writeHeader("error",sessionId,requestId);
			if (arg != null) {
				encoder.writeArg(arg);
			}
			encoder.writeString(getMessage(t));
			encoder.writeString(getStackTrace(t));
			encoder.sendCommand();
		}
	}

	protected static boolean isFatalException(Throwable t) {
		return MsgFormatter.isPrintStackTrace(t);
	}

	/**
	 * Code -1 means the exception already holds final text; any other code is formatted by
	 * MsgFormatter. A null or empty message falls back to the class name, so the client never gets
	 * a blank error.
	 */
	protected static String getMessage(Throwable t) {
		String msg;
		if (t instanceof CompositeRuntimeException) {
			CompositeRuntimeException ce = (CompositeRuntimeException) t;
			if (ce.getCode() == -1) {
				msg = ce.getMessage();
			} else {
				msg = MsgFormatter.format(ce);
			}
		} else if (t instanceof CompositeException) {
			CompositeException ce = (CompositeException) t;
			if (ce.getErrorCode() == -1) {
				msg = ce.getMessage();
			} else {
				msg = MsgFormatter.format(ce);
			}
		} else {
			msg = t.getMessage();
		}
		if (msg == null || msg.equals("")) {
			msg = t.getClass().getName();
		}
		return msg;
	}

	/**
	 * The full stack trace as printed by printStackTrace, returned as one string.
	 */
	protected static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Message lookups delegate to GetMessage.
	 */
	protected static String msg(String key) {
		return GetMessage.msg(key);
	}

	protected static String msg(String key, String param1) {
		return GetMessage.msg(key,param1);
	}

}
