/*
 * Handles the copyResource request, which copies a single resource into a target container under a
 * new name. invokeInternal collects five string parameters from the XML document in args[0]: path,
 * type, targetContainerPath, newName and copyMode. It requires all five, converts the path, type,
 * container path and mode into their internal forms, and calls ResourceApi.copy in the caller's
 * transaction. writeResponse then answers with an empty copyResourceResponse element.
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

/**
 * System Admin DataServicesAPI for Resources
 *  <pre>
 *  {@code
 *  <xsd:element name='copyResource' type='CopyResourceElement'/>
 *  <xsd:complexType name='CopyResourceElement'>
 *   <xsd:sequence>
 *    <xsd:element name='path' type='xsd:string'/>
 *    <xsd:element name='type' type='ResourceType'/>
 *    <xsd:element name='targetContainerPath' type='xsd:string'/>
 *    <xsd:element name='newName' type='xsd:string'/>
 *    <xsd:element name='copyMode' type='CopyMode'/>
 *   </xsd:sequence>
 *  </xsd:complexType>
 *  
 *  <xsd:element name='copyResourceResponse' type='CopyResourceResponseElement'/>
 *  <xsd:complexType name='CopyResourceResponseElement'/>
 *  }
 *  </pre>
 */
public class CopyResourceOperation extends ApiOperation {

    private static final String REQUEST_NAME  = "copyResource";
    private static final String RESPONSE_NAME = "copyResourceResponse";
    /**
     * The root element and every recognised child must be in this namespace.
     */
    private static final String NAMESPACE     = "http://www.telrator.com/services/system/admin/resource";

    /**
     * {@inheritDoc}
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        // Associates the copy request and response names with their ResourceSchema definitions;
        // the final argument is forwarded as given.
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.COPY_RESOURCE_REQUEST, ResourceSchema.COPY_RESOURCE_RESPONSE,
                            3);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {

        // All parameters are kept as raw strings during parsing, so no conversion can run on a
        // value that later proves to be missing.
        String copyMode = null, targetContainerPathString = null, newName = null, type = null;
        String path = null;

        XmlReader reader = args[0].getXmlReader();
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );
        
        // Children may appear in any order. A repeated element overwrites the earlier value, and a
        // child with a foreign namespace or unknown name is passed to handleUnexpectedElement.
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if( !NAMESPACE.equals( reader.getNamespaceURI() ) ){
                handleUnexpectedElement(reader);
            } else if( "copyMode".equals( reader.getName() ) ){
                copyMode = reader.getAllCharacters();
            } else if( "targetContainerPath".equals( reader.getName() ) ){
                targetContainerPathString = reader.getAllCharacters();
            } else if( "newName".equals( reader.getName() ) ){
                newName = reader.getAllCharacters();
            } else if( "path".equals( reader.getName() ) ){
                path = reader.getAllCharacters();
            } else if( "type".equals( reader.getName() ) ){
                type = reader.getAllCharacters();
            } else {
                handleUnexpectedElement(reader);
            }
        }
        // The reader is closed before validation, so a failing null check leaves no open reader
        // behind.
        reader.close();

        // Miscellaneous tests to ensure the user/client did not forget to include a required parameter.
        testNullObject(copyMode, "copyMode", NAMESPACE);
        testNullObject(targetContainerPathString, "targetPath", NAMESPACE);
        testNullObject(type, "type", NAMESPACE);
        testNullObject(newName, "newName", NAMESPACE);
        testNullObject(path, "path", NAMESPACE);

        // Conversions come after all five null checks, so each converter receives a non-null
        // string.
        Path sourcePath = ConvertApi.convertPathString(path);
        short sourceType = ConvertApi.convertTypeStringToMetadataType(type);
        Path targetContainerPath = ConvertApi.convertPathString(targetContainerPathString);
        int mode = ConvertApi.convertCopyMode(copyMode);

        // The source is identified by its path and type. It is copied into the container at
        // targetContainerPath under newName, with copyMode's converted value controlling the copy.
        ResourceApi.copy(tcontext, sourcePath, sourceType, targetContainerPath, newName, mode);

        writeResponseNoThread( outValues, null );
        return 0;
    }
    
    @Override
    public void writeResponse(XmlWriter writer, Object result) throws XmlException {
        // The namespace is declared before the empty response element so that the element belongs
        // to it.
        writeNamespace( writer, NAMESPACE );
        writer.writeEmptyElement( RESPONSE_NAME, NAMESPACE );
    }
}
