package cs.jdbc.driver.protocol;

public interface Logger {
}
