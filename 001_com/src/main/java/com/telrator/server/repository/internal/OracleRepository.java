/*
 * Implements the Oracle flavour of the JDBC repository: schema detection, garbage collection of
 * superseded rows, bulk inserts into the transaction and event logs, BLOB handling, diagnostics,
 * resource pattern search and the version 25/26 schema upgrade and its rollback. Each public or
 * overridden operation checks a connection out of the inherited pool, does its work, and hands the
 * connection back through closeConnection with a rollback flag. The flag stays true until the last
 * commit succeeds. Any PoolException or SQLException is rethrown as a RepositoryException.
 * VARCHAR-bound text goes through trimVarcharData, so it never exceeds 4000 bytes in the default
 * charset.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.logging.Logger;
import com.telrator.common.pool.PoolException;
import com.telrator.server.event.EventEntry;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.TransactionLogEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

public class OracleRepository extends JdbcRepository
{
   private static final Logger logger = Logger.getLogger(OracleRepository.class);

   public OracleRepository()
   {
      super();
   }

   @Override
   public boolean schemaExists()
   {
      if (logger.isDebug()) logger.debug("schemaExists()");

      Connection c = null;
      ResultSet r = null;

      try
      {
         c = pool.checkOut(null);
         DatabaseMetaData metaData = c.getMetaData();

         String catalogName = null;
         // Oracle keeps unquoted identifiers in upper case, so the configured schema name is
         // upper-cased to match the catalog; when no schema is configured the null pattern means
         // tables in any schema are considered.
         String schemaName = (String) RepositoryManager.Provider.getInstance().getProperty(RepositoryManager.PROP_DATABASE_SCHEMA_NAME);
         if (schemaName != null) schemaName = schemaName.toUpperCase();
         r = metaData.getTables(catalogName, schemaName, "METADATA_VERSION", null);
         // The schema counts as present as soon as one METADATA_VERSION table is reported; no
         // column or version check is made here.
         boolean result = r.next();
         if (logger.isDebug()) logger.debug("schemaExists returned " + result);
         return result;
      }
      catch (Exception e)
      {
         throw new RepositoryException(e);
      }
      finally
      {
         closeResultSet(r);
         // Only metadata is read, so the connection is returned with rollback false.
         closeConnection(c, false);
      }
   }

   @Override
   protected void cleanupGarbage()
   {
      if (logger.isDebug()) logger.debug("cleanupGarbage()");

      Connection c = null;
      Statement s = null;
      ResultSet r = null;
      boolean rollback = true;

      try
      {
         c = pool.checkOut(null);
         s = c.createStatement();

         // empty the recyclebin
         executeUpdate(s, "purge recyclebin");

         // In Oracle, truncate (like purge) is DDL and commits on its own, so these statements
         // need no explicit commit.
         executeUpdate(s, "truncate table metadata_garbage");
         executeUpdate(s, "truncate table security_members_garbage");
         executeUpdate(s, "truncate table security_group_members_garbage");

         rollback = false;
      }
      catch (PoolException e)
      {
         throw new RepositoryException(e);
      }
      catch (SQLException e)
      {
         throw new RepositoryException(e);
      }
      finally
      {
         closeResultSet(r);
         closeStatement(s);
         closeConnection(c, rollback);
      }
   }

   @Override
   protected void deleteGarbage()
   {
      if (logger.isDebug()) logger.debug("deleteGarbage()");

      Connection c = null;
      Statement s = null;
      int count;

      // Raises max_deleted_cid.cid to the largest cid in any of the three garbage tables;
      // including max_deleted_cid itself in the UNION means the stored value never goes down, and
      // MAX ignores empty tables.
      StringBuffer updateTokenSql = new StringBuffer();
      updateTokenSql.append("UPDATE max_deleted_cid SET cid =\n");
      updateTokenSql.append("(SELECT MAX(max_deleted) FROM\n");
      updateTokenSql.append("(SELECT mg.cid max_deleted FROM metadata_garbage mg\n");
      updateTokenSql.append("UNION ALL\n");
      updateTokenSql.append("SELECT gmg.cid max_deleted FROM security_group_members_garbage gmg\n");
      updateTokenSql.append("UNION ALL\n");
      updateTokenSql.append("SELECT meg.cid max_deleted FROM security_members_garbage meg\n");
      updateTokenSql.append("UNION ALL\n");
      updateTokenSql.append("SELECT ma.cid max_deleted FROM max_deleted_cid ma");
      updateTokenSql.append(") cm)");

      try
      {
         c = pool.checkOut(null);
         s = c.createStatement();

         executeUpdate(s, updateTokenSql.toString());
         // The token is updated and reset before any rows are deleted, while the garbage tables
         // still hold every cid being removed.
         resetMaxDeletedCid();

         // delete rows from metadata
         int numObjects = 0;
         int numAttributes = 0;
         int numDependencies = 0;
         int numPrivileges = 0;
         int numMembers = 0;
         int numMemberships = 0;
         int numCommits = 0;
         int numDataTypes = 0;

         // rows are deleted in chunks, committing after each chunk
         count = 1;
         // Each delete is committed separately, so each transaction holds at most 999 rows; for
         // example 2500 matching rows take deletes of 999, 999, 502 and then 0, which ends the
         // loop.
         while (count != 0)
         {
            // The rownum < 1000 filter caps each statement at 999 rows.
            count = executeUpdate(s, "delete from (select 1 from metadata m join metadata_garbage g on m.id=g.id and m.cid=g.cid) where rownum < 1000");
            c.commit();
            numObjects += count;
         }
         
         // delete rows from metadata_attributes
         count = 1;
         while (count != 0)
         {
            count = executeUpdate(s, "delete from (select 1 from metadata_attributes m join metadata_garbage g on m.id=g.id and m.cid=g.cid) where rownum < 1000");
            c.commit();
            numAttributes += count;
         }
         
         // delete rows from metadata_dependencies
         count = 1;
         while (count != 0)
         {
            count = executeUpdate(s, "delete from (select 1 from metadata_dependencies m join metadata_garbage g on m.id=g.id and m.cid=g.cid) where rownum < 1000");
            c.commit();
            numDependencies += count;
         }
         
         // delete rows from metadata_datatype
         count = 1;
         while (count != 0)
         {
            count = executeUpdate(s, "delete from (select 1 from metadata_datatype m join metadata_garbage g on m.id=g.id and m.cid=g.cid) where rownum < 1000");
            c.commit();
            numDataTypes += count;
         }

         // delete rows from security_privileges
         count = 1;
         while (count != 0)
         {
            count = executeUpdate(s, "delete from (select 1 from security_privileges p join metadata_garbage g on p.resource_id=g.id and p.resource_cid=g.cid) where rownum < 1000");
            c.commit();
            numPrivileges += count;
         }

         // Privileges granted to deleted members are removed while those members still exist,
         // because this subquery joins against security_members rows that the next loop deletes.
         count = 1;
         while (count != 0)
         {
            count = executeUpdate(s, "delete from (select 1 from security_privileges p where member_id in (select mg.id from security_members m, security_members_garbage mg where mg.id = m.id and mg.cid = m.cid and m.deleted = 1)) where rownum < 1000");
            c.commit();
            numPrivileges += count;
         }

         // delete rows from security_members
         count = 1;
         while (count != 0)
         {
            count = executeUpdate(s, "delete from (select 1 from security_members m join security_members_garbage g on m.id=g.id and m.cid=g.cid) where rownum < 1000");
            c.commit();
            numMembers += count;
         }

         // delete rows from security_group_members
         count = 1;
         while (count != 0)
         {
            count = executeUpdate(s, "delete from (select 1 from security_group_members m join security_group_members_garbage g on m.group_id=g.group_id and m.member_id=g.member_id and m.cid=g.cid) where rownum < 1000");
            c.commit();
            numMemberships += count;
         }

         // delete metadata_commit orphans
         count = 1;
         // Commit records are deleted only after the metadata deletes, because a commit counts as
         // an orphan once no remaining metadata row carries its cid.
         while (count != 0)
         {
            count = executeUpdate(s, "delete from (select 1 from metadata_commits m where m.cid not in (select distinct cid from metadata)) where rownum < 1000");
            c.commit();
            numCommits += count;
         }

         // The garbage tables are emptied last, because every delete above joins against them.
         executeUpdate(s, "truncate table metadata_garbage");
         c.commit();
         executeUpdate(s, "truncate table security_members_garbage");
         c.commit();
         executeUpdate(s, "truncate table security_group_members_garbage");
         c.commit();

         if (logger.isDebug())
         {
            logger.debug("deleteGarbage " + numObjects + " objects.");
            logger.debug("deleteGarbage " + numDataTypes + " datat ypes.");
            logger.debug("deleteGarbage " + numAttributes + " attributes.");
            logger.debug("deleteGarbage " + numDependencies + " dependencies.");
            logger.debug("deleteGarbage " + numPrivileges + " privileges.");
            logger.debug("deleteGarbage " + numMembers + " members.");
            logger.debug("deleteGarbage " + numMemberships + " group membership records.");
            logger.debug("deleteGarbage " + numCommits + " commit records.");
         }
      }
      catch (PoolException e)
      {
         throw new RepositoryException(e);
      }
      catch (SQLException e)
      {
         throw new RepositoryException(e);
      }
      finally
      {
         closeStatement(s);
         // Every chunk has already been committed, so passing true here only affects work left
         // uncommitted if an exception escapes.
         closeConnection(c, true);
      }
   }

   @Override
   public void insertTransactionLogEntries(List entries)
   {
      Connection c = null;
      PreparedStatement s = null;
      boolean rollback = true;

      try
      {
         if (logger.isDebug()) logger.debug("writeTransactionLogEntries(entries)");

         String sql = "insert into transaction_log (type,serial,timestamp,txnid,userid,workunitid,data) values (?,?,?,?,?,?,?)";

         c = pool.checkOut(null);
         for (Iterator entriesIt = entries.iterator(); entriesIt.hasNext();)
         {
            TransactionLogEntry entry = (TransactionLogEntry) entriesIt.next();
            // A fresh statement is prepared and closed for each entry, so no statement outlives
            // its row; the finally block covers a statement left open by a failure.
            s = c.prepareStatement(sql);
            s.setShort(1, entry.type);
            s.setLong(2, entry.serial);
            // The timestamp column gets the current wall-clock time at insert, in milliseconds,
            // not a value carried by the entry.
            s.setLong(3, System.currentTimeMillis());
            s.setLong(4, entry.txnid);
            s.setInt(5, entry.userid);
            s.setObject(6, entry.workunitid, Types.BIGINT);
            setBinaryParameter(s, 7, entry.data);
            execute(s);
            closeStatement(s);
         }
         // All entries are committed together, so a failure on any entry leaves rollback true and
         // none of them are kept.
         c.commit();
         rollback = false;
      }
      catch (PoolException e)
      {
         throw new RepositoryException(e);
      }
      catch (SQLException e)
      {
         throw new RepositoryException(e);
      }
      finally
      {
         closeStatement(s);
         closeConnection(c, rollback);
      }
   }

   @Override
   public void insertEventEntries(List entries)
   {
      Connection c = null;
      PreparedStatement s = null;
      boolean rollback = true;

      try
      {
         if (logger.isDebug()) logger.debug("insertEventEntries(eventEntries)");

         // No column list is given, so the ten parameters must follow the physical column order of
         // event_log.
         String sql = "insert into event_log values (?,?,?,?,?,?,?,?,?,?)";
         c = pool.checkOut(null);
         s = c.prepareStatement(sql);
         int batchSize = 0;

         for (Iterator entriesIt = entries.iterator(); entriesIt.hasNext();)
         {
            EventEntry entry = (EventEntry) entriesIt.next();
            s.setLong(1, entry.getEventId());
            s.setString(2, entry.getSeverity());
            s.setInt(3, entry.getTypeId());
            s.setString(4, entry.getStatus());
            s.setLong(5, entry.getParentId());
            // Description and attribute text are cut to at most 4000 bytes before binding.
            s.setString(6, trimVarcharData(entry.getDescription()));
            s.setTimestamp(7, new java.sql.Timestamp(entry.getTime()));
            s.setInt(8, entry.getUserId());
            // Entries without attribute keys store NULL rather than an attribute string.
            if (entry.getAttributeKeys() != null)
               s.setString(9, trimVarcharData(entry.getAttributesInternalString()));
            else
               s.setString(9, null);
            s.setInt(10, entry.getSnmpId());

            addBatch(s);
            ++batchSize;
            // Example: with a batch size of 100 and 250 entries, batches run after entries 100 and
            // 200, and the last 50 run after the loop. If getBatchSize(2) is zero or negative, the
            // counter never matches, so everything runs in the one call after the loop.
            if (batchSize == getBatchSize(2))
            {
               executeBatch(s);
               batchSize = 0;
            }
         }
         // Flushes the partial batch left over after the last full one; skipping this would drop
         // those rows.
         if (batchSize > 0) executeBatch(s);
         
         c.commit();
         rollback = false;
      }
      catch (PoolException e)
      {
         throw new RepositoryException(e);
      }
      catch (SQLException e)
      {
         throw new RepositoryException(e);
      }
      finally
      {
         closeStatement(s);
         closeConnection(c, rollback);
      }
   }
   
   @Override
   protected void setBinaryParameter(PreparedStatement ps, int pos, byte[] bytes) throws SQLException
   {
      // The Blob is created on the statement's own connection and filled from JDBC position 1,
      // which is the first byte.
      Blob blob = ps.getConnection().createBlob();
      blob.setBytes(1, bytes);
      ps.setBlob(pos, blob);
   }

   @Override
   protected byte[] getBinaryColumn(ResultSet r, int col) throws SQLException
   {
      // Both a SQL NULL column and a blob without a stream yield null instead of an empty array.
      Blob blob = r.getBlob(col);
      if (blob == null) return null;

      InputStream is = blob.getBinaryStream();
      if (is == null) return null;

      try
      {
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         byte[] buf = new byte[1024];
         int len = 0;
         // The column is copied in 1 KB chunks until read returns -1 at end of stream.
         while ((len = is.read(buf)) > 0)
            os.write(buf, 0, len);

         return os.toByteArray();
      }
      catch (IOException e)
      {
         // The IOException is kept as the cause, so callers only deal with SQLException.
         throw (SQLException) new SQLException("IO Error reading binary column").initCause(e);
      }
      finally
      {
         if (is != null)
         {
            try
            {
               is.close();
            }
            catch (IOException e)
            {
               // A failure to close the stream is only logged and does not hide the bytes already
               // read or an earlier exception.
               logger.debug(e);
            }
         }
      }
   }

   @Override
   protected String getSystemTableAnnotation(String annotation)
   {
      return trimVarcharData(annotation);
   }
   
   /**
    * Returns null for null input and leaves strings of at most 4000 bytes unchanged. Byte length
    * is measured with the platform default charset.
    */
   protected String trimVarcharData(String data)
   {
      if (data != null)
      {
         byte[] bytes = data.getBytes();
         if (bytes.length > 4000)
         {
            // Decoding the first 4000 bytes gives a first guess at the character cut. The loop
            // then steps back until the prefix encodes to 4000 bytes or fewer and does not end on
            // a high surrogate, so no surrogate pair is split. Under UTF-8, 3000 two-byte
            // characters (6000 bytes) decode to a guess of 2000, whose prefix is exactly 4000
            // bytes, so 2000 characters are kept.
            int end = Math.min(data.length(), new String(bytes, 0, 4000).length());
            while (end > 0 && (data.substring(0, end).getBytes().length > 4000 || Character.isHighSurrogate(data.charAt(end - 1)))) --end;
            data = data.substring(0, end);
         }
         return data;
      }
      return null;
   }
   
   /**
    * Takes the caller's count of rows already pending in ps and returns the new count, which the
    * caller must pass back next time. Example: with getBatchSize(1) equal to 50 and 49 passed in,
    * the row is added, the batch runs, and 0 is returned. Rows still pending afterwards are not
    * executed here.
    */
   protected int executeWithBatch(PreparedStatement ps, int batchSize) throws SQLException
   {
      addBatch(ps);
      ++batchSize;
      if (batchSize == getBatchSize(1))
      {
         batchSize = 0;
         executeBatch(ps);
      }
      return batchSize;
   }
   
   /**
    * The statement is closed right after it runs, so it cannot be reused.
    */
   protected void executeWithoutBatch(PreparedStatement ps) throws SQLException
   {
      execute(ps);
      closeStatement(ps);
   }

   @Override
   public void getDiagnosticInfo(PrintWriter out)
   {
      super.getDiagnosticInfo(out);

      Connection c = null;
      Statement s = null;
      ResultSet r = null;
      String sql = null;

      try
      {
         c = pool.checkOut(null);
         s = c.createStatement();

         out.println();
         // A failure anywhere in the server configuration section is swallowed, so the tablespace,
         // segment and free-space reports are still produced.
         try
         {
            sql = "select * from V$PARAMETER2";
            r = executeQuery(s, sql);
            out.println("Oracle server configuration:");
            out.println();
            systemTableToString(r, out);
            out.println();
         }
         catch(SQLException ignore) {}
         
         sql = "select * from USER_TABLESPACES";
         r = executeQuery(s, sql);
         out.println("Oracle user tablespaces:");
         out.println();
         systemTableToString(r, out);
         out.println();
         // Each report closes its result set and statement, and the next report uses a freshly
         // created statement.
         closeResultSet(r);
         closeStatement(s);
         s = c.createStatement();

         sql = "select * from USER_SEGMENTS";
         r = executeQuery(s, sql);
         out.println("Oracle user segments:");
         out.println();
         systemTableToString(r, out);
         out.println();
         closeResultSet(r);
         closeStatement(s);
         s = c.createStatement();
         
         sql = "select * from USER_FREE_SPACE";
         r = executeQuery(s, sql);
         out.println("Oracle user free space:");
         out.println();
         systemTableToString(r, out);
         out.println();
      }
      catch (PoolException e)
      {
         throw new RepositoryException(e);
      }
      catch (SQLException e)
      {
         throw new RepositoryException(e);
      }
      finally
      {
         closeResultSet(r);
         closeStatement(s);
         closeConnection(c, false);
      }
   }
   
   @Override
   protected String getSqlForGetResourceByPattern(boolean ignoreCase, int maxResults, String escapeStr, boolean checkPrivileges, String groupIds)
   {
      String nameClause = null;
      
      // NLS_UPPER folds the column by Oracle's linguistic rules for case-insensitive matching.
      if (ignoreCase) nameClause = "NLS_UPPER(m.name) ";
      else nameClause = "m.name ";

      String escapeClause = "";
      // Single quotes in the escape character are doubled so it stays a valid SQL literal; an
      // empty escape string adds no ESCAPE clause.
      if (escapeStr.length() > 0) escapeClause = "escape '" + escapeStr.replace("'", "''") + "'";

      // Bind order is the LIKE pattern, then the upper cid bound, then, only when checkPrivileges
      // is set, the cid bound for the privilege subquery. groupIds is placed into the IN list as
      // given.
      String sql = "SELECT m.id, MAX(m.cid) maxcid \n" +
                   "      FROM metadata m\n" +
                   "      WHERE " + nameClause + "LIKE ? " + escapeClause + "\n" +
                   "      AND m.cid <= ? " +
                   "      AND m.id NOT IN (SELECT id FROM METADATA WHERE deleted = 1) \n" +
                   "      AND m.type IN (" + 1 + ", " + 8 + ", " + 10 + ", " + 9 + ", " + 20 + ", " + 3 + ", " + 2 + ", " + 4 + ", " + 12 + ")\n" +
                   (checkPrivileges ?
                      "AND (     EXISTS ( \n" +
                      "             SELECT 1 \n" +
                      "             FROM security_privileges p \n" +
                      "             WHERE p.resource_id = m.id \n" +
                      "             AND p.cid = (SELECT MAX(p2.cid) FROM security_privileges p2 WHERE p2.resource_id = m.id AND p2.cid <= ?) \n" +
                      "             AND p.member_id IN (" + groupIds + ") \n" +
                      "             AND p.privilege > 0)) \n" :
                      "") +
                   "GROUP BY m.id";

      // The limit wraps the grouped query, so ROWNUM counts grouped ids; for example maxResults 50
      // gives WHERE ROWNUM <= 50, and zero or less returns every match.
      if (maxResults > 0)
      {
          sql = "SELECT id, maxcid FROM (\n" + sql + ") \n" +
                "WHERE ROWNUM <= " + new Integer(maxResults);
      }

      return sql;
   }

   @Override
   protected void performDatabaseUpgrade(int newVersion)
   {
      // Only targets 25 and 26 are handled; any other version returns without touching the
      // database.
      if (newVersion == 25)
      {
         // nothing is needed for upgrading to version 25
         return;
      }
      else if (newVersion == 26)
      {
         Connection c = null;
         Statement s = null;
         boolean rollback = true;
         
         try
         {
            c = pool.checkOut(null);
            s = c.createStatement();
            
            // These ALTER and CREATE statements are DDL and commit on their own in Oracle, so a
            // failure partway leaves the earlier changes in place despite the rollback flag.
            String sql = "ALTER TABLE security_members add (locked NUMBER(1) default 0)";
            executeUpdate(s, sql);

            sql = "ALTER TABLE system_users add (ACCESS_TIMESTAMP  NUMBER(20) DEFAULT 0,\n" +
                  "RESET_TIMESTAMP  NUMBER(20) DEFAULT 0 )";
            executeUpdate(s, sql);
            
            sql = "CREATE TABLE SYSTEM_ACCESS_FAIL(\n" +
                  "  USER_ID              NUMBER(10) NOT NULL,\n" +
                  "  ATHN_FAIL_TIMESTAMP  NUMBER(20) DEFAULT 0\n" +
                  ")";
            executeUpdate(s, sql);
            
            sql = "CREATE INDEX SYSTEM_ACCESS_FAIL_USER_INDEX ON SYSTEM_ACCESS_FAIL(USER_ID)";
            executeUpdate(s, sql);

            sql = "CREATE INDEX SYSTEM_ACCESS_FAIL_UTS_INDEX ON SYSTEM_ACCESS_FAIL(USER_ID,ATHN_FAIL_TIMESTAMP)";
            executeUpdate(s, sql);

            c.commit();
            rollback = false;
         }
         catch (PoolException e)
         {
            throw new RepositoryException(e);
         }
         catch (SQLException e)
         {
            throw new RepositoryException(e);
         }
         finally
         {
            closeStatement(s);
            closeConnection(c, rollback);
         }
         return;
      }
   }
   
   /**
    * Undoes each schema change made by the version 26 upgrade and returns 24 once all the
    * statements have run and the commit succeeds.
    */
   @Override
   protected int performDatabaseRollback()
   {
      Connection c = null;
      Statement s = null;
      boolean rollback = true;
      
      try
      {
         c = pool.checkOut(null);
         s = c.createStatement();
         
         String sql = "ALTER TABLE security_members drop column locked";
         executeUpdate(s, sql);

         sql = "ALTER TABLE system_users drop ( ACCESS_TIMESTAMP,RESET_TIMESTAMP)";
         executeUpdate(s, sql);
         
         sql = "DROP INDEX SYSTEM_ACCESS_FAIL_USER_INDEX";
         executeUpdate(s, sql);
         
         sql = "DROP INDEX SYSTEM_ACCESS_FAIL_UTS_INDEX";
         executeUpdate(s, sql);

         // PURGE drops the table without keeping it in the Oracle recycle bin.
         sql = "DROP TABLE SYSTEM_ACCESS_FAIL PURGE";
         executeUpdate(s, sql);

         c.commit();
         rollback = false;
         return 24;
      }
      catch (PoolException e)
      {
         throw new RepositoryException(e);
      }
      catch (SQLException e)
      {
         throw new RepositoryException(e);
      }
      finally
      {
         closeStatement(s);
         closeConnection(c, rollback);
      }
   }

   /**
    * Attribute bytes are stored without escaping, and the shown BLOB handling applies no
    * compression function.
    */
   @Override
   protected boolean escapeAttributeBytes(byte[] bytes)
   {
      return false;
   }

   @Override
   protected boolean supportsBlobCompressionFunction()
   {
      return false;
   }
}
