package com.telrator.server.api.ws.resource;
import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.api.Schedule;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.NameTypePair;
import com.telrator.data.RecordDataType;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Model;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.Tree;
import com.telrator.server.repository.Trigger;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Writes repository resources as XML elements in the admin resource namespace. Each write*Resource
 * method casts the resource to its own subtype, so a caller passing the wrong kind gets a
 * ClassCastException before anything is written.
 */
public class ResourceCoder extends AbstractCoder {

    static Logger logger = Logger.getLogger(ResourceCoder.class.getName());

    /**
     * writeAttributes leaves out any attribute name listed here. Both lists start empty.
     */
    private static final Collection<String> COLUMN_ATTRS_TO_HIDE = new ArrayList();
    private static final Collection<String> INDEX_ATTRS_TO_HIDE = new ArrayList();

    /**
     * hasNonNone controls the column list. The table details, indexes and foreign keys need read
     * access and detailCode 2.
     */
    private static void writeTableResource(XmlWriter writer, int detailCode, boolean hasRead, boolean hasNonNone, Resource resource) throws XmlException {
        final Table table = (Table)resource;
        if (hasNonNone) {
            // Columns
            writer.writeStartElement("columns", "http://www.telrator.com/services/system/admin/resource");
            for (int i=0; i<table.getNumColumns(); i++) {
                Column c = table.getColumn(i);
                writer.writeStartElement("column", "http://www.telrator.com/services/system/admin/resource");
                writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", c.getName());
                CommonCoder.writeDataType(writer, "dataType", "http://www.telrator.com/services/system/admin/resource", c.getDataType());
                writeElementUnlessNull(writer, "E_IS_PRIMARY_KEY", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("isPrimaryKey"));

                // Extra column attributes appear only with read access at detailCode 2. Otherwise
                // each column carries only the elements written around this check.
                if (hasRead && detailCode==2) {
                    writeAttributes(writer, c, COLUMN_ATTRS_TO_HIDE);
                }
                // isNullable is left out when getNullable() is 1, so a reader must treat a missing
                // element as that case.
                if (c.getNullable() != 1)
                    writeElement(writer, "isNullable", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertNullableToString(c.getNullable()));
                writeElementUnlessNull(writer, "annotation", "http://www.telrator.com/services/system/admin/resource", c.getAnnotation());
                writer.writeEndElement("column", "http://www.telrator.com/services/system/admin/resource");
            }

            writer.writeEndElement("columns", "http://www.telrator.com/services/system/admin/resource");
        }
        if (hasRead && detailCode==2) {
            // Table
            writer.writeElement("tableType", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertTableTypeToString(table.getTableType()));

            // Explicitly designed table query
            writeExplicitlyDesigned(writer, resource);

            boolean writeIndexes=false;
            // writeIndexes decides whether SQL text, indexes and foreign keys follow. Flat files
            // never get them, the four listed subtypes always do, and any other subtype depends on
            // isVistaTable.
            switch (resource.getSubType()) {
                // Flat File
                case -3903:
                    writeIndexes=false;
                    writeElementUnlessNull(writer, "fileUrl", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("url"));
                    writeElementUnlessNull(writer, "filePath", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("path"));
                    writeElementUnlessNull(writer, "fileCharset", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("charset"));
                    writeElementUnlessNull(writer, "fileDelimiter", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("delimiter"));
                    writeElementUnlessNull(writer, "fileHeader", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("hasHeaders"));
                    writeElementUnlessNull(writer, "fileQualifier", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("qualifier"));
                    writeElementUnlessNull(writer, "fileEol", "http://www.telrator.com/services/system/admin/resource", table.getAttribute("eol"));
                    break;

                case -121:
                case -120:
                case 0:
                case 1011:
                    writeIndexes=true;
                    break;

                default:
                    writeIndexes=ConvertApi.isVistaTable(resource.getSubType());
                    break;
            }

            if (writeIndexes) {
                // SQL Table
                if (table instanceof SQLTable) {
                    SQLTable sql = (SQLTable)table;
                    writeElementUnlessNull(writer, "sqlText", "http://www.telrator.com/services/system/admin/resource", sql.getSQL());
                    writeModelUnlessNull(writer, "sqlModel", sql.getModel());
                }

                // SQL Indexes
                if (table.getIndexNames().hasNext()) {
                    writer.writeStartElement("sqlIndexes", "http://www.telrator.com/services/system/admin/resource");
                    for (Iterator ii = table.getIndexNames(); ii.hasNext(); ) {
                        Index index = table.getIndex((String)ii.next());
                        writer.writeStartElement("index", "http://www.telrator.com/services/system/admin/resource");
                        writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", index.getName());
                        writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertIndexTypeToString(index.getIndexType()));
                        writer.writeElement("unique", "http://www.telrator.com/services/system/admin/resource", (new Boolean(index.isUnique())).toString());

                        writer.writeStartElement("columns", "http://www.telrator.com/services/system/admin/resource");
                        // Column positions run from 0 to getNumColumns()-1. Each position yields a
                        // name and its sort order, in index order.
                        for (int j=0; j<index.getNumColumns(); j++) {
                            writer.writeStartElement("column");
                            writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", index.getColumnName(j));
                            writer.writeElement("order", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertSortOrderToString(index.getColumnSortSequence(j)));
                            writer.writeEndElement("column");
                        }
                        writer.writeEndElement("columns", "http://www.telrator.com/services/system/admin/resource");

                        // TODO: Is there anything to hide?
                        writeAttributes(writer, index, INDEX_ATTRS_TO_HIDE);

                        writer.writeEndElement("index", "http://www.telrator.com/services/system/admin/resource");
                    }
                    writer.writeEndElement("sqlIndexes", "http://www.telrator.com/services/system/admin/resource");
                }

                // SQL Foreign Keys
                if (table.getForeignKeyNames().hasNext()) {
                    writer.writeStartElement("sqlForeignKeys", "http://www.telrator.com/services/system/admin/resource");
                    for (Iterator ii=table.getForeignKeyNames(); ii.hasNext(); ) {
                        ForeignKey foreignKey = table.getForeignKey((String)ii.next());
                        writer.writeStartElement("foreignKey", "http://www.telrator.com/services/system/admin/resource");
                        writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", foreignKey.getName());
                        writeElementUnlessNull(writer, "primaryKeyName", "http://www.telrator.com/services/system/admin/resource", foreignKey.getPrimaryKeyName());
                        writeElementUnlessNull(writer, "primaryKeyTable", "http://www.telrator.com/services/system/admin/resource", foreignKey.getPrimaryKeyTableName());

                        writer.writeStartElement("columns", "http://www.telrator.com/services/system/admin/resource");
                        // Foreign key and primary key column names are paired by the same position
                        // j.
                        for (int j=0; j<foreignKey.getNumColumns(); j++) {
                            writer.writeStartElement("column");
                            writer.writeElement("foreignKeyColumnName", "http://www.telrator.com/services/system/admin/resource", foreignKey.getForeignKeyColumnName(j));
                            writer.writeElement("primaryKeyColumnName", "http://www.telrator.com/services/system/admin/resource", foreignKey.getPrimaryKeyColumnName(j));
                            writer.writeEndElement("column");
                        }
                        writer.writeEndElement("columns", "http://www.telrator.com/services/system/admin/resource");

                        // TODO: Is there anything to hide?
                        writeAttributes(writer, foreignKey, INDEX_ATTRS_TO_HIDE);

                        writer.writeEndElement("foreignKey", "http://www.telrator.com/services/system/admin/resource");
                    }
                    writer.writeEndElement("sqlForeignKeys", "http://www.telrator.com/services/system/admin/resource");
                }
            }

        }
    }

    private static void writeModelResource(XmlWriter writer, int detailCode, boolean hasRead, boolean hasNonNone, Resource resource) throws XmlException {
        final Model model=(Model)resource;
    }

    private static void writePolicyResource(XmlWriter writer, int detailCode, boolean hasRead, boolean hasNonNone, Resource resource) throws XmlException {
        final Policy policy=(com.telrator.server.repository.Policy)resource;
    }

    /**
     * Relationships write their from and to column sets only when hasNonNone is set. Read access
     * and detailCode are not consulted.
     */
    private static void writeRelationshipResource(XmlWriter writer, int detailCode, boolean hasRead, boolean hasNonNone, Resource resource) throws XmlException {
        final Relationship relationship=(Relationship)resource;
        if (hasNonNone) {
            RecordDataType fromColumns = relationship.getFromColumns();
            writer.writeStartElement("fromColumns", "http://www.telrator.com/services/system/admin/resource");
            writeColumnSet(writer, fromColumns);
            writer.writeEndElement("fromColumns", "http://www.telrator.com/services/system/admin/resource");

            RecordDataType toColumns = relationship.getToColumns();
            writer.writeStartElement("toColumns", "http://www.telrator.com/services/system/admin/resource");
            writeColumnSet(writer, toColumns);
            writer.writeEndElement("toColumns", "http://www.telrator.com/services/system/admin/resource");
        }
    }

    /**
     * The table id and name come first, then one column element per position from 0 to
     * getNumElements()-1. An empty set writes only tableId and tableName.
     */
    private static void writeColumnSet(XmlWriter writer, RecordDataType columnSet) throws XmlException {
        writer.writeElement("tableId", "http://www.telrator.com/services/system/admin/resource", Integer.toString(columnSet.getId()));
        writer.writeElement("tableName", "http://www.telrator.com/services/system/admin/resource", columnSet.getName());
        for (int i=0; i<columnSet.getNumElements(); i++) {
            writer.writeStartElement("column", "http://www.telrator.com/services/system/admin/resource");
            writer.writeElement("columnId", "http://www.telrator.com/services/system/admin/resource", Integer.toString(columnSet.getElementId(i)));
            writer.writeElement("columnName", "http://www.telrator.com/services/system/admin/resource", columnSet.getElementName(i));
            writer.writeEndElement("column", "http://www.telrator.com/services/system/admin/resource");
        }
    }

    /**
     * The data type needs hasNonNone. The XML file attributes need read access at detailCode 2,
     * and each is written only when it is not null.
     */
    private static void writeTreeResource(XmlWriter writer, int detailCode, boolean hasRead, boolean hasNonNone, Resource resource) throws XmlException {
        final Tree tree=(Tree)resource;
        if (hasNonNone) {
            CommonCoder.writeDataType(writer, "dataType", "http://www.telrator.com/services/system/admin/resource", tree.getDataType());
        }
        if (hasRead && detailCode==2) {
            writeElementUnlessNull(writer, "xmlFilePath", "http://www.telrator.com/services/system/admin/resource", tree.getAttribute("path"));
            writeElementUnlessNull(writer, "xmlFileUrl", "http://www.telrator.com/services/system/admin/resource", tree.getAttribute("url"));
            writeElementUnlessNull(writer, "xmlCharset", "http://www.telrator.com/services/system/admin/resource", tree.getAttribute("charset"));
            writeElementUnlessNull(writer, "xmlSchemaLocation", "http://www.telrator.com/services/system/admin/resource", tree.getAttribute("schemaLocation"));
            writeElementUnlessNull(writer, "xmlNoNamespaceSchemaLocation", "http://www.telrator.com/services/system/admin/resource", tree.getAttribute("noNamespaceSchemaLocation"));
        }
    }

    /**
     * Triggers have no hasNonNone level. Nothing is written unless there is read access at
     * detailCode 2.
     */
    private static void writeTriggerResource(XmlWriter writer, int detailCode, boolean hasRead, Resource resource) throws XmlException {
        final Trigger trigger=(Trigger)resource;
        if (hasRead && detailCode==2) {
            // Conditions
            String conditionType = trigger.getConditionType();
            writeElementUnlessNull(writer, "conditionType", "http://www.telrator.com/services/system/admin/resource", conditionType);

            // The constant comes first, so a null condition type takes the else branch without a
            // NullPointerException.
            if ("TIMER".equals(conditionType)) {
                Schedule schedule = trigger.getConditionSchedule();
                writer.writeStartElement("conditionSchedule", "http://www.telrator.com/services/system/admin/resource");
                writeSchedule(writer, schedule);
                writer.writeEndElement("conditionSchedule", "http://www.telrator.com/services/system/admin/resource");
            } else {
                // A null definition map leaves the list empty. conditionAttributes is written only
                // when the map had at least one entry.
                AttributeList conditions = new AttributeList();
                Map conditionsMap = trigger.getConditionDefinition();
                if (conditionsMap != null) {
                    conditions.addMap(conditionsMap);
                }
                if (conditions.size() > 0) {
                    ApiAttributeCoder.writeAttributeList(writer, "conditionAttributes", "http://www.telrator.com/services/system/admin/resource", conditions);
                }
            }

            // Actions
            String actionType = trigger.getActionType();
            writeElementUnlessNull(writer, "actionType", "http://www.telrator.com/services/system/admin/resource", actionType);

            // Actions follow the same rule: actionAttributes is written only when the definition
            // map is non-null and holds at least one entry.
            AttributeList actions = new AttributeList();
            Map actionsMap = trigger.getActionDefinition();
            if (actionsMap != null) {
                actions.addMap(actionsMap);
            }
            if (actions.size() > 0) {
                ApiAttributeCoder.writeAttributeList(writer, "actionAttributes", "http://www.telrator.com/services/system/admin/resource", actions);
            }

            // Max events queued
            writeElementUnlessNull(writer, "maxEventsQueued", "http://www.telrator.com/services/system/admin/resource", trigger.getAttribute("maxEventsQueued"));

        }
    }

    private static void writeAttributes(XmlWriter writer, Metadata meta, Collection blockedAttributes) throws XmlException {
        boolean isDatasource=meta.getType()==8;
        AttributeList attrList = new AttributeList();
        // Iterating a TreeMap copy yields attributes in ascending name order, whatever order
        // getAttributes() uses.
        Map attrs = new TreeMap(meta.getAttributes());
        if (attrs.size() > 0) {
            for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                String name = (String)entry.getKey();
                if (blockedAttributes.contains(name)) {
                    logger.debug("Skipping resource:"+meta.getName()+" attribute:"+name+" value:"+entry.getValue());
                    continue;
                }
                Object value = entry.getValue();
                // Only data sources drop null values. For any other metadata a null value is still
                // added, typed by determineAttributeType.
                if (value==null && isDatasource) {
                    // null data source attributes are left out
                } else {
                    int type=-1;
                    // These names get a fixed type code instead of one inferred from the value.
                    if ("password".equals(name) || "appPassword".equals(name)) {
                        type=37;
                    } else if ("url".equals(name)) {
                        type=9;
                    } else if ("userDeletedSet".equals(name)) {
                        List list=new ArrayList();
                        Set<NameTypePair> set=(Set<NameTypePair>)value;
                        for(NameTypePair pair : set) {
                            StringBuffer b=new StringBuffer(pair.name);
                            b.append(',').append(ConvertApi.convertMetadataTypeToTypeString(pair.type));
                            list.add(b.toString());
                            value=list;
                        }
                        type=31;
                    } else {
                        type=ApiAttributeCoder.determineAttributeType(value);
                    }
                    attrList.add(name, type, value);
                }
            }
        }
        // No "attributes" element is written when every entry was blocked or dropped.
        if (attrList.size() > 0) {
            attrList.sortOnName();
            ApiAttributeCoder.writeAttributeList(writer, "attributes", "http://www.telrator.com/services/system/admin/resource", attrList);
        }
    }

    private static void writeExplicitlyDesigned(XmlWriter writer, Resource resource) throws XmlException {
        // The attribute must be a Boolean or absent. When absent, the ResourceApi default is used,
        // so explicitlyDesigned is always written as "true" or "false".
        Boolean explicitAttr=(Boolean)resource.getAttribute("explicitly.designed");
        if (explicitAttr==null) {
            boolean explicitlyDesigned=ResourceApi.isExplicitlyDesignedByDefault(resource);
            explicitAttr=new Boolean(explicitlyDesigned);
        }
        writer.writeElement("explicitlyDesigned", "http://www.telrator.com/services/system/admin/resource", explicitAttr.toString());
    }

}
