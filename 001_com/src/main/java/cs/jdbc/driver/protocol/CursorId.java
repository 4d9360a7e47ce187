package cs.jdbc.driver.protocol;

public class CursorId {
}
