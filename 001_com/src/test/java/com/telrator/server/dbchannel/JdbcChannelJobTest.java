package com.telrator.server.dbchannel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.qe.QEPreparedStatement;
import com.telrator.server.qe.QESqlRequest;
import com.telrator.server.repository.Container;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.test.ServerHarness;

import cs.jdbc.driver.protocol.ChannelConnection;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JDBC channel on its port, with the project's own protocol classes as the client's end: a
 * session opened, a statement prepared with a parameter, run and its rows fetched.
 */
public class JdbcChannelJobTest {

  static ServerHarness h;

  /** The client's end: sends a command and reads the message that answers it. */
  static class Client extends ChannelConnection {
    private String reply;
    private int request;

    Client(int port) throws Exception {
      super(SocketChannel.open(new InetSocketAddress("127.0.0.1", port)), null, new ServerLogger(Client.class), 30);
    }

    /** Sends the command with its rows (each a list of values); answers "name args | rows". */
    String send(String name, String session, String[] args, Object[]... rows) throws Exception {
      synchronized (getWriteLock()) {
        getEncoder().writeHeader(name, session, Integer.toString(++request));
        for (String a : args) {
          getEncoder().writeArg(a);
        }
        for (Object[] row : rows) {
          getEncoder().writeRow();
          for (Object v : row) {
            getEncoder().writeObject(v);
          }
        }
        getEncoder().sendCommand();
      }
      reply = null;
      while (reply == null) {
        processInput();
      }
      return reply;
    }

    @Override
    public void commandParsed(String cmd, String sessionId, String requestId, String[] args, Object[] fields,
        Object[][] rows, long bytesIn) {
      StringBuilder sb = new StringBuilder(cmd.equals("error") ? "error " + fields[0] : cmd);
      for (String a : args) {
        sb.append(' ').append(a);
      }
      sb.append(" |");
      for (Object[] r : rows) {
        sb.append(' ').append(Arrays.toString(r));
      }
      reply = sb.toString();
    }

    @Override
    public void commandError(String msg) {
      reply = "error " + msg;
    }

    @Override
    public void channelConnect() {
    }

    @Override
    public void channelClosePending(Throwable cause) {
      closeSocket();
    }

    @Override
    public void channelCloseFinish() {
    }

    @Override
    protected ResourceBundle getResourceBundle() {
      return null;
    }
  }

  @BeforeAll
  static void start() throws Exception {
    ServerHarness.execute(null, "drop database if exists channel_src", "create database channel_src");
    ServerHarness.execute("channel_src", "create table items(id int primary key, name varchar(40), price decimal(8,2))",
        "insert into items values (1, 'pen', 1.50), (2, 'ink', 7.25), (3, 'pad', 3.00)");
    h = ServerHarness.start("channel_repo");
    TransactionContext t = h.transaction();
    Map<String, Object> props = ServerHarness.mariaDbProperties("src", "channel_src");
    Container shared = (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1);
    h.introspectDataSource(t, shared, props).commit();
    // a published database holding a link to the source's table
    h.createDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(new Path("/services/databases"), (short) 1),
        new HashMap<String, Object>(Map.of("name", "chdb", "type", "VirtualRelational")));
    CreateResourceApi.createLink(t, new Path("/services/databases/chdb"), "items", new Path("/shared/src/channel_src/items"), (short) 2, null);
    UserApi.updateUser(t, "admin", "composite", null, null, "secret", true, null, null, false);
    t.commit();
    h.moveToLevel(9);
    h.cacheDataSourcesOnEveryConnection();
  }

  /** The server's end of the one connection open. */
  static ServerChannelConnection serverEnd() throws Exception {
    Object select = ServerHarness.field(DefaultChannelManager.class, "selectThread").get(ChannelManager.Provider.getInstance());
    Map<?, ?> open = (Map<?, ?>) ServerHarness.field(RequestSelectThread.class, "registered").get(select);
    return (ServerChannelConnection) open.keySet().iterator().next();
  }

  static String b64(String s) {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void preparedStatementWithAParameterRunsAndItsRowsAreFetched() throws Exception {
    Client c = new Client(h.jdbcPort);
    // no clientType: the session is a JDBC client's
    assertTrue(c.send("init", "s1", new String[0], new Object[] {"user", "admin"}, new Object[] {"password", b64("secret")},
        new Object[] {"domain", "composite"}, new Object[] {"dataSource", "chdb"},
        new Object[] {"clientProtocolVersion", "1.3"}).startsWith("result |"));
    ServerChannelConnection server = serverEnd();
    CsSession session = server.getSession("s1", 0);
    // the names of the session's published database; a path is refused as an executed statement refuses it
    String sql = "SELECT id, name, price FROM items WHERE id > ?";
    assertTrue(c.send("prepare", "s1", new String[0], new Object[] {"SELECT id FROM /shared/src/channel_src/items WHERE id > ?"},
        new Object[] {1, Types.INTEGER}).startsWith("error parser-2909900"));
    // the columns with their sizes: name VARCHAR(40), price DECIMAL(8,2)
    String columns = "result | [id, 4, id, 11, , , , 10, 0, 1, false, false, false, false, false, true, true, false]"
        + " [name, 12, name, 40, , , , 40, 0, 1, false, false, false, false, false, true, false, false]"
        + " [price, 3, price, 10, , , , 8, 2, 1, false, false, false, false, false, true, true, false]";
    assertEquals(columns, c.send("prepare", "s1", new String[0], new Object[] {sql}, new Object[] {1, Types.INTEGER}));
    assertEquals("result | [1, 4, 10, 0, 1, true]", c.send("getparametermetadata", "s1", new String[0], new Object[] {sql}));

    // execplan as it goes on behind the request's licence check, its rows fetched over the channel
    QEPreparedStatement qeps = CsExec.prepare(session, false, sql, new DataType[] {JdbcDataTypes.INTEGER});
    Value one = JdbcDataTypes.INTEGER.createValue();
    one.setInteger(1, false);
    SqlRequest request = new QESqlRequest(null, session.getTransactionContext(), Integer.MIN_VALUE, false, qeps, new Value[] {one});
    request.execute();
    server.putRequest("s1", new Request("p1", new CsResult(request, qeps)));
    assertEquals(columns, c.send("getmetadata", "s1", new String[] {"p1"}));
    assertEquals("result last | [2, ink, 7.25] [3, pad, 3.00]", c.send("getrows", "s1", new String[] {"p1", "10", "100000"}));
    // as execplan runs it again: prepared anew, with the next value
    qeps = CsExec.prepare(session, false, sql, new DataType[] {JdbcDataTypes.INTEGER});
    one.setInteger(2, false);
    request = new QESqlRequest(null, session.getTransactionContext(), Integer.MIN_VALUE, false, qeps, new Value[] {one});
    request.execute();
    server.putRequest("s1", new Request("p2", new CsResult(request, qeps)));
    assertEquals("result last | [3, pad, 3.00]", c.send("getrows", "s1", new String[] {"p2", "10", "100000"}));

    // a query read straight from the source keeps the sizes too
    request = RequestManager.Provider.getInstance().createSqlRequest(null, session.getTransactionContext(),
        "SELECT name, price FROM /shared/src/channel_src/items");
    request.execute();
    server.putRequest("s1", new Request("q1", new CsResult(request, null)));
    assertEquals(columns.replaceFirst("\\[id[^]]*\\] ", ""), c.send("getmetadata", "s1", new String[] {"q1"}));
    // a ping asking after a request finds it by its whole id
    assertTrue(c.send("ping", "s1", new String[] {"requestIdOfExec=q1"}).startsWith("result | [requestId, q1, requestExists, true,"));
    // a client that names no protocol version still opens a session with its password
    assertTrue(c.send("init", "s2", new String[0], new Object[] {"user", "admin"}, new Object[] {"password", b64("secret")},
        new Object[] {"domain", "composite"}, new Object[] {"dataSource", "chdb"}).startsWith("result |"));
    c.send("close", "s2", new String[0]);
    c.send("close", "s1", new String[0]);
  }
}
