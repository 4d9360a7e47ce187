/*
 * Handles the destroyResources request. It reads a force flag and a list of entries, each with
 * exactly one path and one type, and destroys all of them in a single ResourceApi call. Each entry
 * is an Object[2]: index 0 holds the converted Path and index 1 holds the type code as an Integer.
 * An empty entries list skips the back-end call and answers true. The result reaches writeResponse
 * as a Boolean and is written as destroyedAll.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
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
 * Destroys all resources in a list.
 */
public class DestroyResourcesOperation extends ApiOperation {
    private static final String REQUEST_NAME    = "destroyResources";
    private static final String RESPONSE_NAME   = "destroyResourcesResponse";
    private static final String NAMESPACE       = "http://www.telrator.com/services/system/admin/resource";

    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#getBuiltInProcedureInfo()
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo( REQUEST_NAME, RESPONSE_NAME, ResourceSchema.DESTROY_RESOURCES_REQUEST, ResourceSchema.DESTROY_RESOURCES_RESPONSE, 3 );
    }



    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#invokeInternal(com.telrator.server.request.Request, com.telrator.server.request.TransactionContext, com.telrator.data.Value[], com.telrator.data.Value[])
     */
    @Override
    public int invokeInternal( Request request, TransactionContext tcontext, Value[] args, Value[] outValues ) throws XmlException {

        // get parameters.
        List entries = new ArrayList();
        // Stays null until a force element is read; it is checked as required after parsing.
        String force = null;


        // *** get parameters. ***
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );

        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
            if( !NAMESPACE.equals( reader.getNamespaceURI() ) )
                handleUnexpectedElement(reader);

            if( "force".equals( reader.getName() ) )
                force = reader.getAllCharacters();

            else if( "entries".equals( reader.getName() ) ) {
                // Each child of entries counts as one entry, whatever its own element name. The
                // array is added to the list before its fields are read.
                for( boolean next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement() ) {
                    Object[] entry = new Object[2];
                    entries.add( entry );

                    for( boolean next3 = reader.firstChildElement(); next3; next3 = reader.nextSiblingElement() ) {
                        if( "path".equals( reader.getName() ) ) {
                            // A second path in the same entry goes to handleUnexpectedElement
                            // before the new value overwrites the first.
                            if( entry[0] != null ) {
                                handleUnexpectedElement(reader);
                            }
                            String pathString   = reader.getAllCharacters();
                            testNullObject( pathString, "path", NAMESPACE );
                            // The path is converted as soon as it is read, so a bad path string
                            // fails during parsing rather than at the back-end call.
                            entry[0]            = ConvertApi.convertPathString( pathString );

                        } else if( "type".equals( reader.getName() ) ) {
                            // Same rule for type: only one per entry.
                            if( entry[1] != null )
                                handleUnexpectedElement(reader);

                            String typeString   = reader.getAllCharacters();
                            testNullObject( typeString, "type", NAMESPACE );
                            // The short type code is stored boxed as an Integer, so the list holds
                            // only objects.
                            entry[1]            = new Integer( ConvertApi.convertTypeStringToMetadataType(  typeString ) );

                        } else
                            handleUnexpectedElement(reader);
                    }
                    // An entry that ends without both a path and a type goes to
                    // handleUnexpectedElement.
                    if( entry[0] == null || entry[1] == null )
                        handleUnexpectedElement(reader);
                }

            } else
                handleUnexpectedElement(reader);
        }
        reader.close();
        // Force is required even when the list is empty, because this check runs before the
        // empty-list shortcut.
        testNullObject( force, "force", NAMESPACE );


        // *** validate parameters. ***
        Boolean result = null;
        // With no entries there is nothing to destroy, so the response is true and ResourceApi is
        // not called. In that case the force text is never converted.
        if( entries.isEmpty() ) {
            writeResponseNoThread( outValues, Boolean.TRUE );
            return 0;
        }
        boolean f = ConvertApi.convertBooleanStringToBoolean( force );


        // back-end call
        boolean success = ResourceApi.destroyResources( tcontext, entries, f );
        result = success;


        // *** write response. ***
        writeResponseNoThread( outValues, result );

        return 0;
    }



    @Override
    public void writeResponse( XmlWriter writer, Object exists ) throws XmlException {
        writeNamespace( writer, NAMESPACE );
        writer.writeStartElement( RESPONSE_NAME, NAMESPACE	);

        writer.writeStartElement( "destroyedAll", NAMESPACE );
        // The element text is "true" or "false", from Boolean.toString.
        writer.writeCharacters( exists.toString() );
        writer.writeEndElement( "destroyedAll", NAMESPACE );

        writer.writeEndElement( RESPONSE_NAME, NAMESPACE );
    }
}
