package com.telrator.data.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.request.HookManager;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.test.ServerHarness;
import com.telrator.xml.dom.DomUtils;

import org.junit.jupiter.api.Test;

/** Parameter directions of a procedure's signature: 1 IN, 2 INOUT, 4 OUT. */
public class ProcedureDirectionTest {

  @Test
  public void xsltProcedureWithIntegerParameterReturnsItsOutput() throws Exception {
    ServerHarness h = ServerHarness.start("t14_xslt");
    h.moveToLevel(8);
    Session s = ((SessionManager) SessionManager.Provider.getInstance(new Object[0])).createAdminSession();
    ((IdentityService) IdentityService.Provider.getInstance()).setContext(new ServerSecurityContext(s));
    TransactionContext t = CisSessionHelper.getTransactionContext(s);
    CreateResourceApi.createResource(t, NamespaceConstants.PATH_SHARED, (short) 3, (short) -132, "twice", null, false);
    UpdateResourceApi.updateXSLT(t, new Path("/shared/twice"), "<xsl:stylesheet version='2.0'"
        + " xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
        + "<xsl:param name='n' as='xs:integer'/><xsl:template match='/'>"
        + "<out><xsl:value-of select='$n * 2 + count(//i)'/></out></xsl:template></xsl:stylesheet>",
        null, null, null, null, null);
    t.commit();

    t = CisSessionHelper.getTransactionContext(s);
    // as createProcedureRequestWithHooks goes on after its licence check
    ProcedureRequest request = HookManager.Provider.getInstance().createProcedureRequest(null, 0, t, -1, new Path("/shared/twice"));
    Value input = JdbcDataTypes.XML.createValue();
    input.setNode(DomUtils.parse("<input><doc><i/><i/></doc></input>", true, false, null).getDocumentElement());
    Value n = JdbcDataTypes.INTEGER.createValue();
    n.setInteger(20, false);
    request.invoke(new Value[] {input, n});
    assertEquals("42", request.getOutputValues()[0].getNode().getTextContent());
    t.commit();
  }
}
