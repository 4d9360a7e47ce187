/*
 * Handles the destroyResource request. It reads a path, a type and a force flag, converts them to
 * a Path, a metadata type code and a boolean, and destroys that resource through ResourceApi. The
 * boolean result is boxed and passed to writeResponseNoThread, and writeResponse writes it as the
 * destroyedAll element. All three inputs are required.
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
 * Destroys the resource by path and type.
 */
public class DestroyResourceOperation extends ApiOperation {
    private static final String REQUEST_NAME    = "destroyResource";
    private static final String RESPONSE_NAME   = "destroyResourceResponse";
    private static final String NAMESPACE       = "http://www.telrator.com/services/system/admin/resource";

    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#getBuiltInProcedureInfo()
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo( REQUEST_NAME, RESPONSE_NAME, ResourceSchema.DESTROY_RESOURCE_REQUEST, ResourceSchema.DESTROY_RESOURCE_RESPONSE, 3 );
    }



    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#invokeInternal(com.telrator.server.request.Request, com.telrator.server.request.TransactionContext, com.telrator.data.Value[], com.telrator.data.Value[])
     */
    @Override
    public int invokeInternal( Request request, TransactionContext tcontext, Value[] args, Value[] outValues ) throws XmlException {

        // get parameters.
        String 	pathString  = null;
        String 	typeString  = null;
        String 	forceString = null;


        // *** get parameters. ***
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );

        // Accepts path, type and force in NAMESPACE in any order. A repeated element replaces the
        // earlier value, and anything else goes to handleUnexpectedElement.
        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
            if( !NAMESPACE.equals( reader.getNamespaceURI() ) )
                handleUnexpectedElement(reader);

            else if( "path".equals( reader.getName() ) )
                pathString  = reader.getAllCharacters();

            else if( "type".equals( reader.getName() ) )
                typeString  = reader.getAllCharacters();

            else if( "force".equals( reader.getName() ) )
                forceString = reader.getAllCharacters();

            else
                handleUnexpectedElement(reader);
        }
        reader.close();
        // All three null checks run before any conversion, so a missing element is reported by
        // name before a conversion sees a null string.
        testNullObject( pathString, "path", NAMESPACE );
        testNullObject( typeString, "type", NAMESPACE );
        testNullObject( forceString, "force", NAMESPACE );


        // *** validate parameters. ***
        boolean force    = ConvertApi.convertBooleanStringToBoolean( forceString );
        Path    path    = ConvertApi.convertPathString( pathString );
        short   type    = ConvertApi.convertTypeStringToMetadataType( typeString );


        // back-end call
        Boolean result = new Boolean( ResourceApi.destroyResource( tcontext, path, type, force ) );


        // *** write response. ***
        writeResponseNoThread( outValues, result );

        return 0;
    }



    @Override
    public void writeResponse( XmlWriter writer, Object exists ) throws XmlException {
        writeNamespace( writer, NAMESPACE );
        writer.writeStartElement( RESPONSE_NAME, NAMESPACE	);

        writer.writeStartElement( "destroyedAll", NAMESPACE );
        // Writes "true" or "false", taken from the Boolean's toString.
        writer.writeCharacters( exists.toString() );
        writer.writeEndElement( "destroyedAll", NAMESPACE );

        writer.writeEndElement( RESPONSE_NAME, NAMESPACE );
    }
}
