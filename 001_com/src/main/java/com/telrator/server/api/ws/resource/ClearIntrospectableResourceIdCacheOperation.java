/*
 * Clears the introspectable resource id cache for one repository path. invokeInternal reads the
 * required path from the request XML and passes it, with the repository connection taken from the
 * transaction context, to DataSourceApi.clearIntrospectableResourceIdCache. The response is an
 * empty element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class ClearIntrospectableResourceIdCacheOperation
    extends ApiOperation
{
    private static final String REQUEST_NAME  = "clearIntrospectableResourceIdCache";
    private static final String RESPONSE_NAME = "clearIntrospectableResourceIdCacheResponse";
    private static final String NAMESPACE     = "http://www.telrator.com/services/system/admin/resource";

    private static final String E_PATH          = "path";


    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo( REQUEST_NAME, RESPONSE_NAME,
            ResourceSchema.CLEAR_INTROSPECTABLE_RESOURCE_ID_CACHE_REQUEST,
            ResourceSchema.CLEAR_INTROSPECTABLE_RESOURCE_ID_CACHE_RESPONSE,
            3 );
    }

    @Override
    public int invokeInternal(
        final Request request, final TransactionContext tcontext,
        final Value[] args, final Value[] outValues ) throws XmlException
    {
        Path path = null;

        XmlReader reader = args[0].getXmlReader();
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );
        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            // Only a path element in the resource namespace is accepted. Every other child goes to
            // handleUnexpectedElement.
            if( NAMESPACE.equals( reader.getNamespaceURI() ) )
            {
                if( E_PATH.equals( reader.getName() ) )
                {
                    // The path text is converted to a Path while it is read. If path appears
                    // twice, the last one wins.
                    path = ConvertApi.convertPathString( reader.getAllCharacters() );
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

        // path is the only required element, and it is checked after the reader has been closed.
        testNullObject( path, E_PATH, NAMESPACE );

        // The API receives only the repository connection, not the full transaction context.
        DataSourceApi.clearIntrospectableResourceIdCache( tcontext.getRepositoryConnection(), path );

        // Nothing is returned by the clear call, so null is passed on.
        writeResponseNoThread( outValues, null );
        return 0;
    }


    @Override
    public void writeResponse( XmlWriter writer, Object obj ) throws XmlException
    {
        writeNamespace( writer, NAMESPACE );
        // The response is a single empty element in the resource namespace.
        writer.writeEmptyElement( RESPONSE_NAME, NAMESPACE );
    }

}
