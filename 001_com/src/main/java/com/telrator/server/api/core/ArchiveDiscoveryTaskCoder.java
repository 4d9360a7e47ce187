/*
 * Exports discovery, indexing and relationship task rows from the system task table into a
 * discovery_tasks.xml zip entry, and imports them back. On export, a task is written only when
 * every resource id it lists is among the given resources, and its resource ids are written as
 * repository paths so they can be resolved again on import. On import, the archived discovery
 * settings must match the current configuration first. Each task element is then read, its paths
 * are relocated through the change info and resolved to local ids, and task ids, cids and scan ids
 * are renumbered from the shared repository sequences before all tasks go to the repository in one
 * update. Import problems are reported as messages in the returned list rather than thrown.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.task.TaskCategory;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Sequence;
import com.telrator.server.repository.SystemQuery;
import com.telrator.server.repository.internal.IdCidPair;
import com.telrator.server.session.Session;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * All entry points are static; the only state is the logger and the three sequences, which every
 * import shares.
 */
public class ArchiveDiscoveryTaskCoder implements ArchiveConstants {
    private static Logger logger    = Logger.getLogger(ArchiveDiscoveryTaskCoder.class.getName());
    /**
     * The sequences are fetched once, when the class loads, from the repository available at that
     * moment; every import draws its new task ids, cids and scan ids from them.
     */
    private static Sequence  taskIdSequence;
    private static Sequence  taskCidSequence;
    private static Sequence  scanIdSequence;
    static {
        Repository repository = RepositoryManager.Provider.getInstance().getRepository();
        taskIdSequence = repository.getSequence("task.id", 1000, 1);
        taskCidSequence = repository.getSequence("task.cid", 200, 1);
        scanIdSequence = repository.getSequence("discovery_scan.id", 100, 1);
    }

    /**
     * Writes one zip entry holding a tasks element with one task element per row that passes
     * includeTask. A null resource collection returns at once and writes no entry at all. Export
     * failures are rethrown wrapped in an Exception after query.error has been called.
     */
    public static void encodeDiscoveryTasks(RepositoryConnection repoConn, Collection<IdCidPair> resources,
                                                ZipOutputStream zos) throws Exception {
        if (resources == null) {
            return;
        }
        // The query runs as the user id found in the current identity context.
        SystemQuery query = new SystemQuery(IdentityService.Provider.getInstance().getUserIdInContext());
        StringBuilder sqlString = new StringBuilder();
        // The 21 selected columns map to record[0] through record[20] below in this exact order,
        // so adding, removing or reordering a column means changing those indexes too. Rows come
        // back in ascending task_id order, which is also the order the import later sees them in.
        sqlString.append("SELECT   TASK_ID,\n TASK_TYPE,\n NAME,\n RESOURCE_IDS,\n FROM_RESOURCE_IDS,\n TO_RESOURCE_IDS,\n PARENT_TASK_ID,\n DEPENDENT_TASK_IDS," +
                "\n STATUS,\n START_TIME,\n END_TIME,\n DURATION,\n SCAN_ID,\n ROWS_PROCESSED,\n OWNER_ID,\n OWNER,\n ERROR_MESSAGE,\n FLAGS,\n CLEARED, " +
                "\n TASK_CATEGORY, \n CID  FROM /services/databases/system/SYS_TASKS \n where TASK_CATEGORY in ('")
                .append(TaskCategory.DISCOVERY.name()).append("', '").append(TaskCategory.INDEXING.name()).append("', '").append(TaskCategory.RELATIONSHIP.name()).append("') ")
                .append(" order by task_id ;");
        String sql = sqlString.toString();

        XmlWriter xmlWriter = null;
        OutputStreamWriter outputWriter = null;
        try {
            TableCursor cursor = query.executeQuery(sql);
            // One value array is created for the cursor and refilled by each next() call, so
            // values must be copied out of it before the next row is read.
            Value[] record = cursor.createValueArray();

            logger.debug("Creating Discovery tasks archive file");
            // The entry name must match the one decodeDiscoveryTasks looks for, or the import
            // finds no tasks.
            zos.putNextEntry(new ZipEntry("discovery_tasks.xml"));
            outputWriter = new OutputStreamWriter(zos, "UTF-8");
            xmlWriter = new StreamWriter(outputWriter, "UTF-8", true, "1.1");
            xmlWriter.writeXmlDeclaration();
            xmlWriter.writeStartElement("tasks", null);

            // Nullable text and date columns become null and are omitted from the XML later.
            // Nullable counters such as duration, rows processed, flags and cleared become 0. The
            // task id, parent task id, scan id, owner id and cid are read without a null check.
            while (cursor.next(record)) {
                long   task_id = record[0].getLong();
                String task_type = record[1].isNull() ? null : record[1].toString();
                String task_name = record[2].isNull() ? null : record[2].toString();
                String resource_ids = record[3].isNull() ? null : record[3].toString();
                String from_resource_ids = record[4].isNull() ? null : record[4].toString();
                String to_resource_ids = record[5].isNull() ? null : record[5].toString();
                long   parent_task_id = record[6].getLong();
                String dependent_task_ids = record[7].isNull() ? null : record[7].toString();
                String status = record[8].isNull() ? null : record[8].toString();
                Date   start_time = record[9].isNull() ? null : (Date)record[9].getDate();
                Date   end_time = record[10].isNull() ? null : (Date)record[10].getDate();
                long   duration = record[11].isNull() ? 0 : record[11].getLong();
                int    scan_id = record[12].getInteger();
                int    rows_processed = record[13].isNull() ? 0 : record[13].getInteger();
                int    owner_id = record[14].getInteger();
                String owner = record[15].isNull() ? null : record[15].toString();
                String error_message = record[16].isNull() ? null : record[16].toString();
                int    flags = record[17].isNull() ? 0 : record[17].getInteger();
                int    cleared = record[18].isNull() ? 0 : record[18].getInteger();
                String task_category = record[19].isNull() ? null : record[19].toString();
                long   task_cid = record[20].getLong();

                // A task is kept only if all three of its id lists pass. For example, resource_ids
                // "[12,40]" with resources holding ids 12 and 40 passes, but if 40 is missing the
                // whole task is skipped.
                if (!includeTask(resource_ids, resources)
                        || !includeTask(from_resource_ids, resources)
                        || !includeTask(to_resource_ids, resources)) {
                    continue;
                }

                xmlWriter.writeStartElement("task", null);
                // The task id and cid are always written, because the import remaps them by value.
                // Optional text attributes are written only when non-null.
                ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskId", Long.toString(task_id));

                if (task_type != null) {
                    ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskType", task_type);
                }
                if (task_category != null) {
                    ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskCategory", task_category);
                }
                if (task_name != null) {
                    ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskName", task_name);
                }
                ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskCId", Long.toString(task_cid));
                // Resource id lists are written as comma-joined repository paths instead of ids,
                // so the import can remap the paths and look up local ids.
                if (resource_ids != null) {
                    encodeDiscoveryTaskResources(repoConn, xmlWriter, "resourceIds", resource_ids);
                }
                if (from_resource_ids != null) {
                    encodeDiscoveryTaskResources(repoConn, xmlWriter, "taskFromResourceIds", from_resource_ids);
                }
                if (to_resource_ids != null) {
                    encodeDiscoveryTaskResources(repoConn, xmlWriter, "taskToResourceIds", to_resource_ids);
                }
                ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "parentTaskId", Long.toString(parent_task_id));
                if (dependent_task_ids != null) {
                    ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "dependentTaskIds", dependent_task_ids);
                }
                if (status != null) {
                    ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskStatus", status);
                }
                if (start_time != null) {
                    ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskStartTime", start_time);
                }
                if (end_time != null) {
                    ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskEndTime", end_time);
                }
                // Numeric attributes are always written, with 0 standing for the null columns
                // defaulted above.
                ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskDuration", Long.toString(duration));
                ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskScanId", Integer.toString(scan_id));
                ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskRowsProcessed", Integer.toString(rows_processed));
                ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskOwnerId", Integer.toString(owner_id));
                if (owner != null) {
                    ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskOwner", owner);
                }
                if (error_message != null) {
                    ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskErrorMessage", error_message);
                }
                ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskFlags", Integer.toString(flags));
                ArchiveAttributeCoder.encodeAttribute(xmlWriter, "attribute", null, "taskCleared", Integer.toString(cleared));
                xmlWriter.writeEndElement("task", null);
            }
            // The query is closed on the success path only; the catch reports the failure to it
            // through error() instead.
            query.close();
        } catch (Throwable t) {
            query.error(t);
            throw new Exception(t);
        } finally {
            // A null writer means the failure came before the writer was created, so there is no
            // tasks element to end. Otherwise the element is ended even when the loop failed
            // partway.
            if (xmlWriter != null) {
                xmlWriter.writeEndElement("tasks", null);
            }
            if (outputWriter != null) {
                // The writer buffers characters, so it must be flushed into zos before closeEntry,
                // or the tail of the XML would be missing from the entry.
                outputWriter.flush();
            }
            zos.closeEntry();
        }
    }

    /**
     * Turns a bracketed id list such as "[3,9]" into a comma-joined list of resource paths and
     * writes it as one attribute.
     */
    private static void encodeDiscoveryTaskResources(RepositoryConnection repoConn, XmlWriter xw, String attrName, String task_resource_ids) throws Exception {
        String[] ids;
        StringBuilder resource_names = new StringBuilder();

        if (task_resource_ids == null) return;
        // Null, blank, "[NULL]" and "[]" write no attribute at all.
        if ( (task_resource_ids.trim().length() == 0) || (task_resource_ids.equals("[NULL]")) || (task_resource_ids.equals("[]")) ) return;

        // Strips the first and last character, the brackets, before splitting: "[3,9]" gives "3"
        // and "9".
        ids = task_resource_ids.substring(1,task_resource_ids.length() - 1).split(",");

        for (String resource_id: ids) {
            if (resource_id != null) {
                try {
                    // An id that does not parse or cannot be fetched is logged and skipped; the
                    // rest of the list is still written.
                    int id = Integer.valueOf(resource_id);
                    Resource resource = repoConn.getResource(id);
                    // An id whose lookup returns null is dropped without a log entry.
                    if (resource != null) {
                        if (resource_names.length() > 0) resource_names.append(",");
                        resource_names.append(resource.getPath().toString());
                    }
                } catch (Exception ex) {
                    logger.log("Failed to get a resource with resource id: " + resource_id);
                }
            }
        }
        // Once past the early returns, the attribute is written even if no id resolved, and it
        // then has an empty value.
        ArchiveAttributeCoder.encodeAttribute(xw, "attribute", null, attrName, resource_names.toString());
    }

    /**
     * Returns true for a null, blank, "[NULL]" or "[]" list. Otherwise every bracketed id must
     * equal the id of some non-null pair in resources. A token that is not an integer throws from
     * Integer.valueOf, and that exception ends the whole export.
     */
    private static boolean includeTask(String task_resource_ids, Collection<IdCidPair> resources) {
        String[] ids;

        if (task_resource_ids == null) return true;
        if ( (task_resource_ids.trim().length() == 0) || (task_resource_ids.equals("[NULL]")) || (task_resource_ids.equals("[]")) ) return true;

        ids = task_resource_ids.substring(1,task_resource_ids.length() - 1).split(",");
        for (String resource_id: ids) {
            if (resource_id != null) {
                boolean task_resource_included = false;
                int id = Integer.valueOf(resource_id);
                // Each id is checked by a linear scan over all pairs, so the cost grows with the
                // number of ids times the number of resources.
                for (IdCidPair pair: resources) {
                    if (pair != null && pair.id == id) {
                        task_resource_included = true;
                    }
                }
                if (!task_resource_included) return false;
            }
        }
        return true;
    }

    /**
     * Returns a list of WMessage entries, which is empty when the tasks import without problems.
     * The data is expected to be the whole archive bytes: the settings are parsed from the data
     * first, and the zip is then scanned for the tasks entry.
     */
    public static List decodeDiscoveryTasks(RepositoryConnection repoConn, byte[] data, ArchiveChangeInfo changeInfo)
                                                throws Exception {
        List messages = new ArrayList();
        // Refuse to import when the archived discovery settings (case sensitivity,
        // data object detection) differ from the current ones.
        Map m = ArchiveDiscoveryIndexCoder.parseDiscoverySettings(data);
        boolean currentCaseSensitivitySetting = NewConfig.getBoolean("/discovery/index/caseSensitive");
        // A missing map or a missing caseSensitive value counts as true, so such an archive
        // imports only when the current setting is also true.
        boolean importedCaseSensitivitySetting = true;

        if (m != null) {
            Boolean v = (Boolean)m.get("caseSensitive");
            if (v != null) {
                importedCaseSensitivitySetting = v.booleanValue();
            }
        }
        if (currentCaseSensitivitySetting != importedCaseSensitivitySetting) {

            String msg="Cannot import Discovery task information due to incompatible case sensitivity setting with this CIS Server.";
            logger.warn(msg);
            messages.add(new WMessage(2, 0x000000d9, -1, msg));
            // don't import if the result is not compatible.
            return messages;
        }

        boolean currentEnableDODSetting = NewConfig.getBoolean("/discovery/index/enableDataObjectDetection");
        // A missing enableDataObjectDetection value counts as false here, unlike case sensitivity.
        boolean importedEnableDODSetting = false;

        if (m != null) {
            Boolean v = (Boolean)m.get("enableDataObjectDetection");
            if (v != null) {
                importedEnableDODSetting = v.booleanValue();
            }
        }
        if (currentEnableDODSetting != importedEnableDODSetting) {
            String msg="Cannot import Discovery task information due to incompatible enable Data Object setting with this CIS Server.";
            logger.warn(msg);
            messages.add(new WMessage(2, 0x000000d8, -1, msg));
            // don't import if the result is not compatible.
            return messages;
        }

        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
        // Walks the zip entries in order until the tasks entry is found. Other entries are
        // skipped.
        ZipInputStream zipInput = new ZipInputStream(byteInput);
        try {
            ZipEntry entry = zipInput.getNextEntry();
            while (entry != null) {
                String name = entry.getName();
                if (name.equals("discovery_tasks.xml")) {
                    // Only the first entry with that name is decoded; the loop stops after it.
                    decodeDiscoveryTasks(repoConn, zipInput, changeInfo, messages);
                    break;
                }
                entry = zipInput.getNextEntry();
            }
        } catch (Exception ex) {
            String msg = " Error importing Discovery Task File.";
            logger.log(msg);
            messages.add(new WMessage(1, 0x000000dc, -1, msg));
        } finally {
            zipInput.close();
        }
        return messages;
    }


    private static void decodeDiscoveryTasks(RepositoryConnection repoConn, InputStream inputStream, ArchiveChangeInfo changeInfo, List messages) throws Exception {
        // A ZipInputStream positioned on an entry returns only that entry's bytes, so the reader
        // sees just discovery_tasks.xml.
        XmlReader reader = new StreamReader(null, null, new UnclosableInputStream(inputStream));
        // No root element at all yields an empty-file message and nothing is imported.
        if (! reader.firstChildElement()) {
            String msg = "Discovery Tasks file is empty";
            logger.log(msg);
            messages.add(new WMessage(1, 0x000000dc, -1, msg));
            return;
        }

        if (! "tasks".equals(reader.getName())) {
            //first element must be the main element.
            String msg = "Discovery Settings file missing main element";
            logger.log(msg);
            messages.add(new WMessage(1, 0x000000dc, -1, msg));
            return;
        }

        ArrayList<ArchiveDiscoveryTaskInfo> tasks = new ArrayList<ArchiveDiscoveryTaskInfo>();
        // Only task children are decoded. Other elements are logged and skipped, and a task that
        // decodeTask rejects with null is left out of the import.
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            String name = reader.getName();
            if (name.equals("task")) {
                ArchiveDiscoveryTaskInfo task = decodeTask(repoConn, reader, changeInfo, messages);
                if (task != null) {
                    tasks.add(task);
                }
            }
            else {
                logger.warn(" Unknown element " + name + " found in Discovery Tasks file.");
            }
        }

        //remap task id, cid so that they don't interfere with those in the system.
        HashMap<Long, Long> taskIdMap = new HashMap<Long, Long>();
        HashMap<Long, Long> taskCIdMap = new HashMap<Long, Long>();
        HashMap<Long, Long> taskScanIdMap = new HashMap<Long, Long>();
        // Every archived value maps to exactly one new value through these maps. For example,
        // tasks with cids 5, 5 and 7 get two new cids, one shared by both 5s. A repeated task id
        // likewise gets the same new id.
        for (ArchiveDiscoveryTaskInfo task: tasks) {
            long currentCid = task.getCid();
            long newCid;
            if (taskCIdMap.containsKey(currentCid)) {
                newCid = taskCIdMap.get(currentCid).longValue();
            }
            else {
                newCid = taskCidSequence.getNextValue();
                taskCIdMap.put(currentCid, newCid);
            }
            task.setCid(newCid);

            long currentTaskId = task.getTaskId();
            long newTaskId;
            if (taskIdMap.containsKey(currentTaskId)) {
                newTaskId = taskIdMap.get(currentTaskId).longValue();
            }
            else {
                newTaskId = taskIdSequence.getNextValue();
                taskIdMap.put(currentTaskId, newTaskId);
            }
            task.setTaskId(newTaskId);

            // A parent id is replaced only if that id was already mapped by an earlier task in
            // this loop. Otherwise the archived parent id stays as it is.
            long parentTaskId = task.getParentTaskId();
            if (taskIdMap.containsKey(parentTaskId)) {
                long newParentTaskId = taskIdMap.get(parentTaskId).longValue();
                task.setParentTaskId(newParentTaskId);
            }

            long currentTaskScanId = task.getScanId();
            long newTaskScanId;
            if (taskScanIdMap.containsKey(currentTaskScanId)) {
                newTaskScanId = taskScanIdMap.get(currentTaskScanId).longValue();
            }
            else {
                newTaskScanId = scanIdSequence.getNextValue();
                taskScanIdMap.put(currentTaskScanId, newTaskScanId);
            }
            // The sequence returns a long, but the task's scan id is set as an int, so the value
            // is narrowed here.
            task.setScanId((int) newTaskScanId);
        }

        //dependent ids need to be remapped as well.
        for (ArchiveDiscoveryTaskInfo task: tasks) {

            // This second pass runs after every task id in the archive has been mapped, so a
            // dependent id can refer to a task anywhere in the list.
            long dependentIds[] = null;

            String dependentTaskIds = task.getDependentTaskIds();
            // Each comma-separated token must parse as a long, or the exception ends the import.
            // Ids that are not in the map are kept. For example, "12,40" with 12 mapped to 1005
            // becomes "1005,40".
            if (dependentTaskIds != null && (dependentTaskIds.trim().length() > 0) && (! dependentTaskIds.equals("[NULL]")))  {
                StringTokenizer dependentTokenizer = new StringTokenizer(dependentTaskIds, ",");
                dependentIds = new long[dependentTokenizer.countTokens()];
                for (int i = 0; i < dependentIds.length; i++) {
                    dependentIds[i] = Long.parseLong(dependentTokenizer.nextToken());
                    if (taskIdMap.containsKey(dependentIds[i])) {
                        dependentIds[i] = taskIdMap.get(dependentIds[i]).longValue();
                    }
                }
            }

            //modify dependent ids
            StringBuilder newDependentTaskIds = new StringBuilder();
            if (dependentIds != null) {
                for (int i = 0; i < dependentIds.length; i++) {
                    if (newDependentTaskIds.length() > 0) {
                        newDependentTaskIds.append(",");
                    }
                    newDependentTaskIds.append("" + dependentIds[i]);
                }
                // A null, blank or "[NULL]" dependency string is left unchanged on the task.
                task.setDependentTaskIds(newDependentTaskIds.toString());
            }
        }

        RepositoryManager repositoryManager = RepositoryManager.Provider.getInstance();
        Repository repo = repositoryManager.getRepository();
        // All surviving tasks are written in one call, after every id has been remapped.
        repo.updateTasks(tasks);

        taskIdMap.clear();
        taskCIdMap.clear();
        taskScanIdMap.clear();
    }

    /**
     * Builds one task from its attribute children. It returns null, after adding a message, when
     * an attribute cannot be decoded or has no name, and then the attributes already read for that
     * task are discarded.
     */
    private static ArchiveDiscoveryTaskInfo decodeTask(RepositoryConnection repoConn, XmlReader reader, ArchiveChangeInfo changeInfo, List messages) throws Exception {
        ArchiveDiscoveryTaskInfo task = new ArchiveDiscoveryTaskInfo();
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            String elemName = reader.getName();
            if (elemName.equals("attribute")) {
                    String attrName = reader.getAttributeValue("name");
                    Object value;
                    try {
                        // The name is read before decoding. A missing name is reported only after
                        // decodeAttribute has run without throwing.
                        value = ArchiveAttributeCoder.decodeAttribute(reader, attrName, null);
                    } catch (Throwable t) {
                        String msg = " Malformed attribute " + attrName + " found in Discovery Tasks file.";
                        logger.log(msg);
                        messages.add(new WMessage(1, 0x000000dc, -1, msg));
                        return null;
                    }
                    if (attrName == null) {
                        String msg = " Malformed attribute found in Discovery Tasks file.";
                        logger.log(msg);
                        messages.add(new WMessage(1, 0x000000dc, -1, msg));
                        return null;
                    }
                    else if (value != null) {
                        if (attrName.equals("taskId")) {
                            // Numeric attributes are parsed from strings outside the try. A value
                            // that is not a number throws out of decodeTask and ends the whole
                            // import in the outer catch, rather than dropping only this task.
                            task.setTaskId(Long.valueOf((String)value));
                        }
                        else if (attrName.equals("taskCId")) {
                            task.setCid(Long.valueOf((String)value));
                        }
                        else if (attrName.equals("taskType")) {
                            task.setTaskType(((String)value).toString());
                        }
                        else if (attrName.equals("taskCategory")) {
                            task.setTaskCategory(((String)value).toString());
                        }
                        else if (attrName.equals("taskName")) {
                            task.setTaskName(((String)value).toString());
                        }
                        else if (attrName.equals("resourceIds")) {
                            // Paths written by the export are relocated and resolved back into a
                            // bracketed list of local ids.
                            task.setResourceIds(getResourceIds(repoConn, changeInfo, ((String)value).toString()));
                        }
                        else if (attrName.equals("taskFromResourceIds")) {
                            task.setFromResourceIds(getResourceIds(repoConn, changeInfo, ((String)value).toString()));
                        }
                        else if (attrName.equals("taskToResourceIds")) {
                            task.setToResourceIds(getResourceIds(repoConn, changeInfo, ((String)value).toString()));
                        }
                        else if (attrName.equals("dependentTaskIds")) {
                            task.setDependentTaskIds(((String)value).toString());
                        }
                        else if (attrName.equals("taskStatus")) {
                            task.setStatus(((String)value).toString());
                        }
                        else if (attrName.equals("taskOwner")) {
                            // When the connection has a session, the importing user replaces the
                            // archived owner. The archived value is used only when there is no
                            // session.
                            Session session = repoConn.getSession();
                            if (session != null) {
                                task.setOwner(session.getUserName());
                            }
                            else {
                                task.setOwner(((String)value).toString());
                            }
                        }
                        else if (attrName.equals("taskErrorMessage")) {
                            task.setErrorMessage(((String)value).toString());
                        }
                        else if (attrName.equals("parentTaskId")) {
                            task.setParentTaskId(Long.valueOf((String)value));
                        }
                        else if (attrName.equals("taskDuration")) {
                            task.setDuration(Long.valueOf((String)value));
                        }
                        else if (attrName.equals("taskScanId")) {
                            task.setScanId(Integer.valueOf((String)value));
                        }
                        else if (attrName.equals("taskRowsProcessed")) {
                            task.setRowsProcessed(Integer.valueOf((String)value));
                        }
                        else if (attrName.equals("taskOwnerId")) {
                            // The owner id follows the same rule as the owner name, so the two
                            // stay consistent for the same session.
                            Session session = repoConn.getSession();
                            if (session != null) {
                                task.setOwnerId(session.getUserId());
                            }
                            else {
                                task.setOwnerId(Integer.valueOf((String)value));
                            }
                        }
                        else if (attrName.equals("taskFlags")) {
                            task.setFlags(Integer.valueOf((String)value));
                        }
                        else if (attrName.equals("taskCleared")) {
                            task.setCleared(Integer.valueOf((String)value));
                        }
                        else if (attrName.equals("taskStartTime")) {
                            // Start and end times arrive from decodeAttribute as Date objects, not
                            // strings, so they are cast rather than parsed.
                            task.setStartTime((Date)value);
                        }
                        else if (attrName.equals("taskEndTime")) {
                            task.setEndTime((Date)value);
                        }
                    }
            }
            else {
                logger.warn(" Unknown element " + elemName + " found in Discovery Tasks file.");
            }
        }
        return task;
    }

    /**
     * Reverses encodeDiscoveryTaskResources: it takes comma-joined paths and returns "[id,id]". It
     * returns null for null, empty or "[NULL]" input, and an empty string when no path resolves.
     */
    private static String getResourceIds(RepositoryConnection repoConn, ArchiveChangeInfo changeInfo, String resourceNames) {
        String resourceIds;

        if (resourceNames == null) return null;
        if ( (resourceNames.length() == 0) || (resourceNames.equals("[NULL]")) ) return null;

        StringBuilder sb = new StringBuilder();
        String[] names = resourceNames.substring(0, resourceNames.length()).split(",");

        for (String resourceName: names) {
            if (resourceName != null) {
                // Each path is relocated through the change info before it is looked up, so the
                // resource is found at its new location on this server.
                String remappedName = remap(changeInfo, resourceName);
                if (remappedName != null) {
                    int resourceId = -1;
                    // Any failure to resolve a path is logged and the path is skipped. A null
                    // resource also ends up in the catch, because getId() then throws.
                    try {
                        Path resPath = new Path(remappedName);
                        Resource resource = repoConn.getResource(resPath, (short) 2);
                        resourceId = resource.getId();
                    } catch (Exception e) {
                        logger.log(" Import Failed to get the resource: " + remappedName);
                        continue;
                    }
                    // The first resolved id opens the bracket and later ones are prefixed with a
                    // comma. For example, paths "/a/x,/a/y" with only /a/x resolving to 17 give
                    // "[17]".
                    if (sb.length() == 0) {
                        sb.append("[" + resourceId);
                    } else {
                        sb.append("," + resourceId);
                    }
                }
            }
        }
        if (sb.length() > 0) {
            sb.append("]");
        }
        resourceIds = sb.toString();
        return resourceIds;
    }

    private static String remap(ArchiveChangeInfo changeInfo, String resourceName) {
        // Without change info, names pass through unchanged.
        if (changeInfo == null) {
            return resourceName;
        } else {
            // Each relocation is tested against the original name and applied to the result of
            // earlier ones when that still begins with its path, so relocations can chain in list
            // order.
            String remappedName = new String(resourceName);
            List<Path[]> relocates = changeInfo.getRelocates();
            for (Path[] pathMap: relocates) {
                // A relocation moves its path and the paths under it, and replaces only that
                // leading part. Relocating "/a" to "/b" turns "/a/x" into "/b/x" and leaves "/abc"
                // and "/data/a/x" as they are.
                String from = pathMap[0].toString();
                // Both names must start with from, so a later relocation cannot act on a name that
                // an earlier one has already moved away from its path. For example, with "/a" to
                // "/b" and then "/a/x" to "/c", the name "/a/x/y" becomes "/b/x/y" and stays that
                // way, because "/b/x/y" no longer starts with "/a/x/".
                if ((resourceName + "/").startsWith(from + "/") && (remappedName + "/").startsWith(from + "/")) {
                    // The kept suffix starts at the separator: relocating "/a" to "/b" cuts "/a/x"
                    // down to "/x" and prepends "/b", giving "/b/x".
                    remappedName = pathMap[1].toString() + remappedName.substring(from.length());
                }
            }
            return remappedName;
        }
    }
}
