/*
 * Handles the destroyConnector request. It reads one required name element, asks ResourceApi to
 * destroy the connector with that name, and returns the boolean outcome in a destroyedAll element.
 * invokeInternal hands a Boolean to writeResponseNoThread, and that Boolean reaches writeResponse
 * as obj.
 */
package com.telrator.server.api.ws.resource;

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
 * Destroys the connector with the given name.
 */
public class DestroyConnectorOperation extends ApiOperation {
    private static final String REQUEST_NAME    = "destroyConnector";
    private static final String RESPONSE_NAME   = "destroyConnectorResponse";
    private static final String NAMESPACE       = "http://www.telrator.com/services/system/admin/resource";

    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#getBuiltInProcedureInfo()
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo( REQUEST_NAME, RESPONSE_NAME, ResourceSchema.DESTROY_CONNECTOR_REQUEST, ResourceSchema.DESTROY_CONNECTOR_RESPONSE, 3 );
    }



    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#invokeInternal(com.telrator.server.request.Request, com.telrator.server.request.TransactionContext, com.telrator.data.Value[], com.telrator.data.Value[])
     */
    @Override
    public int invokeInternal( Request request, TransactionContext tcontext, Value[] args, Value[] outValues ) throws XmlException {

        // get  parameters.
        String nameString   = null;


        // *** get parameters. ***
        XmlReader	reader = args[0].getXmlReader();
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );

        // If name appears more than once, the last value wins. Elements from other namespaces, and
        // any other element name, go to handleUnexpectedElement.
        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
            if( !NAMESPACE.equals( reader.getNamespaceURI() ) )
                handleUnexpectedElement(reader);

            else if( "name".equals( reader.getName() ) )
                nameString  = reader.getAllCharacters();

            else
                handleUnexpectedElement(reader);
        }
        reader.close();
        // The check runs after the reader is closed, so a request without a name fails before any
        // back-end call.
        testNullObject( nameString, "name", NAMESPACE );


        // back-end call
        Boolean result = new Boolean( ResourceApi.destroyConnector( tcontext, nameString ) );


        // *** write response. ***
        writeResponseNoThread( outValues, result );

        return 0;
    }



    @Override
    public void writeResponse( XmlWriter writer, Object obj ) throws XmlException {
        writeNamespace( writer, NAMESPACE );
        writer.writeStartElement( RESPONSE_NAME, NAMESPACE	);

        writer.writeStartElement( "destroyedAll", NAMESPACE );
        // obj is the Boolean from invokeInternal, so the element text is "true" or "false".
        writer.writeCharacters( obj.toString() );
        writer.writeEndElement( "destroyedAll", NAMESPACE );

        writer.writeEndElement( RESPONSE_NAME, NAMESPACE );
    }
}
