package com.telrator.server.repository.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrator.common.repository.Path;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.TransactionContext;
import com.telrator.test.ServerHarness;

import org.junit.jupiter.api.Test;

/** The impact analysis that runs when a repository change commits (ImpactApiListener). */
public class ImpactApiListenerJobTest {

  /** A domain created in the same commit as a table does not stop the table's own checks. */
  @Test
  public void tableCreatedWithADomainIsStillChecked() throws Exception {
    ServerHarness h = ServerHarness.start("impact_listener_repo");
    h.moveToLevel(8);
    TransactionContext t = h.transaction();
    RepositoryConnection rw = t.getWritableRepositoryConnection();
    rw.setBypassClusterCheck(false); // at level 8 a commit runs the impact listener
    // as DefaultDomainManager creates an external domain: the category set marks it for the commit
    rw.createDomain("external_domain").setDomainTypeCategory((short) 3);
    Resource table = (Resource) ((Container) rw.getResource(new Path("/shared"), (short) 1)).createMetadata("cached", (short) 2, (short) 0);
    table.setAttribute("cachePreRefreshCallback", "/shared/noSuchProcedure");
    int id = table.getId();
    t.commit();

    RepositoryConnection ro = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
    assertEquals(32, ro.getResource(id).getImpactLevel());
    ro.close(false);
  }
}
