package com.telrator.server.repository.internal;

import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolException;
import com.telrator.common.repository.DiscoveryDataObject;
import com.telrator.server.api.core.ArchiveDiscoveryTaskInfo;
import com.telrator.server.repository.PersistedTask;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.Sequence;
import com.telrator.server.repository.TaskCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each public method checks out one pooled connection, commits its work at most once, and closes
 * its statement and connection in finally. Pool and SQL failures are rethrown as
 * RepositoryException.
 */
public abstract class JdbcRepository extends RepositoryImpl
{
   protected Pool<Connection> pool;

   /**
    * Inserts or updates a list of persisted tasks in the system_tasks table.
    * 
    * @param tasks
    *           the list of tasks to persist
    * @param tasksCidSequence
    *           the sequence to use to update the CID -- all tasks in the list get the same CID
    */
   @Override
   public void updateTasks(List<PersistedTask> tasks, Sequence tasksCidSequence)
   {
      if (tasks.size() == 0)
         return;

      Connection connection = null;
      PreparedStatement statement = null;
      // One cid is drawn before any database work and shared by every inserted and updated task in
      // this call. It is consumed even when the call later fails.
      int cid = (int) tasksCidSequence.getNextValue();
      try
      {
         connection = pool.checkOut(null);

         int batchSize = 0;
         for(final PersistedTask task: tasks)
         {
            if (task.isInsert)
            {
               // The insert statement is prepared only on the first insert. A list of pure updates
               // leaves it null, which skips the batch flush and close below.
               if (statement == null)
                  statement = connection
                     .prepareStatement("insert into system_tasks values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
               statement.setLong(1, task.task_id);
               statement.setString(2, task.task_category);
               statement.setString(3, task.task_type);
               //task_name can be null
               statement.setString(4, truncate(task.task_name, 4000));
               statement.setString(5, task.resource_ids);
               statement.setString(6, task.from_resource_ids);
               statement.setString(7, task.to_resource_ids);
               statement.setInt(8, task.user_id);
               statement.setLong(9, task.parent_task_id);
               statement.setString(10, task.dependent_task_ids);
               statement.setString(11, task.status);
               // A time of 0 means unset and is stored as SQL NULL. The same holds for
               // processing_millis and rows_processed below.
               if (task.start_time != 0)
                  statement.setTimestamp(12, new java.sql.Timestamp(task.start_time));
               else
                  statement.setNull(12, java.sql.Types.TIMESTAMP);

               if (task.end_time != 0)
                  statement.setTimestamp(13, new java.sql.Timestamp(task.end_time));
               else
                  statement.setNull(13, java.sql.Types.TIMESTAMP);

               if (task.processing_millis != 0)
                  statement.setLong(14, task.processing_millis);else
                  statement.setNull(14, java.sql.Types.NUMERIC);
                  if (task.rows_processed != 0)
                     statement.setLong(15, task.rows_processed);
                  else
                     statement.setNull(15, java.sql.Types.NUMERIC);
                  statement.setInt(16, task.scan_id);
                  statement.setInt(17, task.chunk_number);
                  statement.setLong(18, task.chunk_size);
                  statement.setInt(19, task.flags);
                  statement.setInt(20, task.error_code);
                  statement.setString(21, task.error_message);
                  statement.setBytes(22, task.byteArrayData);
                  statement.setInt(23, cid);
                  // New tasks are always written as not cleared.
                  statement.setBoolean(24, false);
                  addBatch(statement);
                  ++batchSize;
                  // The batch is flushed each time it reaches getBatchSize(1), and the counter
                  // restarts. With a size of 100 and 250 inserts, two full batches run here and
                  // the last 50 run after the loop.
                  if (batchSize == getBatchSize(1))
                  {
                     batchSize = 0;
                     executeBatch(statement);
                  }
            }
         }
         if (batchSize > 0)
         {
            executeBatch(statement);
         }
         // The insert statement is closed here because the same variable is reused for each update
         // statement below.
         if (statement != null)
            closeStatement(statement);

         // Updates run only after every insert has been flushed. Each one is a separate statement
         // executed immediately rather than batched, so an update can reach a row inserted earlier
         // in the same list.
         for(final PersistedTask task: tasks)
         {
            if (!task.isInsert)
            {
               // An update sets only the columns whose value is non-null or non-zero, so null and
               // 0 mean "leave unchanged". This path can never clear a column or set it to 0. The
               // cid column is always set.
               StringBuilder buf = new StringBuilder("set ");
               if (task.task_category != null)
                  buf.append("task_category = ?, ");
               if (task.task_type != null)
                  buf.append("task_type = ?, ");
               if (task.task_name != null)
                  buf.append("task_name = ?, ");
               if (task.resource_ids != null)
                  buf.append("resource_ids = ?, ");
               if (task.from_resource_ids != null)
                  buf.append("from_resource_ids = ?, ");
               if (task.to_resource_ids != null)
                  buf.append("to_resource_ids = ?, ");
               if (task.user_id != 0)
                  buf.append("user_id = ?, ");
               if (task.parent_task_id != 0)
                  buf.append("parent_task_id = ?, ");
               if (task.dependent_task_ids != null)
                  buf.append("dependent_task_ids = ?, ");
               if (task.status != null)
                  buf.append("status = ?, ");
               if (task.start_time != 0)
                  buf.append("start_time = ?, ");
               if (task.end_time != 0)
                  buf.append("end_time = ?, ");
               if (task.processing_millis != 0)
                  buf.append("processing_millis = ?, ");
               if (task.rows_processed != 0)
                  buf.append("rows_processed = ?, ");
               if (task.scan_id != 0)
                  buf.append("scan_id = ?, ");
               if (task.chunk_number != 0)
                  buf.append("chunk_number = ?, ");
               if (task.chunk_size != 0)
                  buf.append("chunk_size = ?, ");
               if (task.flags != 0)
                  buf.append("flags = ?, ");
               if (task.error_code != 0)
                  buf.append("error_code = ?, ");
               if (task.error_message != null)
                  buf.append("error_message = ?, ");
               if (task.byteArrayData != null)
                  buf.append("task_data = ?, ");

               buf.append("cid = ?");

               if (buf.length() <= 4)
                  continue;

               statement = connection
                  .prepareStatement("update system_tasks " + buf.toString() + " where task_id = "
                     + task.task_id);
               // Bind order must follow the append order above exactly, because placeholders are
               // numbered by position. A task with only status set binds status at 1 and cid at 2.
               int columnIndex = 1;
               if (task.task_category != null)
                  statement.setString(columnIndex++, task.task_category);
               if (task.task_type != null)
                  statement.setString(columnIndex++, task.task_type);
               if (task.task_name != null)
                  statement.setString(columnIndex++, truncate(task.task_name, 4000));
               if (task.resource_ids != null)
                  statement.setString(columnIndex++, task.resource_ids);
               if (task.from_resource_ids != null)
                  statement.setString(columnIndex++, task.from_resource_ids);
               if (task.to_resource_ids != null)
                  statement.setString(columnIndex++, task.to_resource_ids);
               if (task.user_id != 0)
                  statement.setInt(columnIndex++, task.user_id);
               if (task.parent_task_id != 0)
                  statement.setLong(columnIndex++, task.parent_task_id);
               if (task.dependent_task_ids != null)
                  statement.setString(columnIndex++, task.dependent_task_ids);
               if (task.status != null)
                  statement.setString(columnIndex++, task.status);
               if (task.start_time != 0)
                  statement.setTimestamp(columnIndex++, new java.sql.Timestamp(task.start_time));
               if (task.end_time != 0)
                  statement.setTimestamp(columnIndex++, new java.sql.Timestamp(task.end_time));
               if (task.processing_millis != 0)
                  statement.setLong(columnIndex++, task.processing_millis);
               if (task.rows_processed != 0)
                  statement.setLong(columnIndex++, task.rows_processed);
               if (task.scan_id != 0)
                  statement.setInt(columnIndex++, task.scan_id);
               if (task.chunk_number != 0)
                  statement.setInt(columnIndex++, task.chunk_number);
               if (task.chunk_size != 0)
                  statement.setLong(columnIndex++, task.chunk_size);
               if (task.flags != 0)
                  statement.setInt(columnIndex++, task.flags);
               if (task.error_code != 0)
                  statement.setInt(columnIndex++, task.error_code);
               if (task.error_message != null)
                  statement.setString(columnIndex++, task.error_message);
               if (task.byteArrayData != null)
                  statement.setBytes(columnIndex++, task.byteArrayData);

               statement.setInt(columnIndex++, cid);
               statement.executeUpdate();
               closeStatement(statement);
            }
         }

         // One commit covers all inserts and updates. If any step throws, the commit is not
         // reached.
         connection.commit();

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
         closeStatement(statement);
         closeConnection(connection, false);
      }
   }


   /**
    * Inserts a list of archived discovery tasks into the system_tasks table.
    * 
    * @param tasks
    *           the list of tasks to persist
    */
   @Override
   public void updateTasks(List<ArchiveDiscoveryTaskInfo> tasks)
   {
      // Every task in this overload is inserted; there is no update path.
      if (tasks.size() == 0)
         return;

      Connection connection = null;
      PreparedStatement statement = null;
      try
      {
         connection = pool.checkOut(null);

         int batchSize = 0;
         for(final ArchiveDiscoveryTaskInfo task: tasks)
         {
            if (statement == null)
               statement = connection
                  .prepareStatement("insert into system_tasks values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            statement.setLong(1, task.getTaskId());
            statement.setString(2, task.getTaskCategory());
            statement.setString(3, task.getTaskType());
            //task_name can be null
            statement.setString(4, truncate(task.getTaskName(), 4000));
            statement.setString(5, task.getResourceIds());
            statement.setString(6, task.getFromResourceIds());
            statement.setString(7, task.getToResourceIds());
            statement.setInt(8, task.getOwnerId());
            statement.setLong(9, task.getParentTaskId());
            statement.setString(10, task.getDependentTaskIds());
            statement.setString(11, task.getStatus());
            if (task.getStartTime() != null)
               statement.setTimestamp(12, new java.sql.Timestamp(task.getStartTime().getTime()));
            else
               statement.setNull(12, java.sql.Types.TIMESTAMP);

            if (task.getEndTime() != null)
               statement.setTimestamp(13, new java.sql.Timestamp(task.getEndTime().getTime()));
            else
               statement.setNull(13, java.sql.Types.TIMESTAMP);

            // Duration is written as given, even when 0, unlike processing_millis in the other
            // overload.
            statement.setLong(14, task.getDuration());

            if (task.getRowsProcessed() != 0)
               statement.setLong(15, task.getRowsProcessed());
            else
               statement.setNull(15, java.sql.Types.NUMERIC);
            statement.setInt(16, task.getScanId());
            // Chunk number, chunk size and error code are always 0 for archived tasks, and
            // task_data is an empty array rather than NULL.
            statement.setInt(17, 0);
            statement.setLong(18, 0);
            statement.setInt(19, task.getFlags());
            statement.setInt(20, 0);
            statement.setString(21, task.getErrorMessage());
            statement.setBytes(22, new byte[0]);
            // Here cid and cleared come from each task instead of a shared sequence value, so
            // archived rows keep their recorded state.
            statement.setInt(23, (int) task.getCid());
            statement.setBoolean(24, task.getCleared() == 1);
            addBatch(statement);

            ++batchSize;
            if (batchSize == getBatchSize(1))
            {
               batchSize = 0;
               executeBatch(statement);
            }
         }
         if (batchSize > 0)
         {
            executeBatch(statement);
         }

         if (statement != null)
            closeStatement(statement);

         connection.commit();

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
         closeStatement(statement);
         closeConnection(connection, false);
      }
   }

   /**
    * Returns str unchanged when it is null or within the limit. The limit counts Java chars, so a
    * 4500-char name becomes its first 4000.
    */
   private static String truncate(String str, int limit)
   {
      if (str != null && str.length() > limit)
         str = str.substring(0, limit);
      return str;
   }

   /**
    * Returns a map from status to row count over the matching rows. Statuses with no rows are
    * absent from the map rather than mapped to 0.
    */
   @Override
   public Map<String, Integer> getTaskStatistics(TaskCriteria criteria)
   {
      Connection connection = null;
      Statement statement = null;
      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder("select status, count(*) from system_tasks");
         appendTaskCriteria(sql, criteria);
         sql.append(" group by status");
         Map<String, Integer> statsMap = new HashMap<String, Integer>();
         statement = connection.createStatement();
         ResultSet cursor = statement.executeQuery(sql.toString());
         while (cursor.next())
            statsMap.put(cursor.getString(1), cursor.getInt(2));

         closeStatement(statement);

         connection.commit();

         return statsMap;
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
         closeStatement(statement);
         closeConnection(connection, false);
      }
   }

   /**
    * An empty criteria returns without touching the table. With purge, the matching rows are
    * deleted. Otherwise they are marked cleared with a fresh cid, which keeps them in the table
    * but out of later criteria matches.
    */
   @Override
   public void clearTasks(TaskCriteria taskCriteria, boolean purge, Sequence tasksCidSequence)
   {
      if (taskCriteria.isEmpty())
         return;
      Connection connection = null;
      Statement statement = null;

      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder();
         if (purge)
            sql.append("delete from system_tasks");
         else
            sql.append("update system_tasks set cleared = 1, cid = " + tasksCidSequence.getNextValue());

         appendTaskCriteria(sql, taskCriteria);

         statement = connection.createStatement();
         statement.executeUpdate(sql.toString());
         closeStatement(statement);

         connection.commit();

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
         closeStatement(statement);
         closeConnection(connection, false);
      }
   }

   /**
    * Appends a WHERE clause, with s switching from "where" to "and" after the first condition.
    * Values are quoted with any single quotes doubled. With types [a, b'c] and statuses [DONE],
    * the result is " where task_type in ('a','b''c') and status in ('DONE') and cleared = 0".
    */
   private StringBuilder appendTaskCriteria(StringBuilder sql, TaskCriteria criteria)
   {
      // A null criteria adds no clause at all, so cleared rows are then included as well.
      if (criteria == null)
         return sql;
      String s = "where";
      if (criteria.types != null && criteria.types.size() > 0)
      {
         Iterator<String> iter = criteria.types.iterator();
         sql.append(" " + s + " task_type in ('" + String.valueOf(iter.next()).replace("'", "''") + "'");
         s = "and";
         while (iter.hasNext())
            sql.append(",'" + String.valueOf(iter.next()).replace("'", "''") + "'");
         sql.append(")");
      }
      if (criteria.statuses != null && criteria.statuses.size() > 0)
      {
         sql.append(" " + s + " status in ('" + String.valueOf(criteria.statuses.get(0)).replace("'", "''") + "'");
         s = "and";
         for(int i = 1; i < criteria.statuses.size(); ++i)
            sql.append(",'" + String.valueOf(criteria.statuses.get(i)).replace("'", "''") + "'");
         sql.append(")");
      }

      // Whenever criteria is non-null, only rows not yet cleared match, even when no types or
      // statuses are given.
      sql.append(" " + s + " cleared = 0");
      return sql;
   }

   /**
    * Get the parent id of every resource.
    * 
    * @return a map of resource ids and their parent id
    */
   @Override
   public Map<Integer, Integer> fetchResourceIdTree()
   {
      // Maps each resource id to its pid. A SQL NULL pid reads as 0 through getInt.
      HashMap<Integer, Integer> tree = new HashMap<Integer, Integer>();
      Connection connection = null;
      Statement statement = null;
      try
      {
         connection = pool.checkOut(null);

         statement = connection.createStatement();
         statement.executeQuery("select id,pid from system_resources");
         ResultSet rs = statement.getResultSet();
         while (rs.next())
         {
            tree.put(rs.getInt(1), rs.getInt(2));
         }
         closeStatement(statement);
         connection.commit();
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
         closeStatement(statement);
         closeConnection(connection, false);
      }

      return tree;
   }

   /**
    * Returns the type-1 data object with this id, or null when no row matches.
    */
   @Override
   public DiscoveryDataObject getDiscoveryDataObject(int dataObjectId, int referenceCid)
   {
      Connection connection = null;
      Statement statement = null;
      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder();
         sql.append("select data_object_id, data_object_name, data_object_desc, "
            + "data_object_defn_name, data_object_defn_1, data_object_defn_2, enabled"
            + " from "
            + "system_data_objects where data_object_type=")
            .append(1);
         sql.append(" and data_object_id=").append(dataObjectId);

         DiscoveryDataObject ddo = new DiscoveryDataObject();
         statement = connection.createStatement();
         ResultSet cursor = statement.executeQuery(sql.toString());
         if (cursor.next())
         {
            ddo.setId(cursor.getInt(1));
            ddo.setName(cursor.getString(2));
            ddo.setDescription(cursor.getString(3));
            ddo.setPatternName(cursor.getString(4));
            ddo.setPattern(cursor.getString(5));
            ddo.setTransform(cursor.getString(6));
            ddo.setEnabled(cursor.getBoolean(7));
            // Returning here still runs the finally block, which closes the statement and the
            // connection.
            return ddo;
         }

         closeStatement(statement);

         connection.commit();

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
         closeStatement(statement);
         closeConnection(connection, false);
      }

      return null;
   }

   /**
    * Returns all type-1 data objects ordered by name, or an empty list when there are none.
    */
   @Override
   public List<DiscoveryDataObject> getAllDiscoveryDataObjects(int referenceCid)
   {
      Connection connection = null;
      Statement statement = null;
      List<DiscoveryDataObject> dataObjects = new ArrayList<DiscoveryDataObject>();
      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder();
         sql.append("select data_object_id, data_object_name, data_object_desc, "
            + "data_object_defn_name, data_object_defn_1, data_object_defn_2, enabled"
            + " from "
            + "system_data_objects where data_object_type=")
            .append(1);
         sql.append(" order by data_object_name ");

         statement = connection.createStatement();
         ResultSet cursor = statement.executeQuery(sql.toString());
         while (cursor.next())
         {
            DiscoveryDataObject ddo = new DiscoveryDataObject();
            ddo.setId(cursor.getInt(1));
            ddo.setName(cursor.getString(2));
            ddo.setDescription(cursor.getString(3));
            ddo.setPatternName(cursor.getString(4));
            ddo.setPattern(cursor.getString(5));
            ddo.setTransform(cursor.getString(6));
            ddo.setEnabled(cursor.getBoolean(7));
            dataObjects.add(ddo);
         }
         closeStatement(statement);
         connection.commit();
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
         closeStatement(statement);
         closeConnection(connection, false);
      }
      return dataObjects;
   }

   @Override
   public void deleteDiscoveryDataObjects(int[] ids, int referenceCid)
   {
      // An empty array returns early because "IN ( )" is not valid SQL. For ids {3, 7} the clause
      // reads "data_object_id IN (3, 7 )".
      if (ids.length == 0)
         return;
      Connection connection = null;
      Statement statement = null;
      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder();
         sql.append(" delete from system_data_objects where data_object_type=")
            .append(1);
         sql.append(" and data_object_id IN (");
         for(int i = 0; i < ids.length; ++i)
         {
            if (i != 0)
               sql.append(", ");
            sql.append(ids[i]);
         }
         sql.append(" )");
         statement = connection.createStatement();
         statement.executeUpdate(sql.toString());
         closeStatement(statement);

         if (statement != null)
            closeStatement(statement);

         connection.commit();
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
         closeStatement(statement);
         closeConnection(connection, false);
      }
   }


   @Override
   public DiscoveryDataObject updateDiscoveryDataObject(DiscoveryDataObject dataObject, int referenceCid)
   {

      Connection connection = null;
      Statement statement = null;
      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder();
         sql.append(" update system_data_objects");
         sql.append(" set data_object_name=").append("'").append(String.valueOf(dataObject.getName()).replace("'", "''")).append("'");
         sql.append(" , data_object_desc=").append("'").append(String.valueOf(dataObject.getDescription()).replace("'", "''")).append("'");
         sql.append(" , data_object_defn_name=").append("'").append(String.valueOf(dataObject.getPatternName()).replace("'", "''")).append("'");
         // Pattern and transform go through escapeMetaCharacters, which doubles backslashes as
         // well as quotes. Name, description and pattern name only have their quotes doubled.
         sql.append(" , data_object_defn_1=").append("'").append(escapeMetaCharacters(dataObject.getPattern())).append("'");
         sql.append(" , data_object_defn_2=").append("'").append(escapeMetaCharacters(dataObject.getTransform())).append("'");
         sql.append(" , enabled=").append(dataObject.isEnabled() ? 1 : 0);
         sql.append(" where data_object_type=").append(1);
         sql.append(" and data_object_id=").append(dataObject.getId());

         statement = connection.createStatement();
         statement.executeUpdate(sql.toString());
         closeStatement(statement);

         if (statement != null)
            closeStatement(statement);

         connection.commit();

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
         closeStatement(statement);
         closeConnection(connection, false);
      }

      // The result is re-read after the commit, so it reflects what the table holds. It is null
      // when no type-1 row has this id.
      return getDiscoveryDataObject(dataObject.getId(), referenceCid);
   }


   @Override
   public DiscoveryDataObject createDiscoveryDataObject(DiscoveryDataObject dataObject, int referenceCid)
   {

      Connection connection = null;
      Statement statement = null;
      try
      {
         connection = pool.checkOut(null);

         StringBuilder sql = new StringBuilder();
         sql.append(" insert into system_data_objects");
         sql.append(" ( data_object_id, data_object_type, data_object_name, data_object_desc, "
            + "data_object_defn_name, data_object_defn_1, data_object_defn_2, enabled ) values (");
         // The id comes from the caller; this method does not allocate one.
         sql.append(dataObject.getId());
         sql.append(" , ").append(1);
         sql.append(" , ").append("'").append(String.valueOf(dataObject.getName()).replace("'", "''")).append("'");
         sql.append(" , ").append("'").append(String.valueOf(dataObject.getDescription()).replace("'", "''")).append("'");
         sql.append(" , ").append("'").append(String.valueOf(dataObject.getPatternName()).replace("'", "''")).append("'");
         sql.append(" , ").append("'").append(escapeMetaCharacters(dataObject.getPattern())).append("'");
         sql.append(" , ").append("'").append(escapeMetaCharacters(dataObject.getTransform())).append("'");
         sql.append(" , ").append(dataObject.isEnabled() ? 1 : 0);
         sql.append(" )");

         statement = connection.createStatement();
         statement.executeUpdate(sql.toString());
         closeStatement(statement);

         if (statement != null)
            closeStatement(statement);

         connection.commit();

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
         closeStatement(statement);
         closeConnection(connection, false);
      }

      // The result is re-read after the commit, and is null when no type-1 row has this id.
      return getDiscoveryDataObject(dataObject.getId(), referenceCid);
   }

   // Doubles backslashes and single quotes so the string can be embedded in a SQL literal.
   private static String escapeMetaCharacters(String str)
   {
      // str must be non-null. For example, a\b'c becomes a\\b''c.
      StringBuilder sb = new StringBuilder();
      for(int c = 0; c < str.length(); ++c)
      {
         char ch = str.charAt(c);
         switch (ch)
         {
            case '\\':
               sb.append('\\');
               break;
            case '\'':
               sb.append('\'');
               break;
         }
         sb.append(ch);
      }
      String fStr = sb.toString();
      return fStr;
   }

}
