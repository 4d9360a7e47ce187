package cs.jdbc.driver.protocol;

/**
 * A failure of the channel that the code cannot recover from, such as a selector that cannot be
 * opened.
 */
public class UnexpectedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public UnexpectedException(Throwable cause) {
    super(cause);
  }

  public UnexpectedException(String message) {
    super(message);
  }
}
