/*
 * Creates custom data-source types through the resource operations. mariaDb builds each as an XML
 * dataSourceType over a parent type, using as its driver jar the MySQL driver jar found on the
 * test classpath. The first test lists the extendable types, then creates, reads back, updates,
 * uses and destroys a custom type. It also checks that reinitialising the adapter manager and
 * loading the MySQL module again leaves the extendable list unchanged. The other tests check that
 * destroying one of two custom types keeps the module of their shared type, and that custom
 * capabilities count as not updated when the parent's load folder has been moved away.
 */
package com.telrator.server.api;

import static com.telrator.server.api.AdminApiJobTest.attr;
import static com.telrator.server.api.AdminApiJobTest.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.jdbc.JdbcAdapterDlmEntryPoint;
import com.telrator.cdms.datasource.util.driver.AdapterImpl;
import com.telrator.cdms.datasource.util.driver.AdapterManager;
import com.telrator.cdms.datasource.util.driver.DefaultAdapterManager;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.server.api.ws.resource.CreateCustomDataSourceTypeOperation;
import com.telrator.server.api.ws.resource.DestroyCustomDataSourceTypeOperation;
import com.telrator.server.api.ws.resource.GetDataSourceTypesOperation;
import com.telrator.server.api.ws.resource.GetExtendableDataSourceTypesOperation;
import com.telrator.server.api.ws.resource.GetParentDataSourceTypeOperation;
import com.telrator.server.api.ws.resource.UpdateCustomDataSourceTypeOperation;
import com.telrator.server.api.ws.resource.UpdateDataSourceTypeCustomCapabilitiesOperation;
import com.telrator.server.repository.Container;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.test.ServerHarness;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Custom data-source types made over the extendable ones, through the resource operations. */
public class DataSourceTypeJobTest {

  /**
   * The same resource namespace the admin tests use.
   */
  static final String RESOURCE = AdminApiJobTest.RESOURCE;

  /** The names of the data-source types that getDataSourceTypes or getExtendableDataSourceTypes lists. */
  static List<String> types(Session s, String request) throws Exception {
    // Only "getDataSourceTypes" selects that operation; any other name gets the extendable-types
    // operation. The name is also the request's root element.
    String response = invoke(s, "getDataSourceTypes".equals(request) ? new GetDataSourceTypesOperation()
        : new GetExtendableDataSourceTypesOperation(), "<" + request + " " + RESOURCE + "><detail>SIMPLE</detail></" + request + ">");
    List<String> names = new ArrayList<String>();
    // Takes the text of each name element that directly follows a dataSourceType tag, with any
    // namespace prefix. For example "dataSourceType><ns:name>MySQL 5.0<" yields "MySQL 5.0".
    for (Matcher m = Pattern.compile("dataSourceType><[^>]*name>([^<]*)<").matcher(response); m.find();) {
      names.add(m.group(1));
    }
    return names;
  }

  /** A custom type over {@code parent} (MySQL 5.0 unless named) with the driver jar a user points it at. */
  static String mariaDb(String urlPattern) throws Exception {
    // Defaults to the name MariaDB 10, the type MySql and the parent MySQL 5.0.
    return mariaDb("MariaDB 10", "MySql", "MySQL 5.0", urlPattern);
  }

  static String mariaDb(String name, String type, String parent, String urlPattern) throws Exception {
    // The driver jar is located from the loaded driver class's code source, so the type points at
    // the jar already on the test classpath.
    String driverJar = new File(Class.forName("com.mysql.cj.jdbc.Driver").getProtectionDomain().getCodeSource()
        .getLocation().toURI()).getPath();
    // The URL pattern is inserted raw, so callers write its angle brackets as &lt; and &gt;.
    return "<dataSourceType><name>" + name + "</name><type>" + type + "</type><attributes>"
        + attr("adapterParentName", "STRING", parent) + attr("driverClass", "STRING", "com.mysql.cj.jdbc.Driver")
        + attr("jarUrls", "STRING", driverJar) + attr("urlPattern", "STRING", urlPattern) + "</attributes></dataSourceType>";
  }

  @Test
  public void customTypeOverAnExtendableTypeIsListedUsedAndDropped() throws Exception {
    // The source table gets one known row, so the queries below can expect exactly "1,pen;".
    ServerHarness.execute(null, "drop database if exists dstype_src", "create database dstype_src");
    ServerHarness.execute("dstype_src", "create table items(id int primary key, name varchar(20))", "insert into items values (1, 'pen')");
    ServerHarness h = ServerHarness.start("dstype_repo");
    Session s = AdminApiJobTest.admin();
    // The extendable types must be exactly these three, in this order.
    assertEquals(List.of("Generic JDBC", "MySQL 5.0", "PostgreSQL"), types(s, "getExtendableDataSourceTypes"));

    String created = invoke(s, new CreateCustomDataSourceTypeOperation(), "<createCustomDataSourceType " + RESOURCE + ">"
        + mariaDb("jdbc:mysql://&lt;HOST&gt;:&lt;PORT&gt;/&lt;DATABASE_NAME&gt;") + "</createCustomDataSourceType>");
    assertFalse(created.startsWith("FAULT"), created);
    assertTrue(types(s, "getDataSourceTypes").contains("MariaDB 10"));
    String parent = invoke(s, new GetParentDataSourceTypeOperation(), "<getParentDataSourceType " + RESOURCE
        + "><selfDataSourceTypeName>MariaDB 10</selfDataSourceTypeName></getParentDataSourceType>");
    // The replace keeps only the text of the first name element in the response.
    assertEquals("MySQL 5.0", parent.replaceAll("(?s).*?<[^>]*name>([^<]*)<.*", "$1"));
    String updated = invoke(s, new UpdateCustomDataSourceTypeOperation(), "<updateCustomDataSourceType " + RESOURCE + ">"
        + mariaDb("jdbc:mysql://&lt;HOST&gt;:&lt;PORT&gt;/&lt;DATABASE_NAME&gt;?connectTimeout=5000") + "</updateCustomDataSourceType>");
    // The update response must echo the new URL pattern.
    assertTrue(updated.contains("connectTimeout=5000"), updated);

    // a data source of the custom type reads MariaDB
    TransactionContext t = h.transaction();
    Map<String, Object> props = ServerHarness.mariaDbProperties("maria", "dstype_src");
    // driverName picks the custom type by its name.
    props.put("driverName", "MariaDB 10");
    h.introspectDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED,
        (short) 1), props).commit();
    t.commit();
    assertEquals("1,pen;", h.query("SELECT id, name FROM /shared/maria/dstype_src/items"));

    // one over Generic JDBC (module cis_ds_jdbc), which writes standard SQL: MariaDB takes it in ANSI_QUOTES mode
    created = invoke(s, new CreateCustomDataSourceTypeOperation(), "<createCustomDataSourceType " + RESOURCE + ">" + mariaDb("MariaDB JDBC",
        "Jdbc", "Generic JDBC", "jdbc:mysql://&lt;HOST&gt;:&lt;PORT&gt;/&lt;DATABASE_NAME&gt;?sessionVariables=sql_mode=ANSI_QUOTES")
        + "</createCustomDataSourceType>");
    assertFalse(created.startsWith("FAULT"), created);
    t = h.transaction();
    // The earlier properties are reused, with the name, type and driverName replaced; the type
    // Jdbc matches the custom type's type.
    props.putAll(Map.of("name", "mariajdbc", "type", "Jdbc", "driverName", "MariaDB JDBC"));
    h.introspectDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED,
        (short) 1), props).commit();
    t.commit();
    assertEquals("1,pen;", h.query("SELECT id, name FROM /shared/mariajdbc/dstype_src/items"));

    // after a restart (the stored adapters read again, the module loaded) it is a custom type again
    DefaultAdapterManager.getInstance().init();
    new JdbcAdapterDlmEntryPoint().load("cis_ds_mysql");
    assertEquals(List.of("Generic JDBC", "MySQL 5.0", "PostgreSQL"), types(s, "getExtendableDataSourceTypes"));
    String destroyed = invoke(s, new DestroyCustomDataSourceTypeOperation(), "<destroyCustomDataSourceType " + RESOURCE
        + "><dataSourceTypeName>MariaDB 10</dataSourceTypeName></destroyCustomDataSourceType>");
    // The type must be reported as destroyed and then be missing from the type list.
    assertTrue(destroyed.contains("destroyed>true<"), destroyed);
    assertFalse(types(s, "getDataSourceTypes").contains("MariaDB 10"));
  }

  /** Dropping one of two custom types of the type MySql leaves that type to the other. */
  @Test
  public void droppingACustomTypeKeepsItsTypeForTheOthers() throws Exception {
    ServerHarness.start("dstype_repo");
    Session s = AdminApiJobTest.admin();
    for (String name : new String[] {"MariaDB A", "MariaDB B"}) {
      String created = invoke(s, new CreateCustomDataSourceTypeOperation(), "<createCustomDataSourceType " + RESOURCE + ">"
          + mariaDb(name, "MySql", "MySQL 5.0", "jdbc:mysql://&lt;HOST&gt;:&lt;PORT&gt;/&lt;DATABASE_NAME&gt;")
          + "</createCustomDataSourceType>");
      assertFalse(created.startsWith("FAULT"), created);
    }
    String destroyed = invoke(s, new DestroyCustomDataSourceTypeOperation(), "<destroyCustomDataSourceType " + RESOURCE
        + "><dataSourceTypeName>MariaDB A</dataSourceTypeName></destroyCustomDataSourceType>");
    assertTrue(destroyed.contains("destroyed>true<"), destroyed);
    DataSourceManager dsm = DataSourceManager.Provider.getInstance();
    // After one of the two is destroyed, the type MySql must still map to the module cis_ds_mysql.
    assertEquals("cis_ds_mysql", dsm.getDataSourceModule("MySql"));
  }

  /** Custom capabilities that cannot be saved, the type's load folder gone, are answered as not updated. */
  @Test
  public void customCapabilitiesThatCannotBeSavedAreNotUpdated() throws Exception {
    ServerHarness.start("dstype_repo");
    Session s = AdminApiJobTest.admin();
    // The load folder of the MySQL 5.0 adapter is renamed aside so the capabilities cannot be
    // saved.
    File load = new File(((AdapterImpl) AdapterManager.Provider.getInstance().getAdapter("MySQL 5.0")).getSystemDriverLoadPath());
    File aside = new File(load.getPath() + ".aside");
    // The rename must succeed, or the test would not reach the case it checks.
    assertTrue(load.renameTo(aside));
    try {
      String updated = invoke(s, new UpdateDataSourceTypeCustomCapabilitiesOperation(), "<updateDataSourceTypeCustomCapabilities "
          + RESOURCE + "><dataSourceTypeName>MySQL 5.0</dataSourceTypeName><customCapabilities>"
          + attr("max.in.list", "STRING", "250") + "</customCapabilities></updateDataSourceTypeCustomCapabilities>");
      assertTrue(updated.contains("updated>false<"), updated);
    } finally {
      // The folder is put back in finally, for the tests that follow.
      aside.renameTo(load);
    }
  }
}
