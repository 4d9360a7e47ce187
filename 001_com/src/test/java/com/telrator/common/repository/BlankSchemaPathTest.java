/*
 * Builds a MariaDB database with one table, registers it as a shared data source whose
 * capabilities turn on catalog introspection, and introspects it. The test then checks that the
 * table is found under a path with an empty schema segment. It uses that same path as SQL in a
 * view, links the table into a virtual relational database service, and builds the service's OData
 * metadata. Every step after the first commit runs in a fresh transaction, on a data source
 * reloaded by id, so it sees only what was stored.
 */
package com.telrator.common.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.telrator.cdms.datasource.AbstractDataSource;
import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.odata.ODMetadata;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Table;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.server.soa.runtime.core.CisSessionHelper;
import com.telrator.test.ServerHarness;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A table under the blank default schema that the introspector gives a catalog without schemas. */
public class BlankSchemaPathTest {

  @Test
  public void tableUnderBlankSchemaIsReachedByTheReportedPath() throws Exception {
    // The source database is dropped and made again, so it holds just the table created on the
    // next line.
    ServerHarness.execute(null, "drop database if exists blank_schema_src", "create database blank_schema_src");
    ServerHarness.execute("blank_schema_src", "create table items(id int primary key, name varchar(40))");
    ServerHarness h = ServerHarness.start("blank_schema_repo");
    h.moveToLevel(8);
    Session s = SessionManager.Provider.getInstance().createAdminSession();
    // Binds the admin session to the identity service, so the repository calls below run under its
    // security context.
    IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(s));
    TransactionContext t = CisSessionHelper.getTransactionContext(s);
    Map<String, Object> props = ServerHarness.mariaDbProperties("ds1", "blank_schema_src");
    AbstractDataSource ds = (AbstractDataSource) h.createDataSource(t,
        (Container) t.getRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1), props);
    // introspected with its catalogs, which hold no schemas
    Map<String, Object> caps = new HashMap<String, Object>(ds.getAdapterCapabilities());
    // The adapter's capabilities are copied into a new map before the flag is added. The change
    // reaches the data source through the new Capabilities object set on the next line.
    caps.put("introspect.relational.include_catalog", "true");
    ds.setMetaInfoField(new Capabilities(ds.getType(), caps, ds.getAdapterName()));
    // Both private methods run by reflection, in this order, before the commit, so the
    // introspected tree is part of what gets committed.
    ServerHarness.invoke(AbstractDataSource.class, ds, "addResources");
    ServerHarness.invoke(AbstractDataSource.class, ds, "initIntrospectEvent");
    ds.commit();
    // Describes the virtual relational service odb, which is introspected under the databases
    // container and later gets the link to the table.
    Map<String, Object> service = new HashMap<String, Object>();
    service.put("name", "odb");
    service.put("type", "VirtualRelational");
    DataSource odb = h.introspectDataSource(t,
        (Container) t.getRepositoryConnection().getResource(NamespaceConstants.PATH_DATABASES, (short) 1), service);
    odb.commit();
    t.commit();

    // A new transaction, with the data source reloaded by its id, so the lookup below reads the
    // committed tree and not the objects built above.
    t = CisSessionHelper.getTransactionContext(s);
    h.loadDataSource(t.getWritableRepositoryConnection(), ds.getId());
    // The double slash is the empty schema between the catalog blank_schema_src and the table. The
    // lookup path and the path the table reports must both keep it.
    Table items = (Table) t.getRepositoryConnection().getResource(new Path("/shared/ds1/blank_schema_src//items"), (short) 2);
    assertEquals("/shared/ds1/blank_schema_src//items", items.getPath().toString());
    CreateResourceApi.createResource(t, NamespaceConstants.PATH_SHARED, (short) 2, (short) -121, "v", null, false);
    // The view's SQL is built from toSqlString of the table's path, so the SQL form of the
    // empty-schema path must resolve. An impact level of 0 passes, and otherwise the impact
    // message becomes the failure text.
    Table view = UpdateResourceApi.updateQuery(t, new Path("/shared/v"), "select id, name from " + items.getPath().toSqlString(),
        null, null, null, null, null, null, null);
    assertEquals(0, view.getImpactLevel(), view.getImpactMessage());
    // The link items in odb points at the table's reported path; its target must resolve to the
    // same resource id.
    Link link = CreateResourceApi.createLink(t, new Path("/services/databases/odb"), "items",
        new Path(items.getPath().toString()), (short) 2, null);
    assertEquals(items.getId(), link.getTarget().getId());
    t.commit();

    // The metadata is built after the commit, from the stored service: its namespace is the
    // service name, and the link supplies the entity set items.
    ODMetadata metadata = new ODMetadata(new Path("/services/databases/odb"));
    metadata.build();
    assertEquals("odb", metadata.getEdmSchema().getNamespace());
    assertNotNull(metadata.getEntitySet("items"));
  }
}
