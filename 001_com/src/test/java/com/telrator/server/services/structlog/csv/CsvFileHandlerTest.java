package com.telrator.server.services.structlog.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.beans.PropertyChangeEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CSV log files made by the handler factory, as the structured logger sets them up. */
public class CsvFileHandlerTest {

  /** Under daily files, a handler opened again the same day (a restart) adds to the day's file. */
  @Test
  public void reopenKeepsTheRecordsOfThisPeriod(@TempDir Path dir) throws Exception {
    for (String value : new String[] {"x", "y"}) {
      Handler handler = new CsvFileHandlerFactory().createHandler(conf(dir, Level.INFO));
      LogRecord record = new LogRecord(Level.INFO, "");
      record.setParameters(new Object[] {value});
      handler.publish(record);
      handler.close();
    }
    String day = new SimpleDateFormat("EEEEE").format(new Date());
    assertEquals("value\nx\ny\n", Files.readString(dir.resolve("audit.csv." + day)));
  }

  /** A handler made while logging is OFF writes its records once its setting turns logging on. */
  @Test
  public void loggingTurnedOnLaterWritesTheFile(@TempDir Path dir) throws Exception {
    CsvFileHandler handler = (CsvFileHandler) new CsvFileHandlerFactory().createHandler(conf(dir, Level.OFF));
    handler.propertyChange(new PropertyChangeEvent(this, "/server/sql/logging/audit/enableLogging", "OFF", "INFO"));
    // an integer setting arrives as an Integer
    handler.propertyChange(new PropertyChangeEvent(this, "/server/sql/logging/audit/rolloverLimit", 5, 3));
    LogRecord record = new LogRecord(Level.INFO, "");
    record.setParameters(new Object[] {"x"});
    handler.publish(record);
    handler.close();
    String day = new SimpleDateFormat("EEEEE").format(new Date());
    assertEquals("value\nx\n", Files.readString(dir.resolve("audit.csv." + day)));
  }

  /** Under weekly files, the week's records go to the file named by its week number, also in week 52 or 53. */
  @Test
  public void weeklyFileFollowsTheWeekNumber(@TempDir Path dir) throws Exception {
    Locale locale = Locale.getDefault();
    // weeks from Friday, as on a Maldivian server, reach week 52 in mid-December
    Locale.setDefault(Locale.forLanguageTag("en-MV"));
    try {
      Properties conf = conf(dir, Level.INFO);
      conf.put("fileTimeType", 2);
      Handler handler = new CsvFileHandlerFactory().createHandler(conf);
      LogRecord record = new LogRecord(Level.INFO, "");
      record.setParameters(new Object[] {"x"});
      handler.publish(record);
      handler.close();
      String week = new SimpleDateFormat("w").format(new Date());
      assertEquals("value\nx\n", Files.readString(dir.resolve("audit.csv.wk." + week)));
    } finally {
      Locale.setDefault(locale);
    }
  }

  /** Daily files named audit.csv in the folder, at the given level. */
  private static Properties conf(Path dir, Level level) {
    Properties conf = new Properties();
    conf.put("name", "audit");
    conf.put("enableLogging", level);
    conf.put("logFileDirectory", dir.toString());
    conf.put("logFileName", "audit.csv");
    conf.put("csw:log-columns", new String[] {"value"});
    conf.put("fileRotationPolicy", 0);
    conf.put("fileTimeType", 1);
    return conf;
  }
}
