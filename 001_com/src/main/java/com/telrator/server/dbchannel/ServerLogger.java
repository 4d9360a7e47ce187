/*
 * Adapts the driver protocol's Logger interface onto the application logging library, so dbchannel
 * protocol code writes into the server's logs. Debug output and the is...Enabled checks are gated
 * by an integer trace level read from a configuration value. Error, fatal and client error
 * messages go through the log call after toString turns them into text. Client errors go to a
 * separate logger whose name is the class name with a "client." prefix.
 */
package com.telrator.server.dbchannel;

import com.telrator.common.config.ConfigValue;

import cs.jdbc.driver.protocol.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The trace levels are:
 * <p><ol>
 * <li> Connections
 * <li> Info
 * <li> Debug
 * </ol></p><p>
 */
public class ServerLogger implements Logger {
    /**
     * Shared by every instance; each check calls getInteger again, so no level is held in this
     * class. Level 1 enables connection traces, 2 adds info and 3 adds debug.
     */
    private static ConfigValue levelCv =
        ConfigValue.get("/server/config/debug/dbchannelTraceLevel");

    private com.telrator.common.logging.Logger logger;
    private com.telrator.common.logging.Logger clientLogger;

    public ServerLogger(Class cls) {
        logger = com.telrator.common.logging.Logger.getLogger(cls);
        clientLogger =
            com.telrator.common.logging.Logger.getLogger("client." + cls.getName());
    }

    // Methods for controlling the traces

    public boolean isConnEnabled() {
        return levelCv.getInteger() >= 1;
    }

    public boolean isInfoEnabled() {
        return levelCv.getInteger() >= 2;
    }

    public boolean isDebugEnabled() {
        return levelCv.getInteger() >= 3;
    }

    /**
     * Uses the debug threshold whatever setting is passed, so at level 2 isEnabled("x") is false.
     */
    public boolean isEnabled(String setting) {
        return levelCv.getInteger() >= 3;
    }

    // Output methods

    public void log(String message) {
        logger.log(message);
    }

    public void debug(Object message) {
        if (levelCv.getInteger() >= 3) logger.info(message);
    }
    public void debug(Object message, Throwable t) {
        if (levelCv.getInteger() >= 3) logger.info(message, t);
    }
    public void info(Object message) {
        logger.info(message);
    }
    public void info(Object message, Throwable t) {
        logger.info(message, t);
    }

    public void warn(Object message) {
        logger.info(message);
    }
    public void warn(Object message, Throwable t) {
        logger.info(message, t);
    }

    public void error(Object message) {
        logger.log(toString(message));
    }
    public void error(Object message, Throwable t) {
        logger.log(toString(message), t);
    }
    public void fatal(Object message) {
        logger.log(toString(message));
    }
    public void fatal(Object message, Throwable t) {
        logger.log(toString(message), t);
    }
    public void clientError(Object message) {
        clientLogger.log(toString(message));
    }
    public void clientError(Object message, Throwable t) {
        clientLogger.log(toString(message), t);
    }

    /**
     * A Throwable becomes its full stack trace, null becomes "ERROR", and anything else becomes
     * its toString() text.
     */
    private static String toString(Object message) {
        String s;
        if (message instanceof Throwable) {
            StringWriter sw = new StringWriter();
            ((Throwable)message).printStackTrace(new PrintWriter(sw));
            s = sw.getBuffer().toString();
        } else if (message != null) {
            s = message.toString();
        } else {
            s = "ERROR";
        }
        return s;
    }
}
