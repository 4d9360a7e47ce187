/*
 * Handles the copyResources request, which copies a batch of resources into one target container.
 * invokeInternal reads copyMode, targetContainerPath and an entries block from the XML document in
 * args[0]. Each child of entries becomes a PathTypePair whose path and type are filled from its
 * own children. After checking the scalar parameters and converting the mode and container path,
 * it passes the whole list to ResourceApi.copy in the caller's transaction. writeResponse emits an
 * empty copyResourcesResponse element using explicit start and end tags.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *  System Admin DataServicesAPI for Resources
 *  <pre>
 *  {@code
 *  <xsd:element name='copyResources' type='CopyResourcesElement'/>
 *  <xsd:complexType name='CopyResourcesElement'>
 *   <xsd:sequence>
 *    <xsd:element name='entries' type='PathTypeEntries'/>
 *    <xsd:element name='targetContainerPath' type='xsd:string'/>
 *    <xsd:element name='copyMode' type='CopyMode'/>
 *   </xsd:sequence>
 *  </xsd:complexType>
 *  <xsd:complexType name='PathTypeEntries'>
 *   <xsd:sequence>
 *    <xsd:element name='pathTypeEntry' type='PathTypeEntry' minOccurs='1' maxOccurs='unbounded'/>
 *   </xsd:sequence>
 *  </xsd:complexType>
 *  <xsd:complexType name='PathTypeEntry'>
 *   <xsd:sequence>
 *    <xsd:element name='path' type='xsd:string'/>
 *    <xsd:element name='type' type='ResourceType'/>
 *   </xsd:sequence>
 *  </xsd:complexType>
 *
 *  <xsd:element name='copyResourcesResponse' type='CopyResourcesResponseElement'/>
 *  <xsd:complexType name='CopyResourcesResponseElement'/>
 *  }
 *  </pre>
 */
public class CopyResourcesOperation extends ApiOperation {

    private static final String REQUEST_NAME  = "copyResources";
    private static final String RESPONSE_NAME = "copyResourcesResponse";
    /**
     * The root and its direct children are checked against this namespace.
     */
    private static final String NAMESPACE     = "http://www.telrator.com/services/system/admin/resource";

    /**
     * {@inheritDoc}
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        // Ties the batch-copy request and response names to their ResourceSchema entries; the
        // final argument is forwarded unchanged.
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.COPY_RESOURCES_REQUEST, ResourceSchema.COPY_RESOURCES_RESPONSE,
                            3);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {

        // Collects one PathTypePair per pathTypeEntry, in document order, and is passed to
        // ResourceApi.copy as a whole.
        List entries = new ArrayList();
        String copyMode = null;
        String targetContainerPathString = null;

        XmlReader reader = args[0].getXmlReader();
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );

        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            // The name checks below run whether or not this namespace check passes.
            if( !NAMESPACE.equals( reader.getNamespaceURI() ) ) {
                handleUnexpectedElement(reader);
            }

            if( "copyMode".equals( reader.getName() ) ){
                copyMode = reader.getAllCharacters();
            } else if( "targetContainerPath".equals( reader.getName() ) ){
                targetContainerPathString = reader.getAllCharacters();
            } else if( "entries".equals( reader.getName() ) ){

                // Each child of entries is treated as one path/type entry.
                for (boolean next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement()) {
                    PathTypePair pathTypePair = new PathTypePair();
                    // The pair is added before its children are read, and the checks below decide
                    // whether it is complete.
                    entries.add(pathTypePair);

                    for (boolean next3 = reader.firstChildElement(); next3; next3 = reader.nextSiblingElement()) {
                        if( "path".equals( reader.getName() ) ){
                            // A second path element inside the same entry is reported, because
                            // path is non-null once the first one is read.
                            if( pathTypePair.path != null ) {
                                handleUnexpectedElement(reader);
                            }

                            String pathString = reader.getAllCharacters();
                            testNullObject(pathString, "path", NAMESPACE);
                            pathTypePair.path = ConvertApi.convertPathString(pathString);
                        } else if(  "type".equals( reader.getName() ) ) {
                            // A type of 0 means no type has been read yet, so a non-zero value
                            // here signals a repeated type element.
                            if( pathTypePair.type != 0 ) {
                                handleUnexpectedElement(reader);
                            }

                            String typeString = reader.getAllCharacters();
                            testNullObject(typeString, "type", NAMESPACE);
                            pathTypePair.type = ConvertApi.convertTypeStringToMetadataType(typeString);
                        } else {
                            handleUnexpectedElement(reader);
                        }
                    }

                    // An entry needs both values; for example, an entry containing only a path
                    // leaves type at 0 and is reported here.
                    if( (pathTypePair.path == null) || (pathTypePair.type == 0) ) {
                        handleUnexpectedElement(reader);
                    }
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        // The reader is closed before the scalar checks, so a failing check leaves no open reader.
        reader.close();

        // Miscellaneous tests to ensure the user/client did not forget to include a required parameter.
        testNullObject(copyMode, "copyMode", NAMESPACE);
        testNullObject(targetContainerPathString, "targetPath", NAMESPACE);

        // Both conversions follow the null checks, so neither converter receives null.
        int mode = ConvertApi.convertCopyMode(copyMode);
        Path targetContainerPath = ConvertApi.convertPathString(targetContainerPathString);

        // Every collected pair is copied into the one target container, with the same mode for all
        // of them.
        ResourceApi.copy(tcontext, entries, targetContainerPath, mode);

        writeResponseNoThread( outValues, null );
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object result) throws XmlException {
        // The namespace is bound before the element, which is written as a start and end tag pair
        // with no content.
        writeNamespace( writer, NAMESPACE );
        writer.writeStartElement( RESPONSE_NAME, NAMESPACE );
        writer.writeEndElement( RESPONSE_NAME, NAMESPACE );
    }
}
