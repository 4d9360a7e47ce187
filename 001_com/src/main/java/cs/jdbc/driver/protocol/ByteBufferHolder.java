package cs.jdbc.driver.protocol;

import java.net.Socket;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;

/**
 * A growing buffer in which one message of the channel is built before it is sent. The first
 * four bytes are kept for the length of the message; the message itself starts with its
 * command line (ASCII words, ended by a line feed) followed by typed values.
 */
public class ByteBufferHolder {

  static final int START = 4;

  private final Socket socket;
  private final Logger logger;
  private ByteBuffer buffer;
  private boolean lastPart;
  private boolean commandTerminated;
  /** Where the command line ends (its line feed), -1 while it is open. */
  private int commandEnd = -1;

  public ByteBufferHolder(Socket socket, int capacity, SSLEngine sslEngine, Logger logger) {
    this.socket = socket;
    this.logger = logger;
    int size = Math.max(capacity, 256);
    // an SSL connection sends whole records; the buffer holds at least one
    if (sslEngine != null)
      size = Math.max(size, sslEngine.getSession().getApplicationBufferSize());
    buffer = ByteBuffer.allocate(size);
    buffer.position(START);
  }

  public int position() {
    return buffer.position();
  }

  /** Moves back (or on) to an earlier position; what follows it is dropped. */
  public void position(int position) {
    buffer.position(position);
    if (commandEnd >= position) {
      commandEnd = -1;
      commandTerminated = false;
    }
  }

  /** Frees the buffer; the holder is not used again. */
  public void delete() {
    buffer = null;
  }

  public boolean isLastPart() {
    return lastPart;
  }

  public void setLastPart(boolean lastPart) {
    this.lastPart = lastPart;
  }

  public boolean isCommandTerminated() {
    return commandTerminated;
  }

  public void setCommandTerminated(boolean commandTerminated) {
    this.commandTerminated = commandTerminated;
    if (!commandTerminated)
      commandEnd = -1;
  }

  int getCommandEnd() {
    return commandEnd;
  }

  /** Ends the command line if it is still open; returns the bytes written. */
  int terminateCommand() {
    if (commandTerminated)
      return 0;
    ensure(1);
    commandEnd = buffer.position();
    buffer.put((byte) '\n');
    commandTerminated = true;
    return 1;
  }

  ByteBuffer ensure(int bytes) {
    if (buffer.remaining() < bytes) {
      ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes + 256));
      buffer.flip();
      bigger.put(buffer);
      buffer = bigger;
    }
    return buffer;
  }

  ByteBuffer buffer() {
    return buffer;
  }

  /** The message as it goes out: its length, then its bytes. Starts the holder over. */
  SafeByteBuffer takeMessage() {
    int end = buffer.position();
    buffer.putInt(0, end - START);
    ByteBuffer out = ByteBuffer.allocate(end);
    ByteBuffer view = buffer.duplicate();
    view.flip();
    out.put(view);
    out.flip();
    buffer.position(START);
    commandTerminated = false;
    commandEnd = -1;
    return new SafeByteBuffer(socket, out);
  }

  @Override
  public String toString() {
    return buffer == null ? "ByteBufferHolder(deleted)"
        : "ByteBufferHolder(position=" + buffer.position() + ", capacity=" + buffer.capacity() + ", lastPart=" + lastPart + ")";
  }
}
