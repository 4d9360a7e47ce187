/*
 * Starts a server, installs a security context for an admin session, and sends an add-licenses
 * request whose licence text must not validate. The operation must throw an
 * InvocationFailedException whose cause is an ApiException with the expected code. Afterwards, no
 * licence the manager holds may equal the submitted text.
 */
package com.telrator.server.api.ws.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.api.ApiException;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.Value;
import com.telrator.data.internal.XmlValue;
import com.telrator.server.api.InvocationFailedException;
import com.telrator.server.api.ws.common.CommonSchema;
import com.telrator.server.license.CswLicense;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.test.ServerHarness;
import com.telrator.xml.stream.StreamReader;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

public class AddLicensesOperationTest {

  @Test
  public void licenseTextThatDoesNotValidateIsRefusedAndNotStored() throws Exception {
    // The harness is started and moved to level 8 before the session and security context are
    // created.
    ServerHarness.start("add_licenses_repo").moveToLevel(8);
    Session s = SessionManager.Provider.getInstance().createAdminSession();
    // The context wraps the admin session, so the operation runs as that administrator.
    IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(s));
    String text = "INCREMENT server telrator 7.0 permanent uncounted t18";
    XmlValue request = new XmlValue(ServerSchema.ADD_LICENSES_REQUEST);
    request.setXmlReader(new StreamReader(null, "UTF-8", new StringReader(
        "<addLicenses xmlns='" + ServerSchema.DEFSET_NAMESPACE + "'><licenseText>" + text
        + "</licenseText></addLicenses>")));
    // Two output slots are passed in this order: the response, then a fault.
    Value[] out = {new XmlValue(ServerSchema.ADD_LICENSES_RESPONSE), new XmlValue(CommonSchema.FAULT)};

    InvocationFailedException e = assertThrows(InvocationFailedException.class, () ->
        new AddLicensesOperation().invoke(null, CisSessionHelper.getTransactionContext(s), new Value[] {request}, out));
    // The code is taken from the cause, and the cause's text is the failure message if the codes
    // differ.
    assertEquals(9901476, ((ApiException) e.getCause()).getCode(), e.getCause().toString());
    // Scans every licence the manager holds; an empty list passes, so this checks only that
    // nothing equal to the submitted text was kept.
    for (CswLicense license : ((LicenseManager) LicenseManager.Provider.getInstance(new Object[0])).getAllLicenses()) {
      assertTrue(!text.equals(license.getEncryptedLicense()), "stored: " + text);
    }
  }
}
