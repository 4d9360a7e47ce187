package cs.jdbc.driver;

public class JdbcUtil {
}
