package cs.jdbc.driver.protocol;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * Writes the messages of the JDBC channel. A message is its length (four bytes) followed by a
 * command line of ASCII words ("result sessionId requestId arg...", ended by a line feed) and
 * then typed values: each value is a tag byte and its data. A ROW tag starts a row; values before
 * the first row are the message's fields; an END tag closes the message. Words of the command
 * line may be padded with spaces, so the reader splits them at runs of spaces.
 * <p>
 * The methods without a buffer build the connection's command message, sent by sendCommand; the
 * caller holds the connection's write lock from the header to the send. The methods with a
 * buffer write into it and return the bytes written.
 */
public class WireEncoder {

  static final byte NULL = 0, ROW = 1, END = 2, STRING = 3, INT = 4, LONG = 5, DOUBLE = 6, FLOAT = 7,
      BOOLEAN = 8, DATE = 9, TIME = 10, TIMESTAMP = 11, DECIMAL = 12, BINARY = 13, BLOB = 14, CLOB = 15,
      INTERVAL = 16, CURSOR = 17, DATE_STRING = 18, TIME_STRING = 19, TIMESTAMP_STRING = 20,
      DECIMAL_LONG = 21, DECIMAL_BYTES = 22;

  private final ChannelConnection connection;
  private final ByteBufferHolder command;
  private boolean passThrough;
  private boolean stringDateEncoding;

  public WireEncoder(ChannelConnection connection) {
    this.connection = connection;
    this.command = new ByteBufferHolder(connection.getSocket(), 4096, null, connection.getLogger());
  }

  // ---------------------------------------------------------------- settings

  /** True when values may go out in the encoded form they came in (see the shunts). */
  public boolean isPassThrough() {
    return passThrough;
  }

  public void setPassThrough(boolean passThrough) {
    this.passThrough = passThrough;
  }

  /** Dates, times and timestamps are written as text instead of as milliseconds. */
  public void setStringDateEncoding(boolean stringDateEncoding) {
    this.stringDateEncoding = stringDateEncoding;
  }

  public boolean isSameTimezone() {
    return connection.hasSameTimezone();
  }

  // ---------------------------------------------------------------- the connection's command message

  public void writeHeader(String name, String sessionId, String requestId) throws IOException {
    writeHeader(command, name, sessionId, requestId);
  }

  /** Writes the text as it stands into the command line. */
  public void writeAscii(String text) throws IOException {
    putAscii(command, text);
  }

  public void writeArg(String arg) throws IOException {
    writeArg(command, arg);
  }

  public int writeRow() throws IOException {
    return writeRow(command);
  }

  public int writeString(String value) throws IOException {
    return writeString(command, value);
  }

  public int writeInt(int value) throws IOException {
    return writeInt(command, value);
  }

  public int writeLong(long value) throws IOException {
    return writeLong(command, value);
  }

  public int writeBoolean(boolean value) throws IOException {
    return writeBoolean(command, value);
  }

  public int writeNull() throws IOException {
    return writeNull(command);
  }

  public int writeCursorId(CursorId id) throws IOException {
    int n = start(command, CURSOR, 0);
    return n + putString(command, id.getRequestId());
  }

  /** Writes the value with the tag of its Java type; other objects as their text. */
  public int writeObject(Object value) throws IOException {
    ByteBufferHolder b = command;
    if (value == null) return writeNull(b);
    if (value instanceof CursorId) return writeCursorId((CursorId) value);
    if (value instanceof String) return writeString(b, (String) value);
    if (value instanceof Integer || value instanceof Short || value instanceof Byte)
      return writeInt(b, ((Number) value).intValue());
    if (value instanceof Long) return writeLong(b, ((Long) value).longValue());
    if (value instanceof Double) return writeDouble(b, ((Double) value).doubleValue());
    if (value instanceof Float) return writeFloat(b, ((Float) value).floatValue());
    if (value instanceof Boolean) return writeBoolean(b, ((Boolean) value).booleanValue());
    if (value instanceof BigDecimal) return writeInternalBigDecimal(b, (BigDecimal) value);
    if (value instanceof java.math.BigInteger) return writeInternalBigDecimal(b, new BigDecimal((java.math.BigInteger) value));
    if (value instanceof Timestamp) return writeTimestamp(b, (Timestamp) value, hourOf((Timestamp) value));
    if (value instanceof Time) return writeTime(b, (Time) value);
    if (value instanceof java.sql.Date) return writeDate(b, (java.sql.Date) value);
    if (value instanceof Date) {
      Timestamp ts = new Timestamp(((Date) value).getTime());
      return writeTimestamp(b, ts, hourOf(ts));
    }
    if (value instanceof byte[]) return writeBinary(b, (byte[]) value);
    return writeString(b, value.toString());
  }

  private static int hourOf(Date d) {
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    return c.get(Calendar.HOUR_OF_DAY);
  }

  /** Ends the command message and sends it. */
  public void sendCommand() throws IOException {
    sendCommand(null, null);
  }

  /** Ends the command message and sends it, counting its bytes for the session and request. */
  public void sendCommand(String sessionId, String requestId) throws IOException {
    writeFooter(command);
    writeResponse(command, sessionId, requestId);
  }

  // ---------------------------------------------------------------- messages in a buffer

  public void writeHeader(ByteBufferHolder b, String name, String sessionId, String requestId) throws IOException {
    putAscii(b, name);
    writeArg(b, sessionId);
    writeArg(b, requestId);
  }

  public void writeArg(ByteBufferHolder b, String arg) throws IOException {
    if (b.isCommandTerminated())
      throw new IllegalStateException("command line already ended");
    putAscii(b, " " + arg);
  }

  /** Writes a word over the one at the position, padding the rest of the old word with spaces. */
  public void writeAscii(ByteBufferHolder b, int position, String word) {
    ByteBuffer buf = b.buffer();
    int end = b.isCommandTerminated() ? b.getCommandEnd() : buf.position();
    int i = position;
    for (int k = 0; k < word.length(); k++, i++) {
      if (i >= end)
        throw new IllegalStateException("word longer than the one it replaces");
      buf.put(i, (byte) word.charAt(k));
    }
    for (; i < end && buf.get(i) != ' '; i++)
      buf.put(i, (byte) ' ');
  }

  /** Puts the new word in place of the old one in the command line; the new one may not be longer. */
  public void replaceArg(ByteBufferHolder b, String oldArg, String newArg) {
    if (newArg.length() > oldArg.length())
      throw new IllegalStateException("argument \"" + newArg + "\" longer than its place holder \"" + oldArg + "\"");
    ByteBuffer buf = b.buffer();
    int end = b.isCommandTerminated() ? b.getCommandEnd() : buf.position();
    byte[] old = oldArg.getBytes(StandardCharsets.US_ASCII);
    for (int i = ByteBufferHolder.START; i + old.length <= end; i++) {
      boolean match = true;
      for (int k = 0; k < old.length && match; k++)
        match = buf.get(i + k) == old[k];
      if (match) {
        StringBuilder padded = new StringBuilder(newArg);
        while (padded.length() < oldArg.length())
          padded.insert(0, ' ');
        for (int k = 0; k < old.length; k++)
          buf.put(i + k, (byte) padded.charAt(k));
        return;
      }
    }
    throw new IllegalStateException("no argument \"" + oldArg + "\" in the command line");
  }

  /** Ends the message. */
  public int writeFooter(ByteBufferHolder b) {
    int n = b.terminateCommand();
    b.ensure(1).put(END);
    return n + 1;
  }

  /** Sends the message of the buffer on the connection; the buffer can then be filled again. */
  public void writeResponse(ByteBufferHolder b, String sessionId, String requestId) throws IOException {
    if (!b.isCommandTerminated())
      writeFooter(b);
    connection.write(b.takeMessage(), sessionId, requestId);
  }

  public int writeRow(ByteBufferHolder b) {
    return start(b, ROW, 0);
  }

  public int writeNull(ByteBufferHolder b) {
    return start(b, NULL, 0);
  }

  public int writeString(ByteBufferHolder b, String value) {
    if (value == null)
      return writeNull(b);
    return start(b, STRING, 0) + putString(b, value);
  }

  public int writeInt(ByteBufferHolder b, int value) {
    int n = start(b, INT, 4);
    b.buffer().putInt(value);
    return n + 4;
  }

  public int writeLong(ByteBufferHolder b, long value) {
    int n = start(b, LONG, 8);
    b.buffer().putLong(value);
    return n + 8;
  }

  public int writeDouble(ByteBufferHolder b, double value) {
    int n = start(b, DOUBLE, 8);
    b.buffer().putDouble(value);
    return n + 8;
  }

  public int writeFloat(ByteBufferHolder b, float value) {
    int n = start(b, FLOAT, 4);
    b.buffer().putFloat(value);
    return n + 4;
  }

  public int writeBoolean(ByteBufferHolder b, boolean value) {
    int n = start(b, BOOLEAN, 1);
    b.buffer().put(value ? (byte) 1 : (byte) 0);
    return n + 1;
  }

  public int writeDate(ByteBufferHolder b, Date value) {
    if (stringDateEncoding)
      return start(b, DATE_STRING, 0) + putString(b, new java.sql.Date(value.getTime()).toString());
    int n = start(b, DATE, 8);
    b.buffer().putLong(value.getTime());
    return n + 8;
  }

  public int writeTime(ByteBufferHolder b, Time value) {
    if (stringDateEncoding)
      return start(b, TIME_STRING, 0) + putString(b, value.toString());
    int n = start(b, TIME, 8);
    b.buffer().putLong(value.getTime());
    return n + 8;
  }

  /**
   * Writes the instant, its nanoseconds (whole milliseconds only unless the connection enabled
   * nanoseconds) and the hour of day it had where it was made, so the other end keeps the wall
   * clock across a change of daylight saving time.
   */
  public int writeTimestamp(ByteBufferHolder b, Timestamp value, int hour) {
    int nanos = connection.isNanosecondEnabled() ? value.getNanos() : (value.getNanos() / 1000000) * 1000000;
    if (stringDateEncoding) {
      Timestamp t = new Timestamp(value.getTime());
      t.setNanos(nanos);
      return start(b, TIMESTAMP_STRING, 0) + putString(b, t.toString());
    }
    int n = start(b, TIMESTAMP, 13);
    ByteBuffer buf = b.buffer();
    buf.putLong(value.getTime());
    buf.putInt(nanos);
    buf.put((byte) hour);
    return n + 13;
  }

  /**
   * Writes a decimal as the connection asked: as scale and unscaled bytes, as scale and a long
   * when it fits, or as its text.
   */
  public int writeInternalBigDecimal(ByteBufferHolder b, BigDecimal value) {
    BigDecimal v = connection.isStripTrailingZeros() ? value.stripTrailingZeros() : value;
    if (connection.isUseBytesDecimal()) {
      byte[] unscaled = v.unscaledValue().toByteArray();
      int n = start(b, DECIMAL_BYTES, 8 + unscaled.length);
      b.buffer().putInt(v.scale()).putInt(unscaled.length).put(unscaled);
      return n + 8 + unscaled.length;
    }
    if (connection.isUseDecimalLong() && v.unscaledValue().bitLength() < 64) {
      int n = start(b, DECIMAL_LONG, 12);
      b.buffer().putInt(v.scale()).putLong(v.unscaledValue().longValue());
      return n + 12;
    }
    return start(b, DECIMAL, 0) + putString(b, v.toPlainString());
  }

  public int writeBinary(ByteBufferHolder b, byte[] value) {
    return putBytes(b, BINARY, value);
  }

  public int writeBlob(ByteBufferHolder b, byte[] value) {
    return putBytes(b, BLOB, value);
  }

  public int writeClob(ByteBufferHolder b, String value) {
    return start(b, CLOB, 0) + putString(b, value);
  }

  /** Writes an interval: its type code and its text. The label names the value in errors. */
  public int writeInterval(String label, ByteBufferHolder b, byte typeCode, String text) {
    if (text == null)
      throw new IllegalArgumentException("interval " + (label == null ? "" : label) + " has no text");
    int n = start(b, INTERVAL, 1);
    b.buffer().put(typeCode);
    return n + 1 + putString(b, text);
  }

  /** Writes bytes that already hold a tagged value, as they came in. */
  public int writeRawBytes(ByteBufferHolder b, byte[] bytes, int offset, int length) {
    int n = b.terminateCommand();
    b.ensure(length).put(bytes, offset, length);
    return n + length;
  }

  // ---------------------------------------------------------------- helpers

  /** Ends the command line if needed, makes room and writes the tag. */
  private static int start(ByteBufferHolder b, byte tag, int dataBytes) {
    int n = b.terminateCommand();
    b.ensure(1 + dataBytes).put(tag);
    return n + 1;
  }

  private static int putString(ByteBufferHolder b, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    b.ensure(4 + bytes.length).putInt(bytes.length).put(bytes);
    return 4 + bytes.length;
  }

  private static int putBytes(ByteBufferHolder b, byte tag, byte[] value) {
    if (value == null)
      return start(b, NULL, 0);
    int n = start(b, tag, 4 + value.length);
    b.buffer().putInt(value.length).put(value);
    return n + 4 + value.length;
  }

  private static void putAscii(ByteBufferHolder b, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
    b.ensure(bytes.length).put(bytes);
  }
}
