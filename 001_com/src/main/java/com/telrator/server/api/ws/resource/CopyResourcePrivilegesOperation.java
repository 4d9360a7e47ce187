/*
 * Handles the copyResourcePrivileges request, which copies the privileges of source resources onto
 * destination resources. invokeInternal reads updateRecursively, an optional mode and a
 * copyPrivilegeEntries block. processCopyPrivilegeEntries walks each copyPrivilegeEntry,
 * processCopyPrivilegeEntry reads the source's access control lists through ResourceApi as soon as
 * the source is parsed, and processResource extracts one path/type pair. The result is three
 * parallel lists, indexed alike, that ResourceApi.updateResourcePrivileges applies once the whole
 * document is parsed. writeResponse replies with an empty element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.AccessControlList;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * System Admin DataServicesAPI for Resources
 *  <pre>
 *  {@code
 *  <xsd:element name='copyResourcePrivileges' type='CopyResourcePrivilegesElement'/>
 *  <xsd:complexType name='CopyResourcePrivilegesElement'>
 *   <xsd:sequence>
 *    <xsd:element name='updateRecursively' type='xsd:boolean'/>
 *    <xsd:element name='copyPrivilegeEntries' type='CopyPrivilegeEntries'/>
 *   </xsd:sequence>
 *  </xsd:complexType>
 *  <xsd:complexType name='CopyPrivilegeEntries'>
 *   <xsd:sequence>
 *    <xsd:element name='copyPrivilegeEntry' type='CopyPrivilegeEntry' minOccurs='1' maxOccurs='unbounded'/>
 *   </xsd:sequence>
 *  </xsd:complexType>
 *  <xsd:complexType name='CopyPrivilegeEntry'>
 *   <xsd:sequence>
 *    <xsd:element name='srcResource' type='Resource'/>
 *    <xsd:element name='dstResource' type='Resource'/>
 *   </xsd:sequence>
 *  </xsd:complexType>
 *  <xsd:complexType name='Resource'>
 *   <xsd:sequence>
 *    <xsd:element name='path' type='xsd:string'/>
 *    <xsd:element name='type' type='ResourceOrColumnType'/>
 *   </xsd:sequence> 
 *  </xsd:complexType>
 *
 *  <xsd:element name='copyResourcePrivilegesResponse' type='CopyResourcePrivilegesResponseElement'/>
 *  <xsd:complexType name='CopyResourcePrivilegesResponseElement'/>
 *  }
 *  </pre>
 */
public class CopyResourcePrivilegesOperation extends ApiOperation  {

    private static final String REQUEST_NAME  = "copyResourcePrivileges";
    private static final String RESPONSE_NAME = "copyResourcePrivilegesResponse";
    /**
     * The root, copyPrivilegeEntries and all nested elements must be in this namespace.
     */
    private static final String NAMESPACE     = "http://www.telrator.com/services/system/admin/resource";

    /**
     * {@inheritDoc}
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        // Links the privilege-copy request and response names to their ResourceSchema entries; the
        // final argument is passed as written.
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.COPY_RESOURCE_PRIVILEGES_REQUEST, ResourceSchema.COPY_RESOURCE_PRIVILEGES_RESPONSE,
                            3);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {

        // mode is optional; if the element is never seen, this stays null and the mode defaults to
        // 0 below.
        String modeString = null;

        XmlReader reader = args[0].getXmlReader();
        // Three parallel lists form the entries. Index 0 holds destination Paths, index 1 holds
        // destination types as Short, and index 2 holds a copy of the source ACL list for each
        // destination. For example, entries A to B and C to D give [B, D], [typeB, typeD] and
        // [ACLs of A, ACLs of C].
        ArrayList entries[] = new ArrayList[3];
        entries[0] = new ArrayList();
        entries[1] = new ArrayList();
        entries[2] = new ArrayList();

        // Initialize updateRecursively to a null value.
        String updateRecursivelyString = null;

        // The root must be copyResourcePrivileges in NAMESPACE before any child is read.
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );

        // Elements from other namespaces are skipped.
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if( NAMESPACE.equals( reader.getNamespaceURI() ) ) {
                if( "updateRecursively".equals( reader.getName() ) )
                    updateRecursivelyString = reader.getAllCharacters();
                else if( "copyPrivilegeEntries".equals( reader.getName() ) )
                    processCopyPrivilegeEntries( tcontext, reader, entries );
                else if( "mode".equals( reader.getName() ) )
                    modeString = reader.getAllCharacters();
                else
                    handleUnexpectedElement(reader);
            }
        }
        reader.close();

        // Miscellaneous tests to ensure the user/client did not forget to include a required parameter.
        testNullObject(updateRecursivelyString, "updateRecursively", NAMESPACE);

        // Conversion happens only after the null check, so the converter never sees a null string.
        boolean updateRecursively = ConvertApi.convertBooleanStringToBoolean(updateRecursivelyString);

        // A missing mode element yields 0 without calling the converter; a present one is
        // converted by convertUpdatePrivilegesMode.
        int mode = modeString == null ? 0 : ConvertApi.convertUpdatePrivilegesMode(modeString);
        
        // All destinations are applied in one call within the caller's transaction, after the
        // whole request has been parsed.
        ResourceApi.updateResourcePrivileges(tcontext, entries, updateRecursively, mode);

        writeResponseNoThread( outValues, null );
        return 0;
    }

    /**
     * Reads the children of copyPrivilegeEntries and passes each copyPrivilegeEntry on to
     * processCopyPrivilegeEntry, which appends to the shared entries lists.
     */
    private void processCopyPrivilegeEntries(TransactionContext tcontext, XmlReader reader, ArrayList[] entries) throws XmlException {

        boolean hasEntries = false;
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if( !NAMESPACE.equals( reader.getNamespaceURI() ) )
                handleUnexpectedElement(reader);

            // Any child element counts here, whatever its name, so only a block with no child
            // elements at all reaches the empty check below.
            hasEntries = true;
            if( "copyPrivilegeEntry".equals( reader.getName() ) ){
                processCopyPrivilegeEntry( tcontext, reader, entries );
            } else
                handleUnexpectedElement(reader);
        }

        // An empty copyPrivilegeEntries block is reported through handleUnexpectedElement,
        // matching the schema's requirement of at least one entry.
        if( !hasEntries )
            handleUnexpectedElement(reader);
    }

    /**
     * Parses one entry, in which srcResource must come before dstResource. The source's privileges
     * are read immediately, and each destination adds one aligned item to each of the three
     * entries lists.
     */
    private void processCopyPrivilegeEntry(TransactionContext tcontext, XmlReader reader, ArrayList[] entries) throws XmlException {

        boolean hasSrc = false, hasDst = false;
        List resourceAttr = new LinkedList();
        List<AccessControlList> aclLst = null;

        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if( !NAMESPACE.equals( reader.getNamespaceURI() ) )
                handleUnexpectedElement(reader);

            // The list is cleared for each child so that processResource refills indexes 0 and 1
            // from scratch.
            resourceAttr.clear();
            if( "srcResource".equals( reader.getName() ) ){
                // A second srcResource means the previous source got no destination, so the error
                // reports dstResource as missing.
                if( hasSrc )
                    throwMissingElementException(NAMESPACE, "dstResource");
                processResource( reader, resourceAttr );
                Path resPath = (Path)resourceAttr.get(0);
                Short  resType = (Short)resourceAttr.get(1);
                // The source ACLs are fetched from the current transaction while parsing and kept
                // for every destination that follows in this entry.
                aclLst = ResourceApi.getResourcePrivileges(tcontext, resPath, resType.shortValue());
                hasSrc = true;

            } else if( "dstResource".equals( reader.getName() ) ){
                // A destination needs a source already read, because its ACL list comes from that
                // source.
                if( !hasSrc )
                    throwMissingElementException(NAMESPACE, "srcResource");
                processResource( reader, resourceAttr );
                Path resPath = (Path)resourceAttr.get(0);
                Short  resType = (Short)resourceAttr.get(1);
                entries[0].add(resPath);
                entries[1].add(resType);
                // Each destination gets its own list object holding the source's ACL entries.
                // Several dstResource elements after one srcResource therefore each add an entry
                // carrying the same source ACLs.
                entries[2].add(new ArrayList(aclLst));
                hasDst = true;
            } else
                handleUnexpectedElement(reader);
        }

        // Checked after the loop so that an entry with no children, or with only a source, is
        // still rejected.
        if( !hasSrc )
            throwMissingElementException(NAMESPACE, "srcResource");
        else if( !hasDst )
            throwMissingElementException(NAMESPACE, "dstResource");
    }

    /**
     * Fills resourceAttr with the resource's Path at index 0 and its type, boxed as a Short, at
     * index 1. path must appear before type, and each must appear once.
     */
    private void processResource(XmlReader reader, List resourceAttr) throws XmlException {
        boolean hasPath = false, hasType = false;

        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if( !NAMESPACE.equals( reader.getNamespaceURI() ) )
                handleUnexpectedElement(reader);

            if( "path".equals( reader.getName() ) ){
                // A repeated path means the type did not follow the first path, so type is
                // reported as missing.
                if( hasPath )
                    throwMissingElementException(NAMESPACE, "type");
                String path = reader.getAllCharacters();
                testNullObject(path, "path", NAMESPACE);
                resourceAttr.add(0, ConvertApi.convertPathString(path));
                hasPath = true;
            } else if( "type".equals( reader.getName() ) ){
                // Inserting the type at index 1 requires the path to be at index 0 already, which
                // this order check enforces.
                if( !hasPath )
                    throwMissingElementException(NAMESPACE, "path");
                String type = reader.getAllCharacters();
                testNullObject(type, "type", NAMESPACE);
                // This converter also accepts column types, unlike the other operations, and the
                // result is boxed so it can live in the untyped list.
                resourceAttr.add(1, new Short(ConvertApi.convertTypeStringToMetadataOrColumnType(type)));
                hasType = true;
            } else
                handleUnexpectedElement(reader);
        }

        // Both values are checked after the loop so that an empty Resource element, or one with
        // only a path, is rejected.
        if( !hasPath )
            throwMissingElementException(NAMESPACE, "path");
        else if( !hasType )
            throwMissingElementException(NAMESPACE, "type");
    }

    @Override
    public void writeResponse(XmlWriter writer, Object result) throws XmlException {
        // The namespace is declared first so that the empty response element is written in it.
        writeNamespace( writer, NAMESPACE );
        writer.writeEmptyElement( RESPONSE_NAME, NAMESPACE );
    }
}
