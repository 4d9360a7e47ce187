/*
 * Runs an anonymous SQL procedure that calls /lib/services procedures to sign, encrypt, or process
 * the security header of a SOAP envelope, with a throwaway RSA key store made by the JDK keytool.
 * Each run checks its inputs through ExecuteApi's checkInputParameter by reflection before
 * invoking, then returns the XML output. The first test encrypts the whole body by default, one
 * named element with AES_256, and a signed envelope; it decrypts each back and shows that one
 * changed cipher character is refused. The second test shows that a plain-text UsernameToken
 * passes only with the password just set for admin.
 */
package com.telrator.server.api.runtime.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.api.core.UserApi;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptEngine;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.test.ServerHarness;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Securing a SOAP envelope through the /lib/services procedures from a SQL script, behind the licence check. */
public class WsSecurityProcedureJobTest {
  /**
   * The m:item text "pen" is what every successful decryption is checked for.
   */
  static final String ENVELOPE = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:m=\"urn:wssec\">"
      + "<s:Header/><s:Body><m:order><m:item>pen</m:item></m:order></s:Body></s:Envelope>";
  /**
   * Signing comes before encryption; a NULL alg takes the encrypt branch because of the IS NULL
   * test, so only 'none' reaches ProcessSecurityHeader. The alias, store type and password match
   * those passed to keytool.
   */
  static final String SCRIPT = "PROCEDURE p(IN env XML, IN ks VARBINARY(8192), IN alg VARCHAR(20), IN elem VARCHAR(40),"
      + " IN sign BOOLEAN, OUT result XML) BEGIN DECLARE e XML; SET e = env;"
      + " IF sign THEN CALL /lib/services/SignElement(e, NULL, true, NULL, 'wsseckey', ks, 'JKS', 'wssecpw'); END IF;"
      + " IF alg <> 'none' OR alg IS NULL THEN"
      + " CALL /lib/services/EncryptElement(e, NULL, true, elem, alg, 'wsseckey', ks, 'JKS', 'wssecpw');"
      + " ELSE CALL /lib/services/ProcessSecurityHeader(e, NULL, ks, 'JKS', 'wssecpw'); END IF; SET result = e; END";

  /**
   * Shared by run and the tests; run reads keyStore, so the key store has to be generated first.
   */
  static ServerHarness h;
  static byte[] keyStore;

  /** Runs the script: the envelope signed (sign) and encrypted with alg, or its security header processed (alg 'none'). */
  static String run(String env, String alg, String elem, boolean sign) throws Exception {
    // Each run has its own transaction, committed in finally even when invoke throws.
    TransactionContext t = h.transaction();
    try {
      ProcedureRequest r = ScriptEngine.getInstance().getAnonymousRequest(null, t, false, SCRIPT, null);
      Value ks = JdbcDataTypes.VARBINARY.createValue();
      ks.setByteArray(keyStore);
      // The values follow the procedure's IN parameters in order (env, ks, alg, elem, sign); sign
      // becomes "true" or "false" text for the BOOLEAN.
      Value[] in = {ValueFactory.createValue(JdbcDataTypes.XML, env), ks, ValueFactory.createValue(JdbcDataTypes.VARCHAR, alg),
          ValueFactory.createValue(JdbcDataTypes.VARCHAR, elem), ValueFactory.createValue(JdbcDataTypes.BOOLEAN, "" + sign)};
      // The reflective call passes the procedure, the values and "executeSqlScript" to the private
      // check.
      ServerHarness.invoke(ExecuteApi.class, null, "checkInputParameter", r.getProcedure(), in, "executeSqlScript");
      r.invoke(in);
      // Output index 0 is the procedure's only OUT parameter, result.
      return r.getOutputValues()[0].toString();
    } finally {
      t.commit();
    }
  }

  @Test
  public void encryptedEnvelopesAreDecryptedBackAndTamperingIsRefused() throws Exception {
    h = ServerHarness.start("wssec_repo");
    File dir = Files.createTempDirectory("wssec").toFile();
    File ks = new File(dir, "ks.jks");
    // Stderr is merged into stdout and read to the end before waitFor, so the child cannot block
    // on a full pipe and its messages appear if the exit code is not 0.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "wsseckey",
        "-keyalg", "RSA", "-keysize", "512", "-dname", "CN=wssec", "-validity", "2", "-storetype", "JKS",
        "-keystore", ks.getPath(), "-storepass", "wssecpw", "-keypass", "wssecpw").redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
    keyStore = Files.readAllBytes(ks.toPath());

    // With alg and elem null, the body is encrypted with aes128-cbc and m:item no longer appears.
    String body = run(ENVELOPE, null, null, false);
    assertTrue(body.contains("aes128-cbc") && !body.contains("<m:item>"), body);
    assertTrue(run(body, "none", null, false).contains("<m:order><m:item>pen</m:item></m:order>"));

    String element = run(ENVELOPE, "AES_256", "m:order", false);
    assertTrue(element.contains("aes256-cbc") && !element.contains("<m:item>"), element);
    assertTrue(run(element, "none", null, false).contains("<m:order><m:item>pen</m:item></m:order>"));

    String signed = run(ENVELOPE, "AES_128", null, true);
    assertTrue(signed.contains("SignatureValue") && !signed.contains("<m:item>"), signed);
    assertTrue(run(signed, "none", null, false).contains("<m:order><m:item>pen</m:item></m:order>"));

    // one character of the signed, encrypted body changed
    int at = signed.indexOf("CipherValue>", signed.indexOf("<xenc:EncryptedData")) + 20;
    // Swapping between 'A' and 'B' guarantees that the character really changes.
    String tampered = signed.substring(0, at) + (signed.charAt(at) == 'A' ? 'B' : 'A') + signed.substring(at + 1);
    Exception e = assertThrows(Exception.class, () -> run(tampered, "none", null, false));
    assertTrue(String.valueOf(e.getMessage()).contains("9906305"), String.valueOf(e));
  }

  /** A plain-text UsernameToken is accepted only with the password of the user running the request. */
  @Test
  public void plainTextUsernameTokenPasswordIsChecked() throws Exception {
    h = ServerHarness.start("wssec_repo");
    TransactionContext t = h.transaction();
    // Sets admin's password to "secret", the value the token has to carry.
    UserApi.updateUser(t, "admin", "composite", null, null, "secret", true, null, null, false);
    t.commit();
    // One admin session serves both runs; each iteration takes the session's transaction context
    // and commits it in finally.
    Session s = SessionManager.Provider.getInstance().createAdminSession();
    // ProcessSecurityHeader gets no key store because only the token is checked.
    String script = "PROCEDURE p(IN env XML, IN pw VARCHAR(40), OUT result XML) BEGIN DECLARE e XML; SET e = env;"
        + " CALL /lib/services/AddUsernameToken(e, NULL, true, 'admin', pw, 'TEXT');"
        + " CALL /lib/services/ProcessSecurityHeader(e, NULL, NULL, NULL, NULL); SET result = e; END";
    for (String pw : new String[] {"secret", "wrong"}) {
      t = CisSessionHelper.getTransactionContext(s);
      try {
        ProcedureRequest r = ScriptEngine.getInstance().getAnonymousRequest(null, t, false, script, null);
        Value[] in = {ValueFactory.createValue(JdbcDataTypes.XML, ENVELOPE), ValueFactory.createValue(JdbcDataTypes.VARCHAR, pw)};
        ServerHarness.invoke(ExecuteApi.class, null, "checkInputParameter", r.getProcedure(), in, "executeSqlScript");
        // With "secret" the envelope comes out with its body intact; with "wrong" the invoke
        // throws and its message carries the code.
        if (pw.equals("secret")) {
          r.invoke(in);
          assertTrue(r.getOutputValues()[0].toString().contains("<m:item>pen</m:item>"));
        } else {
          Exception e = assertThrows(Exception.class, () -> r.invoke(in));
          assertTrue(String.valueOf(e.getMessage()).contains("9906305"), String.valueOf(e));
        }
      } finally {
        t.commit();
      }
    }
  }
}
