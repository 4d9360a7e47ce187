/*
 * Cancels resource statistics for a resource identified by a repository path and a metadata type.
 * invokeInternal reads both values from the request XML and requires each of them. It converts the
 * type text to a short metadata type code and calls StatisticsApi.cancelResourceStatistics. The
 * call returns nothing, so the response is a single empty element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class CancelResourceStatisticsOperation
    extends ApiOperation
{
    private static final String REQUEST_NAME  = "cancelResourceStatistics";
    private static final String RESPONSE_NAME = "cancelResourceStatisticsResponse";
    private static final String NAMESPACE     = "http://www.telrator.com/services/system/admin/resource";

    private static final String E_PATH        = "path";
    private static final String E_TYPE        = "type";


    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo( REQUEST_NAME, RESPONSE_NAME,
            ResourceSchema.CANCEL_RESOURCE_STATISTICS_REQUEST,
            ResourceSchema.CANCEL_RESOURCE_STATISTICS_RESPONSE,
            3 );
    }

    @Override
    public int invokeInternal(
        final Request request, final TransactionContext tcontext,
        final Value[] args, final Value[] outValues ) throws XmlException
    {
        Path path = null;
        String typeString = null;

        XmlReader reader = args[0].getXmlReader();
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );
        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            // Only children in the resource namespace are matched by name. Foreign elements and
            // unknown names both go to handleUnexpectedElement.
            if( NAMESPACE.equals( reader.getNamespaceURI() ) )
            {
                if( E_PATH.equals( reader.getName() ) )
                {
                    // The path text is converted to a Path as soon as it is read.
                    path = ConvertApi.convertPathString( reader.getAllCharacters() );
                }
                else if( E_TYPE.equals( reader.getName() ) )
                {
                    // The type is kept as raw text here and converted only after the mandatory
                    // checks below.
                    typeString = reader.getAllCharacters();
                }
                else
                {
                    handleUnexpectedElement( reader );
                }
            }
            else
            {
                handleUnexpectedElement( reader );
            }
        }
        reader.close();

        // Both required elements are checked before the type text is converted, so an absent type
        // is reported as a missing element.
        testNullObject( path, E_PATH, NAMESPACE );
        testNullObject( typeString, E_TYPE, NAMESPACE );

        // ConvertApi maps the type text to the short code that StatisticsApi expects.
        short type = ConvertApi.convertTypeStringToMetadataType( typeString );

        StatisticsApi.cancelResourceStatistics( tcontext, path, type );

        // There is no result to encode, so null is passed on.
        writeResponseNoThread( outValues, null );
        return 0;
    }

    @Override
    public void writeResponse( XmlWriter writer, Object obj ) throws XmlException
    {
        writeNamespace( writer, NAMESPACE );
        // The response is just an empty root element in the resource namespace.
        writer.writeEmptyElement( RESPONSE_NAME, NAMESPACE );
    }

}
