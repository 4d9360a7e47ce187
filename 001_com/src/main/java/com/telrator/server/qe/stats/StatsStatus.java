package com.telrator.server.qe.stats;

import com.telrator.server.repository.Metadata;
import com.telrator.xml.stream.StreamReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The state of the last statistics gathering of a table ("RUNNING", "SUCCESS", "FAILED" or
 * "CANCELLED"), when it started and ended, and its message; kept in the table's status file as
 * &lt;status&gt;&lt;state/&gt;&lt;startTime/&gt;&lt;endTime/&gt;&lt;message/&gt;&lt;/status&gt;.
 */
public class StatsStatus {
  private final Metadata table;
  private String state;
  private long startTime;
  private long endTime;
  private String message;

  public StatsStatus(Metadata table) {
    this.table = table;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /** Reads a status document; name names its source in errors. */
  public void loadFromStream(StreamReader reader, String name) throws Exception {
    if (!reader.firstChildElement() || !"status".equals(reader.getName()))
      throw new IllegalArgumentException("Not a statistics status: " + name);
    for (boolean ok = reader.firstChildElement(); ok; ok = reader.nextSiblingElement()) {
      String text = reader.getAllCharacters();
      if ("state".equals(reader.getName()))
        state = text;
      else if ("startTime".equals(reader.getName()))
        startTime = Long.parseLong(text);
      else if ("endTime".equals(reader.getName()))
        endTime = Long.parseLong(text);
      else if ("message".equals(reader.getName()))
        message = text;
    }
  }

  /** Writes the status to the table's status file. */
  public void writeStatus() throws IOException {
    File file = new File(Util.getStatusFileName(table));
    file.getParentFile().mkdirs();
    Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    try {
      w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<status><state>" + StatisticsManager.escape(state)
          + "</state><startTime>" + startTime + "</startTime><endTime>" + endTime + "</endTime><message>"
          + StatisticsManager.escape(message) + "</message></status>\n");
    } finally {
      w.close();
    }
  }
}
