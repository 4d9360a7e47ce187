package com.telrator.server.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrator.server.api.core.ApiJmsConnector;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptEngine;
import com.telrator.test.ServerHarness;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

/** The JMS procedures of /lib/jms behind the licence check: a script's row goes out as properties and map entries. */
public class JmsProcedureJobTest {

  @Test
  public void rowBecomesPropertiesAndMapEntries() throws Exception {
    int port = ServerHarness.freePort();
    BrokerService broker = new BrokerService();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.addConnector("tcp://127.0.0.1:" + port);
    broker.start();
    Connection c = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port).createConnection();
    try {
      ServerHarness h = ServerHarness.start("t33_jmsproc");
      h.moveToLevel(10);
      ApiJmsConnector connector = new ApiJmsConnector();
      connector.setName("broker");
      connector.setConnectorType("JMS");
      connector.setUseJndi(true);
      connector.setJndiContextFactory("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
      connector.setJndiProviderUrl("tcp://127.0.0.1:" + port);
      connector.setQueueConnectionFactory("QueueConnectionFactory");
      TransactionContext t = h.transaction();
      CreateResourceApi.createConnector(t, connector);
      t.commit();
      c.start();
      Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer consumer = s.createConsumer(s.createQueue("t33.q"));

      t = h.transaction();
      ProcedureRequest r = ScriptEngine.getInstance().getAnonymousRequest(null, t, false,
          "PROCEDURE p() BEGIN DECLARE v ROW(p25a VARCHAR(20), p25b INTEGER); SET v.p25a = 'va'; SET v.p25b = 7;"
          + " CALL /lib/jms/SetMessageProperties(v); CALL /lib/jms/SendMapMessage('broker', 'dynamicQueues/t33.q', v); END", null);
      r.invoke(new com.telrator.data.Value[0]);
      t.commit();
      MapMessage m = (MapMessage) consumer.receive(30000);
      assertEquals("va;7;va;7", m.getStringProperty("p25a") + ";" + m.getObjectProperty("p25b") + ";"
          + m.getString("p25a") + ";" + m.getObject("p25b"));
    } finally {
      c.close();
      broker.stop();
    }
  }
}
