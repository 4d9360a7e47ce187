/*
 * Builds shared fixtures once before the tests. These are a loopback SMTP listener thread that
 * pushes each session's message text onto mails, an in-memory ActiveMQ broker on a free port, a
 * source database with two item rows, a server harness that mails to the listener, and a JMS
 * connector named broker. Each test then defines a trigger through trigger(), or calls an action
 * directly, and fires it by a JMS message or a user-defined event. It waits for the outcome either
 * by taking one mail from the queue with a 30 s timeout, or by polling the repository and the
 * cardinality cache every 200 ms. The queue, harness and broker are static and shared by all
 * tests.
 */
package com.telrator.server.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.core.ApiJmsConnector;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.qe.stats.CardinalityCache;
import com.telrator.server.qe.stats.CardinalityCacheKey;
import com.telrator.server.qe.stats.StatisticsManager;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Trigger;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptEngine;
import com.telrator.server.session.SessionManager;
import com.telrator.test.ServerHarness;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Triggers behind the licence check: a JMS message to a queue of an embedded broker mails a
 * table's rows to an SMTP listener of the test's own; user-defined events reintrospect a data
 * source and gather its statistics. (A TIMER trigger runs in CacheJobTest's scheduled refresh.)
 * The JMS procedures send a script's row to the same broker.
 */
public class TriggerJobTest {
  static ServerHarness h;
  static BrokerService broker;
  static int jmsPort;
  /**
   * The listener thread adds one entry per SMTP connection, holding the collected DATA text, which
   * is empty if the session sent none. Tests wait on it because the actions mail asynchronously.
   */
  static final BlockingQueue<String> mails = new LinkedBlockingQueue<String>();

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the system pick a free port, which is then handed to the server's mail settings
    // below.
    ServerSocket smtp = new ServerSocket(0);
    // Connections are served one after another on this thread; the loop returns on the first
    // exception, from accept or from the session.
    Thread listener = new Thread(() -> {
      while (true) {
        try (Socket s = smtp.accept()) {
          mails.add(smtpSession(s));
        } catch (Exception e) {
          return;
        }
      }
    });
    // Daemon, so the thread blocked in accept does not keep the JVM alive; stop() never closes
    // this socket.
    listener.setDaemon(true);
    listener.start();
    jmsPort = ServerHarness.freePort();
    broker = new BrokerService();
    // Messages are held in memory only, and no JMX management is started.
    broker.setPersistent(false);
    broker.setUseJmx(false);
    // Binds to loopback on the free port; the connector's JNDI provider URL and the tests' own
    // connection factories use the same address.
    broker.addConnector("tcp://127.0.0.1:" + jmsPort);
    broker.start();

    // Recreating the database means each run starts with only the rows pen and ink.
    ServerHarness.execute(null, "drop database if exists trigger_src", "create database trigger_src");
    ServerHarness.execute("trigger_src", "create table items(id int primary key, name varchar(40))",
        "insert into items values (1, 'pen'), (2, 'ink')");
    // The three settings point the server's outgoing mail at the listener's host and port.
    h = ServerHarness.start("trigger_repo", "/server/config/email/smtpHost = 127.0.0.1",
        "/server/config/email/smtpPort = " + smtp.getLocalPort(), "/server/config/email/messageFromAddress = cis@localhost");
    h.moveToLevel(10);
    TransactionContext t = h.transaction();
    Map<String, Object> props = ServerHarness.mariaDbProperties("src", "trigger_src");
    Container shared = (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1);
    h.introspectDataSource(t, shared, props).commit();
    t.commit();
    h.cacheDataSourcesOnEveryConnection();
    // The JMS trigger in jmsMessageMailsATablesRows names this connector by the string broker.
    connector("broker");
  }

  @AfterAll
  static void stop() throws Exception {
    broker.stop();
  }

  /** A JMS connector to the embedded broker. */
  static void connector(String name) throws Exception {
    ApiJmsConnector connector = new ApiJmsConnector();
    connector.setName(name);
    connector.setConnectorType("JMS");
    // With ActiveMQ's initial context factory, a JNDI name under dynamicQueues/ creates that queue
    // on lookup, and QueueConnectionFactory is one of its default bindings.
    connector.setUseJndi(true);
    connector.setJndiContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
    connector.setJndiProviderUrl("tcp://127.0.0.1:" + jmsPort);
    connector.setQueueConnectionFactory("QueueConnectionFactory");
    TransactionContext t = h.transaction();
    CreateResourceApi.createConnector(t, connector);
    t.commit();
  }

  /** One SMTP session, as a mail server answers it; gives the message's text. */
  static String smtpSession(Socket s) throws Exception {
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
    // An SMTP client waits for this 220 greeting before its first command.
    out.print("220 localhost\r\n");
    out.flush();
    StringBuilder data = new StringBuilder();
    for (String line; (line = in.readLine()) != null;) {
      // Upper-casing lets lower-case commands match too.
      String cmd = line.toUpperCase();
      if (cmd.startsWith("DATA")) {
        out.print("354 go on\r\n");
        out.flush();
        // Body lines are gathered up to the lone dot that ends the message; the 250 sent after the
        // loop then acknowledges the message. A typical trace: EHLO, MAIL and RCPT each get 250,
        // DATA gets 354, the body ends with a dot and gets 250, and QUIT gets 221 and ends the
        // session.
        while (!(line = in.readLine()).equals(".")) {
          data.append(line).append('\n');
        }
      } else if (cmd.startsWith("QUIT")) {
        out.print("221 bye\r\n");
        out.flush();
        break;
      }
      out.print("250 ok\r\n");
      out.flush();
    }
    // Headers and body as sent, with lines joined by newlines, so tests can search for Subject
    // lines and row values.
    return data.toString();
  }

  /** A trigger as CreateResourceApi and UpdateResourceApi.updateTrigger make it after their licence check. */
  static void trigger(String name, String condition, Map<String, Object> conditionDef, String action,
      Map<String, Object> actionDef) throws Exception {
    TransactionContext t = h.transaction();
    Container shared = (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1);
    // The trigger is created under the given name in the shared container fetched just above.
    Trigger trigger = (Trigger) shared.createMetadata(name, (short) 12, (short) 0);
    trigger.setEnabled(true);
    trigger.setConditionType(condition);
    trigger.setConditionDefinition(conditionDef);
    trigger.setActionType(action);
    trigger.setActionDefinition(actionDef);
    // The impact check runs on the same uncommitted connection, and the trigger is committed only
    // after it.
    ImpactApi.testTriggerImpact(t.getWritableRepositoryConnection(), trigger);
    t.commit();
  }

  /**
   * Arguments alternate key and value, and keys must be strings; for example map("A", 1, "B", 2)
   * gives {A=1, B=2}. A repeated key keeps its later value, and an odd count fails on pairs[i +
   * 1].
   */
  static Map<String, Object> map(Object... pairs) {
    Map<String, Object> m = new HashMap<String, Object>();
    for (int i = 0; i < pairs.length; i += 2) {
      m.put((String) pairs[i], pairs[i + 1]);
    }
    return m;
  }

  @Test
  public void jmsMessageMailsATablesRows() throws Exception {
    // The JMS condition listens on the trigger.orders queue with an empty selector; the EMAIL
    // action mails the items table.
    trigger("onMessage", "JMS", map("JMS_CONNECTOR", "broker", "JMS_DESTINATION", "dynamicQueues/trigger.orders",
        "JMS_SELECTOR", ""), "EMAIL", map("PATH", "/shared/src/trigger_src/items", "TYPE", "TABLE", "TO", "ops@localhost",
        "SUBJECT", "items now", "CONTENT", "see the rows"));

    Connection c = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + jmsPort).createConnection();
    try {
      Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
      // trigger.orders is the same queue that the trigger's JNDI name dynamicQueues/trigger.orders
      // resolves to.
      MessageProducer p = s.createProducer(s.createQueue("trigger.orders"));
      p.send(s.createTextMessage("order 7"));
    } finally {
      c.close();
    }
    String mail = mails.poll(30, TimeUnit.SECONDS);
    assertNotNull(mail, "no mail reached the SMTP listener");
    assertTrue(mail.contains("Subject: items now") && mail.contains("see the rows"), mail);
    // pen and ink are the two rows inserted in start().
    assertTrue(mail.contains("pen") && mail.contains("ink"), mail);
  }

  /** An action run directly, with no trigger, mails as a trigger's action does. */
  @Test
  public void directActionMails() throws Exception {
    // Runs the EMAIL action as the system session's user, with a hand-built USER_DEFINED event in
    // place of one from a condition.
    TriggerManager.Provider.getInstance().performAction(SessionManager.Provider.getInstance().getSystemSession().getUserId(),
        "EMAIL", map("PATH", "/shared/src/trigger_src/items", "TYPE", "TABLE", "TO", "ops@localhost", "SUBJECT", "direct",
        "CONTENT", "the rows"), new TriggerEvent("USER_DEFINED", "direct", "now"));
    String mail = mails.poll(30, TimeUnit.SECONDS);
    assertNotNull(mail, "no mail reached the SMTP listener");
    assertTrue(mail.contains("Subject: direct") && mail.contains("pen"), mail);
  }

  /**
   * The JMS procedures of /lib/jms: a script's row goes out as the message's properties and map entries; a
   * provider-defined JMSX property, such as the message group id, as a property, not as a header.
   */
  @Test
  public void jmsProceduresSendARowsEntries() throws Exception {
    connector("sender"); // the JMS trigger holds the broker connector's connection
    Connection c = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + jmsPort).createConnection();
    try {
      // Without start() the consumer would receive nothing.
      c.start();
      Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer consumer = s.createConsumer(s.createQueue("trigger.map"));
      TransactionContext t = h.transaction();
      // The script sets all three row fields, copies the row into message properties, then sends
      // it as a map message through the sender connector to trigger.map.
      ScriptEngine.getInstance().getAnonymousRequest(null, t, false,
          "PROCEDURE p() BEGIN DECLARE v ROW(textprop VARCHAR(20), intprop INTEGER, JMSXGroupID VARCHAR(20)); SET v.textprop = 'va';"
          + " SET v.intprop = 7; SET v.JMSXGroupID = 'orders';"
          + " CALL /lib/jms/SetMessageProperties(v); CALL /lib/jms/SendMapMessage('sender', 'dynamicQueues/trigger.map', v); END", null)
          .invoke(new Value[0]);
      t.commit();
      MapMessage m = (MapMessage) consumer.receive(30000);
      // Both the properties and the map entries must carry va and 7, so the expected string
      // repeats them: va;7;va;7.
      assertEquals("va;7;va;7", m.getStringProperty("textprop") + ";" + m.getObjectProperty("intprop") + ";"
          + m.getString("textprop") + ";" + m.getObject("intprop"));
      assertEquals("orders", m.getStringProperty("JMSXGroupID"));
    } finally {
      c.close();
    }
  }

  /** A reintrospection that fails is rolled back: its mail does not say that changes were saved. */
  @Test
  public void failedReintrospectionMailsNoSavedNote() throws Exception {
    TransactionContext t = h.transaction();
    Container shared = (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1);
    // A second source, off, is introspected over the same database and then disabled, so
    // reintrospecting it fails.
    DataSource off = h.introspectDataSource(t, shared, ServerHarness.mariaDbProperties("off", "trigger_src"));
    off.enable(false);
    off.commit();
    t.commit();
    trigger("refreshOff", "USER_DEFINED", map("NAME", "trigger.off"), "REINTROSPECT", map("PATH", "/shared/off",
        "TO", "ops@localhost", "SUBJECT", "off refreshed"));
    // The event name matches the NAME in the trigger's condition definition, which fires the
    // REINTROSPECT action.
    UserDefinedCondition.generateEvents("trigger.off", "now");
    String mail = mails.poll(30, TimeUnit.SECONDS);
    assertNotNull(mail, "no mail reached the SMTP listener");
    assertTrue(mail.contains("Data Source: /shared/off") && !mail.contains("have been saved"), mail);
  }

  @Test
  public void userEventsReintrospectAndGatherStatistics() throws Exception {
    // The new three-row table is unknown to the src source until it is reintrospected.
    ServerHarness.execute("trigger_src", "create table added(id int)", "insert into added values (1), (2), (3)");
    trigger("refreshSource", "USER_DEFINED", map("NAME", "trigger.changed"), "REINTROSPECT", map("PATH", "/shared/src"));
    TransactionContext t = h.transaction();
    // Statistics are marked as configured for the source before the STATISTICS trigger is defined.
    StatisticsApi.setDataSourceStatsConfigured(t.getWritableRepositoryConnection().getResource(new Path("/shared/src"), (short) 8), true);
    t.commit();
    trigger("gatherStats", "USER_DEFINED", map("NAME", "trigger.stats"), "STATISTICS", map("PATH", "/shared/src"));

    UserDefinedCondition.generateEvents("trigger.changed", "now");
    Metadata added = null;
    int id = 0;
    // Polls up to 100 times at 200 ms, about 20 s, each time in a fresh transaction so that the
    // reintrospection's committed change is visible. The table's id is kept as the cardinality
    // cache key.
    for (int i = 0; i < 100 && added == null; i++) {
      Thread.sleep(200);
      t = h.transaction();
      added = t.getRepositoryConnection().getResource(new Path("/shared/src/trigger_src/added"), (short) 2);
      id = added == null ? 0 : added.getId();
      t.commit();
    }
    assertNotNull(added, "reintrospection did not add the new table");

    UserDefinedCondition.generateEvents("trigger.stats", "now");
    CardinalityCacheKey rows = new CardinalityCacheKey(id);
    // Waits up to about 20 s for gathering to put the row count in the cache; the test carries on
    // even if it never appears.
    for (int i = 0; i < 100 && CardinalityCache.getInstance(null).get(rows) == null; i++) {
      Thread.sleep(200);
    }
    // what gathering wrote is read back as the server reads it at its start
    CardinalityCache.getInstance(null).remove(rows);
    StatisticsManager.init();
    // 3 is the number of rows inserted into added.
    assertEquals(3L, CardinalityCache.getInstance(null).get(rows));
  }
}
