package cs.jdbc.driver.protocol;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * One end of a JDBC channel over a non-blocking socket, plain or through an SSL engine. The
 * select thread calls processInput when the socket is readable: the bytes are read (and
 * decrypted), cut into messages (see WireEncoder) and each message is handed to commandParsed.
 * Messages go out through write, from any thread holding the write lock; a write waits (up to
 * the write timeout) while the socket cannot take more. Closing goes through registerForClose,
 * which hands over to channelClosePending; the select thread then calls finishClose.
 */
public abstract class ChannelConnection {

  /** Bytes and calls of all connections since the statistics were last reset. */
  public static final AtomicLong bytesRead = new AtomicLong();
  public static final AtomicLong bytesWritten = new AtomicLong();
  public static final AtomicLong numReads = new AtomicLong();
  public static final AtomicLong numWrites = new AtomicLong();

  /** The connections open now. */
  protected static final AtomicInteger numOpenConnections = new AtomicInteger();

  private static final AtomicLong connectionCount = new AtomicLong();

  protected final SocketChannel channel;
  /** The action the select thread is to carry out next for this connection, 0 for none. */
  protected volatile int pendingState;

  private final SSLEngine sslEngine;
  private final Logger logger;
  private final long writeTimeoutMillis;
  private final String connectionId;
  private final WireEncoder encoder;
  private final Object writeLock = new Object();
  private final Object connectLock = new Object();
  private final Object ioLock = new Object();
  private final AtomicBoolean closing = new AtomicBoolean();

  private SelectionKey key;
  private Selector writeSelector;
  private ByteBuffer netIn;
  private ByteBuffer appIn;
  private String connectErrorMessage;
  private volatile boolean ignoreException;
  private String lastReceivedMessage;
  private String closeStackTrace;

  private volatile int fetchRows = 500;
  private volatile int fetchBytes = 131072;
  private volatile boolean prepareOptimization;
  private volatile boolean sameTimezone;
  private volatile boolean stringDateDecoding;
  private volatile boolean useBytesDecimal;
  private volatile boolean useDecimalLong;
  private volatile boolean stripTrailingZeros;
  private volatile boolean enableNanosecond;
  private volatile String protocolVersion;

  /**
   * @param writeTimeoutSeconds how long a write waits for a socket that takes no bytes
   */
  protected ChannelConnection(SocketChannel channel, SSLEngine sslEngine, Logger logger, int writeTimeoutSeconds)
      throws IOException {
    this.channel = channel;
    this.sslEngine = sslEngine;
    this.logger = logger;
    this.writeTimeoutMillis = writeTimeoutSeconds * 1000L;
    this.connectionId = "DBChannel#" + connectionCount.incrementAndGet();
    int packet = sslEngine == null ? 65536 : Math.max(65536, sslEngine.getSession().getPacketBufferSize());
    this.netIn = ByteBuffer.allocate(packet);
    this.appIn = ByteBuffer.allocate(sslEngine == null ? 65536
        : Math.max(65536, sslEngine.getSession().getApplicationBufferSize()));
    this.encoder = new WireEncoder(this);
  }

  // ---------------------------------------------------------------- what the other end sends

  /** A whole message came in: its command, ids, further words, fields and rows. */
  public abstract void commandParsed(String cmdName, String sessionId, String requestId, String[] args,
      Object[] fields, Object[][] rows, long bytesIn);

  /** A message could not be read; the connection cannot go on. */
  public abstract void commandError(String msg);

  /** An outgoing connect completed (or failed: see getConnectErrorMessage). */
  public abstract void channelConnect();

  /** The connection is to close: pending work ends and the select thread is asked to close it. */
  public abstract void channelClosePending(Throwable cause);

  /** Called on the select thread to let the connection go and close its socket. */
  public abstract void channelCloseFinish();

  protected abstract ResourceBundle getResourceBundle();

  // ---------------------------------------------------------------- properties

  public Socket getSocket() {
    return channel.socket();
  }

  public String getHost() {
    InetAddress a = channel.socket().getInetAddress();
    return a == null ? "unknown" : a.getHostAddress();
  }

  public int getPort() {
    return channel.socket().getPort();
  }

  public SSLEngine getSSLEngine() {
    return sslEngine;
  }

  public Logger getLogger() {
    return logger;
  }

  public WireEncoder getEncoder() {
    return encoder;
  }

  /** Held by whoever writes a message, from its first word to its sending. */
  public Object getWriteLock() {
    return writeLock;
  }

  public Object getConnectLock() {
    return connectLock;
  }

  public String getConnectionId() {
    return connectionId;
  }

  public String getConnectErrorMessage() {
    return connectErrorMessage;
  }

  public boolean isConnected() {
    return channel.isConnected() && !closing.get();
  }

  /** The next failure on this connection is expected (the other end is closing) and not reported. */
  public void setIgnoreException(boolean ignoreException) {
    this.ignoreException = ignoreException;
  }

  public void setLastReceivedMessage(String message) {
    lastReceivedMessage = message;
  }

  public int getFetchRows() {
    return fetchRows;
  }

  public void setFetchRows(int fetchRows) {
    this.fetchRows = fetchRows;
  }

  public int getFetchBytes() {
    return fetchBytes;
  }

  public void setFetchBytes(int fetchBytes) {
    this.fetchBytes = fetchBytes;
  }

  public boolean getPrepareOptimization() {
    return prepareOptimization;
  }

  public void setPrepareOptimization(boolean prepareOptimization) {
    this.prepareOptimization = prepareOptimization;
  }

  public boolean hasSameTimezone() {
    return sameTimezone;
  }

  public void setSameTimezone(boolean sameTimezone) {
    this.sameTimezone = sameTimezone;
  }

  public void setStringDateDecoding(boolean stringDateDecoding) {
    this.stringDateDecoding = stringDateDecoding;
  }

  public void setUseBytesDecimal(boolean useBytesDecimal) {
    this.useBytesDecimal = useBytesDecimal;
  }

  boolean isUseBytesDecimal() {
    return useBytesDecimal;
  }

  public void setUseDecimalLong(boolean useDecimalLong) {
    this.useDecimalLong = useDecimalLong;
  }

  boolean isUseDecimalLong() {
    return useDecimalLong;
  }

  /** Decimals go out without trailing zeros of their fraction. */
  public void stripTrailingZeros(boolean strip) {
    this.stripTrailingZeros = strip;
  }

  boolean isStripTrailingZeros() {
    return stripTrailingZeros;
  }

  public void setEnableNanosecond(boolean enableNanosecond) {
    this.enableNanosecond = enableNanosecond;
  }

  boolean isNanosecondEnabled() {
    return enableNanosecond;
  }

  public void setProtocolVersion(String protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  /** The text of a message of the connection's bundle, the key itself if it has none. */
  public String msg(String key) {
    return msg(key, new Object[0]);
  }

  public String msg(String key, String arg) {
    return msg(key, new Object[] {arg});
  }

  private String msg(String key, Object[] args) {
    try {
      ResourceBundle rb = getResourceBundle();
      if (rb != null)
        return MessageFormat.format(rb.getString(key), args);
    } catch (MissingResourceException e) {
      // falls through to the key
    }
    return args.length == 0 ? key : key + " " + args[0];
  }

  // ---------------------------------------------------------------- select thread

  public void registerForRead(Selector selector) throws ClosedChannelException {
    key = channel.register(selector, SelectionKey.OP_READ, this);
  }

  /** Waits for an outgoing connect, or reads at once when it is already done. */
  public void registerForConnect(Selector selector) throws ClosedChannelException {
    if (channel.isConnectionPending()) {
      key = channel.register(selector, SelectionKey.OP_CONNECT, this);
    } else {
      registerForRead(selector);
      channelConnect();
    }
  }

  public void finishConnect() {
    try {
      if (channel.finishConnect()) {
        key.interestOps(SelectionKey.OP_READ);
        if (sslEngine != null)
          sslEngine.beginHandshake();
        channelConnect();
      }
    } catch (IOException e) {
      connectErrorMessage = e.getMessage();
      if (key != null)
        key.cancel();
      channelConnect();
    }
  }

  public void finishRegisterForWrite(Selector selector) {
    if (key != null && key.isValid())
      key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
  }

  public void finishUnregisterForWrite(Selector selector) {
    if (key != null && key.isValid())
      key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
  }

  public void finishClose() {
    if (key != null)
      key.cancel();
    channelCloseFinish();
  }

  public void closeSocket() {
    try {
      channel.close();
    } catch (IOException e) {
      logger.debug(null, e);
    }
    try {
      if (writeSelector != null)
        writeSelector.close();
    } catch (IOException e) {
      logger.debug(null, e);
    }
  }

  /**
   * Starts closing the connection, once: reports the cause unless it was expected, and hands
   * over to channelClosePending. False if the connection was closing already.
   */
  public boolean registerForClose(Throwable cause) {
    if (!closing.compareAndSet(false, true))
      return false;
    if (cause != null && !ignoreException)
      logger.clientError(connectionId + " closed: " + cause.getMessage(), cause);
    channelClosePending(cause);
    return true;
  }

  /** Keeps (and traces) where the connection was closed from. */
  public void captureCloseStackTrace() {
    StringWriter sw = new StringWriter();
    new Throwable(connectionId + " close").printStackTrace(new PrintWriter(sw));
    closeStackTrace = sw.toString();
    if (logger.isDebugEnabled())
      logger.debug(closeStackTrace);
  }

  /** Reads what the socket holds and hands on each whole message. */
  public void processInput() throws IOException {
    netIn = room(netIn, 1);
    int n = read(new SafeByteBuffer(channel.socket(), netIn));
    if (n < 0) {
      ignoreException = true;
      registerForClose(null);
      return;
    }
    if (sslEngine == null) {
      netIn.flip();
      appIn = room(appIn, netIn.remaining());
      appIn.put(netIn);
      netIn.clear();
    } else {
      unwrapInput();
    }
    parseMessages();
  }

  /** Sends what an SSL handshake still has to send, then stops waiting to write. */
  public void processOutput() throws IOException {
    if (sslEngine != null && sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP)
      wrapHandshake();
    finishUnregisterForWrite(key == null ? null : key.selector());
  }

  /** Reads from the socket into the buffer; -1 at its end. */
  public int read(SafeByteBuffer dbuf) throws IOException {
    int n = channel.read(dbuf.getBuffer());
    if (n > 0) {
      bytesRead.addAndGet(n);
      numReads.incrementAndGet();
    }
    return n;
  }

  /** Writes all of the buffer to the socket (encrypted on an SSL connection); the bytes written. */
  public int write(SafeByteBuffer dbuf, String sessionId, String requestId) throws IOException {
    ByteBuffer src = dbuf.getBuffer();
    int count = src.remaining();
    if (sslEngine == null) {
      synchronized (ioLock) {
        writeFully(src);
      }
    } else {
      writeEncrypted(src);
    }
    bytesWritten.addAndGet(count);
    numWrites.incrementAndGet();
    return count;
  }

  // ---------------------------------------------------------------- socket and SSL

  private void writeFully(ByteBuffer buf) throws IOException {
    long lastProgress = System.currentTimeMillis();
    while (buf.hasRemaining()) {
      if (channel.write(buf) > 0) {
        lastProgress = System.currentTimeMillis();
        continue;
      }
      if (System.currentTimeMillis() - lastProgress > writeTimeoutMillis)
        throw new IOException(connectionId + ": write timed out");
      if (writeSelector == null) {
        writeSelector = Selector.open();
        channel.register(writeSelector, SelectionKey.OP_WRITE);
      }
      writeSelector.select(100);
      writeSelector.selectedKeys().clear();
    }
  }

  private void writeEncrypted(ByteBuffer src) throws IOException {
    long lastProgress = System.currentTimeMillis();
    ByteBuffer net = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());
    while (src.hasRemaining()) {
      SSLEngineResult res;
      synchronized (ioLock) {
        net.clear();
        res = sslEngine.wrap(src, net);
        runTasks(res);
        net.flip();
        writeFully(net);
      }
      if (res.getStatus() == SSLEngineResult.Status.CLOSED)
        throw new SSLException(connectionId + ": SSL engine closed");
      if (res.bytesConsumed() > 0 || res.bytesProduced() > 0) {
        lastProgress = System.currentTimeMillis();
      } else {
        // the handshake waits for the other end; the select thread reads its answer
        if (System.currentTimeMillis() - lastProgress > writeTimeoutMillis)
          throw new IOException(connectionId + ": SSL handshake timed out");
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new IOException(connectionId + ": write interrupted");
        }
      }
    }
  }

  private void wrapHandshake() throws IOException {
    ByteBuffer net = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());
    synchronized (ioLock) {
      while (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
        net.clear();
        SSLEngineResult res = sslEngine.wrap(ByteBuffer.allocate(0), net);
        runTasks(res);
        net.flip();
        writeFully(net);
        if (res.getStatus() == SSLEngineResult.Status.CLOSED)
          break;
      }
    }
  }

  private void unwrapInput() throws IOException {
    netIn.flip();
    try {
      while (netIn.hasRemaining()) {
        SSLEngineResult res = sslEngine.unwrap(netIn, appIn);
        switch (res.getStatus()) {
          case BUFFER_OVERFLOW:
            appIn = room(appIn, sslEngine.getSession().getApplicationBufferSize());
            continue;
          case BUFFER_UNDERFLOW:
            return;
          case CLOSED:
            ignoreException = true;
            registerForClose(null);
            return;
          default:
            break;
        }
        runTasks(res);
        if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP)
          wrapHandshake();
        if (res.bytesConsumed() == 0 && res.bytesProduced() == 0)
          return;
      }
    } finally {
      netIn.compact();
    }
  }

  private void runTasks(SSLEngineResult res) {
    if (res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
      Runnable task;
      while ((task = sslEngine.getDelegatedTask()) != null)
        task.run();
    }
  }

  /** The buffer (in write mode) with room for the given bytes more. */
  private static ByteBuffer room(ByteBuffer buf, int bytes) {
    if (buf.remaining() >= bytes)
      return buf;
    ByteBuffer bigger = ByteBuffer.allocate(Math.max(buf.capacity() * 2, buf.position() + bytes));
    buf.flip();
    bigger.put(buf);
    return bigger;
  }

  // ---------------------------------------------------------------- reading messages

  private void parseMessages() {
    appIn.flip();
    try {
      while (appIn.remaining() >= 4) {
        int length = appIn.getInt(appIn.position());
        if (length < 0) {
          commandError(msg("1918012", "message length " + length));
          registerForClose(null);
          return;
        }
        if (appIn.remaining() < 4 + length) {
          if (appIn.capacity() < 4 + length) {
            // the message is larger than the buffer: make room for all of it
            ByteBuffer bigger = ByteBuffer.allocate(4 + length);
            bigger.put(appIn);
            appIn = bigger;
            appIn.flip();
          }
          break;
        }
        appIn.getInt();
        byte[] body = new byte[length];
        appIn.get(body);
        decode(body, 4L + length);
      }
    } finally {
      appIn.compact();
    }
  }

  private void decode(byte[] body, long bytesIn) {
    int lineEnd = 0;
    while (lineEnd < body.length && body[lineEnd] != '\n')
      lineEnd++;
    String line = new String(body, 0, lineEnd, StandardCharsets.US_ASCII).trim();
    String[] words = line.isEmpty() ? new String[0] : line.split(" +");
    if (words.length < 3) {
      commandError(msg("1918012", line));
      return;
    }
    String[] args = new String[words.length - 3];
    System.arraycopy(words, 3, args, 0, args.length);

    List<Object> fields = new ArrayList<Object>();
    List<Object[]> rows = new ArrayList<Object[]>();
    List<Object> current = fields;
    ByteBuffer in = ByteBuffer.wrap(body);
    in.position(Math.min(lineEnd + 1, body.length));
    try {
      while (in.hasRemaining()) {
        byte tag = in.get();
        if (tag == WireEncoder.END)
          break;
        if (tag == WireEncoder.ROW) {
          if (current != fields)
            rows.add(current.toArray());
          current = new ArrayList<Object>();
          continue;
        }
        current.add(readValue(tag, in));
      }
      if (current != fields)
        rows.add(current.toArray());
    } catch (RuntimeException e) {
      commandError(msg("1918012", line + ": " + e));
      return;
    }
    commandParsed(words[0], words[1], words[2], args, fields.toArray(), rows.toArray(new Object[rows.size()][]), bytesIn);
  }

  private Object readValue(byte tag, ByteBuffer in) {
    switch (tag) {
      case WireEncoder.NULL: return null;
      case WireEncoder.STRING:
      case WireEncoder.CLOB: return readString(in);
      case WireEncoder.INT: return Integer.valueOf(in.getInt());
      case WireEncoder.LONG: return Long.valueOf(in.getLong());
      case WireEncoder.DOUBLE: return Double.valueOf(in.getDouble());
      case WireEncoder.FLOAT: return Float.valueOf(in.getFloat());
      case WireEncoder.BOOLEAN: return Boolean.valueOf(in.get() != 0);
      case WireEncoder.DATE: return new java.sql.Date(in.getLong());
      case WireEncoder.TIME: return new Time(in.getLong());
      case WireEncoder.TIMESTAMP: {
        Timestamp t = new Timestamp(in.getLong());
        int nanos = in.getInt();
        in.get();
        t.setNanos(enableNanosecond ? nanos : (nanos / 1000000) * 1000000);
        return t;
      }
      case WireEncoder.DATE_STRING: return java.sql.Date.valueOf(readString(in).trim());
      case WireEncoder.TIME_STRING: return Time.valueOf(readString(in).trim());
      case WireEncoder.TIMESTAMP_STRING: return Timestamp.valueOf(readString(in).trim());
      case WireEncoder.DECIMAL: return new BigDecimal(readString(in).trim());
      case WireEncoder.DECIMAL_LONG: {
        int scale = in.getInt();
        return BigDecimal.valueOf(in.getLong(), scale);
      }
      case WireEncoder.DECIMAL_BYTES: {
        int scale = in.getInt();
        byte[] b = new byte[in.getInt()];
        in.get(b);
        return new BigDecimal(new BigInteger(b), scale);
      }
      case WireEncoder.BINARY:
      case WireEncoder.BLOB: {
        byte[] b = new byte[in.getInt()];
        in.get(b);
        return b;
      }
      case WireEncoder.INTERVAL: {
        in.get();
        return readString(in);
      }
      case WireEncoder.CURSOR: return new CursorId(readString(in));
      default:
        throw new IllegalArgumentException("unknown value tag " + tag);
    }
  }

  private static String readString(ByteBuffer in) {
    byte[] b = new byte[in.getInt()];
    in.get(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  @Override
  public String toString() {
    return connectionId + " " + getHost() + ":" + getPort();
  }
}
