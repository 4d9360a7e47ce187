/*
 * Saves a view whose SQL names a resource that does not exist and checks that the admin web
 * operations report it with impact level CRITICAL, both in the update response and in the listing
 * of its parent folder. A harness server runs on its own repository, an admin session is made
 * current, and call runs each operation on an XML request in one transaction, committing before it
 * returns the response text.
 */
package com.telrator.common.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.services.security.IdentityService;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.ws.resource.GetChildResourcesOperation;
import com.telrator.server.api.ws.resource.UpdateSqlTableOperation;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.test.ServerHarness;

import org.junit.jupiter.api.Test;

/** Impact levels as the admin API writes them. */
public class ImpactLevelTest {

  private static final String NS = "http://www.telrator.com/services/system/admin/resource";

  /**
   * The request goes in as the single XML input; the operation fills two XML outputs, and only the
   * first, the response document, is returned.
   */
  private static String call(Session s, ApiOperation op, String request) {
    TransactionContext t = CisSessionHelper.getTransactionContext(s);
    Value in = JdbcDataTypes.XML.createValue();
    in.setString(request);
    Value[] out = {JdbcDataTypes.XML.createValue(), JdbcDataTypes.XML.createValue()};
    op.invoke(null, t, new Value[] {in}, out);
    String response = out[0].toString();
    t.commit();
    return response;
  }

  @Test
  public void viewThatDoesNotResolveIsSavedAndListed() throws Exception {
    ServerHarness h = ServerHarness.start("impact_level_repo");
    h.moveToLevel(8);
    Session s = SessionManager.Provider.getInstance().createAdminSession();
    IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(s));
    TransactionContext t = CisSessionHelper.getTransactionContext(s);
    // The view is created and committed first so the update below has an existing resource to
    // change.
    CreateResourceApi.createResource(t, NamespaceConstants.PATH_SHARED, (short) 2, (short) -121, "unresolved", null, false);
    t.commit();

    // /shared/nowhere is never created, so this SQL cannot resolve.
    String saved = call(s, new UpdateSqlTableOperation(), "<updateSqlTable xmlns='" + NS + "'><path>/shared/unresolved</path>"
        + "<detail>SIMPLE</detail><sqlText>select * from /shared/nowhere</sqlText></updateSqlTable>");
    assertTrue(saved.contains("impactLevel>CRITICAL<"), saved);
    String listed = call(s, new GetChildResourcesOperation(), "<getChildResources xmlns='" + NS + "'><path>/shared</path>"
        + "<type>CONTAINER</type><detail>SIMPLE</detail></getChildResources>");
    assertTrue(listed.contains("name>unresolved<") && listed.contains("impactLevel>CRITICAL<"), listed);
  }
}
