package cs.jdbc.driver;

/**
 * Helpers shared by both ends of the JDBC channel.
 */
public class JdbcUtil {

  /** Indentation for traces: TABS[n] holds n tabs. */
  public static final String[] TABS = {"", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t"};

  private JdbcUtil() {
  }
}
