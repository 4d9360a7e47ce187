package cs.jdbc.driver.protocol;

public class UnexpectedException extends Exception {
}
