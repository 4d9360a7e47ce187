/*
 * Handles the destroyCustomDataSourceType request. It reads the dataSourceTypeName element,
 * removes that custom data source type through DataSourceApi, and reports the outcome in a
 * destroyed element. invokeInternal parses and checks the argument, makes the back-end call, and
 * passes the boolean result to writeResponseNoThread; writeResponse then writes it as text. This
 * follows the same parse, check, call and respond order as the other resource operations.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

/**
 * The destroyCustomDataSourceType API is used to remove a data sources type definition.
 */
public class DestroyCustomDataSourceTypeOperation extends ApiOperation {
    private static final String REQUEST_NAME    = "destroyCustomDataSourceType";
    private static final String RESPONSE_NAME   = "destroyCustomDataSourceTypeResponse";
    private static final String NAMESPACE       = "http://www.telrator.com/services/system/admin/resource";

    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#getBuiltInProcedureInfo()
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo( REQUEST_NAME, RESPONSE_NAME, ResourceSchema.DESTROY_CUSTOM_DATA_SOURCE_TYPE_REQUEST, ResourceSchema.DESTROY_CUSTOM_DATA_SOURCE_TYPE_RESPONSE, 3 );
    }



    /* (non-Javadoc)
     * @see com.telrator.server.api.ApiOperation#invokeInternal(com.telrator.server.request.Request, com.telrator.server.request.TransactionContext, com.telrator.data.Value[], com.telrator.data.Value[])
     */
    @Override
    public int invokeInternal( Request request, TransactionContext tcontext, Value[] args, Value[] outValues ) throws XmlException {

        // get parameters.
        String  nameString  = null;


        // *** get parameters. ***
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );

        // Only dataSourceTypeName in NAMESPACE is accepted. A repeated element overwrites the
        // earlier value, and anything else goes to handleUnexpectedElement.
        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() ) {
            if( !NAMESPACE.equals( reader.getNamespaceURI() ) )
                handleUnexpectedElement(reader);

            else if( "dataSourceTypeName".equals( reader.getName() ) )
                nameString  = reader.getAllCharacters();

            else
                handleUnexpectedElement(reader);
        }
        reader.close();
        // The error names the XML element dataSourceTypeName, not the local variable, so the fault
        // points at what the caller sent.
        testNullObject( nameString, "dataSourceTypeName", NAMESPACE );


        // back-end call
        boolean destroyed  = DataSourceApi.destroyCustomDataSourceType( tcontext, nameString );


        // *** write response. ***
        writeResponseNoThread( outValues, destroyed );

        return 0;
    }
    
    
    
    @Override
    public void writeResponse( XmlWriter writer, Object obj ) throws XmlException {
        writeNamespace( writer, NAMESPACE );
        writer.writeStartElement( RESPONSE_NAME, NAMESPACE	);
        
        writer.writeStartElement( "destroyed", NAMESPACE );
        // Boolean.toString gives "true" or "false" as the text of the destroyed element.
        writer.writeCharacters( obj.toString() );
        writer.writeEndElement( "destroyed", NAMESPACE );
        
        writer.writeEndElement( RESPONSE_NAME, NAMESPACE );
    }
}
