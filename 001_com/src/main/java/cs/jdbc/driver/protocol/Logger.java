package cs.jdbc.driver.protocol;

/**
 * The trace of the JDBC channel: connection, info and debug traces can be switched on apart;
 * client errors are kept apart from the server's own.
 */
public interface Logger {

  boolean isConnEnabled();

  boolean isInfoEnabled();

  boolean isDebugEnabled();

  boolean isEnabled(String setting);

  void log(String message);

  void debug(Object message);

  void debug(Object message, Throwable t);

  void info(Object message);

  void info(Object message, Throwable t);

  void warn(Object message);

  void warn(Object message, Throwable t);

  void error(Object message);

  void error(Object message, Throwable t);

  void fatal(Object message);

  void fatal(Object message, Throwable t);

  void clientError(Object message);

  void clientError(Object message, Throwable t);
}
