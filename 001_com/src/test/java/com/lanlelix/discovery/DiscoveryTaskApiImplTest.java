/*
 * Three end-to-end tests run discovery against a server harness on the repository
 * "discovery_repo", using the discovery manager singleton and the discovery task manager that the
 * tests share. The first two tests create a database on the server, introspect it under /shared,
 * start a discovery task and poll until the task manager has no active tasks. The first test then
 * reads the relationship from the manager's cache by scan id and from the ALL_RELATIONSHIPS system
 * table. The second test checks the index statistics of a delimited column. The third test builds
 * a discovery archive in memory, decodes it with a relocation, and checks the index file and the
 * task row that result.
 */
package com.lanlelix.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlelix.discovery.index.ColumnStatistics;
import com.lanlelix.discovery.relationship.ColumnSet;
import com.lanlelix.discovery.relationship.DiscoveredRelationship;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.config.NewConfig;
import com.telrator.common.repository.Path;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.api.core.Archive;
import com.telrator.server.api.core.ArchiveAttributeCoder;
import com.telrator.server.api.core.ArchiveDiscoveryIndexCoder;
import com.telrator.server.api.core.ArchiveDiscoveryTaskCoder;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.SystemQuery;
import com.telrator.server.repository.Table;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.task.AbstractTask;
import com.telrator.server.task.TaskManager;
import com.telrator.test.ServerHarness;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamWriter;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The discovery task chain, run by the discovery task manager behind the licence check, indexes
 * two MariaDB tables and stores the relationship it finds between them.
 */
public class DiscoveryTaskApiImplTest {

  @Test
  public void discoveryStoresTheRelationship() throws Exception {
    // The customers values hold 60 rows, (1,'c1') to (60,'c60').
    StringBuilder customers = new StringBuilder(), orders = new StringBuilder();
    for (int i = 1; i <= 60; i++)
      customers.append(i > 1 ? "," : "").append("(").append(i).append(",'c").append(i).append("')");
    // The orders values hold 150 rows with order_no 1001 to 1150 and cust_id = i*7%60+1. Because 7
    // and 60 share no factor, i = 1..60 gives every id from 1 to 60 (i=1 gives 8, i=60 gives 1).
    // That is why numMatches is 60. Thirty customers get three orders and thirty get two, which
    // makes the link one-to-many.
    for (int i = 1; i <= 150; i++)
      orders.append(i > 1 ? "," : "").append("(").append(1000 + i).append(",").append(i * 7 % 60 + 1).append(")");
    // A null database runs these statements without a selected schema. Dropping the database first
    // lets a rerun start from an empty database.
    ServerHarness.execute(null, "drop database if exists discovery_src", "create database discovery_src");
    ServerHarness.execute("discovery_src", "create table customers(id int primary key, name varchar(20))",
        "create table orders(order_no int, cust_id int)", "insert into customers values " + customers,
        "insert into orders values " + orders);
    ServerHarness h = ServerHarness.start("discovery_repo");
    h.cacheDataSourcesOnEveryConnection();
    h.moveToLevel(10);
    // DefaultDiscoveryManager.initialize sets discovery up once the discovery licence is valid
    ServerHarness.invoke(DefaultDiscoveryManager.class, DiscoveryManager.Provider.getInstance(), "setup");

    TransactionContext t = h.transaction();
    Map<String, Object> props = ServerHarness.mariaDbProperties("disc", "discovery_src");
    // Introspection puts the source under /shared/disc, so the tables can later be found by path
    // at /shared/disc/discovery_src/<table>.
    h.introspectDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(new Path("/shared"), (short) 1),
        props).commit();
    t.commit();

    t = h.transaction();
    // Table ids are looked up by path with type 2, in a new transaction after the introspection
    // has committed.
    int customersId = t.getRepositoryConnection().getResource(new Path("/shared/disc/discovery_src/customers"), (short) 2).getId();
    int ordersId = t.getRepositoryConnection().getResource(new Path("/shared/disc/discovery_src/orders"), (short) 2).getId();
    long taskId = new DiscoveryTaskApiImpl().createDiscoveryTask(t, List.of(customersId, ordersId), List.of(ordersId),
        List.of(customersId), 0);
    // The scan id is read directly after the task is created, before the polling below.
    int scanId = ((AbstractTask) TaskManager.getDiscoveryInstance().getTask(taskId)).getScanId();
    // The loop checks every 200 ms for up to 120000 ms. The assertFalse after it turns a timeout
    // into a failure, so the checks never run against a half-finished scan.
    for (long end = System.currentTimeMillis() + 120000; TaskManager.getDiscoveryInstance().hasActiveTasks()
        && System.currentTimeMillis() < end; )
      Thread.sleep(200);
    assertFalse(TaskManager.getDiscoveryInstance().hasActiveTasks());

    List<DiscoveredRelationship> found = DiscoveryManager.Provider.getInstance().getRelationshipManager()
        .getRelationshipCacheByScanId(scanId);
    // the scan's cache keeps it from the table of the lower id; it is stored as found
    assertEquals("[customers.id <-> orders.cust_id, score = 0.975, numMatches=60 , ONE_TO_MANY]", String.valueOf(found));

    t = h.transaction();
    SystemQuery query = new SystemQuery(t);
    List<String> stored = new ArrayList<String>();
    try {
      TableCursor c = query.executeQuery("SELECT from_table_name, to_table_name, relationship_cardinality, scan_id"
          + " FROM /services/databases/system/ALL_RELATIONSHIPS");
      Value[] row = c.createValueArray();
      while (c.next(row))
        stored.add(row[0] + "," + row[1] + "," + row[2] + "," + row[3]);
    } finally {
      query.close();
      t.commit();
    }
    // Exactly one row is expected, and its scan_id must match the task's scan.
    assertEquals(List.of("orders,customers,MANY_TO_ONE," + scanId), stored);
    // The source database is dropped only when every assertion has passed.
    ServerHarness.execute(null, "drop database discovery_src");
  }

  @Test
  public void delimitedColumnIsSplitOnItsDelimitersOnly() throws Exception {
    ServerHarness.execute(null, "drop database if exists discovery_delim", "create database discovery_delim");
    ServerHarness.execute("discovery_delim", "create table tags(id int primary key, tags varchar(20))",
        "insert into tags values (1,'10,20;30'),(2,'10-40;50'),(3,'60')");
    ServerHarness h = ServerHarness.start("discovery_repo");
    // Setup runs only when no index manager exists yet, which is when this test runs before the
    // first one in the same JVM.
    if (DiscoveryManager.Provider.getInstance().getIndexManager() == null) {
      h.cacheDataSourcesOnEveryConnection();
      h.moveToLevel(10);
      ServerHarness.invoke(DefaultDiscoveryManager.class, DiscoveryManager.Provider.getInstance(), "setup");
    }
    TransactionContext t = h.transaction();
    h.introspectDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(new Path("/shared"), (short) 1),
        ServerHarness.mariaDbProperties("delim", "discovery_delim")).commit();
    t.commit();

    t = h.transaction();
    Table table = (Table) t.getWritableRepositoryConnection().getResource(new Path("/shared/delim/discovery_delim/tags"), (short) 2);
    Column column = table.getColumn("tags");
    // the hyphen stands between two delimiters, where a regular expression class reads a range
    column.setAttribute("delimiter", ",-;");
    // The ids are read before the commit; they are needed later for the task and for the
    // ColumnSet.
    int tableId = table.getId(), columnId = column.getId();
    t.commit();

    t = h.transaction();
    // Only the tags table is scanned, so the result shows in the column's index statistics rather
    // than in a relationship.
    new DiscoveryTaskApiImpl().createDiscoveryTask(t, List.of(tableId), List.of(), List.of(), 0);
    for (long end = System.currentTimeMillis() + 120000; TaskManager.getDiscoveryInstance().hasActiveTasks()
        && System.currentTimeMillis() < end; )
      Thread.sleep(200);
    assertFalse(TaskManager.getDiscoveryInstance().hasActiveTasks());

    ColumnStatistics stats = DiscoveryManager.Provider.getInstance().getIndexManager().getColumnStatistics(
        new ColumnSet("tags", tableId, new String[] {"tags"}, new int[] {columnId}));
    // the words are 10, 20, 30, 40, 50 and 60
    assertEquals(Long.valueOf(6), stats.getNumDistinctWords());
    ServerHarness.execute(null, "drop database discovery_delim");
  }

  @Test
  public void aRelocationMovesOnlyItsOwnPathsInImportedTasksAndIndexes() throws Exception {
    ServerHarness h = ServerHarness.start("discovery_repo");
    TransactionContext t = h.transaction();
    RepositoryConnection c = t.getRepositoryConnection();
    // The system table ALL_USERS gives an existing table id, so this test does not need to create
    // a source database.
    int tableId = c.getResource(new Path("/services/databases/system/ALL_USERS"), (short) 2).getId();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The try-with-resources closes the zip, which finishes it before toByteArray reads the bytes.
    try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
      Archive.createDiscoveryIndexFiles(c, List.of(), zos); // discovery.xml alone
      // The index entry holds a single byte under the table's path. The check below expects it to
      // be stored at <tableId>/t.table under the index directory.
      zos.putNextEntry(new ZipEntry("discovery/index/services/databases/system/ALL_USERS/_t.table"));
      zos.write(1);
      zos.putNextEntry(new ZipEntry("discovery_tasks.xml"));
      XmlWriter xw = new StreamWriter(new OutputStreamWriter(zos, "UTF-8"), "UTF-8", true);
      xw.writeStartElement("tasks", null);
      xw.writeStartElement("task", null);
      ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "taskId", "1");
      ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "taskName", "relocated_task");
      ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, "resourceIds", "/services/databases/system/ALL_USERS");
      xw.writeEndElement("task", null);
      xw.writeEndElement("tasks", null);
      // Flushing pushes the XML still buffered in the writer into the open zip entry before the
      // zip is closed.
      xw.flush();
    }
    // relocating a folder "sys", whose path that of the folder "system" merely begins with
    ArchiveChangeInfo changes = new ArchiveChangeInfo();
    changes.addRelocate(new Path("/services/databases/sys"), new Path("/services/databases/moved"));
    // Both decoders read the same archive bytes with the same relocation. The index messages
    // become the failure text of the file check.
    List<?> messages = ArchiveDiscoveryIndexCoder.decodeDiscoveryIndexes(c, bytes.toByteArray(), changes);
    ArchiveDiscoveryTaskCoder.decodeDiscoveryTasks(c, bytes.toByteArray(), changes);
    t.commit();
    assertTrue(new File(NewConfig.getString("/discovery/index/indexDirectory"), tableId + "/t.table").isFile(),
        String.valueOf(messages));
    // The task row is read straight from the repository database over JDBC. Its resource path must
    // resolve to the id of the unmoved ALL_USERS table.
    try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/discovery_repo", "root", "");
        ResultSet rs = db.createStatement().executeQuery("select resource_ids from system_tasks where task_name = 'relocated_task'")) {
      assertTrue(rs.next());
      assertEquals("[" + tableId + "]", rs.getString(1));
    }
  }
}
