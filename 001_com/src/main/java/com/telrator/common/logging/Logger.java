package com.telrator.common.logging;

import com.telrator.common.MsgFormatter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.MDC;

/**
 * The product's logger: a thin layer over a log4j 1.2 logger that adds coded messages and the
 * request and session ids of the current thread.
 */
public class Logger {

  private static final ConcurrentHashMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();
  private static final ThreadLocal<Long> requestTL = new ThreadLocal<Long>();
  private static final ThreadLocal<Long> sessionTL = new ThreadLocal<Long>();
  private static volatile boolean showDebugOutput = false;
  private static final String CONN_LOGGER = "com.telrator.server.dbchannel.connections";

  private final org.apache.log4j.Logger logger;

  protected Logger(org.apache.log4j.Logger logger) {
    this.logger = logger;
  }

  public static Logger getLogger(Class<?> cls) {
    return getLogger(cls.getName());
  }

  public static Logger getLogger(String name) {
    Logger result = loggers.get(name);
    if (result == null) {
      org.apache.log4j.Logger log4jLogger = org.apache.log4j.Logger.getLogger(name);
      setLevel(log4jLogger);
      result = new Logger(log4jLogger);
      Logger old = loggers.putIfAbsent(name, result);
      if (old != null) {
        result = old;
      }
    }
    return result;
  }

  /**
   * Gives a newly made log4j logger the debug level when debug output is on.
   */
  protected static void setLevel(org.apache.log4j.Logger log4jLogger) {
    if (showDebugOutput && !log4jLogger.isDebugEnabled()) {
      log4jLogger.setLevel(Level.DEBUG);
    }
  }

  /**
   * Turns debug output of the server's loggers on or off. The install folders are where the
   * server's own log4j settings live; they are named in the log.
   */
  public static void setShowDebugOutput(boolean show, String confInstallDir, String appsInstallDir) {
    showDebugOutput = show;
    org.apache.log4j.Logger base = org.apache.log4j.Logger.getLogger("com.telrator");
    base.setLevel(show ? Level.DEBUG : null);
    if (show) {
      base.debug("Debug output enabled (conf=" + confInstallDir + ", apps=" + appsInstallDir + ")");
    }
  }

  // thread-bound request and session ids

  public static void addRequestTL(long requestId) {
    requestTL.set(requestId);
    MDC.put("requestId", Long.valueOf(requestId));
  }

  public static Long getRequestTL() {
    return requestTL.get();
  }

  public static void clearRequestTL() {
    requestTL.remove();
    MDC.remove("requestId");
  }

  /**
   * Clears the request id only when it is the one given.
   */
  public static void clearRequestTL(long requestId) {
    Long current = requestTL.get();
    if (current != null && current.longValue() == requestId) {
      clearRequestTL();
    }
  }

  public static void setSessionTL(long sessionId) {
    sessionTL.set(sessionId);
    MDC.put("sessionId", Long.valueOf(sessionId));
  }

  public static Long getSessionTL() {
    return sessionTL.get();
  }

  public static void clearSessionTL() {
    sessionTL.remove();
    MDC.remove("sessionId");
  }

  public static String toString(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }

  /**
   * Message text of a coded message; subclasses with their own bundles override it.
   */
  protected String format(String module, int code, Object[] args) {
    return MsgFormatter.format(module, code, args);
  }

  // levels

  public boolean isDebug() {
    return logger.isDebugEnabled();
  }

  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  public boolean isInfo() {
    return logger.isInfoEnabled();
  }

  public boolean isWarn() {
    return logger.isEnabledFor(Level.WARN);
  }

  /**
   * True when connection opens and closes are to be logged (info level of the connections
   * logger).
   */
  public boolean isConnEnabled() {
    return org.apache.log4j.Logger.getLogger(CONN_LOGGER).isInfoEnabled();
  }

  // output

  public void debug(Object msg) {
    if (msg instanceof Throwable) {
      logger.debug(((Throwable) msg).getMessage(), (Throwable) msg);
    } else {
      logger.debug(msg);
    }
  }

  public void debug(Object msg, Throwable t) {
    logger.debug(msg, t);
  }

  public void info(Object msg) {
    if (msg instanceof Throwable) {
      logger.info(((Throwable) msg).getMessage(), (Throwable) msg);
    } else {
      logger.info(msg);
    }
  }

  public void info(Object msg, Throwable t) {
    logger.info(msg, t);
  }

  public void info(String module, int code, Object[] args, Throwable t) {
    logger.info(format(module, code, args), t);
  }

  public void warn(Object msg) {
    if (msg instanceof Throwable) {
      logger.warn(((Throwable) msg).getMessage(), (Throwable) msg);
    } else {
      logger.warn(msg);
    }
  }

  public void warn(Object msg, Throwable t) {
    logger.warn(msg, t);
  }

  public void warn(String module, int code, Object[] args, Throwable t) {
    logger.warn(format(module, code, args), t);
  }

  public void error(Object msg) {
    if (msg instanceof Throwable) {
      logger.error(((Throwable) msg).getMessage(), (Throwable) msg);
    } else {
      logger.error(msg);
    }
  }

  public void error(Object msg, Throwable t) {
    logger.error(msg, t);
  }

  /**
   * Logs an error that a client caused (bad input, broken connection): at info level, as it is
   * no fault of the server.
   */
  public void clientError(String msg) {
    logger.info(msg);
  }

  public void clientError(String msg, Throwable t) {
    logger.info(msg, t);
  }

  /**
   * Logs a fault at error level, with its stack trace.
   */
  public void log(Throwable t) {
    logger.error(t == null ? null : t.getMessage(), t);
  }

  public void log(String msg) {
    logger.error(msg);
  }

  public void log(String msg, Throwable t) {
    logger.error(msg, t);
  }

  public void log(String module, Throwable t, int code, Object... args) {
    logger.error(format(module, code, args), t);
  }

  public void log(Throwable t, String module, int code, Object[] args) {
    logger.error(format(module, code, args), t);
  }
}
