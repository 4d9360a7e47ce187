/*
 * Cancels a data source reintrospection task identified by a numeric id. invokeInternal reads
 * reintrospectId from the request XML, parses it as a long and calls
 * DataSourceApi.cancelOldDataSourceReintrospect. It packs the outcome into a two-element array
 * holding a status and the change entries. writeResponse unpacks that array, writes the status,
 * and writes a reintrospection report of the change entries whenever the status is not INCOMPLETE.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.introspect.IntrospectionChangeEntry;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesResult;
import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.OperationStatus;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.Collection;

public class CancelDataSourceReintrospectOperation
    extends ApiOperation
{
    private static final String REQUEST_NAME  = "cancelDataSourceReintrospect";
    private static final String RESPONSE_NAME = "cancelDataSourceReintrospectResponse";
    private static final String NAMESPACE     = "http://www.telrator.com/services/system/admin/resource";

    private static final String E_REINTROSPECT_ID = "reintrospectId";
    /**
     * Used only when writing the response, to name the status element.
     */
    private static final String E_STATUS          = "status";


    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo( REQUEST_NAME, RESPONSE_NAME,
            ResourceSchema.CANCEL_DATA_SOURCE_REINTROSPECT_REQUEST,
            ResourceSchema.CANCEL_DATA_SOURCE_REINTROSPECT_RESPONSE,
            3 );
    }

    @Override
    public int invokeInternal(
        final Request request, final TransactionContext tcontext,
        final Value[] args, final Value[] outValues ) throws XmlException
    {
        String taskIdString = null;

        XmlReader reader = args[0].getXmlReader();
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );
        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            // A child is accepted only when it is both in the resource namespace and named
            // reintrospectId. Every other case goes to handleUnexpectedElement.
            if( NAMESPACE.equals( reader.getNamespaceURI() ) )
            {
                if( E_REINTROSPECT_ID.equals( reader.getName() ) )
                {
                    taskIdString = reader.getAllCharacters();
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

        // The id is mandatory, and the check runs before the text is parsed.
        testNullObject( taskIdString, E_REINTROSPECT_ID, NAMESPACE );

        long taskId = 0L;
        // The id arrives as text. For example, "42" becomes 42L, while "42a" or a value beyond the
        // long range throws NumberFormatException. That exception is reported as an
        // IllegalArgument ApiException with code 9901071 and the raw text as its argument.
        try {
            taskId = Long.parseLong( taskIdString );
        } catch( NumberFormatException ex ) {
            throw new ApiException( "IllegalArgument",
                9901071, new Object[] { taskIdString } );
        }

        IntrospectResourcesResult result =
            DataSourceApi.cancelOldDataSourceReintrospect( tcontext, taskId );

        Object args2;
        // A null result from the cancel call is reported as INCOMPLETE with no change entries.
        if( result == null )
            args2 = new Object[] { OperationStatus.INCOMPLETE, null };
        else
            args2 = new Object[] { result.getStatus().getStatus(), result.getChangeEntries() };

        // The array order of status first, then entries, must match the casts in writeResponse.
        writeResponseNoThread( outValues, args2 );
        return 0;
    }


    @Override
    public void writeResponse( XmlWriter writer, Object obj ) throws XmlException
    {
        // obj must be the two-element array built in invokeInternal: index 0 holds an
        // OperationStatus and index 1 holds the change-entry collection or null.
        Object args[] = ( Object[] ) obj;
        OperationStatus status = ( OperationStatus ) args[0];
        @SuppressWarnings( "unchecked" )
        Collection<IntrospectionChangeEntry> changeEntries = ( Collection<IntrospectionChangeEntry> ) args[1];

        writeNamespace( writer, NAMESPACE );
        writer.writeStartElement( RESPONSE_NAME, NAMESPACE );
        // The status element always appears and carries the status's toString text.
        writer.writeElement( E_STATUS, NAMESPACE, status.toString() );
        // Change entries are read only when the status is not INCOMPLETE, so the null entries from
        // a null cancel result never reach ResourceCoder.
        if( status != OperationStatus.INCOMPLETE )
            ResourceCoder.writeReintrospectReport( writer, changeEntries );
        writer.writeEndElement( RESPONSE_NAME, NAMESPACE );
    }

}
