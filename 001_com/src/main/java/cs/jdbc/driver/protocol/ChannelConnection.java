package cs.jdbc.driver.protocol;

public class ChannelConnection {
}
