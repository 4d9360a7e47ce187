/*
 * Gathers a table with gatherTable, which runs gatherNow on the caller's thread or on the
 * two-thread pool made by start; the running map, keyed by table id, holds the Future of each
 * background gathering and keeps a table from being queued twice at once. gatherNow sends one
 * aggregate query, writes the result as the table's statistics file, reloads that file into the
 * CardinalityCache through statsFileUpdated, and brackets the work with a status file and server
 * events. A gathering over a data source shares one DataSourceRun, which every table reports to
 * once so the source's end event is logged a single time. init fills the cache from the files
 * already on disk.
 */
package com.telrator.server.qe.stats;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.common.logging.Logger;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.api.core.Archive;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.physical.util.sql.BaseSqlGenerator;
import com.telrator.server.qe.util.QEDataSourceMetaInfo;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.services.event.ServerEvents;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;
import com.telrator.xml.XmlReader;
import com.telrator.xml.stream.StreamReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gathers and keeps the statistics of tables: the row count of a table and, for the columns
 * whose statistics are gathered, their smallest and largest values and their number of distinct
 * values, all read from the table's data source with one native aggregate query. Each table's
 * statistics go to its statistics file (see Util) as
 * &lt;statistics&gt;&lt;cardinality/&gt;&lt;column&gt;&lt;id/&gt;&lt;name/&gt;&lt;numeric/&gt;&lt;min/&gt;&lt;max/&gt;&lt;distinct/&gt;&lt;/column&gt;...&lt;/statistics&gt;
 * and into the CardinalityCache; its status file tells how the last gathering went.
 */
public class StatisticsManager {
  private static Logger logger = Logger.getLogger(StatisticsManager.class);

  /**
   * Holds only background gatherings; an entry is removed by its task when it ends or by
   * cancelGather, whichever comes first.
   */
  private static final Map<Integer, Future<?>> running = new ConcurrentHashMap<Integer, Future<?>>();
  /**
   * Null until start runs; while it is null every gathering runs on the caller's thread.
   */
  private static ExecutorService executor;

  /** Loads the statistics files into the CardinalityCache. */
  public static void init() {
    File dir = Util.getStatsDirectory();
    dir.mkdirs();
    // Null when the directory cannot be listed, in which case nothing is loaded.
    File[] files = dir.listFiles();
    if (files == null)
      return;
    for (File f : files) {
      // Only the statistics files are loaded; the status files in the same directory do not end
      // with this suffix and are passed over.
      if (f.getName().endsWith(".stats.xml")) {
        try {
          loadStatsFile(f);
        } catch (Exception e) {
          // Each file is loaded on its own, so one unreadable file is logged and the rest still
          // load.
          logger.log("Could not load statistics file " + f, e);
        }
      }
    }
  }

  /** Starts the threads that gather statistics in the background. */
  public static synchronized void start() {
    // Synchronized so two concurrent calls create only one pool; with two threads, at most two
    // tables are gathered at once and the rest wait in its queue.
    if (executor == null)
      executor = Executors.newFixedThreadPool(2);
  }

  public static void gather(Resource resource, boolean blocking) {
    // The cast selects the Metadata overload, so this call does not recurse into itself.
    gather((Metadata) resource, blocking);
  }

  /** Gathers the statistics of a table, or of every table below a data source. */
  public static void gather(Metadata meta, boolean blocking) {
    List<Metadata> tables = getTables(meta);
    // Type 2 is the type collectTables accepts as a table; a single table gets no DataSourceRun,
    // while any other node shares one run among all its supported tables.
    DataSourceRun run = meta.getType() == 2 ? null : new DataSourceRun(meta.getPath().toString(), tables.size());
    for (Metadata table : tables)
      gatherTable(table, blocking, run);
  }

  /** Gathers the statistics of a cached table after its cache was refreshed. */
  public static void gatherCached(Table table, boolean blocking) {
    gatherTable(table, blocking, null);
  }

  public static void cancelGather(Metadata meta) {
    for (Metadata table : getTables(meta)) {
      // Removed before cancel so the id is free at once; cancel(true) interrupts a task already
      // running, which gatherNow then records as CANCELLED, and a gathering run on the caller's
      // thread is never found here.
      Future<?> f = running.remove(table.getId());
      if (f != null)
        f.cancel(true);
    }
  }

  /** Drops the statistics of a table, or of every table below a data source. */
  public static void clearResourceStatistics(Metadata meta) {
    for (Metadata table : getTables(meta)) {
      // The results of delete are ignored, so a missing file is no error; the cache entries of the
      // table and of each of its columns are then dropped.
      new File(Util.getFileName(table)).delete();
      new File(Util.getStatusFileName(table)).delete();
      CardinalityCache cache = CardinalityCache.getInstance(null);
      cache.remove(new CardinalityCacheKey(table.getId()));
      for (Column c : getColumnsInTable(table))
        cache.remove(new CardinalityCacheKey(c.getId()));
    }
  }

  public static List<Column> getColumnsInTable(Metadata table) {
    return new ArrayList<Column>(Arrays.asList(((Table) table).getColumns()));
  }

  /** Takes the table's statistics file, changed from outside, into the CardinalityCache. */
  public static void statsFileUpdated(Metadata table) throws Exception {
    // loadStatsFile returns quietly when the file is missing, and it only puts entries, so cache
    // entries the file no longer holds stay as they were.
    loadStatsFile(new File(Util.getFileName(table)));
  }

  /**
   * A status file written from outside (an archive) cannot tell of a gathering running here, so a
   * "RUNNING" state in it becomes "CANCELLED" unless the table is being gathered now.
   */
  public static void statsStatusFileUpdated(int tableId) {
    if (running.containsKey(tableId))
      return;
    File file = new File(Util.getStatsDirectory(), tableId + ".status.xml");
    try {
      InputStream in = new FileInputStream(file);
      try {
        // The whole file is read as UTF-8 text and the state swapped by plain text replacement,
        // not by parsing the XML; a missing file ends in the catch below and is only logged.
        String text = new String(in.readAllBytes(), "UTF-8");
        if (text.contains("<state>RUNNING</state>")) {
          Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
          try {
            w.write(text.replace("<state>RUNNING</state>", "<state>CANCELLED</state>"));
          } finally {
            w.close();
          }
        }
      } finally {
        in.close();
      }
    } catch (Exception e) {
      logger.log("Could not check statistics status file " + file, e);
    }
  }

  /**
   * Takes a statistics file from an archive for the table: its columns are matched by name to the
   * table's columns. Gives the table's statistics file.
   */
  public static File archiveProcessStatsFile(StreamReader in, Metadata dataSource, Metadata table) throws Exception {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<statistics>");
    // Steps onto the document's root element; the loop then walks that element's children, as
    // loadStatsFile does.
    if (!in.firstChildElement())
      throw new IllegalArgumentException("Empty statistics file for " + table.getPath());
    List<Column> columns = getColumnsInTable(table);
    for (boolean ok = in.firstChildElement(); ok; ok = in.nextSiblingElement()) {
      if ("cardinality".equals(in.getName())) {
        sb.append("<cardinality>").append(escape(in.getAllCharacters())).append("</cardinality>");
      } else if ("column".equals(in.getName())) {
        Map<String, String> fields = readFields(in);
        for (Column c : columns) {
          // Names match ignoring case; an archived column with no match on this table is dropped,
          // and if two of the table's columns match, the entry is written once for each.
          if (c.getName().equalsIgnoreCase(fields.get("name"))) {
            // The archive's column id is replaced by this server's id, since the cache is keyed by
            // it.
            fields.put("id", Integer.toString(c.getId()));
            appendColumn(sb, fields);
          }
        }
      } else {
        handleUnexpectedElement(in);
      }
    }
    sb.append("</statistics>\n");
    File file = new File(Util.getFileName(table));
    // The file is only written here; nothing goes into the CardinalityCache until statsFileUpdated
    // loads it.
    writeFile(file, sb.toString());
    return file;
  }

  /** Skips the element the reader is at, with all it holds. */
  public static void handleUnexpectedElement(XmlReader reader) throws Exception {
    // Walking every child, and their children in turn, to the end moves the reader past the whole
    // element.
    for (boolean ok = reader.firstChildElement(); ok; ok = reader.nextSiblingElement())
      handleUnexpectedElement(reader);
  }

  public static void testNullObject(String value, String name) {
    if (value == null)
      throw new IllegalArgumentException("Required element '" + name + "' is missing");
  }

  static String escape(String s) {
    if (s == null)
      return "";
    // Ampersands go first so the entities added after them are not escaped twice: a<b&c gives
    // a&lt;b&amp;c.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static List<Metadata> getTables(Metadata meta) {
    List<Metadata> tables = new ArrayList<Metadata>();
    collectTables(meta, tables);
    return tables;
  }

  private static void collectTables(Metadata meta, List<Metadata> tables) {
    if (meta.getType() == 2) {
      // A table whose statistics are not supported adds nothing; a node of any other type is only
      // descended into.
      if (StatisticsApi.isStatsSupported(meta))
        tables.add(meta);
      return;
    }
    List children = meta.getChildren();
    // A null child list counts as no children, and children that are not Metadata are skipped.
    for (int i = 0; children != null && i < children.size(); i++) {
      if (children.get(i) instanceof Metadata)
        collectTables((Metadata) children.get(i), tables);
    }
  }

  private static void gatherTable(final Metadata table, boolean blocking, final DataSourceRun run) {
    final int id = table.getId();
    if (running.containsKey(id)) {
      // The table is already queued or being gathered, but it still counts as done, without an
      // error, so the run's count can reach zero.
      if (run != null)
        run.tableDone(null);
      return;
    }
    // Claimed once, either by the task body when it starts or by done() when the future is
    // cancelled first, so each table reports to its run exactly once.
    final AtomicBoolean started = new AtomicBoolean();
    Runnable task = new Runnable() {
      public void run() {
        if (!started.compareAndSet(false, true))
          return;
        String error = null;
        try {
          // An exception thrown out of gatherNow leaves error null, so the run then counts this
          // table without an error.
          error = gatherNow(id);
        } finally {
          // waits for the put below, so a fast task can't leave its entry behind
          synchronized (running) {
            running.remove(id);
          }
          if (run != null)
            run.tableDone(error);
        }
      }
    };
    // An inline gathering is never put in running, so it does not hold back a background request
    // for the same table.
    if (blocking || executor == null) {
      task.run();
    } else {
      synchronized (running) {
        // Checked again under the lock, since another thread may have queued this table after the
        // check above.
        if (running.containsKey(id)) {
          if (run != null)
            run.tableDone(null);
          return;
        }
        FutureTask<Object> future = new FutureTask<Object>(task, null) {
          protected void done() {
            // a task cancelled before it started still counts as done for its run
            if (started.compareAndSet(false, true) && run != null)
              run.tableDone(null);
          }
        };
        executor.execute(future);
        running.put(id, future);
      }
    }
  }

  /**
   * Gathers one table in a transaction of the system session, the table read anew in it (the
   * caller's connection may be closed by now); gives the error when it failed.
   */
  private static String gatherNow(int tableId) {
    Session session = SessionManager.Provider.getInstance().getSystemSession();
    TransactionContext tcontext = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
    Table t;
    String path;
    try {
      // When the table cannot be read, the transaction is rolled back and the exception passes on
      // before any status or event is written.
      t = (Table) tcontext.getRepositoryConnection().getResource(tableId);
      path = t.getPath().toString();
    } catch (RuntimeException e) {
      tcontext.rollback();
      throw e;
    }
    Metadata table = t;
    long eventId = ServerEvents.logStatisticsResourceStartEvent(-1, path);
    StatsStatus status = new StatsStatus(table);
    status.setState("RUNNING");
    status.setStartTime(System.currentTimeMillis());
    // RUNNING is written before the query runs; a failure to write the status is only logged.
    writeStatus(status);
    try {
      DataSource ds = tcontext.getDataSource(t.getDatasourceId());
      QueryExecutionContext qec = new QueryExecutionContext();
      qec.setTransactionContext(tcontext);
      BaseSqlGenerator gen = new BaseSqlGenerator(new QEDataSourceMetaInfo(ds.getId(), qec), qec);

      List<Column> columns = new ArrayList<Column>();
      StringBuilder sql = new StringBuilder("SELECT COUNT(*)");
      for (Column c : t.getColumns()) {
        int b = c.getDataType().getBaseType();
        boolean comparable = (b >= 261 && b <= 265) || b == 267 || b == 268;
        // Each column that qualifies adds three aggregates, so the i-th of them (from 0) is read
        // from row positions 1+3i, 2+3i and 3+3i: the second column, i = 1, uses 4, 5 and 6.
        if (comparable && StatisticsApi.shouldGatherColumnStats(c)) {
          String name = gen.getDelimitedIdentifierForColumn(c.getName());
          sql.append(", MIN(").append(name).append("), MAX(").append(name)
             .append("), COUNT(DISTINCT ").append(name).append(')');
          columns.add(c);
        }
      }
      String[] parts = t.getPath().toStringArray();
      // The FROM name is the table's path without the data source's leading parts: path
      // ds/sales/orders under source ds gives "sales"."orders".
      int skip = ds.getPath().toStringArray().length;
      StringBuilder from = new StringBuilder();
      for (int i = skip; i < parts.length; i++)
        from.append(from.length() > 0 ? "." : "").append(gen.getDelimitedIdentifier(parts[i]));
      sql.append(" FROM ").append(from);

      DataSourceConnection conn = ds.getDataSourceConnection(tcontext);
      TableCursor cursor = conn.fetch(sql.toString(), null);
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<statistics>");
      try {
        Value[] row = cursor.createValueArray();
        // When the query returns no row, the file holds only the root element, and the reload
        // leaves the cache's old entries in place.
        if (cursor.next(row)) {
          sb.append("<cardinality>").append(row[0].getLong()).append("</cardinality>");
          for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            Value min = row[1 + 3 * i];
            Value max = row[2 + 3 * i];
            Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
            fields.put("id", Integer.toString(c.getId()));
            fields.put("name", c.getName());
            int b = c.getDataType().getBaseType();
            // This flag makes loadStatsFile parse min and max as Double rather than keep them as
            // text.
            fields.put("numeric", Boolean.toString(b >= 263 && b <= 265));
            // A null min or max is left out of the file by appendColumn and reads back as null.
            fields.put("min", min.isNull() ? null : min.toString());
            fields.put("max", max.isNull() ? null : max.toString());
            fields.put("distinct", Long.toString(row[3 + 3 * i].getLong()));
            appendColumn(sb, fields);
          }
        }
      } finally {
        cursor.close();
      }
      sb.append("</statistics>\n");
      writeFile(new File(Util.getFileName(table)), sb.toString());
      // Reloads the file just written; if this throws, the gathering counts as failed though the
      // file is already on disk.
      statsFileUpdated(table);
      status.setState("SUCCESS");
      ServerEvents.logStatisticsResourceCompleteEvent(eventId, path);
    } catch (Throwable e) {
      logger.log("Could not gather statistics of " + path, e);
      // The thread's interrupt flag, as set by cancelGather, tells a cancel from a failure; a
      // cancelled gathering logs no fail event and returns null.
      status.setState(Thread.currentThread().isInterrupted() ? "CANCELLED" : "FAILED");
      status.setMessage(e.toString());
      if ("FAILED".equals(status.getState())) {
        ServerEvents.logStatisticsResourceCompleteFailEvent(eventId, path, e.toString());
        return e.toString();
      }
    } finally {
      status.setEndTime(System.currentTimeMillis());
      writeStatus(status);
      // the other members of a cluster take the table's statistics and status files
      ServerNode node = tcontext.getModuleManager().getClusterManager().getServerNode();
      if (node != null && node.getClusterDefinition() != null && "SUCCESS".equals(status.getState())) {
        IdentityService identities = IdentityService.Provider.getInstance();
        // The identity is switched only for sending the archive and restored in the finally below,
        // whether or not the send worked.
        SecurityContext prior = identities.beginContext(-1973);
        try {
          // Sent only after a successful gathering, and only when this server is part of a
          // cluster.
          node.notifyStatisticsUpdate(Archive.buildStatisticsArchive(tcontext.getRepositoryConnection(), Arrays.asList(tableId)));
        } catch (Exception e) {
          logger.log("Could not send the statistics of " + path + " to the cluster", e);
        } finally {
          identities.setContext(prior);
        }
      }
      // the status is written while the table's connection is open
      try {
        if ("SUCCESS".equals(status.getState()))
          tcontext.commit();
        else
          tcontext.rollback();
      } catch (RuntimeException re) {
        // A failed commit or rollback is only logged; it changes neither the status already
        // written nor the value returned.
        logger.log(re);
      }
    }
    return null;
  }

  /**
   * The gathering of a data source's tables: logged as started at once, and as complete, or failed
   * with the first table's error, when its last table is done.
   */
  private static class DataSourceRun {
    private final String path;
    private final long eventId;
    /**
     * Tables not yet reported; the end event is logged when it reaches zero.
     */
    private int left;
    /**
     * The first non-null table error, which the fail event carries.
     */
    private String error;

    DataSourceRun(String path, int tables) {
      this.path = path;
      this.left = tables;
      eventId = ServerEvents.logStatisticsStartEvent(-1, path);
      // With no tables, tableDone is never called, so the run is logged as complete at once.
      if (tables == 0)
        ServerEvents.logStatisticsCompleteEvent(eventId, path);
    }

    /**
     * Synchronized because pool threads and the caller may report at the same time; with three
     * tables where the second fails with X, left goes 3, 2, 1, 0 and the fail event carries X.
     */
    synchronized void tableDone(String tableError) {
      if (error == null)
        error = tableError;
      if (--left > 0)
        return;
      if (error == null)
        ServerEvents.logStatisticsCompleteEvent(eventId, path);
      else
        ServerEvents.logStatisticsCompleteFailEvent(eventId, path, error);
    }
  }

  private static void writeStatus(StatsStatus status) {
    try {
      // A status that cannot be written is logged and never stops the gathering.
      status.writeStatus();
    } catch (Exception e) {
      logger.log("Could not write statistics status", e);
    }
  }

  private static Map<String, String> readFields(XmlReader in) throws Exception {
    Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
    for (boolean ok = in.firstChildElement(); ok; ok = in.nextSiblingElement())
      fields.put(in.getName(), in.getAllCharacters());
    return fields;
  }

  private static void appendColumn(StringBuilder sb, Map<String, String> fields) {
    sb.append("<column>");
    for (Map.Entry<String, String> e : fields.entrySet()) {
      // Fields with a null value are left out, not written as empty elements.
      if (e.getValue() != null)
        sb.append('<').append(e.getKey()).append('>').append(escape(e.getValue())).append("</").append(e.getKey()).append('>');
    }
    sb.append("</column>");
  }

  private static void writeFile(File file, String text) throws Exception {
    // Creates the statistics directory if needed; any earlier file of the same name is
    // overwritten.
    file.getParentFile().mkdirs();
    Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    try {
      w.write(text);
    } finally {
      w.close();
    }
  }

  /** Puts a statistics file into the CardinalityCache; its name tells the table id. */
  private static void loadStatsFile(File file) throws Exception {
    if (!file.exists())
      return;
    String fileName = file.getName();
    // The table id is the text before the first dot: 42.stats.xml gives 42, and a name not
    // starting with a number throws NumberFormatException.
    int tableId = Integer.parseInt(fileName.substring(0, fileName.indexOf('.')));
    CardinalityCache cache = CardinalityCache.getInstance(null);
    InputStream is = new FileInputStream(file);
    try {
      StreamReader in = new StreamReader(file.getPath(), "UTF-8", is);
      in.firstChildElement();
      for (boolean ok = in.firstChildElement(); ok; ok = in.nextSiblingElement()) {
        if ("cardinality".equals(in.getName())) {
          // The cardinality text is trimmed and stored as a Long under the table's id.
          cache.put(new CardinalityCacheKey(tableId), Long.valueOf(in.getAllCharacters().trim()));
        } else if ("column".equals(in.getName())) {
          Map<String, String> f = readFields(in);
          boolean numeric = Boolean.parseBoolean(f.get("numeric"));
          Object min = f.get("min") == null ? null : numeric ? (Object) Double.valueOf(f.get("min")) : f.get("min");
          Object max = f.get("max") == null ? null : numeric ? (Object) Double.valueOf(f.get("max")) : f.get("max");
          // A column without a distinct element gets -1.
          long distinct = f.get("distinct") == null ? -1 : Long.parseLong(f.get("distinct"));
          // Keyed by the column's id, in the same key space as table ids; the distribution stays
          // null, so getPartitionPoints can split only numeric columns, by min and max.
          cache.put(new CardinalityCacheKey(Integer.parseInt(f.get("id"))), new AttributeData(min, max, distinct, null));
        } else {
          handleUnexpectedElement(in);
        }
      }
    } finally {
      is.close();
    }
  }
}
