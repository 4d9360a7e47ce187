/*
 * Reconciles one repository metadata node with a freshly introspected resource and edits the node
 * in place. compareAndUpdateMetadata first merges the generic attributes and the annotation, then
 * dispatches on the resource type and subtype to a dedicated comparison for catalogs, schemas,
 * tables, procedures, trees or definition sets. The getXFromMetadata helpers find the typed node,
 * which is either the metadata itself or an ancestor a fixed number of levels up. Attribute,
 * annotation, catalog, schema, table, procedure and tree changes are written through the driver
 * into the caller's startup message list, while foreign key and definition set updates are applied
 * without such messages. Each step returns whether it counted a change, and these results are
 * OR-ed into one flag for the resource.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.introspect.resource.IntroColumn;
import com.telrator.cdms.datasource.introspect.resource.IntroDefinitionSet;
import com.telrator.cdms.datasource.introspect.resource.IntroForeignKey;
import com.telrator.cdms.datasource.introspect.resource.IntroForeignKeyColumn;
import com.telrator.cdms.datasource.introspect.resource.IntroIndex;
import com.telrator.cdms.datasource.introspect.resource.IntroParameter;
import com.telrator.cdms.datasource.introspect.resource.IntroProcedure;
import com.telrator.cdms.datasource.introspect.resource.IntroResource;
import com.telrator.cdms.datasource.introspect.resource.IntroTable;
import com.telrator.cdms.datasource.introspect.resource.IntroTree;
import com.telrator.common.CompareUtil;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.repository.NameTypePair;
import com.telrator.common.repository.Path;
import com.telrator.common.ws.SchemaResolver;
import com.telrator.common.ws.WSDLModel;
import com.telrator.common.ws.WSDLModelReader;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.XmlDataType;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.repository.Catalog;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Relational;
import com.telrator.server.repository.Schema;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.Tree;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObject;

/**
 * The driver and handler are assigned only in the constructor and no other field exists, so no
 * state is carried from one compared resource to the next.
 */
public class IntrospectionCompareAndUpdater {

    private static Logger                                        logger                    = Logger.getLogger(IntrospectionCompareAndUpdater.class);

    /**
     * Receives every info and warning message this class produces, and deletes indexes that are no
     * longer reported.
     */
    private IntrospectionDriver                                  driver;

    /**
     * Used only to reach the introspector, whose verifyNotCancelled call stops the work between
     * comparison steps.
     */
    private IntrospectionHandler                                 handler;

    /**
     * Orders introspected columns by ascending position by subtracting positions: for positions 3
     * and 1 it returns 2, so the column at position 1 sorts first.
     */
    private static Comparator<? super IntroColumn>               columnPositionComparator  = new Comparator<IntroColumn>() {
                                                                                               @Override
                                                                                               public int compare(IntroColumn o1, IntroColumn o2) {
                                                                                                   return o1.getPosition() - o2.getPosition();
                                                                                               }
                                                                                           };

    /* ------------------------------------------------------------------------------------------ */

    public IntrospectionCompareAndUpdater(IntrospectionDriver driver, IntrospectionHandler handler) {
        this.driver = driver;
        this.handler = handler;
    }

    /* ------------------------------------------------------------------------------------------ */

    boolean compareAndUpdateMetadata(Metadata theMeta, IntroResource introResource, List<MessageEntry> startupMsgs,
        Map<String, AttributeDef> resourceAttrDefs)
    throws DataSourceException {
        // Cancellation is checked before any edit, so a cancelled run leaves this node unchanged.
        handler.getIntrospector().verifyNotCancelled();

        boolean changed = false;
        // The comparison call is written before `|| changed` so that it runs even when changed is
        // already true; with the operands reversed, short-circuiting would skip the later steps
        // once a change was found.
        changed = compareAndUpdateAttributes(theMeta, introResource, startupMsgs, resourceAttrDefs) || changed;
        changed = compareAndUpdateAnnotation(theMeta, introResource, startupMsgs) || changed;

        // Type 1 covers nodes told apart by subtype: -102 goes to the schema comparison and -101
        // to the catalog comparison. Any other type 1 subtype gets only the attribute and
        // annotation steps above.
        switch (introResource.getType()) {
            case 1:
                switch (introResource.getSubtype()) {
                    case -102:
                        changed = compareAndUpdateSchema(theMeta, introResource, startupMsgs) || changed;
                        break;
                    case -101:
                        changed = compareAndUpdateCatalog(theMeta, introResource, startupMsgs) || changed;
                        break;
                }
                break;
            case 2:
                // The cast assumes that a type 2 resource is an IntroTable; cases 3, 4 and 10 make
                // the same assumption about their own classes, and a mismatch fails with
                // ClassCastException.
                changed = compareAndUpdateTable(theMeta, (IntroTable) introResource, startupMsgs) || changed;
                break;
            case 3:
                changed = compareAndUpdateProcedure(theMeta, (IntroProcedure) introResource, startupMsgs) || changed;
                break;
            case 4:
                changed = compareAndUpdateTree(theMeta, (IntroTree) introResource, startupMsgs) || changed;
                break;
            case 10:
                changed = compareAndUpdateDefinitionSet(theMeta, (IntroDefinitionSet) introResource, startupMsgs) || changed;
                break;
            // Type 8 has no type-specific comparison, so only its attributes and annotation can
            // change.
            case 8:
                break;
            default:
                // should never ever happen
                String message = "Unexpected resource '" + introResource + "' introspected.  Skipping.";
                // The warning goes into the startup messages and the same text goes to debug
                // logging. The flag from the attribute and annotation steps is still returned.
                driver.logWarning(startupMsgs, introResource.getResourceId(), message, null);
                logger.debug(message);
                break;
        }

        return changed;
    }

    /**
     * Merges the introspected attribute map into the metadata and returns true only for changes
     * worth reporting. A null map changes nothing. Attributes that the metadata holds but the
     * resource omits are never removed. A newly set value that equals its definition's default, or
     * that has no definition, is stored silently. Any other new value is logged as created. An
     * existing value that differs is logged and overwritten, unless both values are arrays of
     * equal length with pairwise equal elements. For example, old int[]{1,2} against new
     * int[]{1,2} is not logged, whereas a plain equals on the two arrays would report a
     * difference.
     */
    private boolean compareAndUpdateAttributes(
            Metadata     theMeta,
            IntroResource    introResource,
            List<MessageEntry> startupMsgs,
            Map<String,AttributeDef> resourceAttrDefs) {

        handler.getIntrospector().verifyNotCancelled();

        boolean changed = false;

        Map<String, Attribute> introResourceAttributeMap = introResource.getAttributeMap();
        if (introResourceAttributeMap != null) {
            // For each attribute from the resource, check if the corresponding attribute on the metadata exists.
            // If it doesn't then add it                                        
            // If it's different then update it

            for (Attribute newAttribute : introResourceAttributeMap.values()) {

                String attrName = newAttribute.getName();
                Object newAttrValue = newAttribute.getValue();
                Object oldAttrValue = theMeta.getAttribute(attrName);

                if (newAttrValue != oldAttrValue) {         // this catches same-object and nulls
                    AttributeDef attrDef = resourceAttrDefs.get(attrName);
                    // Because old is null and the two references differ, the new value is non-null
                    // here, so calling equals on it cannot throw.
                    if ((oldAttrValue == null)
                            && ((attrDef == null) || (newAttrValue.equals(attrDef.getDefaultValue())))) {
                        // undefined or default value: set it without reporting a change
                        theMeta.setAttribute(attrName, newAttrValue);
                    } else if (oldAttrValue == null) {
                        StringBuilder message = new StringBuilder();
                        message.append("Created attribute '").append(attrName); //$NON-NLS-1$
                        message.append("' Value='").append(newAttrValue); //$NON-NLS-1$
                        driver.logInfo(startupMsgs, introResource.getResourceId(), message.toString(), null);

                        theMeta.setAttribute(attrName, newAttrValue);
                        changed = true;
                    } else if ((newAttrValue == null) || (!newAttrValue.equals(oldAttrValue))) {
                        // have to check the array case (.equals doesn't work)
                        boolean attrIsArray = ((newAttrValue != null) && (newAttrValue.getClass().isArray()));
                        boolean isSameArray = true;
                        if (attrIsArray && oldAttrValue.getClass().isArray()) {
                            int length = Array.getLength(newAttrValue);
                            if (length == Array.getLength(oldAttrValue)) {
                                for (int i = 0; i < length; i++) {
                                    Object iNewValue = Array.get(newAttrValue, i);
                                    Object iOldValue = Array.get(oldAttrValue, i);
                                    // An element differs when the new one is non-null and unequal
                                    // to the old one, or when the new one is null and the old one
                                    // is not. For example, {"a", null} and {"a", null} count as
                                    // the same array.
                                    if ((iNewValue != null) && !iNewValue.equals(iOldValue)
                                            || (iNewValue == null) && (iOldValue != null)) {
                                        isSameArray = false;
                                        break;
                                    }
                                }
                            } else {
                                isSameArray = false;
                            }
                        } else {
                            isSameArray = false;
                        }
                        // Non-array values reach this point only when they differ, so they are
                        // always updated. Arrays are updated only after a length or element
                        // difference was found.
                        if (!attrIsArray || !isSameArray) {
                            StringBuilder message = new StringBuilder();
                            message.append("Updated attribute '").append(attrName); //$NON-NLS-1$
                            message.append("' Value='").append(newAttrValue); //$NON-NLS-1$
                            message.append("' (was '").append(oldAttrValue).append("')"); //$NON-NLS-1$ //$NON-NLS-2$
                            driver.logInfo(startupMsgs, introResource.getResourceId(), message.toString(), null);

                            theMeta.setAttribute(attrName, newAttrValue);
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Only a non-null introspected annotation can replace the stored one, so a resource that
     * reports no annotation never clears an existing annotation. The old text is read for the
     * message before it is overwritten.
     */
    private boolean compareAndUpdateAnnotation(
            Metadata     theMeta,
            IntroResource    introResource,
            List<MessageEntry> startupMsgs) {
        handler.getIntrospector().verifyNotCancelled();
        boolean changed = false;
        if ((introResource.getAnnotation() != null) && (!introResource.getAnnotation().equals(theMeta.getAnnotation()))) {
            driver.logInfo(startupMsgs, introResource.getResourceId(),
                    "Annotation updated from '" + theMeta.getAnnotation() + "' to '" + introResource.getAnnotation() + "'",
                    null);
            theMeta.setAnnotation(introResource.getAnnotation());
            changed = true;
        }
        return changed;
    }

    /**
     * Renames the catalog when the last part of the introspected path differs, compared
     * case-sensitively. The metadata must be a catalog, or lie one or two levels below one,
     * because a null lookup result is dereferenced directly.
     */
    private boolean compareAndUpdateCatalog(Metadata theMeta, IntroResource introResource, List<MessageEntry> startupMsgs) {
        handler.getIntrospector().verifyNotCancelled();

        boolean changed = false;
        Catalog catalog = getCatalogFromMetadata(theMeta);
        if (!introResource.getPath().getName().equals(catalog.getName())) {
            // update catalog name
            driver.logInfo(startupMsgs,
                    introResource.getResourceId(),
                    "Updated name from '" + catalog.getName() + "' to '" + introResource.getPath().getName() + "'",
                    null);
            catalog.setName(introResource.getPath().getName());
            changed = true;
        }

        return changed;
    }

    /**
     * Renames the schema when the last part of the introspected path differs. The metadata must be
     * a schema or a direct child of one, because the lookup result is used without a null check.
     */
    private boolean compareAndUpdateSchema(Metadata theMeta, IntroResource introResource, List<MessageEntry> startupMsgs) {
        handler.getIntrospector().verifyNotCancelled();

        boolean changed = false;
        Schema schema = getSchemaFromMetadata(theMeta);
        if (!introResource.getPath().getName().equals(schema.getName())) {
            // update schema name
            driver.logInfo(startupMsgs,
                    introResource.getResourceId(),
                    "Updated name from '" + schema.getName() + "' to '" + introResource.getPath().getName() + "'",
                    null);
            schema.setName(introResource.getPath().getName());
            changed = true;
        }

        return changed;
    }

    /**
     * Uses the table found by getTableFromMetadata, or otherwise casts the metadata itself to
     * Table, then runs five comparisons in order: name, table type, columns, indexes and foreign
     * keys.
     */
    private boolean compareAndUpdateTable(Metadata theMeta, IntroTable introTable, List<MessageEntry> startupMsgs) {
        handler.getIntrospector().verifyNotCancelled();

        boolean changed = false;
        Table table = getTableFromMetadata(theMeta);
        if (table == null) {
            // otherwise treat the metadata itself as the table
            table = (Table)theMeta;
        }

        // The name is updated first because the foreign key step keeps only keys whose table name
        // equals table.getName(), which must already hold the introspected name.
        changed = compareAndUpdateTableNames(table, introTable, startupMsgs) || changed;
        changed = compareAndUpdateTableTypes(table, introTable, startupMsgs) || changed;
        changed = compareAndUpdateTableColumns(table, introTable, startupMsgs) || changed;
        changed = compareAndUpdateTableIndexes(table, introTable, startupMsgs) || changed;
        changed = compareAndUpdateTableForeignKeys(table, introTable, startupMsgs) || changed;

        return changed;
    }

    /**
     * The comparison is case-sensitive, so a name that differs only in letter case is logged and
     * stored as a rename.
     */
    private boolean compareAndUpdateTableNames(Table table, IntroTable introTable, List<MessageEntry> startupMsgs) {
        boolean changed = false;
        if (!introTable.getName().equals(table.getName())) {
            driver.logInfo(startupMsgs,
                    introTable.getResourceId(),
                    "Updated table name from '" + table.getName() + "' to '" + introTable.getName() + "'",
                    null);
            table.setName(introTable.getName());
            changed = true;
        }
        return changed;
    }

    /**
     * Only a different type value counts as a change; ConvertApi is used just to render both types
     * for the message.
     */
    private boolean compareAndUpdateTableTypes(Table table, IntroTable introTable, List<MessageEntry> startupMsgs) {
        boolean changed = false;
        if (introTable.getTableType() != table.getTableType()) {
            driver.logInfo(startupMsgs,
                    introTable.getResourceId(),
                    "Updated table type from '" + ConvertApi.convertTableTypeToString(table.getTableType())
                    + " to " + ConvertApi.convertTableTypeToString(introTable.getTableType()),
                    null);

            table.setTableType(introTable.getTableType());
            changed = true;
        }

        return changed;
    }

    /**
     * This will compare both the introspected table and the one from the repository column by column, name based.
     * For each column:
     * <ul><li>If new, then it is logged and queued for adding.</li>
     * <li>If changed, the repository column is updated from the input; moved columns are queued.</li>
     * <li>If deleted, then it is logged and the column count is adjusted.</li>
     * </ul>
     * After all columns are processed, the queued columns are copied into the repository table.
     */
    private boolean compareAndUpdateTableColumns(Table table, IntroTable introTable, List<MessageEntry> startupMsgs) {
        // Each comparison step checks cancellation again, so a long table comparison can stop
        // between its column, index and foreign key passes.
        handler.getIntrospector().verifyNotCancelled();

        boolean changed = false;

        // changed starts as true whenever the counts differ, for example 5 stored columns against
        // 6 introspected ones, before any column has been examined.
        changed = table.getNumColumns() != introTable.getIntroColumns().size();

        // Columns whose slot must be rewritten after the scan, at their introspected position: new
        // columns and columns that moved.
        List<IntroColumn> addedOrMovedColumns = new ArrayList<IntroColumn>();

        // Starts with every stored column name and loses each name the introspection also reports;
        // the names left at the end are the deleted columns.
        Set<String> deletedColumns = new HashSet<String>();
        Map<String, Integer> currentPositionByNameMap = new HashMap<String, Integer>();
        Map<String, Integer> originalPositionByNameMap = new HashMap<String, Integer>();

        // Initialize sets by column name.
        for (int pos = 0; pos < table.getNumColumns(); pos++) {
            Column column = table.getColumn(pos);
            if (column != null) {
                originalPositionByNameMap.put(column.getName(), pos);
                currentPositionByNameMap.put(column.getName(), pos);
                deletedColumns.add(column.getName());
            }
        }

        // Step 1: foreach introColumn, determine whether added, removed, or modified.
        // We need to do it it in the position order so that we process midstream additions after the
        // columns they are added in front of were modified / appended.

        List<IntroColumn> sortedIntroColumns = new ArrayList<IntroColumn>(introTable.getIntroColumns());
        // Sorting a copy leaves the list inside introTable in its original order.
        Collections.sort(sortedIntroColumns, columnPositionComparator);
        for (IntroColumn introColumn : sortedIntroColumns) {
            boolean sameDefault;
            boolean sameNullable;
            boolean sameDataType;
            boolean samePosition;

            // Columns are matched by name only. If a column at position 0 is renamed from c1 to
            // c2, c2 is treated as added and c1 ends up in deletedColumns.
            Integer curPosition = currentPositionByNameMap.get(introColumn.getName());
            Column column = null;
            if (curPosition != null) {
                column = table.getColumn(curPosition.intValue());
            }
            // The name is removed before the branches below, so a column the introspection reports
            // is never listed as deleted.
            deletedColumns.remove(introColumn.getName());

            if (column == null) {
                if (logger.isDebug()) {
                    logger.debug("In table: " + table.getPath() + " found column '" + introColumn.getName());
                }
                addedOrMovedColumns.add(introColumn);
                StringBuilder message = new StringBuilder();
                message.append("Added column #").append(introColumn.getPosition()); //$NON-NLS-1$
                message.append(" '").append(introColumn.getName()); //$NON-NLS-1$
                message.append("' Type=").append(getDataTypeString(introColumn.getDataType())); //$NON-NLS-1$
                message.append(getNullableString(introColumn.getNullable()));
                if ((introColumn.getDefaultValue() != null) && (introColumn.getDefaultValue().length() > 0)) {
                    message.append(" Default='").append(introColumn.getDefaultValue()).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                driver.logInfo(startupMsgs, introTable.getResourceId(), message.toString(), null);
                changed = true;
            } else {
                Integer originalPosition = originalPositionByNameMap.get(introColumn.getName());
                // Throws IllegalStateException with a duplicate-name message when no original
                // position is recorded for the name, which aborts the comparison of this resource.
                if (originalPosition == null) {
                    throw new IllegalStateException("Resource '" + introTable.getResourceId() + "' contains more than "
                            + "one column with the same name '" + introColumn.getName() + "'.  Cannot introspect this "
                            + "resource.");
                }
                // The stored index is compared with the introspected position. For example, stored
                // index 2 against introspected position 3 counts as a move.
                samePosition = (originalPosition == introColumn.getPosition());
                sameDataType = safeEquals(column.getDataType(), introColumn.getDataType());
                sameNullable = safeEquals(column.getNullable(), introColumn.getNullable());
                sameDefault = safeEquals(column.getDefaultValue(), introColumn.getDefaultValue());
                boolean sameAnnotation = safeEquals(column.getAnnotation(), introColumn.getAnnotation());

                // A missing stored default is filled from the introspection without counting as a
                // difference, so only a default that actually changes its value is reported.
                if (!sameDefault && (column.getDefaultValue() == null)) {
                    sameDefault = true;
                    column.setDefaultValue(introColumn.getDefaultValue());
                }

                // Any difference yields one log line per column; fields that did not change appear
                // with their current value only.
                if (!samePosition || !sameDataType || !sameNullable || !sameDefault || !sameAnnotation) {
                    StringBuilder message = new StringBuilder();
                    if (samePosition) {
                        message.append("Updated column #").append(introColumn.getPosition()); //$NON-NLS-1$
                    } else {
                        message.append("Moved column #").append(introColumn.getPosition()); //$NON-NLS-1$
                        message.append(" from #").append(originalPosition); //$NON-NLS-1$
                        // A moved column is queued so that the final loop writes all of its fields
                        // into the slot at its new position; the field updates below still act on
                        // the slot at its stored index.
                        int currentPosition = currentPositionByNameMap.get(introColumn.getName());
                        column = table.getColumn(currentPosition);
                        addedOrMovedColumns.add(introColumn);
                    }
                    message.append(" '").append(introColumn.getName()).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
                    message.append(" Type=").append(getDataTypeString(introColumn.getDataType())); //$NON-NLS-1$
                    // Each "was" value is read before its setter overwrites it, so the message
                    // shows the old value next to the new one.
                    if (!sameDataType) {
                        message.append(" (was '").append(getDataTypeString(column.getDataType())).append("')"); //$NON-NLS-1$ //$NON-NLS-2$
                        column.setDataType(introColumn.getDataType());
                    }
                    message.append(getNullableString(introColumn.getNullable()));
                    if (!sameNullable) {
                        message.append(" (was '").append(getNullableString(column.getNullable())).append("')"); //$NON-NLS-1$ //$NON-NLS-2$
                        column.setNullable(introColumn.getNullable());
                    }
                    // The default is shown when it is non-empty or when it changed, so clearing a
                    // default logs Default='null' followed by the old value.
                    if (((introColumn.getDefaultValue() != null) && (introColumn.getDefaultValue().length() > 0))
                            || !sameDefault) {
                        message.append(" Default='").append(introColumn.getDefaultValue()).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    if (!sameDefault) {
                        message.append(" (was '").append(column.getDefaultValue()).append("')"); //$NON-NLS-1$ //$NON-NLS-2$
                        column.setDefaultValue(introColumn.getDefaultValue());
                    }
                    if (((introColumn.getAnnotation() != null) && (introColumn.getAnnotation().length() > 0))
                            || !sameAnnotation) {
                        message.append(" Annotation='").append(introColumn.getAnnotation()).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    if (!sameAnnotation) {
                        message.append(" (was '").append(column.getAnnotation()).append("')"); //$NON-NLS-1$ //$NON-NLS-2$
                        column.setAnnotation(introColumn.getAnnotation());
                    }
                    driver.logInfo(startupMsgs, introTable.getResourceId(), message.toString(), null);
                    changed = true;
                }
            }
        }

        // The count is reset to the introspected size when anything was added, moved or dropped.
        // For example, 4 stored columns with one dropped and none added give 3.
        if (!addedOrMovedColumns.isEmpty() || !deletedColumns.isEmpty()) {
            table.setNumColumns(introTable.getIntroColumns().size());
        }

        // Deleted names are only logged here; apart from the count set above, no column is removed
        // by name.
        for (String deletedColumn : deletedColumns) {
            StringBuilder message = new StringBuilder();
            message.append("Deleted column '").append(deletedColumn).append("'");
            driver.logInfo(startupMsgs, introTable.getResourceId(), message.toString(), null);
            changed = true;
        }

        // update the column data in the metadata from what was introspected

        for (IntroColumn introColumn : addedOrMovedColumns) {
            Column column = table.getColumn(introColumn.getPosition());
            column.setName(introColumn.getName());
            column.setDataType(introColumn.getDataType());
            column.setNullable(introColumn.getNullable());
            column.setDefaultValue(introColumn.getDefaultValue());
            column.setAnnotation(introColumn.getAnnotation());
        }

        return changed;
    }

    /**
     * Writes one log line for one introspected index entry, which describes a single column of the
     * index. It is used both for new indexes and for changed ones, and the schema is appended only
     * when it is non-null.
     */
    private void logIndexMessage(IntroTable introTable, IntroIndex introIndex, List<MessageEntry> startupMsgs) {
        StringBuilder message = new StringBuilder();
        message.append("Added index '").append(introIndex.getIndexName()); //$NON-NLS-1$
        message.append(" Unique=").append(introIndex.isUnique()); //$NON-NLS-1$
        message.append(" Type=").append(ConvertApi.convertIndexTypeToString(introIndex.getIndexType())); //$NON-NLS-1$
        message.append(" Column=").append(introIndex.getColumnName()); //$NON-NLS-1$
        message.append(" at position ").append(introIndex.getOrdinalPosition()); //$NON-NLS-1$
        message.append(" Sort=").append(ConvertApi.convertSortOrderToString(introIndex.getAscOrDesc())); //$NON-NLS-1$
        if (introIndex.getSchema() != null) {
            message.append(" IndexSchema=").append(introIndex.getSchema());
        }
        driver.logInfo(startupMsgs, introTable.getResourceId(), message.toString(), null);
    }

    /**
     * Each IntroIndex describes one column of one named index at a 1-based ordinal position, so a
     * three-column index arrives as three entries with the same name. The first entry creates the
     * index and the later entries fill the remaining positions. The ids of all indexes matched or
     * created are recorded. Afterwards, every index child of the table that was not seen is
     * deleted through the driver, except those whose index type is 5.
     */
    private boolean compareAndUpdateTableIndexes(Table table, IntroTable introTable, List<MessageEntry> startupMsgs) {
        handler.getIntrospector().verifyNotCancelled();

        boolean changed = false;

        // Holds the ids of the indexes matched or created in this run; the removal pass deletes
        // the indexes whose id is absent.
        Set<Integer> seenIndexes = new HashSet<Integer>();

        for (IntroIndex introIndex : introTable.getIntroIndexes()) {
            Index index = table.getIndex(introIndex.getIndexName());
            int columnOrdinalPosition = introIndex.getOrdinalPosition();
            if (index == null) {
                if (logger.isDebug()) {
                    logger.debug("In datasource found index '" + introIndex.getIndexName() + "' in table '"
                            + introTable.getPath());
                }
                logIndexMessage(introTable, introIndex, startupMsgs);

                index = table.createIndex(introIndex.getIndexName());
                index.setUnique(introIndex.isUnique());
                index.setIndexType(introIndex.getIndexType());
                // ensureNumColumns takes the 1-based ordinal as a count, while the column setters
                // take ordinal minus one. For example, ordinal 2 needs two slots and writes slot
                // 1.
                index.ensureNumColumns(columnOrdinalPosition);
                index.setColumnName(columnOrdinalPosition - 1, introIndex.getColumnName());
                index.setColumnSortSequence(columnOrdinalPosition - 1, introIndex.getAscOrDesc());
                index.setSchema(introIndex.getSchema());

                seenIndexes.add(index.getId());
                changed = true;
            } else {
                // Later entries of an index created earlier in this loop also reach this branch.
                // Their empty slot is filled as an added column and counted as a change.
                seenIndexes.add(index.getId());

                index.ensureNumColumns(introIndex.getOrdinalPosition());
                boolean indexChanged = false;
                if (index.getColumnName(columnOrdinalPosition - 1) == null) {
                    if (logger.isDebug()) {
                        logger.debug("At position " + columnOrdinalPosition + ", column added: "
                                + introIndex.getColumnName());
                    }
                    index.setColumnName(columnOrdinalPosition - 1, introIndex.getColumnName());
                    indexChanged = true;
                } else {
                    if (!introIndex.getColumnName().equals(index.getColumnName(columnOrdinalPosition - 1))) {
                        if (logger.isDebug()) {
                            logger.debug("At position " + columnOrdinalPosition + ", column changed: "
                                    + index.getColumnName(columnOrdinalPosition - 1) + " -> "
                                    + introIndex.getColumnName());
                        }
                        index.setColumnName(columnOrdinalPosition - 1, introIndex.getColumnName());
                        indexChanged = true;
                    }
                }

                if (index.getColumnSortSequence(columnOrdinalPosition - 1) != introIndex.getAscOrDesc()) {
                    if (logger.isDebug()) {
                        logger.debug("Column sort-sequence changed: "
                                + index.getColumnSortSequence(columnOrdinalPosition - 1) + " -> "
                                + introIndex.getAscOrDesc());
                    }
                    index.setColumnSortSequence(columnOrdinalPosition - 1, introIndex.getAscOrDesc());
                    indexChanged = true;
                }

                if (index.isUnique() != introIndex.isUnique()) {
                    if (logger.isDebug()) {
                        logger.debug("Non-unique status changed: " + index.isUnique() + " -> " + introIndex.isUnique());
                    }
                    index.setUnique(introIndex.isUnique());
                    indexChanged = true;
                }

                if (index.getIndexType() != introIndex.getIndexType()) {
                    if (logger.isDebug()) {
                        logger.debug("Primary key status changed: " + index.getIndexType() + " -> "
                                + introIndex.getIndexType());
                    }
                    index.setIndexType(introIndex.getIndexType());
                    indexChanged = true;
                }
                // Schemas are compared with CompareUtil.safeEquals, so two null schemas count as
                // equal and a null on one side counts as a change.
                if (!CompareUtil.safeEquals(index.getSchema(), introIndex.getSchema())) {
                    if (logger.isDebug()) {
                        logger.debug("Schema for the index changed: " + index.getSchema() + " -> "
                                + introIndex.getSchema());
                    }
                    index.setSchema(introIndex.getSchema());
                    indexChanged = true;
                }
                // All differences found for one entry produce a single info message.
                if (indexChanged) {
                    logIndexMessage(introTable, introIndex, startupMsgs);
                    changed = true;
                }
            }
        }

        // Children fetched with code 6 are cast to Index. An index that the source no longer
        // reports is removed from the repository, unless the type check below keeps it.
        for (Object indexObject : table.getChildren((short) 6)) {
            Index index = (Index)indexObject;
            if (!seenIndexes.contains(index.getId())) {
                // indexes of type 5 are never removed
                if (index.getIndexType() == 5) {
                    continue;
                }

                StringBuilder message = new StringBuilder();
                message.append("Removed index '").append(index.getName()).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
                driver.logInfo(startupMsgs, introTable.getResourceId(), message.toString(), null);
                changed = true;

                // The removal is logged before the index is deleted, and the deletion goes through
                // the driver rather than the index itself.
                driver.deleteResource(index);
            }
        }

        return changed;
    }

    /**
     * Creates a definition for each element and type declared by the definition set sources and deletes the
     * existing definitions that are no longer declared.
     */
    private boolean compareAndUpdateDefinitionSet(Metadata theMeta, IntroResource introResource,
        List<MessageEntry> startupMsgs) throws DataSourceException {
        handler.getIntrospector().verifyNotCancelled();

        boolean changed = false;

        IntroDefinitionSet introDefinitionSet = (IntroDefinitionSet)introResource;

        // Without sources there is nothing to compare, so the definition set and all of its
        // children stay unchanged.
        if (introDefinitionSet.getDefSources() == null) {
            return false;
        }

        // The metadata must be a definition set or a direct child of one, because the lookup
        // result is used without a null check.
        DefinitionSet definitionSet = getDefinitionSetFromMetadata(theMeta);
        List existing = definitionSet.getChildren();

        XSModel model = null;
        try {
            List<DefinitionSetSource> defSources = introDefinitionSet.getDefSources();

            // The sources are stored on the set before parsing, so they stay recorded even when
            // reading them fails.
            definitionSet.setDefinitionSetSources(defSources);

            // Any failure while reading or building the schema model is wrapped in
            // DataSourceException, which ends the comparison of this resource.
            WSDLModel<XSModel> xsModel = WSDLModelReader.read(defSources, XSModel.class);
            model = xsModel.getSchema();
        } catch (Exception e) {
            throw new DataSourceException(e);
        }

        // Holds the ids of definitions that the parsed schema still declares; the final pass
        // deletes the existing children whose id is missing.
        Set<Integer> visited = new HashSet<Integer>();

        // Each global element outside the built-in namespaces maps to a definition keyed by its
        // QName string, such as {ns}Order, with kind -3908. Missing definitions are created and
        // counted as a change.
        XSNamedMap elementMap = model.getComponents(XSConstants.ELEMENT_DECLARATION);
        for (int i = 0; i < elementMap.getLength(); i++) {
            XSObject element = elementMap.item(i);
            if (!(SchemaResolver.isBuiltInNamespace(element.getNamespace()))) {
                QName elementName = new QName(element.getNamespace(),element.getName());
                Definition elementDef = definitionSet.getDefinition(elementName.toString(), (short) -3908);
                if (elementDef == null) {
                    elementDef = definitionSet.createDefinition(elementName.toString(), (short) -3908);
                    changed = true;
                }
                visited.add(elementDef.getId());
            }
        }

        // Type definitions follow the same steps with kind -3907, so an element and a type with
        // the same QName become two separate definitions.
        XSNamedMap typeMap = model.getComponents(XSConstants.TYPE_DEFINITION);
        for (int i = 0; i < typeMap.getLength(); i++) {
            XSObject type = typeMap.item(i);
            if (!(SchemaResolver.isBuiltInNamespace(type.getNamespace()))) {
                QName typeName = new QName(type.getNamespace(),type.getName());
                Definition typeDef = definitionSet.getDefinition(typeName.toString(), (short) -3907);
                if (typeDef == null) {
                    typeDef = definitionSet.createDefinition(typeName.toString(), (short) -3907);
                    changed = true;
                }
                visited.add(typeDef.getId());
            }
        }

        // Each existing child whose id was not visited is deleted and counts as a change. The id
        // is boxed so that the set lookup compares values.
        Iterator it = existing.iterator();
        while (it.hasNext()) {
            Metadata def = (Metadata)it.next();
            if (!visited.contains(new Integer(def.getId()))) {
                def.delete();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The introspected map is keyed first by a table id and then by foreign key name, and it can
     * hold keys of other tables. Only keys whose foreign key table name equals this table's name
     * are applied. New keys are created with all their column pairs and a primary key table path.
     * Existing keys get their column pairs rewritten where they differ and their column count set
     * to the introspected count. Repository keys absent from the introspection are left in place.
     */
    @SuppressWarnings("unchecked")
    private boolean compareAndUpdateTableForeignKeys(Table table, IntroTable introTable, List<MessageEntry> startupMsgs) {
        handler.getIntrospector().verifyNotCancelled();

        boolean changed = false;

        Map iFormatForeignKeys = introTable.getIntroForeignKeys();

        if (iFormatForeignKeys != null) {
            // this includes keys from tables other than this one
            Iterator tableFks = iFormatForeignKeys.keySet().iterator();
            while (tableFks.hasNext()) {
                String fkTableId = (String)tableFks.next();
                Map fkeys = (Map)iFormatForeignKeys.get(fkTableId);
                // this is a single table's fkeys
                Iterator jdbcFks = fkeys.keySet().iterator();
                while (jdbcFks.hasNext()) {
                    String fkName = (String)jdbcFks.next();
                    IntroForeignKey jdbcFkey = (IntroForeignKey)fkeys.get(fkName);

                    // we only want fkeys for this table
                    if (!table.getName().equals(jdbcFkey.getFkTableName())) {
                        continue;
                    }

                    // Sorts the key's column list in place by IntroForeignKeyColumn's natural
                    // order, so that pairs are written by that order's index.
                    Collections.sort(jdbcFkey.columns);

                    ForeignKey fkey = table.getForeignKey(jdbcFkey.fkName);
                    if (fkey == null) {
                        fkey = table.createForeignKey(jdbcFkey.fkName);
                        if (logger.isDebug()) {
                            logger.debug("Found new foreign key '" + jdbcFkey.fkName + "' in table '"
                                    + introTable.getParentPath());
                        }
                        fkey.setNumColumns(jdbcFkey.columns.size());
                        fkey.setPrimaryKeyName(jdbcFkey.pkName);
                        // The primary key table path starts as a copy of this table's path, and
                        // its last one, two or three parts are replaced by the non-null names of
                        // the referenced path. For example, parts [cat, sch, orders] with a
                        // reference to sch2.items that has no catalog name become [cat, sch2,
                        // items].
                        Path p = new Path(table.getPath());
                        if (jdbcFkey.pkTablePath.getName() != null) {
                            p.setPart(p.getNumParts() - 1, jdbcFkey.pkTablePath.getName());
                        }
                        if (jdbcFkey.pkTablePath.getParentPath().getName() != null) {
                            p.setPart(p.getNumParts() - 2, jdbcFkey.pkTablePath.getParentPath().getName());
                        }
                        // The referenced path may have no grandparent, so it is checked for null
                        // before its name is read.
                        if ((jdbcFkey.pkTablePath.getParentPath().getParentPath() != null)
                                && (jdbcFkey.pkTablePath.getParentPath().getParentPath().getName() != null)) {
                            p.setPart(p.getNumParts() - 3, jdbcFkey.pkTablePath.getParentPath().getParentPath()
                                    .getName());
                        }
                        fkey.setPrimaryKeyTableName(p.toString());
                        for (int i = 0; i < jdbcFkey.columns.size(); i++) {
                            IntroForeignKeyColumn jdbcColumns = jdbcFkey.columns.get(i);
                            fkey.setForeignKeyColumnName(i, jdbcColumns.fkColumnName);
                            fkey.setPrimaryKeyColumnName(i, jdbcColumns.pkColumnName);
                        }
                        changed = true;
                    } else {
                        // Pairs present on both sides are compared by index, and each column name
                        // that differs is overwritten and marks a change.
                        int last = Math.min(fkey.getNumColumns(), jdbcFkey.columns.size());
                        for (int i = 0; i < last; i++) {
                            IntroForeignKeyColumn jdbcColumns = jdbcFkey.columns.get(i);
                            if (!fkey.getForeignKeyColumnName(i).equals(jdbcColumns.fkColumnName)) {
                                fkey.setForeignKeyColumnName(i, jdbcColumns.fkColumnName);
                                changed = true;
                            }
                            if (!fkey.getPrimaryKeyColumnName(i).equals(jdbcColumns.pkColumnName)) {
                                fkey.setPrimaryKeyColumnName(i, jdbcColumns.pkColumnName);
                                changed = true;
                            }
                        }
                        // Introspected columns beyond the stored count are appended, and the key
                        // grows by one slot before each write.
                        for (int i = fkey.getNumColumns(); i < jdbcFkey.columns.size(); i++) {
                            IntroForeignKeyColumn jdbcColumns = jdbcFkey.columns.get(i);
                            int position = fkey.getNumColumns();
                            fkey.setNumColumns(position + 1);
                            fkey.setForeignKeyColumnName(i, jdbcColumns.fkColumnName);
                            fkey.setPrimaryKeyColumnName(i, jdbcColumns.pkColumnName);
                            changed = true;
                        }
                        // A count difference also marks a change. The stored count is then set to
                        // the introspected size, which drops any stored pairs beyond it.
                        changed = (fkey.getNumColumns() != jdbcFkey.columns.size()) || changed;
                        fkey.setNumColumns(jdbcFkey.columns.size());

                    }
                }
            }
        }

        return changed;
    }

    /**
     * Only parameters are compared for a procedure. The parameter step's result is assigned rather
     * than OR-ed, and changed is still false at that point.
     */
    @SuppressWarnings("unchecked")
    private boolean compareAndUpdateProcedure(Metadata theMeta, IntroProcedure introResource, List<MessageEntry> startupMsgs)
    throws DataSourceException {
        handler.getIntrospector().verifyNotCancelled();

        boolean changed = false;

        IntroProcedure introProcedure = introResource;

        // Accepts a metadata node of subtype -110, -303 or -130, or a direct child of a -110 node.
        Procedure procedure = getProcedureFromMetadata(theMeta);

        changed = compareAndUpdateProcedureParameters(procedure, introProcedure, startupMsgs);

        return changed;
    }

    /**
     * Walks the first getCurrParamNdx() introspected parameters by index and matches each with the
     * procedure's parameter in the same slot. Parameters listed in the procedure's userDeletedSet
     * are skipped with a warning. An unnamed slot is filled as a new parameter. A named slot is
     * compared field by field, where a name, data type or direction flagged in the Customized
     * attribute counts as equal and is left alone, while nullability is always compared. Trailing
     * stored parameters are then deleted unless Customized marks them metadata.added.
     */
    private boolean compareAndUpdateProcedureParameters(Procedure procedure, IntroProcedure introProcedure,
            List<MessageEntry> startupMsgs)
    throws DataSourceException {
        boolean changed = false;

        for (int ndx = 0; ndx < introProcedure.getCurrParamNdx(); ndx++) {
            IntroParameter introParam = introProcedure.getIntroParameters().get(ndx);
            String paramName = introParam.getName();

            // Looks up the pair made of the parameter name and type 7 in the procedure's
            // userDeletedSet; a match only produces a warning.
            if (isUserDeleted(procedure, paramName, (short) 7)) {
                // parameter deleted by user
                driver.logWarning(startupMsgs, introProcedure.getResourceId(),
                        "Parameter '" + paramName + "' was deleted by a user.  Skipping.", null);
            } else {
                // Grows the procedure so that slot ndx exists; the stored parameter is matched by
                // position, not by name.
                procedure.ensureNumParameters(ndx + 1);
                Parameter parameter = procedure.getParameter(ndx);

                DataType paramDt = introParam.getDataType();
                byte paramDir = introParam.getDirection();
                byte nullable = introParam.getNullable();
                // A slot without a name is filled with every introspected field and logged as an
                // added parameter.
                if (parameter.getName() == null) {
                    // a new parameter
                    parameter.setName(paramName);
                    parameter.setDataType(paramDt);
                    parameter.setDirection(paramDir);
                    parameter.setNullable(nullable);
                    driver.logInfo(startupMsgs, introProcedure.getResourceId(), "Add "
                            + ConvertApi.convertParameterDirectionToString(paramDir) + " parameter #" + ndx + " '"
                            + paramName + "'" + " Type=" + getDataTypeString(paramDt) + getNullableString(nullable),
                            null);
                    changed = true;
                } else {
                    // check for any differences and update parameter accordingly
                    String customizedAttr = (String)parameter.getAttribute("Customized");
                    boolean customizedName = ((customizedAttr != null) && customizedAttr.contains("name.changed"));
                    boolean customizedDataType = ((customizedAttr != null) && customizedAttr.contains("datatype.changed"));
                    boolean customizedDirection = ((customizedAttr != null) && customizedAttr.contains("direction.changed"));
                    boolean sameName = customizedName || (safeEquals(parameter.getName(), paramName));
                    boolean sameDataType = customizedDataType || (safeEquals(parameter.getDataType(), paramDt));
                    boolean sameDirection = customizedDirection || (safeEquals(parameter.getDirection(), paramDir));
                    boolean sameNullable = safeEquals(parameter.getNullable(), nullable);

                    // When only nullability differs on a parameter that is not customized,
                    // sameValues is false and the update branch runs.
                    boolean sameValues = sameName && sameDataType && sameDirection && sameNullable;

                    // With all values equal, a parameter that has customized fields produces an
                    // informational note and changed stays false.
                    if (sameValues) {
                        if (customizedName || customizedDataType || customizedDirection) {
                            StringBuilder message = new StringBuilder();
                            message.append(ConvertApi.convertParameterDirectionToString(paramDir));
                            if (customizedDirection) {
                                message.append(" (Customized)");
                            }
                            message.append(" parameter #").append(ndx).append("'");
                            message.append(paramName).append("'");
                            if (customizedName) {
                                message.append(" (Customized)");
                            }
                            message.append(" Type=").append(getDataTypeString(paramDt));
                            if (customizedDataType) {
                                message.append(" (Customized)");
                            }
                            message.append(getNullableString(nullable));
                            if (!sameNullable) {
                                message.append(" (was '").append(getNullableString(parameter.getNullable())).append("')");
                                parameter.setNullable(nullable);
                            }
                            message.append(".  Skipping changes to customized attributes.");
                            driver.logInfo(startupMsgs, introProcedure.getResourceId(), message.toString(), null);
                        }
                    } else {
                        // Customized fields are labelled in the message but not overwritten; every
                        // other field that differs shows its old value and then takes the new one.
                        StringBuilder message = new StringBuilder();
                        message.append("Updated ");
                        message.append(ConvertApi.convertParameterDirectionToString(paramDir));
                        if (customizedDirection) {
                            message.append(" (Customized)");
                        } else if (!sameDirection) {
                            message.append(" (was '").append(parameter.getDirection()).append("')");
                            parameter.setDirection(paramDir);
                        }
                        message.append(" parameter #").append(ndx).append(" '");
                        message.append(paramName).append("'");
                        if (customizedName) {
                            message.append(" (Customized)");
                        } else if (!sameName) {
                            message.append(" (was '").append(parameter.getName()).append("')");
                            parameter.setName(paramName);
                        }
                        message.append(" Type=").append(getDataTypeString(paramDt));
                        if (customizedDataType) {
                            message.append(" (Customized)");
                        } else if (!sameDataType) {
                            message.append(" (was '").append(getDataTypeString(parameter.getDataType())).append("')");
                            parameter.setDataType(paramDt);
                        }
                        message.append(getNullableString(nullable));
                        if (!sameNullable) {
                            message.append(" (was '").append(getNullableString(parameter.getNullable())).append("')");
                            parameter.setNullable(nullable);
                        }
                        driver.logInfo(startupMsgs, introProcedure.getResourceId(), message.toString(), null);
                        changed = true;
                    }
                }
            }
        }

        // extra parameters in the repository are dropped unless they were added by a user
        if (procedure.getNumParameters() > introProcedure.getCurrParamNdx()) {
            // ndx advances only when a parameter is kept; after parameter.delete() the loop reads
            // the same index again.
            for (int ndx = introProcedure.getCurrParamNdx(); ndx < procedure.getNumParameters(); ) {
                Parameter parameter = procedure.getParameter(ndx);
                String customizedAttr = (String)parameter.getAttribute("Customized");
                if ((customizedAttr != null) && customizedAttr.contains("metadata.added")) {
                    String message = "Skipping changes to customized parameter '" + parameter.getName() + "'.";
                    driver.logInfo(startupMsgs, introProcedure.getResourceId(), message.toString(), null);
                    // Keeping a user-added parameter also raises the introspected counter, so the
                    // final count includes it. For example, 3 introspected parameters plus one
                    // kept user parameter give 4.
                    introProcedure.incrementCurrParamNdx();
                    ndx++;
                } else {
                    parameter.delete();
                }
            }
        }
        // The others were deleted above, so the procedure keeps exactly the final counter's parameters.
        procedure.setNumParameters(introProcedure.getCurrParamNdx());

        return changed;
    }

    /**
     * Stores the introspected data type when the tree has none. Otherwise it copies the new type's
     * comparison component name onto the existing XmlDataType so that exactlyEquals ignores
     * naming, and it replaces the type only if the two still differ. In that case both types must
     * be XmlDataType, or the casts throw ClassCastException. The metadata must be a tree or a
     * direct child of one.
     */
    private boolean compareAndUpdateTree(Metadata theMeta, IntroTree introResource, List<MessageEntry> startupMsgs) {
        boolean changed = false;
        Tree existingMetadata = getTreeFromMetadata(theMeta);
        DataType newDataType = introResource.getDataType();
        DataType existingDataType = existingMetadata.getDataType();
        if (existingDataType == null) {
            driver.logInfo(startupMsgs, introResource.getResourceId(),
                    "Added new data type '" + newDataType.getName() + "'",
                    null);
            existingMetadata.setDataType(introResource.getDataType());
            changed = true;
        } else {
            // compare while ignoring the component names
            QName componentName = ((XmlDataType)existingDataType).getComponentNameForComparison();
            ((XmlDataType)existingDataType).setComponentName(((XmlDataType)newDataType).getComponentNameForComparison());
            // Reads the type back through existingMetadata, which at this point still holds
            // existingDataType with the copied name.
            if (!DataTypeComparator.exactlyEquals(newDataType, existingMetadata.getDataType())) {
                driver.logInfo(startupMsgs, introResource.getResourceId(), "Updated data type. Schema has changed.",
                        null);
                existingMetadata.setDataType(introResource.getDataType());
                changed = true;
            }
            // restore the original component name
            ((XmlDataType)existingDataType).setComponentName(componentName);
        }
        return changed;
    }

    /**
     * Returns the metadata itself or its direct parent when that node has subtype -3904, and null
     * otherwise; a null argument is rejected with IllegalArgumentException.
     */
    private Tree getTreeFromMetadata(Metadata meta) {
        if (meta == null) {
            throw new IllegalArgumentException("Cannot get tree from a NULL metadata.");
        }
        if (meta.getSubType() == -3904) {
            return (Tree)meta;
        }
        if (meta.getParent() != null && meta.getParent().getSubType() == -3904) {
            return (Tree)meta.getParent();
        }
        return null;
    }

    /**
     * True for the same reference or for two equal non-null objects, so a null on only one side
     * counts as unequal. Primitive arguments are boxed, so bytes are compared by value.
     */
    private boolean safeEquals(Object o1, Object o2) {
        return ((o1 == o2) || ((o1 != null) && (o2 != null) && (o1.equals(o2))));
    }

    @SuppressWarnings("unused")
    private Relational getRelationalFromMetadata(Metadata meta) {
        if (meta == null) {
            throw new IllegalArgumentException("Cannot get relation from a NULL metadata");
        }
        if (meta.getSubType() == -100) {
            return (Relational)meta;
        }
        return null;
    }

    /**
     * A missing userDeletedSet attribute means no child was deleted by a user. The lookup depends
     * on NameTypePair equality over the name and type.
     */
    private boolean isUserDeleted(Metadata parent, String childName, short childType) {
        @SuppressWarnings("unchecked")
        Set<NameTypePair> deletedSet = (Set<NameTypePair>)parent.getAttribute("userDeletedSet");
        return (deletedSet != null) && (deletedSet.contains(new NameTypePair(childName, childType)));
    }

    /**
     * Searches the metadata, its parent and its grandparent for subtype -101 and returns the first
     * match, or null if none of them matches.
     */
    private Catalog getCatalogFromMetadata(Metadata meta) {
        if (meta == null) {
            throw new IllegalArgumentException("Cannot get catalog from a NULL metadata.");
        }
        if (meta.getSubType() == -101) {
            return (Catalog)meta;
        }
        if (meta.getParent() != null && meta.getParent().getSubType() == -101) {
            return (Catalog)meta.getParent();
        }
        if (meta.getParent() != null && meta.getParent().getParent() != null
                && meta.getParent().getParent().getSubType() == -101) {
            return (Catalog)meta.getParent().getParent();
        }
        return null;
    }

    /**
     * Returns the metadata or its direct parent when that node has subtype -124, and null
     * otherwise.
     */
    private DefinitionSet getDefinitionSetFromMetadata(Metadata meta) {
        if (meta == null) {
            throw new IllegalArgumentException("Cannot get definition set from a NULL metadata.");
        }
        if (meta.getSubType() == -124) {
            return (DefinitionSet)meta;
        }
        if (meta.getParent() != null && meta.getParent().getSubType() == -124) {
            return (DefinitionSet)meta.getParent();
        }
        return null;
    }

    /**
     * Returns the metadata or its direct parent when that node has subtype -102, and null
     * otherwise.
     */
    private Schema getSchemaFromMetadata(Metadata meta) {
        if (meta == null) {
            throw new IllegalArgumentException("Cannot get schema from a NULL metadata.");
        }
        if (meta.getSubType() == -102) {
            return (Schema)meta;
        }
        if (meta.getParent() != null && meta.getParent().getSubType() == -102) {
            return (Schema)meta.getParent();
        }
        return null;
    }

    /**
     * Accepts subtype -120 or -3903 on the node itself but only -120 on its parent; any other case
     * returns null.
     */
    private Table getTableFromMetadata(Metadata meta) {
        if (meta == null) {
            throw new IllegalArgumentException("Cannot get table from a NULL metadata.");
        }
        if (meta.getSubType() == -120 || meta.getSubType() == -3903) {
            return (Table)meta;
        }
        if (meta.getParent() != null && meta.getParent().getSubType() == -120) {
            return (Table)meta.getParent();
        }
        return null;
    }

    /**
     * Three subtypes are accepted on the node itself, but only -110 on its parent.
     */
    private Procedure getProcedureFromMetadata(Metadata meta) {
        if (meta == null) {
            throw new IllegalArgumentException("Cannot get procedure from a NULL metadata.");
        }
        if (meta.getSubType() == -110
                || meta.getSubType() == -303
                || meta.getSubType() == -130) {
            return (Procedure)meta;
        }
        if (meta.getParent() != null && meta.getParent().getSubType() == -110) {
            return (Procedure)meta.getParent();
        }
        return null;
    }

    /**
     * Maps 0 to empty text and maps 1 and 2 to suffixes with a leading space, so they append
     * directly after the type. Any other byte throws IllegalStateException, which aborts the
     * comparison that is building the message.
     */
    private String getNullableString(byte nullable) {
        switch (nullable) {
            case 0:
                return ""; //$NON-NLS-1$
            case 1:
                return " NULLABLE"; //$NON-NLS-1$
            case 2:
                return " NOT NULL"; //$NON-NLS-1$
        }
        throw new IllegalStateException("Bad value for nullable: '" + nullable
                + "'.  It should be one of MetadataConstants.NULLABLE_XXX");
    }

    /**
     * Produce a descriptive string for the DataType - suitable for human consumption and maybe logging.
     */
    private String getDataTypeString(DataType dataType) {
        return IntrospectionTypeUtil.getDataTypeString(dataType);
    }

}
