/*
 * Maps a config text to a Level: "info" in any case gives INFO, and any other value gives OFF.
 */
package com.telrator.server.services.structlog;

import java.util.logging.Level;

public class ConfigUtil {
    public static Level convertLevel(String value) {
        Level level = Level.OFF;
        if (value.equalsIgnoreCase("INFO")) {
            level = Level.INFO;
        } else {
            level = Level.OFF;
        }
        return level;
    }
}
