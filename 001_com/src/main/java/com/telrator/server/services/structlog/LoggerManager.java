/*
 * Singleton service that registers java.util.logging loggers from ConfigLoader output and writes
 * their records on a single background job. Callers pass a registered name and a parameter array
 * to log, which only queues a request. LogRunnable, run on the thread pool after start, takes
 * requests in order and logs each one as a LogRecord that carries the parameters at the logger's
 * own level, so the handler does the formatting. The name-to-logger map and the request queue are
 * static state shared by every part. init must run before start, because it creates the runnable,
 * and it also adds a config listener that changes the statistics and resource logger levels at
 * runtime.
 */
package com.telrator.server.services.structlog;

import com.telrator.common.CompositeException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.services.CompositeService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

public class LoggerManager implements CompositeService, LoggerConstants {

    private static Logger logger = Logger.getLogger(LoggerManager.class);

    private static LoggerManager mgr = new LoggerManager();

    /**
     * These static fields have no initializers, so the values the constructor sets while mgr is
     * being created during class initialization are kept.
     */
    private static ConcurrentMap<String,java.util.logging.Logger> loggers;

    private static BlockingQueue<Request> requests;

    private static LogRunnable logRunnable;

    private LoggerManager() {
        loggers = new ConcurrentHashMap<String,java.util.logging.Logger>();
        requests = new LinkedBlockingQueue<Request>();
        logRunnable = null;
    }

    public static LoggerManager getInstance() {
        return mgr;
    }

    @Override
    public void init() throws CompositeException {
        registerLoggers();
        logRunnable = new LogRunnable();
        NewConfig.addPropertyChangeListener( new ConfigChangeListener() );
    }

    @Override
    public void start() throws CompositeException {
        // done is cleared first because stop leaves it true, so the same runnable can run again
        // after a stop.
        logRunnable.setDone(false);
        ThreadPool.getInstance().runJob(logRunnable);
    }

    @Override
    public void stop(long delayMs) throws CompositeException, InterruptedException {
        if(logRunnable != null) {
            // Only sets the flag and wakes the job; requests still in the queue are not written.
            logRunnable.setDone(true);
        }
    }

    /**
     * Sets the level, adds the handler and turns off parent handlers, so records reach only the
     * handlers added here. For a new name it returns the result of LogManager.addLogger; for a
     * known name it returns true. Each call adds one more handler without removing earlier ones,
     * so registering a name twice writes each record twice.
     */
    public boolean registerLogger(String loggerName, Handler handler, Level level) {
        LogManager logMgr = LogManager.getLogManager();
        java.util.logging.Logger logger = logMgr.getLogger(loggerName);
        // If logger does not exist add it to the LogManager
        if (logger == null ) {
            logger = java.util.logging.Logger.getLogger(loggerName);
            logger.setLevel(level);
            logger.addHandler(handler);
            if( logger.getUseParentHandlers() ) {
                logger.setUseParentHandlers(false);
            }
            loggers.put(loggerName, logger);
            return logMgr.addLogger(logger);
        // The logger is found so just modify the level and handler
        } else {
            logger.setLevel(level);
            logger.addHandler(handler);
            if( logger.getUseParentHandlers() ) {
                logger.setUseParentHandlers(false);
            }
            loggers.put(loggerName, logger);
            return true;
        }
    }

    public boolean deregisterLogger(String loggerName) {
        if (loggers.containsKey(loggerName)) {
            return false;
        }
        return true;
    }

    public void log(String loggerName, Object[] parameters)
    {
        // Names are checked when the request is made, so an unregistered name fails in the
        // caller's thread and not in the job.
        if( !loggers.containsKey(loggerName) ) {
            String msg = "No such logger '" + loggerName + "' for logging message";
            throw new IllegalArgumentException(msg);
        }
        // The queue's capacity is Integer.MAX_VALUE, so offer does not block. The array reference
        // is queued as it is, so the caller should not change it after this call.
        requests.offer(new Request(loggerName, parameters));
    }

    /**
     * Checks if the logger's level is set to other than OFF.   A typical usage is
     * <pre>
     *   if( isLoggable("someLoggerName") ) {
     *       // do some extra processing ...
     *       log("someLoggerName", new Object[]{"abc", new Integer(1)});
     *   }
     * </pre>
     * @param loggerName the name of the logger
     * @return true if the logger's level is set to other than OFF; otherwise false
     */
    public boolean isLoggable(String loggerName)
    {
        // An unregistered name gives false, and the level is compared by identity with Level.OFF.
        boolean loggable = false;
        java.util.logging.Logger logger = loggers.get(loggerName);
        if (logger != null && logger.getLevel() != Level.OFF) {
            loggable = true;
        }
        return loggable;
    }

    /**
     * Each logger is set up in its own try, so one bad entry is logged and the rest still
     * register. The outer catch covers a failed loadConfigs, which leaves no loggers and makes log
     * reject every name.
     */
    private void registerLoggers() throws CompositeException {
        try {
            Properties[] props = ConfigLoader.loadConfigs();
            for( int ndx = 0; ndx < props.length; ++ndx ) {
                try {
                    String name = (String) props[ndx].get(LOGGER_NAME);
                    String factoryCls = (String) props[ndx].get(LOGGER_HANDLER_FACTORY);
                    // The factory class must have a no-argument constructor. An entry with no
                    // factory key, such as one that is not of csv type, fails here and is logged
                    // and skipped.
                    LoggerHandlerFactory factory = (LoggerHandlerFactory) Class.forName(factoryCls).newInstance();
                    Handler handler = factory.createHandler(props[ndx]);
                    Level level = (Level) props[ndx].get("enableLogging");
                    registerLogger(name, handler, level);
                } catch( Exception e ) {
                    logger.log(e);
                }
            }
        } catch (Exception e) {
            logger.log(e);
        }
    }

    private Map getLoggers() {
        return loggers;
    }


    /**
     * Holds one queued call to log until the job writes it.
     */
    class Request {

        String loggerName;

        Object[] parameters;

        Request(String name, Object[] params) {
            loggerName = name;
            parameters = params;
        }

        String getLoggerName(){
            return loggerName;
        }

        Object[] getParamters(){
            return parameters;
        }
    }

    class LogRunnable extends CompositeRunnable {

        LoggerManager mgr = LoggerManager.getInstance();

        /**
         * volatile so that a setDone call from another thread is seen by the loop.
         */
        volatile boolean done;

        LogRunnable() {
            super("Struct Logger");
        }

        @Override
         public void run () {
             while( !done ) {
                 Request req = null;
                 try {
                     // Blocks until a request arrives. An interrupt leaves req null, and the loop
                     // either ends or goes round again, depending on done.
                     req  = requests.take();
                 } catch( InterruptedException ignore ) {
                     if (done) {
                         return;
                     }
                 }
                 // done is checked again, so a request taken after stop was requested is dropped
                 // and not written.
                 if (!done) {
                     if (req != null) {
                         // Records are logged at the logger's own level
                         java.util.logging.Logger logger = (java.util.logging.Logger) mgr.getLoggers().get(req.getLoggerName());
                         if (logger != null) {
                             Level level = logger.getLevel();
                             if(level == null) {
                                 level = Level.OFF;
                             }
                             // The record takes the logger's current level, so it passes the
                             // logger's own level check unless that level is OFF. For example, at
                             // INFO the record is INFO and is written; after the listener sets
                             // OFF, the record is OFF and java.util.logging drops it. The message
                             // is empty, so the handler works from the parameters.
                             LogRecord rec = new LogRecord(level, "");
                             rec.setParameters(req.getParamters());
                             logger.log(rec);
                         }
                     }
                 }
            }
         }

        /**
         * The flag is set before the interrupt, so a take that the interrupt wakes sees the new
         * value.
         */
        public void setDone(boolean value) {
            done = value;
            interruptThread();
        }
    }
    /**
     * Reacts to only two config paths, "/server/sql/logging/statistics/enableLogging" and
     * "/server/sql/logging/resource/enableLogging", and changes only the logger level; handlers
     * stay as they are. The new value is cast to String and converted with ConfigUtil, and nothing
     * happens if that logger was never registered.
     */
    class ConfigChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            String loggerName = null;
            if( name.equals("/server/sql/logging/statistics/enableLogging") ) {
                loggerName = QUERY_STAT_LOGGER;
            // Only handle logger level changes for query statistics and resource logger
            } else if( name.equals("/server/sql/logging/resource/enableLogging") ) {
                loggerName = RESOURCE_UTILIZATION_LOGGER;
            } else {
                return;
            }
            String newValue = (String) evt.getNewValue();
            Level newLevel = ConfigUtil.convertLevel(newValue);
            java.util.logging.Logger logger = loggers.get(loggerName);
            if (logger != null) {
                logger.setLevel(newLevel);
            }
        }
    }
}
