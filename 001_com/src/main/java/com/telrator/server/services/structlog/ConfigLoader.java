/*
 * Builds one Properties object for each logger element in the XML logger file, and first copies a
 * bundled structlogger.xml resource into place when that file does not exist yet. Each object
 * starts with the element's name and type attributes. Only csv-type loggers get more: the handler
 * factory class and column list from the element's children, then directory, file name, rotation,
 * size, row, time and level settings read from server config under a path keyed by the logger
 * name. A config read that fails aborts the whole load with IllegalArgumentException.
 * LoggerManager takes the returned array and hands each object to the factory it names.
 */
package com.telrator.server.services.structlog;

import com.telrator.common.config.NewConfig;
import com.telrator.xml.dom.DomUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helper class to load logger configurations from logger property file
 */
public class ConfigLoader implements LoggerConstants {

    /**
     * Reads each top-level child element of the logger property file into one Properties object.
     * An absent file is first written from the default beside this class.
     */
    public static Properties[] loadConfigs() throws FileNotFoundException, IOException, SAXException {

        // Raw list of Properties, one per logger element, turned into a typed array on return.
        List props = new ArrayList();
        File file = new File(LOGGER_PROPERTY_FILE);
        // The parent directories are created before the copy so that Files.copy has a directory to
        // write into; the exists check keeps Files.copy from failing on a target that is already
        // there.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = ConfigLoader.class.getResourceAsStream("structlogger.xml")) {
                Files.copy(in, file.toPath());
            }
        }
        Document document;
        // The stream is closed as soon as parsing ends, because the loop below needs only the DOM.
        try (FileInputStream fis = new FileInputStream(new File(LOGGER_PROPERTY_FILE))) {
            InputSource is = new InputSource(fis);
            document = DomUtils.parse(is, false, true, null);
        }
        Element root = document.getDocumentElement();
        Element logger = DomUtils.getFirstChildElement(root);
        // Each child element of the root becomes one Properties object, kept in document order.
        while (logger != null) {
            Properties prop = new Properties();
            String name = DomUtils.getAttribute(logger, LOGGER_NAME);
            String type = DomUtils.getAttribute(logger, LOGGER_TYPE);
            // The attributes are stored under the same keys they are read from, "name" and "type".
            prop.put(LoggerConstants.LOGGER_NAME, name);
            prop.put(LoggerConstants.LOGGER_TYPE, type);
            // Only the exact, case-sensitive type "csv" gets file and level settings; other types
            // carry just name and type.
            if( type.equals(LoggerConstants.LOGGER_TYPE_CSV) ) {
                loadCsvLoggerProperties(prop, logger);
            }
            props.add(prop);
            logger = DomUtils.getNextSiblingElement(logger);
        }
        return (Properties[]) props.toArray(new Properties[props.size()]);

    }

    /**
     * Reads one csv logger's element children and server config into prop, which must already hold
     * the logger name. Children with other names are ignored, and a repeated child replaces the
     * earlier value because put overwrites.
     */
    private static void loadCsvLoggerProperties(Properties prop, Node logger) {
        String loggerName = (String) prop.get(LOGGER_NAME);
        String[] header = null;
        Element property = DomUtils.getFirstChildElement(logger);
        while (property != null) {
            String propName = property.getNodeName();
            String propValue = DomUtils.getChildText(property);
            if (propName.equals(LoggerConstants.LOGGER_HANDLER_FACTORY)) {
                prop.put(LoggerConstants.LOGGER_HANDLER_FACTORY, propValue);
            } else if (propName.equals(LoggerConstants.LOGGER_CSV_FILE_HEADER)) {
                List columnList = new ArrayList();
                Element column = DomUtils.getFirstChildElement(property);
                while (column != null) {
                   columnList.add(DomUtils.getChildText(column));
                   column = DomUtils.getNextSiblingElement(column);
                }
                // The columns are stored as a String[], so Properties.getProperty returns null for
                // this key and readers must use get and cast.
                prop.put(LoggerConstants.LOGGER_CSV_FILE_HEADER,
                         (String[]) columnList.toArray(
                                 new String[columnList.size()]));
            }
            property = DomUtils.getNextSiblingElement(property);
        }
        // Every config read below either replaces these starting values or throws, so the starting
        // values never reach prop.
        String path = null;
        String fileName = null;
        int policyType = LOGGER_CSV_FILE_SIZE_BASE_ROLLING;
        int limit = (100*LOGGER_CSV_FILE_SIZE_UNIT);
        int fileCnt = 1;
        int rowLimit = 1;
        int timeType = LOGGER_CSV_ROLLING_DAILY;
        Level level = Level.OFF;
        try {
            // A null directory becomes an empty string, and any lookup exception is replaced by an
            // IllegalArgumentException that drops the cause.
            path = NewConfig.getString("/server/config/files/logDirectory");
            if (path == null) {
                path = "";
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Missing path for log file.");
        }
        try {
            // The key is built from the logger name, e.g. logger "statistics" reads
            // "/server/sql/logging/statistics/logFileName".
            fileName = NewConfig.getString("/server/sql/logging/" + loggerName + "/" + "logFileName");
            if (fileName == null) {
                fileName = "";
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Missing log file name.");
        }
        try {
            policyType = NewConfig.getInteger("/server/sql/logging/" + loggerName + "/" + "fileRotationPolicy");
        } catch (Exception e) {
            throw new IllegalArgumentException("Missing log policy.");
        }
        try {
            // The configured size is multiplied by LOGGER_CSV_FILE_SIZE_UNIT, so a maxFileSize of
            // 5 is stored as 5000.
            limit = NewConfig.getInteger("/server/sql/logging/" + loggerName + "/" + "maxFileSize")*LOGGER_CSV_FILE_SIZE_UNIT;
        } catch (Exception e) {
            throw new IllegalArgumentException("Missing log size limit.");
        }
        try {
            fileCnt = NewConfig.getInteger("/server/sql/logging/" + loggerName + "/" + "rolloverLimit");
        } catch (Exception e) {
            throw new IllegalArgumentException("Missing log file count.");
        }
        try {
            rowLimit = NewConfig.getInteger("/server/sql/logging/" + loggerName + "/" + "maxFileRows");
        } catch (Exception e) {
            throw new IllegalArgumentException("Missing log row limit.");
        }
        try {
            timeType = NewConfig.getInteger("/server/sql/logging/" + loggerName + "/" + "fileTimeType");
        } catch (Exception e) {
            throw new IllegalArgumentException("Missing log time type.");
        }
        try {
            String levelStr = NewConfig.getString("/server/sql/logging/" + loggerName + "/" + "enableLogging");
            // "INFO" in any case gives Level.INFO, and any other text gives Level.OFF.
            level = ConfigUtil.convertLevel(levelStr);
        } catch (Exception e) {
            throw new IllegalArgumentException("Missing log level.");
        }
        // Keys match the config leaf names, except that the directory is stored as
        // logFileDirectory. The numbers are boxed as Integer and the level is stored as a Level
        // object, which LoggerManager casts back from "enableLogging".
        prop.put("logFileDirectory", path);
        prop.put("logFileName", fileName);
        prop.put("fileRotationPolicy", new Integer(policyType));
        prop.put("maxFileSize", new Integer(limit));
        prop.put("rolloverLimit", new Integer(fileCnt));
        prop.put("maxFileRows", new Integer(rowLimit));
        prop.put("fileTimeType", new Integer(timeType));
        prop.put("enableLogging", level);
    }

}
