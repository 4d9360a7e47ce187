package cs.jdbc.driver.protocol;

import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * A byte buffer handed between a connection and the code that fills or drains it. It belongs to
 * the connection of one socket; asking it for another socket's count is a fault.
 */
public class SafeByteBuffer {

  private final Socket owner;
  private final ByteBuffer buffer;

  public SafeByteBuffer(Socket owner, ByteBuffer buffer) {
    this.owner = owner;
    this.buffer = buffer;
  }

  /** The bytes left to drain, for the connection of the socket. */
  public int remaining(Socket socket) {
    if (owner != null && socket != owner)
      throw new IllegalStateException("buffer of another connection");
    return buffer.remaining();
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }
}
