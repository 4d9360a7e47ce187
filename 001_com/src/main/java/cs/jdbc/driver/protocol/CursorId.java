package cs.jdbc.driver.protocol;

/**
 * Stands in an output value for a cursor the other end fetches later by this request id.
 */
public class CursorId {

  private final String requestId;

  public CursorId(String requestId) {
    this.requestId = requestId;
  }

  public String getRequestId() {
    return requestId;
  }

  @Override
  public String toString() {
    return requestId;
  }
}
