/*
 * Shared constants for structured logging: the path of the logger XML file, the attribute and
 * element names ConfigLoader reads, and integer codes for rotation policy, size unit and time
 * rolling.
 */
package com.telrator.server.services.structlog;

import com.telrator.common.config.NewConfig;

import java.io.File;

/**
 * Constants for the Logging Manager
 */
public interface LoggerConstants {
    /**
     * Computed once, when the interface is first initialized, by joining install directory and
     * config directory with no separator between them, then a separator and the file name; later
     * config changes do not move it.
     */
    public static final String LOGGER_PROPERTY_FILE = NewConfig.getString("/server/config/files/serverConfInstallDirectory")
                                                    + NewConfig.getString("/server/config/files/configDirectory") + File.separator
                                                    + "structlogger.xml";

    /**
     * These names match the path segments that ConfigChangeListener watches for enableLogging
     * changes.
     */
    public static final String QUERY_STAT_LOGGER = "statistics";
    public static final String RESOURCE_UTILIZATION_LOGGER = "resource";
    public static final String LOGGER_NAME = "name";
    public static final String LOGGER_TYPE = "type";
    public static final String LOGGER_HANDLER_FACTORY = "csw:log-handlerfactory";
    public static final String LOGGER_LOG_LEVEL = ".level";
    public static final String LOGGER_TYPE_CSV = "csv";
    public static final String LOGGER_CSV_FILE_HEADER = "csw:log-columns";
    /**
     * Codes for the fileRotationPolicy setting that ConfigLoader stores.
     */
    public static final int LOGGER_CSV_TIME_BASE_ROLLING = 0;
    public static final int LOGGER_CSV_FILE_SIZE_BASE_ROLLING = 1;
    public static final int LOGGER_CSV_ROW_BASE_ROLLING = 2;
    /**
     * Multiplier for maxFileSize; a configured 100 becomes 100000.
     */
    public static final int LOGGER_CSV_FILE_SIZE_UNIT = 1000;

    /**
     * Values of fileTimeType
     */
    public static final int LOGGER_CSV_ROLLING_HOURLY = 0;
    public static final int LOGGER_CSV_ROLLING_DAILY = 1;
    public static final int LOGGER_CSV_ROLLING_WEEKLY = 2;
    public static final int LOGGER_CSV_ROLLING_MONTHLY = 3;

}
