package com.telrator.server.ws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.common.ws.binding.soap.SOAPProcedureBinding;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Procedure;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;

public class SOAPMessageDecoderTest {

  private static final String NS = "http://tempuri.org/orders";

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Object... nameValue) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
      for (int i = 0; i < nameValue.length; i += 2)
        if (m.getName().equals(nameValue[i]))
          return nameValue[i + 1];
      return null;
    });
  }

  private static SOAPMessage message(String body) throws Exception {
    String xml = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:o=\"" + NS + "\">"
        + "<s:Body>" + body + "</s:Body></s:Envelope>";
    return MessageFactory.newInstance().createMessage(new MimeHeaders(), new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  @Test
  public void procedureInputsAreReadFromTheWrappedBody() throws Exception {
    RecordDataType sig = DataTypeFactory.createProcedureDataType("getOrders");
    sig.addElement("customer", DataTypeFactory.createStringDataType("VARCHAR"), 1).setDirection(1);
    sig.addElement("since", DataTypeFactory.createDateDataType("DATE"), 2).setDirection(1);
    sig.addElement("total", DataTypeFactory.createIntegerDataType("INTEGER"), 3).setDirection(4);
    sig.addElement("key", DataTypeFactory.DATA_TYPE_BINARY, 4).setDirection(1);
    Procedure proc = proxy(Procedure.class, "getSignatureDataType", sig);

    // bindings as the server builds them for a procedure published as operation getOrders
    SOAPPortBinding port = new SOAPPortBinding();
    port.setTargetNamespace(NS);
    SOAPImplFirstBindingFactory factory = new SOAPImplFirstBindingFactory();
    Link op = proxy(Link.class, "getName", "getOrders", "getTarget", proc);
    SOAPProcedureBinding binding = (SOAPProcedureBinding) factory.createOperationBinding(port, op);
    factory.configureOperationBinding(port, binding, op);

    Value[] in = new SOAPMessageDecoder().decode(message(
        "<o:WrapperedgetOrders><o:getOrderscustomer> ACME </o:getOrderscustomer><o:getOrderssince>2024-02-29</o:getOrderssince>"
        + "<o:getOrderskey>AA//</o:getOrderskey></o:WrapperedgetOrders>"), port, binding, proc);
    assertEquals(3, in.length);
    assertEquals(" ACME ", in[0].toString());
    assertEquals("2024-02-29", in[1].toString());
    assertArrayEquals(new byte[] {0, 15, (byte) 255}, in[2].getByteArray());

    in = new SOAPMessageDecoder().decode(message("<o:WrapperedgetOrders/>"), port, binding, proc);
    assertEquals(true, in[0].isNull());
    // a body without the operation's wrapper is refused
    assertThrows(RuntimeException.class,
        () -> new SOAPMessageDecoder().decode(message("<o:other/>"), port, binding, proc));
  }
}
