package com.telrator.server.ws;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.api.Attribute;
import com.telrator.common.config.NewConfig;
import com.telrator.common.repository.Path;
import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Container;
import com.telrator.server.request.TransactionContext;
import com.telrator.test.ServerHarness;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A published SOAP port under the built-in WS-Security username-token policy: the token is checked by
 * the policy's security tube, and an extra authorization scheme is tolerated or refused as the
 * setting says.
 */
public class UsernameTokenJobTest {

  static ServerHarness h;

  static String call(String user, String password, String authorization) throws Exception {
    String header = user == null ? "" : "<e:Header><s:Security e:mustUnderstand=\"1\" xmlns:s=\""
        + "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><s:UsernameToken>"
        + "<s:Username>" + user + "</s:Username><s:Password Type=\"http://docs.oasis-open.org/wss/2004/01/"
        + "oasis-200401-wss-username-token-profile-1.0#PasswordText\">" + password + "</s:Password>"
        + "</s:UsernameToken></s:Security></e:Header>";
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + h.httpPort + "/soap11/tokenws").openConnection();
    c.setRequestMethod("POST");
    c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    if (authorization != null) {
      c.setRequestProperty("Authorization", authorization);
    }
    c.setDoOutput(true);
    c.getOutputStream().write(("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\">" + header
        + "<e:Body><Wrapperedgreet xmlns=\"http://tempuri.org/\"><greetn>bob</greetn></Wrapperedgreet></e:Body></e:Envelope>").getBytes("UTF-8"));
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    return c.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8");
  }

  @Test
  public void usernameTokenPolicyChecksTheToken() throws Exception {
    h = ServerHarness.start("username_token_repo");
    h.startJetty();
    TransactionContext t = h.transaction();
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 3, (short) -115, "greet", null, false);
    UpdateResourceApi.updateSqlScript(t, new Path("/shared/greet"),
        "PROCEDURE greet(IN n VARCHAR(20), OUT r VARCHAR(40))\nBEGIN\n  SET r = CONCAT('hi ', n);\nEND",
        null, null, null, null, null, null);
    Map<String, Object> ws = new HashMap<String, Object>();
    ws.put("name", "tokenws");
    ws.put("type", "CompositeWebService");
    h.createDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(new Path("/services/webservices"), (short) 1), ws);
    CreateResourceApi.createLink(t, new Path("/services/webservices/tokenws"), "greet", new Path("/shared/greet"), (short) 3, null);
    t.commit();
    t = h.transaction();
    CompositeWebService service = (CompositeWebService) t.getWritableRepositoryConnection().getResource(new Path("/services/webservices/tokenws"), (short) 8);
    WSBindingModel model = service.getBindingModel();
    for (WSPortBinding port : model.getPortBindings()) {
      if (port instanceof SOAPPortBinding) {
        ((SOAPPortBinding) port).replacePolicyName("/policy/security/system/Http-Basic-Authentication.xml",
            "/policy/security/system/Http-UsernameToken-Plain.xml");
      }
    }
    service.setBindingModelAsString(WSBindingModel.marshall(model));
    t.commit();
    h.moveToLevel(8);

    t = h.transaction();
    UserApi.updateUser(t, "admin", "composite", null, null, "secret", true, null, null, false);
    t.commit();

    String good = call("admin@composite", "secret", null);
    assertTrue(good.startsWith("200 ") && good.contains(">hi bob<"), good);
    assertTrue(call("admin@composite", "nope", null).contains("Authentication of Username Password Token Failed"));
    assertTrue(call(null, null, null).contains("Invalid Security Header"));
    // an extra authorization scheme beside the token: tolerated by default, refused when the setting says ERROR
    assertTrue(call("admin@composite", "secret", "Foo abc").contains(">hi bob<"));
    NewConfig.setAttribute(new Attribute("/server/config/security/authentication/TolerateUnusedSchemes", 9, "ERROR"), null, true);
    String refused = call("admin@composite", "secret", "Foo abc");
    assertTrue(refused.startsWith("401 ") && refused.contains("Authentication scheme Foo is not allowed"), refused);
  }
}
