/*
 * Specialises the JDBC repository for MySQL. The statement execution helpers it overrides turn
 * oversized-packet and storage-engine disk errors into RepositoryException with their own codes,
 * and the remaining methods send MySQL-specific SQL through those helpers. The database methods
 * check a connection out of the inherited pool, run their statements, commit their writes, and
 * return the connection in a finally block with a flag saying whether the work was committed.
 * Garbage collection has two steps: collectGarbage records stale row versions in the *_garbage
 * tables, and deleteGarbage later removes the matching rows and empties those tables. Schema
 * upgrade and rollback, table repair and optimisation, event log reads and pruning, and SQL
 * fragments for the base class complete the MySQL behaviour.
 */
package com.telrator.server.repository.internal;

import com.telrator.cdms.datasource.util.driver.AdapterDefinition;
import com.telrator.cdms.datasource.util.driver.AdapterProperty;
import com.telrator.common.logging.Logger;
import com.telrator.common.pool.PoolException;
import com.telrator.data.DataType;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.server.event.EventEntry;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.RepositoryException;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * MySQL implementation of the JDBC based repository.
 */
public class MySQLRepository extends JdbcRepository {

  /** Logging support */
  private static final Logger logger = Logger.getLogger(MySQLRepository.class);


  /**
   * Delegates to the base helper and translates two MySQL failures. A cause whose class name is
   * the driver's PacketTooBigException becomes RepositoryException code 2900200, and a message
   * containing 'error 28 from storage engine' becomes code 2900201. The cause is matched by its
   * class name as a string, so the MySQL driver is not needed at compile time. RepositoryException
   * is thrown from methods that do not declare it, so it is unchecked and passes through callers
   * that only catch SQLException.
   */
  protected int executeUpdate(Statement s, String sql) throws SQLException {
    try {
      return super.executeUpdate(s, sql);
    }
    catch (SQLException e) {
      Throwable cause = e.getCause();
      //check for problems with max packet size
      if (cause != null && cause.getClass().getName().equals("com.mysql.jdbc.PacketTooBigException")) {
        throw new RepositoryException(e.getCause(), 2900200);
      }
      //check for problems with disk space
      String msg = e.getMessage();
      if (msg != null && msg.indexOf("error 28 from storage engine") >= 0) {
        throw new RepositoryException(e.getCause(), 2900201);
      }
      // Unrecognised failures keep their original type, so callers' own SQLException handling
      // still applies.
      throw e;
    }
  }

  /**
   * Same translation as the Statement variant, applied to prepared updates. All six overridden
   * execute helpers share this check and must be changed together to keep the error codes
   * consistent.
   */
  protected int executeUpdate(PreparedStatement ps, String sql) throws SQLException {
    try {
      return super.executeUpdate(ps, sql);
    }
    catch (SQLException e) {
      Throwable cause = e.getCause();
      //check for problems with max packet size
      if (cause != null && cause.getClass().getName().equals("com.mysql.jdbc.PacketTooBigException")) {
        throw new RepositoryException(e.getCause(), 2900200);
      }
      //check for problems with disk space
      String msg = e.getMessage();
      if (msg != null && msg.indexOf("error 28 from storage engine") >= 0) {
        throw new RepositoryException(e.getCause(), 2900201);
      }
      throw e;
    }
  }

  /**
   * Query variant of the same translation; a failing query throws before any ResultSet is
   * returned.
   */
  protected ResultSet executeQuery(Statement s, String sql) throws SQLException {
    try {
      return super.executeQuery(s, sql);
    }
    catch (SQLException e) {
      Throwable cause = e.getCause();
      //check for problems with max packet size
      if (cause != null && cause.getClass().getName().equals("com.mysql.jdbc.PacketTooBigException")) {
        throw new RepositoryException(e.getCause(), 2900200);
      }
      //check for problems with disk space
      String msg = e.getMessage();
      if (msg != null && msg.indexOf("error 28 from storage engine") >= 0) {
        throw new RepositoryException(e.getCause(), 2900201);
      }
      throw e;
    }
  }

  /**
   * Prepared-query variant; deleteGarbage, fetchDependents and getEventEntries reach the database
   * through it.
   */
  protected ResultSet executeQuery(PreparedStatement ps, String sql) throws SQLException {
    try {
      return super.executeQuery(ps, sql);
    }
    catch (SQLException e) {
      Throwable cause = e.getCause();
      //check for problems with max packet size
      if (cause != null && cause.getClass().getName().equals("com.mysql.jdbc.PacketTooBigException")) {
        throw new RepositoryException(e.getCause(), 2900200);
      }
      //check for problems with disk space
      String msg = e.getMessage();
      if (msg != null && msg.indexOf("error 28 from storage engine") >= 0) {
        throw new RepositoryException(e.getCause(), 2900201);
      }
      throw e;
    }
  }

  /**
   * Batch variant. A batch that fails on packet size or disk space gets the same two codes,
   * whichever statement in the batch caused it.
   */
  protected int[] executeBatch(Statement s) throws SQLException {
    try {
      return super.executeBatch(s);
    }
    catch (SQLException e) {
      Throwable cause = e.getCause();
      //check for problems with max packet size
      if (cause != null && cause.getClass().getName().equals("com.mysql.jdbc.PacketTooBigException")) {
        throw new RepositoryException(e.getCause(), 2900200);
      }
      //check for problems with disk space
      String msg = e.getMessage();
      if (msg != null && msg.indexOf("error 28 from storage engine") >= 0) {
        throw new RepositoryException(e.getCause(), 2900201);
      }
      throw e;
    }
  }

  /**
   * Translation for a bare execute on a prepared statement, which returns whether the first result
   * is a ResultSet, as JDBC defines.
   */
  protected boolean execute(PreparedStatement ps) throws SQLException {
    try {
      return super.execute(ps);
    }
    catch (SQLException e) {
      Throwable cause = e.getCause();
      //check for problems with max packet size
      if (cause != null && cause.getClass().getName().equals("com.mysql.jdbc.PacketTooBigException")) {
        throw new RepositoryException(e.getCause(), 2900200);
      }
      //check for problems with disk space
      String msg = e.getMessage();
      if (msg != null && msg.indexOf("error 28 from storage engine") >= 0) {
        throw new RepositoryException(e.getCause(), 2900201);
      }
      throw e;
    }
  }


  /*************************************************************************
   *
   * Adapter management methods
   *
   ************************************************************************/

  /**
   * Replace an existing data source driver definition.
   *
   * @param adapterDef The driver's identification information.
   *
   * @throws RepositoryException
   */
  public void updateDsDriver(AdapterDefinition adapterDef) {
    if (logger.isDebug()) logger.debug("updateDsDriver(driver=" + adapterDef.getId() + ")");
    Connection c = null;
    PreparedStatement ps = null;
    // Stays true until the commit succeeds, so closeConnection in the finally block is told the
    // transaction did not complete whenever any step throws.
    boolean rollback = true;
    try {
      // A PoolException from checking out a connection is wrapped as RepositoryException, just
      // like SQL failures.
      c = pool.checkOut(null);
      // update driver record
      StringBuffer sql = new StringBuffer("update ds_drivers set userid=?,name=?,type=?,loaded=? where id=?");
      ps = c.prepareStatement(sql.toString());
      ps.setInt(1, adapterDef.getUserId());
      ps.setString(2, adapterDef.getAdapterName());
      ps.setString(3, adapterDef.getAdapterType());
      // Booleans are stored as 0/1 integers; the required flag below uses the same encoding.
      ps.setInt(4, adapterDef.isAdapterLoaded() ? 1 : 0);
      ps.setInt(5, adapterDef.getId());
      executeUpdate(ps, sql.toString());
      ps.close();
      // update driver property records
      AdapterProperty[] properties = adapterDef.getAdapterProperties();
      // With an empty property array the property rows are left untouched, so the driver's
      // existing properties survive an update that lists none.
      if (properties.length > 0) {
        // remove the old property rows so dropped properties do not remain
        sql = new StringBuffer("delete from ds_driver_properties where driver_id=?");
        ps = c.prepareStatement(sql.toString());
        ps.setInt(1, adapterDef.getId());
        executeUpdate(ps, sql.toString());
        ps.close();
        // insert any new properties if necessary
        sql = new StringBuffer("insert ignore ds_driver_properties values (?,?,?,?)");
        ps = c.prepareStatement(sql.toString());
        for (int i = 0; i < properties.length; i++) {
          ps.setInt(1, adapterDef.getId());
          ps.setString(2, properties[i].getName());
          ps.setString(3, properties[i].getValue());
          ps.setInt(4, properties[i].isRequired() ? 1 : 0);
          addBatch(ps);
        }
        executeBatch(ps);
        ps.close();
        // update existing properties
        sql = new StringBuffer("update ds_driver_properties set property_value=?,required=? where driver_id=? and property_name=?");
        ps = c.prepareStatement(sql.toString());
        for (int i = 0; i < properties.length; i++) {
          ps.setString(1, properties[i].getValue());
          ps.setInt(2, properties[i].isRequired() ? 1 : 0);
          ps.setInt(3, adapterDef.getId());
          ps.setString(4, properties[i].getName());
          addBatch(ps);
        }
        executeBatch(ps);
      }
      // The driver row and its property rows are committed together; a failure in any batch leaves
      // rollback true.
      c.commit();
      rollback = false;
    }
    catch (PoolException e) {
      throw new RepositoryException(e);
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeStatement(ps);
      closeConnection(c, rollback);
    }
  }


  /*************************************************************************
   *
   * Garbage collection methods
   *
   ************************************************************************/

  /**
   * See abstract description in Repository class.
   */
  protected void collectGarbage(int cid) {
    if (logger.isDebug()) logger.debug("fetchGarbageCount(cid=" + cid + ")");
    Connection c = null;
    Statement s = null;
    ResultSet r = null;
    boolean rollback = true;
    try {
      // The user variable @num numbers the versions of each id, newest cid first.
      // Every version below the given cid that is not the newest one, or that is
      // marked deleted, is recorded as garbage.
      String sql =
        "insert ignore metadata_garbage (id, cid) "
        + "select distinct id, cid from  (select id, cid, @num := if (@id = id, @num + 1, 1) as row_number, @id := id as dummy, deleted  from metadata order by id, cid desc) as x  where cid < "+cid+" and (row_number <> 1 or deleted = 1)";

      c = pool.checkOut(null);
      s = c.createStatement();

      // Both variables must be NULL before each numbering query. If @id still held the last id of
      // an earlier scan and matched the first row, @num would keep counting from its old value
      // instead of starting at 1.
      executeUpdate(s, "set @id := NULL");
      executeUpdate(s, "set @num := NULL");

      // Example with cid 6: an id with versions at cids 9, 5 and 3 is scanned as (9,1), (5,2),
      // (3,3). The cid < 6 filter keeps 5 and 3, whose row numbers are not 1, so both go to
      // metadata_garbage. A single version at cid 4 with deleted = 1 is collected too. Only the
      // overall newest version survives, unless it is deleted, and nothing at or above cid is
      // touched.
      int result = executeUpdate(s, sql);
      if (logger.isDebug()) logger.debug("fetchGarbageCount collected " + result + " resources.");

      executeUpdate(s, "set @id := NULL");
      executeUpdate(s, "set @num := NULL");

      sql =
        " insert ignore security_members_garbage(id, cid) "
        + "select distinct id, cid from "
        + "     (select id, cid, @num := if (@id = id, @num + 1, 1) as row_number, @id := id as dummy, deleted "
        + "          from security_members    order by id, cid desc) as x where  "
        + " cid < "+cid+" and (row_number <> 1 or deleted = 1)";

      // Same numbering over security_members keyed on id; @id and @num were reset just before, so
      // numbering restarts.
      result = executeUpdate(s, sql);
      if (logger.isDebug()) logger.debug("fetchGarbageCount collected " + result + " members.");

      // Membership rows are versioned per (group_id, member_id) pair, so both pair variables and
      // the counter start from NULL for the third query.
      executeUpdate(s, "set @member_id := NULL");
      executeUpdate(s, "set @group_id := NULL");
      executeUpdate(s, "set @num := NULL");

      // The row number restarts when either the member or the group changes. With the ordering
      // group_id, member_id, cid desc, row number 1 is the newest version of each pair.
      sql =
        "insert ignore security_group_members_garbage (group_id,member_id,cid) "
        + "select distinct group_id, member_id, cid from (select group_id, member_id, cid, "
        + "@num := if (@member_id = member_id AND @group_id = group_id, @num + 1, 1) as row_number, "
        + "@member_id := member_id as dummy, @group_id := group_id as dummy2, deleted   "
        + "    from security_group_members order by group_id, member_id, cid desc) x where cid < "+cid+" and (row_number <> 1 or deleted = 1)";

      // result is overwritten here, so the last debug message reports only the membership count.
      result = executeUpdate(s, sql);

      // All four variables are cleared after the last query, so the pooled connection's session
      // keeps no leftover values.
      executeUpdate(s, "set @id := NULL");
      executeUpdate(s, "set @member_id := NULL");
      executeUpdate(s, "set @group_id := NULL");
      executeUpdate(s, "set @num := NULL");

      if (logger.isDebug()) logger.debug("fetchGarbageCount collected " + result + " membership records.");

      // The three inserts are committed together; a failure in any of them leaves rollback true.
      c.commit();
      rollback = false;
    }
    catch (PoolException e) {
      throw new RepositoryException(e);
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeResultSet(r);
      closeStatement(s);
      closeConnection(c, rollback);
    }
  }


  /**
   * See abstract description in Repository class.
   */
  protected void deleteGarbage() {
    if (logger.isDebug()) logger.debug("deleteGarbage()");
    Connection c = null;
    Statement s = null;
    PreparedStatement ps = null;
    ResultSet r = null;
    boolean rollback = true;

    // Takes the highest cid across the three garbage tables and the stored max_deleted_cid value.
    // When max_deleted_cid has a row, the new token is therefore never below it. If every table is
    // empty, MAX yields NULL, getInt reads it as 0, and the token is set to 0.
    StringBuffer maxDeletedSql = new StringBuffer();
    maxDeletedSql.append("SELECT MAX(max_deleted) FROM\n");
    maxDeletedSql.append("(SELECT mg.cid max_deleted FROM metadata_garbage mg\n");
    maxDeletedSql.append("UNION ALL\n");
    maxDeletedSql.append("SELECT gmg.cid max_deleted FROM security_group_members_garbage gmg\n");
    maxDeletedSql.append("UNION ALL\n");
    maxDeletedSql.append("SELECT meg.cid max_deleted FROM security_members_garbage meg\n");
    maxDeletedSql.append("UNION ALL\n");
    maxDeletedSql.append("SELECT ma.cid max_deleted FROM max_deleted_cid ma");
    maxDeletedSql.append(") cm");

    StringBuffer updateTokenSql = new StringBuffer();
    updateTokenSql.append("UPDATE max_deleted_cid SET cid = ");

    int maxDeletedCid = 0;

    try {
      c = pool.checkOut(null);
      //get highest cid considered deleted from the available garbage collection tables
      ps = c.prepareStatement(maxDeletedSql.toString());
      r = executeQuery(ps, maxDeletedSql.toString());
      if (r.next())
        maxDeletedCid = r.getInt(1);
      // The cid is appended as a number literal read from the database, not a value passed in by a
      // caller.
      updateTokenSql.append(maxDeletedCid);
      // Batch index 0 is the token update, which is why the debug output below starts at
      // results[1]. The order of the addBatch calls fixes the indexes read there.
      s = c.createStatement();
      //update max_deleted token
      addBatch(s, updateTokenSql.toString());
      //delete metadata records
      addBatch(s,
          "delete m from metadata m, metadata_garbage mg where m.id=mg.id and m.cid=mg.cid");
      addBatch(s,
          "delete ma from metadata_attributes ma, metadata_garbage mg where ma.id=mg.id and ma.cid=mg.cid");
      addBatch(s,
          "delete md from metadata_dependencies md, metadata_garbage mg where md.id=mg.id and md.cid=mg.cid");
      addBatch(s,
          "delete mdt from metadata_datatype mdt, metadata_garbage mg where mdt.id=mg.id and mdt.cid=mg.cid");
      // delete metadata resource and group privileges
      addBatch(s,
          "delete p from security_privileges p, metadata_garbage mg where p.resource_id=mg.id and p.resource_cid=mg.cid");
      // Removes privileges held by members whose garbage version is marked deleted. It must run
      // before the security_members delete below, because it finds those members by joining the
      // very rows that delete removes.
      addBatch(s,
          "delete from security_privileges where member_id in (select * from (select mg.id from security_members m, security_members_garbage mg where mg.id = m.id and mg.cid = m.cid and m.deleted = 1) x )");
      // delete security members and membership records
      addBatch(s,
          "delete m from security_members m, security_members_garbage mg where m.id=mg.id and m.cid=mg.cid");
      addBatch(s,
          "delete m from security_group_members m, security_group_members_garbage mg where m.group_id=mg.group_id and m.member_id=mg.member_id and m.cid=mg.cid");
      // delete commit history
      addBatch(s,
          "delete mc from metadata_commits mc where mc.cid not in (select * from (select distinct cid from metadata) x )");
      // Statements run in the order added. The commit history delete comes last, so it sees
      // metadata after the garbage versions are gone and drops every commit whose cid no longer
      // appears in any metadata row.
      int[] results = executeBatch(s);
      // Called after the batch has run and before the commit.
      resetMaxDeletedCid();
      if (logger.isDebug()) {
        logger.debug("deleteGarbage " + results[1] + " metadata.");
        logger.debug("deleteGarbage " + results[2] + " attributes.");
        logger.debug("deleteGarbage " + results[3] + " dependencies.");
        logger.debug("deleteGarbage " + results[4] + " datatypes.");
        logger.debug("deleteGarbage " + results[5] + " privileges.");
        logger.debug("deleteGarbage " + results[6] + " privileges.");
        logger.debug("deleteGarbage " + results[7] + " members.");
        logger.debug("deleteGarbage " + results[8] + " group membership records.");
        logger.debug("deleteGarbage " + results[9] + " commit records.");
      }
      // The deletions are committed before the garbage tables are emptied, so they stay in place
      // even if the emptying step fails.
      c.commit();

      // TRUNCATE is tried first. The catch below handles the refusal MySQL reports when tables are
      // locked or a transaction is active.
      try {
        addBatch(s, "truncate metadata_garbage");
        addBatch(s, "truncate security_members_garbage");
        addBatch(s, "truncate security_group_members_garbage");
        results = executeBatch(s);
        if (logger.isDebug()) {
          logger.debug("deleteGarbage truncate metadata_garbage returned: " + results[0]);
          logger.debug("deleteGarbage truncate security_members_garbage returned: " + results[1]);
          logger.debug("deleteGarbage truncate security_group_members_garbage returned: " + results[2]);
        }
        c.commit();
      }
      catch (SQLException e) {
        String msg = e.getMessage();
        // Only this specific refusal falls back to DELETE, which empties the same three tables and
        // is then committed. Any other error is rethrown and wrapped by the outer catch.
        if (msg != null && msg.indexOf("Can't execute the given command because you have active locked tables or an active transaction") != -1) {
          if (logger.isDebug()) logger.debug("Could not truncate one or more GC tables.", e);
          addBatch(s, "delete from metadata_garbage");
          addBatch(s, "delete from security_members_garbage");
          addBatch(s, "delete from security_group_members_garbage");
          results = executeBatch(s);
          if (logger.isDebug()) {
            logger.debug("deleteGarbage delete from metadata_garbage returned: " + results[0]);
            logger.debug("deleteGarbage delete from security_members_garbage returned: " + results[1]);
            logger.debug("deleteGarbage delete from security_group_members_garbage returned: " + results[2]);
          }
          c.commit();
        }
        else {
          throw e;
        }
      }
      // Set only after both phases. If the emptying phase throws, the flag stays true even though
      // the deletions were already committed.
      rollback = false;
    }
    catch (PoolException e) {
      throw new RepositoryException(e);
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeResultSet(r);
      closeStatement(s);
      closeStatement(ps);
      closeConnection(c, rollback);
    }
  }


  /*************************************************************************
   *
   * Repository maintenance methods
   *
   ************************************************************************/

  /**
   * See abstract description in Repository class.
   */
  protected void repair() {
    // With debug logging on, the debug call replaces the info message, so only one of the two is
    // written.
    if (logger.isDebug()) logger.debug("repair()");
    else logger.info("Performing mysql repository repair...");
    Connection c = null;
    Statement s = null;
    ResultSet r = null;
    boolean rollback = true;
    try {
      c = pool.checkOut(null);
      s = c.createStatement();
      // optimize uses the same eleven tables; a new table must be added to both lists to be
      // maintained.
      String[] tableNames = {"metadata", "metadata_attributes", "metadata_commits", "metadata_datatype", "metadata_dependencies", "metadata_garbage", "security_group_members", "security_group_members_garbage", "security_members",
          "security_members_garbage", "security_privileges"};
      for (int i = 0; i < tableNames.length; i++) {
        // REPAIR TABLE returns rows of table, operation, message type and message text; columns 1,
        // 3 and 4 are logged.
        r = executeQuery(s, "repair table " + tableNames[i]);
        // next() is evaluated before isDebug(), so with debug off the loop reads one row and
        // stops.
        while (r.next() && logger.isDebug()) {
          logger.debug("repair " + r.getString(1) + " " + r.getString(3) + " " + r.getString(4));
        }
      }
      c.commit();
      rollback = false;
    }
    catch (PoolException e) {
      throw new RepositoryException(e);
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeStatement(s);
      closeConnection(c, rollback);
      // Logged in finally, so it also appears after a failed repair.
      logger.info("Finished mysql repository repair operation.");
    }
  }


  /**
   * See abstract description in Repository class.
   */
  protected void optimize() {
    if (logger.isDebug()) logger.debug("optimize()");
    Connection c = null;
    Statement s = null;
    ResultSet r = null;
    boolean rollback = true;
    try {
      c = pool.checkOut(null);
      s = c.createStatement();
      String[] tableNames = {"metadata", "metadata_attributes", "metadata_commits", "metadata_datatype", "metadata_dependencies", "metadata_garbage", "security_group_members", "security_group_members_garbage", "security_members",
          "security_members_garbage", "security_privileges"};
      for (int i = 0; i < tableNames.length; i++) {
        // OPTIMIZE TABLE reports in the same column layout as REPAIR TABLE, so the same three
        // columns are logged.
        r = executeQuery(s, "optimize table " + tableNames[i]);
        while (r.next() && logger.isDebug()) {
          logger.debug("optimize " + r.getString(1) + " " + r.getString(3) + " " + r.getString(4));
        }
      }
      c.commit();
      rollback = false;
    }
    catch (PoolException e) {
      throw new RepositoryException(e);
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeStatement(s);
      closeConnection(c, rollback);
    }
  }


  /*************************************************************************
   *
   * Dependency management methods
   *
   ************************************************************************/

  /**
   * See abstract description in Repository class.
   */
  public Set fetchDependents(String path, short type, int referenceCid) {
    if (logger.isDebug()) logger.debug("fetchDependents(path='" + path + "', type=" + type + ", referenceCid=" + referenceCid + ")");
    Connection c = null;
    PreparedStatement s = null;
    ResultSet r = null;
    try {
      // Returns each distinct (id, signature) pair recorded for the path and type at or before
      // referenceCid; rows from later commits are excluded.
      String sql = "select distinct id, signature from metadata_dependencies where path=? and type=? and cid<=?";
      c = pool.checkOut(null);
      s = c.prepareStatement(sql);
      s.setString(1, path);
      s.setShort(2, type);
      s.setInt(3, referenceCid);
      r = executeQuery(s, sql);
      HashSet deps = new HashSet();
      while (r.next()) {
        // A NULL signature gives a Dependent with a null DataType; otherwise the bytes are decoded
        // using the shared dataTypeCache.
        byte[] bytes = r.getBytes(2);
        DataType datatype = null;
        if (bytes != null) {
          datatype = BinaryDataTypeCoder.decode(bytes, dataTypeCache);
        }
        deps.add(new Dependent(r.getInt(1), datatype, path, type));
      }
      return deps;
    }
    catch (IOException e) {
      throw new RepositoryException(e);
    }
    catch (PoolException e) {
      throw new RepositoryException(e);
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeResultSet(r);
      closeStatement(s);
      // The method only reads, so the connection is closed with rollback false.
      closeConnection(c, false);
    }
  }


  /*************************************************************************
   *
   * Event log methods
   *
   ************************************************************************/

  /**
   * See abstract description in Repository class.
   */
  public List getEventEntries(int maxEvents, long minTime, int typeId) {
    if (logger.isDebug()) logger.debug("getEventEntries(maxEvents=" + maxEvents + ",minTime=" + minTime + ",typeId=" + typeId + ")");
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
      c = pool.checkOut(null);
      // build the SQL query statement
      StringBuffer sql = new StringBuffer();
      sql.append("select id,severity,typeid,status,parentid,");
      sql.append("description,time,userid,attributes,snmpid ");
      sql.append("from event_log");
      // Records whether WHERE was already written, so the type filter is either joined with AND or
      // opens the clause itself.
      boolean hasWhere = false;
      // -1 in any of the three arguments turns off that filter or the limit.
      if (minTime != -1) {
        sql.append(" where time >= ?");
        hasWhere = true;
      }
      if (typeId != -1) {
        sql.append(hasWhere ? " and" : " where");
        hasWhere = true;
        // Only minTime is bound as a parameter. typeId and maxEvents are int values written into
        // the text, so when a parameter exists it is at index 1.
        sql.append(" typeid = " + typeId);
      }
      // Example: maxEvents 20, minTime -1 and typeId 5 give 'select ... from event_log where
      // typeid = 5 order by id desc limit 20', the 20 highest ids of that type.
      sql.append(" order by id desc");
      if (maxEvents != -1) {
        sql.append(" limit " + maxEvents);
      }
      if (logger.isDebug()) logger.debug(sql);
      // prepare and execute statement in order to make a nice list
      ps = c.prepareStatement(sql.toString());
      if (minTime != -1) {
        // minTime is in milliseconds since the epoch, the unit java.sql.Timestamp takes.
        ps.setTimestamp(1, new Timestamp(minTime));
      }
      r = executeQuery(ps, sql.toString());
      List entries = new ArrayList();
      while (r.next()) {
        EventEntry entry = new EventEntry();
        entry.setEventId(r.getLong(1));
        entry.setSeverity(r.getString(2));
        entry.setTypeId(r.getInt(3));
        entry.setStatus(r.getString(4));
        entry.setParentId(r.getLong(5));
        entry.setDescription(r.getString(6));
        // The stored time is converted back to epoch milliseconds, the same unit as the minTime
        // argument.
        entry.setTime(r.getTimestamp(7).getTime());
        entry.setUserId(r.getInt(8));
        entry.setAttributesFromInternalProperties(r.getString(9));
        entry.setSnmpId(r.getInt(10));
        entries.add(entry);
      }
      return entries;
    }
    catch (PoolException e) {
      throw new RepositoryException(e);
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeResultSet(r);
      closeStatement(ps);
      closeConnection(c, false);
    }
  }


  /**
   * See abstract description in Repository class.
   */
  public void purgeEventEntries(int maxEntries) {
    if (logger.isDebug()) logger.debug("purgeEventEntries(maxEntries=" + maxEntries + ")");
    Connection c = null;
    Statement s = null;
    ResultSet r = null;
    boolean rollback = true;
    try {
      c = pool.checkOut(null);
      // first see how many entries there are
      s = c.createStatement();
      String sql = "select count(*) from event_log";
      if (logger.isDebug()) logger.debug(sql);
      r = executeQuery(s, sql);
      // Returning here skips the commit, but nothing has been written yet.
      if (!r.next()) return;
      int numEntries = r.getInt(1);
      // At or below the limit nothing is deleted.
      if (numEntries <= maxEntries) return;
      // delete entries if the current count is over the maximum
      sql = "delete from event_log order by id limit " + (numEntries - maxEntries);
      if (logger.isDebug()) logger.debug(sql);
      executeUpdate(s, sql);
      c.commit();
      rollback = false;
    }
    catch (PoolException e) {
      throw new RepositoryException(e);
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeResultSet(r);
      closeStatement(s);
      closeConnection(c, rollback);
    }
  }

  /**
   * See abstract description in Repository class.
   */
  protected int getBatchSize(int batchSizeKey) {
    // Keys 1 to 6 get fixed MySQL sizes; for example key 4 gives 1000 and key 3 gives 50. Any
    // other key falls through to the base class value.
    switch(batchSizeKey) {
      case 1:
        return 100;
      case 2:
        return 500;
      case 3:
        return 50;
      case 4:
        return 1000;
      case 5:
        return 500;
      case 6:
        return 500;
    }
    return super.getBatchSize(batchSizeKey);
  }
  
  /**
   * See abstract description in Repository class.
   */
  
  protected void performDatabaseUpgrade(int newVersion) 

  {
    // Version 25 needs no schema change here.
    if (newVersion == 25) {
      return;
    }
    // Version 26 adds a locked flag to security_members, access and reset timestamps to
    // system_users, and a system_access_fail table with two indexes.
    if (newVersion == 26) {
      Connection c = null;
      Statement  s = null;
      boolean rollback = true;

      // MySQL commits each ALTER, DROP and CREATE TABLE or INDEX statement implicitly, so steps
      // already run stay applied if a later one throws.
      try {
        c = pool.checkOut(null);
        s = c.createStatement();
        String sql = "alter table security_members\n" +
                     "add column locked BOOL DEFAULT FALSE";
        executeUpdate(s, sql);
        
        sql =  "alter table system_users add (access_timestamp     bigint NOT NULL DEFAULT 0,\n" +
               "reset_timestamp     bigint NOT NULL DEFAULT 0\n"+
               ")";
       
        executeUpdate(s, sql);

        // Dropping first means a table left by an earlier attempt is recreated with this
        // definition.
        sql = "drop table if exists system_access_fail";
        executeUpdate(s, sql); 
        
        sql = "CREATE TABLE IF NOT EXISTS system_access_fail (\n" +
               "  user_id              INT NOT NULL,            \n" +
               "  athn_fail_timestamp  bigint NOT NULL DEFAULT 0\n" +
               ") TYPE = MyISAM CHARACTER SET utf8 COLLATE utf8_general_ci";
        
        executeUpdate(s, sql);
        
        sql = "CREATE INDEX system_access_fail_user_index ON system_access_fail(user_id)";
        executeUpdate(s, sql);

        sql = "CREATE INDEX system_access_fail_userts_index ON system_access_fail(user_id,athn_fail_timestamp)";
        executeUpdate(s, sql);

        c.commit();
        rollback = false;
      }
      catch (PoolException e) {
        throw new RepositoryException(e);
      }
      catch (SQLException e) {
        throw new RepositoryException(e);
      }
      finally {
        closeStatement(s);
        closeConnection(c, rollback);
      }
        
      return;
    }
    // Reached only for versions other than 25 and 26. Any version at or below 26, for example 24,
    // logs a message and ends the JVM with status -1; versions above 26 return without change.
    if (newVersion <= 26) {
      logger.log("The repository schema has changed. You must to an 'ant database' or 'repo_util -dropSchema'");
      System.exit(-1);
    }
  }
  
  /**
   * Rollback the upgrade made to the repository schema.
   * 
   * @return the old version of the schema to drop down to.
   */
  
  protected int performDatabaseRollback() {
    Connection c = null;
    Statement s = null;
    boolean rollback = true;

    try {
      c = pool.checkOut(null);
      s = c.createStatement();
      // Reverses each change made for version 26, in the order they were added.
      String sql = "alter table security_members\n" + "drop column locked";
      executeUpdate(s, sql);

      sql = "alter table system_users drop access_timestamp, drop reset_timestamp";
      executeUpdate(s, sql);


      // The indexes are dropped explicitly before the table that holds them is dropped.
      sql = "drop index system_access_fail_user_index ON system_access_fail";
      executeUpdate(s, sql);

      sql = "drop index system_access_fail_userts_index ON system_access_fail";
      executeUpdate(s, sql);

      sql = "drop table system_access_fail";
      executeUpdate(s, sql);

      c.commit();
      rollback = false;
      return 24;
    }
    catch (PoolException e) {
      throw new RepositoryException(e);
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeStatement(s);
      closeConnection(c, rollback);
    }
  }

  /**
   * See abstract description in Repository class.
   */
  public void getDiagnosticInfo(PrintWriter out) {
    // The base class output comes first, and the MySQL sections are appended to the same writer.
    super.getDiagnosticInfo(out);
    Connection c = null;
    Statement s = null;
    ResultSet r = null;
    try {
      c = pool.checkOut(null);
      s = c.createStatement();
      out.println("MySQL server configuration:");
      out.println();
      // SHOW VARIABLES returns name and value columns, printed as one 'name: value' line each.
      String sql = "show variables";
      r = executeQuery(s, sql);
      while (r.next()) {
        String name = r.getString(1);
        String value = r.getString(2);
        out.println(name + ": " + value);
      }
      out.println();
      out.println("MySQL table status:");
      out.println();
      sql = "show table status";
      r = executeQuery(s, sql);
      // Formatting of the table status rows is left to systemTableToString.
      systemTableToString(r, out);
      out.println();
    }
    catch (PoolException e) {
      throw new RepositoryException(e);
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeStatement(s);
      closeConnection(c, false);
    }
  }

  /**
   * Add the rights column to the security_members table.
   */
  void upgradeAddRightsToMember() {
    Connection c = null;
    Statement s = null;
    ResultSet r = null;
    boolean rollback = true;

    try {
      c = pool.checkOut(null);
      s = c.createStatement();
      // ADD rights INT sets no default, so existing rows get NULL in the new column.
      String sql = "ALTER TABLE security_members ADD rights INT;";
        executeUpdate(s, sql);

      c.commit();
      rollback = false;
    }
    catch (PoolException e) {
      throw new RepositoryException(e);
    }
    catch (SQLException e) {
      throw new RepositoryException(e);
    }
    finally {
      closeStatement(s);
      closeConnection(c, rollback);
    }

}


  /**
   * Return the sql for the getResourceByPattern call to the repository.
   * If boolean is turned on the query is made to be case
   * insenstive.
   *
   * @param ignoreCase force a case insenstive query to the server.
   * @param maxResults limit the the number of objects returned to the given number.
   * @param escapeStr  the characater used for escape.
   * @param checkPrivileges should the privileges be check when running the query
   * @param groupIds comma separated ids of the members whose privileges are checked
   *
   * @return the sql for the getResourceByPattern.
   */
  protected String getSqlForGetResourceByPattern(boolean ignoreCase, int maxResults, String escapeStr, boolean checkPrivileges, String groupIds) {
    // LIKE BINARY compares bytes and so is case-sensitive. Plain LIKE follows the column's
    // collation, which the ignoreCase path depends on.
    String likeClause = null;
    if (ignoreCase){
      likeClause="m.name LIKE ? ";
    }
    else{
      likeClause="m.name LIKE BINARY ? ";
    }

    // Bind order: 1 is the name pattern, 2 the cid limit, and with checkPrivileges a 3rd cid for
    // the privilege subquery. Each id appears once with its highest cid at or below the limit, and
    // ids with a deleted version at any cid are left out. With checkPrivileges, a resource passes
    // when its newest privilege cid at or below the limit has a row for one of groupIds with
    // privilege above 0. groupIds is inserted verbatim and must be a non-empty comma separated
    // list.
    String sqlFormat =
      "SELECT m.id, MAX(m.cid), m.name \n" +
      "FROM metadata m\n" +
      "WHERE " + likeClause + "\n" +
      "AND m.cid <= ? \n" +
      "AND m.id NOT IN (SELECT id FROM metadata WHERE deleted = 1) \n" +
      "AND m.type IN (" + 1 + ", " + 8 + ", " +
      10 + ", " + 9 + ", " + 20 +
      ", " + 3 + ", " + 2 + ", " +
      "%s" +  // optional extra resource type
      4 + ", " + 12 + ")\n" +
    (checkPrivileges ?
      "AND (     EXISTS ( \n" +
      "             SELECT 1 \n" +
      "             FROM security_privileges p \n" +
      "             WHERE p.resource_id = m.id \n" +
      "             AND p.cid = (SELECT MAX(p2.cid) FROM security_privileges p2 WHERE p2.resource_id = m.id AND p2.cid <= ?) \n" +
      "             AND p.member_id IN ("+groupIds+") \n" +
      "             AND p.privilege > 0)) \n"
      : ""
    ) +
    "GROUP BY m.id";

    // create the sql statement
    String sql;
    // The %s slot sits just before '4, 12', so the extra type carries its own trailing comma. With
    // a valid discovery server the list reads '1, 8, 10, 9, 20, 3, 2, 19, 4, 12'; otherwise it
    // reads '1, 8, 10, 9, 20, 3, 2, 4, 12'. String.format would treat any other % added to the
    // text as a format directive.
    if (((LicenseManager)LicenseManager.Provider.getInstance()).isDiscoveryServerValid()) {
      sql = String.format(sqlFormat, "19, ");
    }
    else {
      sql = String.format(sqlFormat, "");
    }
    // Zero or a negative maxResults leaves the result unlimited.
    if (maxResults > 0) {
      sql += "\nLIMIT " + new Integer(maxResults);
    }
    return sql;
  }


  /**
   * Reports that MySQL can compress BLOBs in SQL, using the two function getters below.
   */
  protected boolean supportsBlobCompressionFunction() {
    return true;
  }


  /**
   * Returns the name of a compression function we could use in SQL to compress a BLOB
   *
   * @return name of a compression function
   */
  protected String getBlobCompressFunction() {
    // Returns only the function name, unlike the uncompress getter, which returns the whole call
    // wrapped around the given column.
    return "compress";
  }


  /**
   * Returns the name of an uncompression function we could use in SQL to uncompress a BLOB
   *
   * @return name of an uncompression function
   */
  protected String getBlobUncompressFunction(String columnName) {
    // Example: column 'data' gives 'uncompress(data)'; the name is inserted verbatim.
    return "uncompress(" + columnName + ")";
  }

}
