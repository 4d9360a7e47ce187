package com.telrator.server.api.ws.resource;
import com.telrator.cdms.datasource.introspect.IntrospectionChangeEntry;
import com.telrator.cdms.datasource.introspect.IntrospectionPlan;
import com.telrator.cdms.datasource.introspect.IntrospectionPlanAction;
import com.telrator.cdms.datasource.introspect.IntrospectionPlanEntry;
import com.telrator.cdms.datasource.introspect.IntrospectionStatus;
import com.telrator.common.Page;
import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.LinkableResourceId;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.task.TaskResult;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads request elements into repository and introspection objects and writes responses back as
 * XML. Most readers and writers use the admin resource namespace, while paging and task fields use
 * the common util namespace.
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class ResourceCoder extends AbstractCoder {

    public static Page readPage(XmlReader reader) throws XmlException {
        String sizeString = null;
        String startString = null;

        // Both children live in the common util namespace; a child in any other namespace, or with
        // any other name, goes to handleUnexpectedElement.
        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/util/common".equals(reader.getNamespaceURI())) {
                if ("size".equals(reader.getName())) {
                    sizeString = reader.getAllCharacters();
                } else if ("start".equals(reader.getName())) {
                    startString = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        testNullObject(sizeString, "size", "http://www.telrator.com/services/system/util/common");

        // size is required and start is optional. Signs are checked only after both strings are
        // converted, so size 10 with no start gives Page(10, null), while start -1 is rejected
        // with 9901552.
        final int size = ConvertApi.convertIntegerStringToInteger(sizeString);
        Integer start = null;

        if (startString != null) {
            start = ConvertApi.convertIntegerStringToInteger(startString);
        }

        // Zero is accepted for size; only negative values are rejected.
        if (size < 0) {
            throw new ApiException("IllegalArgument", 9901551, new Object[]{size});
        }

        if (start != null && start < 0) {
            throw new ApiException("IllegalArgument", 9901552, new Object[]{start});
        }

        return new Page(size, start);
    }

    public static IntrospectionPlan readIntrospectionPlan(XmlReader reader) throws XmlException {
        // Every flag defaults to false and entries to an empty list when its element is absent. A
        // repeated element overwrites the earlier value, so the last one wins.
        boolean commitOnFailure = false;
        boolean failFast = false;
        boolean updateIntrospectedResources = false;
        boolean autoRollback = false;
        boolean scanForNewResourcesToAutoAdd = false;
        List<IntrospectionPlanEntry> entries = new ArrayList<>();

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                if ("commitOnFailure".equals(reader.getName())) {
                    commitOnFailure = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else if ("failFast".equals(reader.getName())) {
                    failFast = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else if ("updateAllIntrospectedResources".equals(reader.getName())) {
                    updateIntrospectedResources = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else if ("autoRollback".equals(reader.getName())) {
                    autoRollback = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else if ("scanForNewResourcesToAutoAdd".equals(reader.getName())) {
                    scanForNewResourcesToAutoAdd = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else if ("entries".equals(reader.getName())) {
                    // A repeated entries element replaces the earlier list instead of adding to
                    // it.
                    entries = readIntrospectionPlanEntries(reader);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        // The constructor takes updateIntrospectedResources first, ahead of the order in which the
        // flags are read; keep this argument order when adding fields. The
        // updateAllIntrospectedResources element fills updateIntrospectedResources.
        return new IntrospectionPlan(updateIntrospectedResources, commitOnFailure, failFast, autoRollback, scanForNewResourcesToAutoAdd, entries);
    }

    private static List<IntrospectionPlanEntry> readIntrospectionPlanEntries(XmlReader reader) throws XmlException {
        List<IntrospectionPlanEntry> entries = new ArrayList<>();

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            // Children are matched by local name only, and any child not named entry is skipped
            // without handleUnexpectedElement, unlike the other readers.
            if ("entry".equals(reader.getName())) {
                entries.add(readIntrospectionPlanEntry(reader));
            }
        }
        return entries;
    }

    private static IntrospectionPlanEntry readIntrospectionPlanEntry(XmlReader reader) throws XmlException {
        AttributeList attributes = null;
        PathTypeSubtype resourceId = null;
        IntrospectionPlanAction action = null;

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                if ("resourceId".equals(reader.getName())) {
                    resourceId = readPathTypeSubtype(reader);
                } else if ("action".equals(reader.getName())) {
                    // Enum valueOf needs the exact, case-sensitive constant name; any other text
                    // throws IllegalArgumentException instead of an ApiException.
                    action = IntrospectionPlanAction.valueOf(reader.getAllCharacters());
                } else if ("attributes".equals(reader.getName())) {
                    attributes = ApiAttributeCoder.readAttributeList(reader);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        // Required children are checked only after the loop, so they may appear in any order.
        // attributes is optional and stays null when absent.
        testNullObject(resourceId, "resourceId", "http://www.telrator.com/services/system/admin/resource");
        testNullObject(action, "action", "http://www.telrator.com/services/system/admin/resource");

        return new IntrospectionPlanEntry(resourceId, action, attributes);
    }

    private static List<PathTypeSubtype> readPathTypeSubtypeList(XmlReader reader) throws XmlException {
        List<PathTypeSubtype> pathTypeSubtypeList = new ArrayList<>();

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            // Only entry children are read; other names are skipped whatever their namespace.
            if ("entry".equals(reader.getName())) {
                pathTypeSubtypeList.add(readPathTypeSubtype(reader));
            }
        }

        return pathTypeSubtypeList;
    }

    private static List<LinkableResourceId> readLinkableResourceIdList(XmlReader reader) throws XmlException {
        List<LinkableResourceId> linkableResourceIdList = new ArrayList<>();

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("entry".equals(reader.getName())) {
                linkableResourceIdList.add(readLinkableResourceId(reader));
            }
        }

        return linkableResourceIdList;
    }

    private static LinkableResourceId readLinkableResourceId(XmlReader reader) throws XmlException {
        PathTypeSubtype resource = null;
        Path linkTargetPath = null;
        String displayName = null;

        // This reader ignores namespaces and unknown children and checks nothing for null.
        // resource, linkTargetPath and displayName are each null when their element is missing.
        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("resourceId".equals(reader.getName())) {
                resource = readPathTypeSubtype(reader);
            } else if ("linkTargetPath".equals(reader.getName())) {
                linkTargetPath = ConvertApi.convertPathString(reader.getAllCharacters());
            } else if ("displayName".equals(reader.getName())) {
                displayName = reader.getAllCharacters();
            }
        }

        return new LinkableResourceId(resource, linkTargetPath, displayName);
    }

    public static PathTypeSubtype readPathTypeSubtype(XmlReader reader) throws XmlException {
        Path path = null;
        String typeString = null;
        String subtypeString = null;

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                if ("path".equals(reader.getName())) {
                    path = ConvertApi.convertPathString(reader.getAllCharacters());
                } else if ("type".equals(reader.getName())) {
                    typeString = reader.getAllCharacters();
                } else if ("subtype".equals(reader.getName())) {
                    subtypeString = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        testNullObject(path, "path", "http://www.telrator.com/services/system/admin/resource");
        testNullObject(typeString, "type", "http://www.telrator.com/services/system/admin/resource");
        testNullObject(subtypeString, "subtype", "http://www.telrator.com/services/system/admin/resource");

        // -1 is kept only when typeString is null; the matching writer always emits type and
        // subtype, so both are expected on input.
        short type = -1;
        if (typeString != null) {
            type = ConvertApi.convertTypeStringToMetadataType(typeString);
        }

        short subtype = -1;
        if (subtypeString != null) {
            subtype = ConvertApi.convertSubtypeStringToMetadataSubtype(subtypeString);
        }

        return new PathTypeSubtype(path, type, subtype);
    }

    private static PathTypePair readPathTypePair(XmlReader reader) throws XmlException {
        Path path = null;
        String typeString = null;

        for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
            if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
                if ("path".equals(reader.getName())) {
                    path = ConvertApi.convertPathString(reader.getAllCharacters());
                } else if ("type".equals(reader.getName())) {
                    typeString = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        testNullObject(path, "path", "http://www.telrator.com/services/system/admin/resource");
        testNullObject(typeString, "type", "http://www.telrator.com/services/system/admin/resource");

        // -1 is kept only when typeString is null.
        short type = -1;
        if (typeString != null) {
            type = ConvertApi.convertTypeStringToMetadataType(typeString);
        }

        return new PathTypePair(path, type);
    }

    public static void writeServerTaskResponse(XmlWriter writer, long taskId, Integer totalCount) throws XmlException {
        writer.writeElement("taskId", "http://www.telrator.com/services/system/util/common", Long.toString(taskId));
        // totalResults is written only when a count is given; taskId is always written.
        if (totalCount != null) {
            writer.writeElement("totalResults", "http://www.telrator.com/services/system/util/common", Integer.toString(totalCount));
        }
    }

    public static void writeServerTaskResultResponse(XmlWriter writer, TaskResult taskResult) throws XmlException {
        final Integer totalCount = taskResult.getExpectedTotalResultCount();
        writer.writeElement("taskId", "http://www.telrator.com/services/system/util/common", Long.toString(taskResult.getTaskId()));
        // totalResults is left out when the expected count is null; taskId and completed are
        // always written.
        if (totalCount != null) {
            writer.writeElement("totalResults", "http://www.telrator.com/services/system/util/common", Integer.toString(taskResult.getExpectedTotalResultCount()));
        }
        writer.writeElement("completed", "http://www.telrator.com/services/system/util/common", Boolean.toString(taskResult.isCompleted()));
    }

    public static void writePathTypeList(XmlWriter writer, List<PathType> resourceIdentifiers) throws XmlException {
        // A null or empty list yields one empty resourceIdentifiers element, with no entries and
        // no namespace declaration.
        if (resourceIdentifiers == null || resourceIdentifiers.size() == 0) {
            writer.writeEmptyElement("resourceIdentifiers", "http://www.telrator.com/services/system/admin/resource");
        } else {
            // The common namespace is declared only on the non-empty branch, just before
            // resourceIdentifiers is opened.
            writer.writeNamespace("http://www.telrator.com/services/system/util/common");
            writer.writeStartElement("resourceIdentifiers", "http://www.telrator.com/services/system/admin/resource");
            for (PathType pathType: resourceIdentifiers) {
                writer.writeStartElement("entry", "http://www.telrator.com/services/system/admin/resource");
                writer.writeElement("path", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertPathToString(pathType.path));
                writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataTypeToTypeString(pathType.type));
                writer.writeEndElement("entry", "http://www.telrator.com/services/system/admin/resource");
            }
            writer.writeEndElement("resourceIdentifiers", "http://www.telrator.com/services/system/admin/resource");
        }
    }

    public static void writeIntrospectableResourceList(XmlWriter writer, List<LinkableResourceId> resourceIdentifiers) throws XmlException {
        // A null or empty list yields one empty resourceIdentifiers element.
        if (resourceIdentifiers == null || resourceIdentifiers.size() == 0) {
            writer.writeEmptyElement("resourceIdentifiers", "http://www.telrator.com/services/system/admin/resource");
        } else {
            writer.writeNamespace("http://www.telrator.com/services/system/util/common");
            writer.writeStartElement("resourceIdentifiers", "http://www.telrator.com/services/system/admin/resource");
            for (LinkableResourceId introspectableResource: resourceIdentifiers) {
                writer.writeStartElement("entry", "http://www.telrator.com/services/system/admin/resource");
                // The resourceId wrapper is needed here because writePathTypeSubtype writes only
                // its three children.
                writer.writeStartElement("resourceId", "http://www.telrator.com/services/system/admin/resource");
                writePathTypeSubtype(writer, introspectableResource.getResourceId());
                writer.writeEndElement("resourceId", "http://www.telrator.com/services/system/admin/resource");
                // linkTargetPath and displayName are optional and are left out when null;
                // readLinkableResourceId then reads them back as null.
                if (introspectableResource.getLinkTargetPath() != null) {
                    writer.writeElement("linkTargetPath", "http://www.telrator.com/services/system/admin/resource",
                            ConvertApi.convertPathToString(introspectableResource.getLinkTargetPath()));
                }
                if (introspectableResource.getDisplayName() != null) {
                    writer.writeElement("displayName", "http://www.telrator.com/services/system/admin/resource",
                            introspectableResource.getDisplayName());
                }
                writer.writeEndElement("entry", "http://www.telrator.com/services/system/admin/resource");
            }
            writer.writeEndElement("resourceIdentifiers", "http://www.telrator.com/services/system/admin/resource");
        }
    }

    // Writes path, type and subtype with no wrapper element; the caller opens and closes the
    // enclosing element. readPathTypeSubtype requires all three of them.
    public static void writePathTypeSubtype(XmlWriter writer, PathTypeSubtype pathTypeSubtype) throws XmlException {
        writer.writeElement("path", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertPathToString(pathTypeSubtype.getPath()));
        writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataTypeToTypeString(pathTypeSubtype.getType()));
        writer.writeElement("subtype", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataSubtypeToSubtypeString(pathTypeSubtype.getSubtype()));
    }

    public static void writeAttributeDefListMapByTypeSubtypePair(
            XmlWriter writer, Map<TypeSubtypePair, AttributeDefList> attributeDefListMapByTypeSubtypePair)
            throws XmlException {
        // A null or empty map yields one empty subTypeAttributeDefs element.
        if (attributeDefListMapByTypeSubtypePair == null || attributeDefListMapByTypeSubtypePair.size() == 0) {
            writer.writeEmptyElement("subTypeAttributeDefs", "http://www.telrator.com/services/system/admin/resource");
        } else {
            writer.writeStartElement("subTypeAttributeDefs", "http://www.telrator.com/services/system/admin/resource");

            // iterate across list of attribute definitions to write each one to XML
            Set<TypeSubtypePair> subtypePairs = attributeDefListMapByTypeSubtypePair.keySet();
            // Entries appear in the map's key iteration order, so the output order depends on the
            // map implementation passed in.
            for (TypeSubtypePair subtypePair: subtypePairs) {
                // Each entry holds the attribute definitions for one type/subtype pair.
                writer.writeStartElement("entry", "http://www.telrator.com/services/system/admin/resource");

                writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource",
                        ConvertApi.convertMetadataTypeToTypeString(subtypePair.type));

                writer.writeElement("subtype", "http://www.telrator.com/services/system/admin/resource",
                        ConvertApi.convertMetadataSubtypeToSubtypeString(subtypePair.subtype));

                AttributeDefList attributeDefList = attributeDefListMapByTypeSubtypePair.get(subtypePair);
                ApiAttributeCoder.writeAttributeDefsList(writer, "attributeDefs", "http://www.telrator.com/services/system/admin/resource", attributeDefList);

                writer.writeEndElement("entry", "http://www.telrator.com/services/system/admin/resource");
            }
            writer.writeEndElement("subTypeAttributeDefs", "http://www.telrator.com/services/system/admin/resource");
        }
    }

    public static void writeIntrospectionStatus(XmlWriter writer, IntrospectionStatus status,
                                         List<IntrospectionChangeEntry> changeEntryIncrements,
                                         int detail, boolean full)
            throws XmlException {
        // A null status writes nothing, not even an empty status element, so callers see no
        // element rather than an empty one.
        if (status != null) {
            writer.writeStartElement("status", "http://www.telrator.com/services/system/admin/resource");
            writer.writeElement("status", "http://www.telrator.com/services/system/admin/resource", status.getStatus().toString());
            // Any non-zero detail writes the version, times and all counts; with detail 0 only the
            // state inside the outer status element is written.
            if (detail != 0) {
                writer.writeElement("introspectorVersion", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getIntrospectorVersion()));
                writeElementUnlessNull(writer, "startTime", "http://www.telrator.com/services/system/admin/resource", status.getStartTime());
                writeElementUnlessNull(writer, "endTime", "http://www.telrator.com/services/system/admin/resource", status.getEndTime());
                writer.writeElement("addedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getAddedCount()));
                writer.writeElement("removedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getRemovedCount()));
                writer.writeElement("updatedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getUpdatedCount()));
                writer.writeElement("skippedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getSkippedCount()));
                writer.writeElement("totalCompletedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getTotalCompletedCount()));
                writer.writeElement("toBeAddedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getTotalToBeAddedCount()));
                writer.writeElement("toBeRemovedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getTotalToBeRemovedCount()));
                writer.writeElement("toBeUpdatedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getTotalToBeUpdatedCount()));
                writer.writeElement("totalToBeCompletedCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getTotalToBeCompletedCount()));
                writer.writeElement("warningCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getWarningCount()));
                writer.writeElement("errorCount", "http://www.telrator.com/services/system/admin/resource", Integer.toString(status.getErrorCount()));
            }

            // Only detail 2 adds the change report, so detail 1, or any other non-zero value,
            // gives the counts without it. With full set, every change entry on the status is
            // written; otherwise only changeEntryIncrements. A null or empty collection writes no
            // report element at all.
            if (detail == 2) {
                final Collection<IntrospectionChangeEntry> entries;
                if (full) {
                    entries = status.getChangeEntries();
                } else {
                    // Only the given incremental changes.
                    entries = changeEntryIncrements;
                }

                if (entries != null && !entries.isEmpty()) {
                    writeIntrospectionChangeEntryList(writer, entries);
                }
            }
            writer.writeEndElement("status", "http://www.telrator.com/services/system/admin/resource");
        }
    }

    private static void writeIntrospectionChangeEntryList(XmlWriter writer, Collection<IntrospectionChangeEntry> changeEntries) throws XmlException {

        // The report element is opened even for an empty collection; writeIntrospectionStatus
        // calls this only with a non-empty one.
        writer.writeStartElement("report", "http://www.telrator.com/services/system/admin/resource");
        for (IntrospectionChangeEntry entry: changeEntries) {
            writer.writeStartElement("entry", "http://www.telrator.com/services/system/admin/resource");
            writer.writeElement("path", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertPathToString(entry.getPath()));
            writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataTypeToTypeString(entry.getType()));
            writer.writeElement("subtype", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertMetadataSubtypeToSubtypeString(entry.getSubtype()));
            // action and status are written by toString, so neither may be null on an entry.
            writer.writeElement("action", "http://www.telrator.com/services/system/admin/resource", entry.getAction().toString());
            writer.writeElement("durationMs", "http://www.telrator.com/services/system/admin/resource", Long.toString(entry.getDurationMs()));
            writer.writeElement("status", "http://www.telrator.com/services/system/admin/resource", entry.getStatus().toString());

            List<MessageEntry> messages = entry.getMessages();
            // A null or empty message list writes no messages element. Each message is written in
            // the common util namespace, inside a messages element in the resource namespace.
            if (messages != null && !messages.isEmpty()) {
                writer.writeStartElement("messages", "http://www.telrator.com/services/system/admin/resource");
                for (MessageEntry message: messages) {
                    CommonCoder.writeMessageEntry(writer, "entry", "http://www.telrator.com/services/system/util/common", message);
                }
                writer.writeEndElement("messages", "http://www.telrator.com/services/system/admin/resource");
            }
            writer.writeEndElement("entry", "http://www.telrator.com/services/system/admin/resource");
        }
        writer.writeEndElement("report", "http://www.telrator.com/services/system/admin/resource");
    }

}
