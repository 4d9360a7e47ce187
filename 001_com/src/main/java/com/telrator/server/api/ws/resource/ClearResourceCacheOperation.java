/*
 * Handles the clearResourceCache request by reading a path and a resource type from the XML
 * document in args[0] and clearing the cache for that resource through CacheApi within the
 * caller's transaction. invokeInternal parses, validates, converts and then calls CacheApi. It
 * then hands a null result to writeResponseNoThread, and writeResponse answers with an empty
 * clearResourceCacheResponse element in the same namespace.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

/**
 * System Admin DataServicesAPI for Resources
 *  <pre>
 *  {@code
 *  <xsd:element name='clearResourceCache' type='ClearResourceCacheElement'/>
 *  <xsd:complexType name='ClearResourceCacheElement'>
 *   <xsd:sequence>
 *    <xsd:element name='path' type='xsd:string'/>
 *    <xsd:element name='type' type='ResourceType'/>
 *   </xsd:sequence>
 *  </xsd:complexType>
 *
 *  <xsd:element name='clearResourceCacheResponse' type='ClearResourceCacheResponseElement'/>
 *  <xsd:complexType name='ClearResourceCacheResponseElement'/>
 *  }
 *  </pre>
 */
public class ClearResourceCacheOperation extends ApiOperation {

    /**
     * The root element must carry this name in NAMESPACE; testDocumentElement checks it before any
     * child is read.
     */
    private static final String REQUEST_NAME  = "clearResourceCache";
    private static final String RESPONSE_NAME = "clearResourceCacheResponse";
    private static final String NAMESPACE     = "http://www.telrator.com/services/system/admin/resource";

    private static final String E_PATH        = "path";
    private static final String E_TYPE        = "type";

    /**
     * {@inheritDoc}
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        // Pairs the request and response element names with the matching ResourceSchema entries;
        // the last argument is passed through unchanged.
        return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.CLEAR_RESOURCE_CACHE_REQUEST, ResourceSchema.CLEAR_RESOURCE_CACHE_RESPONSE,
                            3 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {

        // Both stay null until their element is read, so null after the loop means the client left
        // that element out.
        Path path = null;
        String typeString = null;

        XmlReader reader = args[0].getXmlReader();
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );

        // Only direct children of the root are visited. A child in another namespace or with
        // another name goes to handleUnexpectedElement. If path or type appears twice, the later
        // value replaces the earlier one.
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if( NAMESPACE.equals( reader.getNamespaceURI() ) ) {
                if( E_PATH.equals( reader.getName() ) ){
                    // The path text is converted as soon as it is read, while the type is kept as
                    // raw text until both null checks have passed.
                    path = ConvertApi.convertPathString( reader.getAllCharacters() );
                } else if( E_TYPE.equals( reader.getName() ) ){
                    typeString = reader.getAllCharacters();
                } else
                    handleUnexpectedElement(reader);
            } else
                handleUnexpectedElement(reader);
        }
        // Closing here, before the null checks, means the reader is already closed if one of those
        // checks fails.
        reader.close();

        // Miscellaneous tests to ensure the user/client did not forget to include a required parameter.
        testNullObject(path, E_PATH, NAMESPACE);
        testNullObject(typeString, E_TYPE, NAMESPACE);

        // The conversion runs only after the null check, so convertTypeStringToMetadataType never
        // receives a null type string.
        short type = ConvertApi.convertTypeStringToMetadataType(typeString);

        CacheApi.clearResourceCache(tcontext, path, type);

        // The result is null because writeResponse ignores it and writes only the fixed empty
        // element.
        writeResponseNoThread( outValues, null );
        return 0;
    }
    
    @Override
    public void writeResponse(XmlWriter writer, Object result) throws XmlException {
        // The namespace is declared first so that the empty response element written next is bound
        // to it.
        writeNamespace( writer, NAMESPACE );
        writer.writeEmptyElement( RESPONSE_NAME, NAMESPACE );
    }
}
