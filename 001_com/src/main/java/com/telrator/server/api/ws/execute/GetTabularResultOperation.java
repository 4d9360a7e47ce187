/*
 * Serves a getTabularResult request by reading paging and mode options from the request XML,
 * requiring a result identifier, and fetching the matching TabularResult from ExecuteApi.
 * invokeInternal parses the input, calls the API and passes the result to writeResponseNoThread.
 * writeResponse casts its object to TabularResult, so it depends on receiving the object that
 * invokeInternal produced. Any option missing from the request keeps the default set at the top of
 * invokeInternal.
 */
package com.telrator.server.api.ws.execute;

import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.api.core.execute.TabularResult;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetTabularResultOperation
    extends ApiOperation
{
    private static final String REQUEST_NAME                 = "getTabularResult";
    private static final String RESPONSE_NAME                = "getTabularResultResponse";
    private static final String NAMESPACE                    = "http://www.telrator.com/services/system/admin/execute";

    private static final String E_CONSUME_REMAINING_ROWS     = "consumeRemainingRows";
    private static final String E_INCLUDE_METADATA           = "includeMetadata";
    private static final String E_IS_BLOCKING                = "isBlocking";
    private static final String E_MAX_ROWS                   = "maxRows";
    private static final String E_RESULT_ID                  = "resultId";
    private static final String E_SKIP_ROWS                  = "skipRows";


    /**
     * Pairs the request and response element names with the schema constants that ExecuteSchema
     * defines for this operation.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo( REQUEST_NAME, RESPONSE_NAME, ExecuteSchema.GET_TABULAR_RESULT_REQUEST,
            ExecuteSchema.GET_TABULAR_RESULT_RESPONSE, 3 );
    }

    @Override
    public int invokeInternal(
        final Request request, final TransactionContext tcontext,
        final Value[] args, final Value[] outValues ) throws XmlException
    {
        // Defaults for absent elements: metadata is off, remaining rows are not consumed, and the
        // call blocks. Both paging limits are null and go to ExecuteApi unchanged.
        boolean consumeRemainingRows = false;
        boolean includeMetadata = false;
        boolean isBlocking = true;
        Integer maxRows = null;
        String resultId = null;
        Integer skipRows = null;

        // The request document arrives as XML in the first argument. Its root must be
        // getTabularResult in the execute namespace before any child is read.
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );
        // Children are visited in document order, so if an element appears twice, the later value
        // overwrites the earlier one.
        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            // Elements from any other namespace are passed to handleUnexpectedElement.
            if( !NAMESPACE.equals( reader.getNamespaceURI() ) )
                handleUnexpectedElement( reader );
            if( E_CONSUME_REMAINING_ROWS.equals( reader.getName() ) )
            {
                // Boolean options are converted from text by ConvertApi rather than parsed here.
                consumeRemainingRows = ConvertApi.convertBooleanStringToBoolean(
                        reader.getAllCharacters() );
            }
            else if( E_INCLUDE_METADATA.equals( reader.getName() ) )
            {
                includeMetadata = ConvertApi.convertBooleanStringToBoolean(
                    reader.getAllCharacters() );
            }
            else if( E_IS_BLOCKING.equals( reader.getName() ) )
            {
                isBlocking = ConvertApi.convertBooleanStringToBoolean(
                    reader.getAllCharacters() );
            }
            else if( E_MAX_ROWS.equals( reader.getName() ) )
            {
                // maxRows and skipRows stay boxed, so a missing element reaches ExecuteApi as null
                // rather than zero.
                maxRows = ConvertApi.convertIntegerStringToInteger( reader.getAllCharacters() );
            }
            else if( E_RESULT_ID.equals( reader.getName() ) )
            {
                // The result identifier is kept as raw text and is not converted.
                resultId = reader.getAllCharacters();
            }
            else if( E_SKIP_ROWS.equals( reader.getName() ) )
            {
                skipRows = ConvertApi.convertIntegerStringToInteger( reader.getAllCharacters() );
            }
            else
            {
                // Any other local name in the execute namespace, for example rowCount, goes to
                // handleUnexpectedElement.
                handleUnexpectedElement( reader );
            }
        }
        // The reader is closed only after the whole child list has been consumed and before
        // validation.
        reader.close();

        // resultId is the only mandatory element, and it is checked after all children have been
        // read.
        testNullObject( resultId,   E_RESULT_ID, NAMESPACE );

        // Arguments are passed in the order the API expects: identifier, skip count, row limit,
        // then the three flags.
        TabularResult result = ExecuteApi.getTabularResult(
                tcontext, resultId, skipRows, maxRows, consumeRemainingRows, includeMetadata,
                isBlocking );

        writeResponseNoThread( outValues, result );
        return 0;
    }

    @Override
    public void writeResponse( XmlWriter writer, Object result ) throws XmlException
    {
        // Declares the common, execute and resource service namespaces before the response root is
        // opened.
        writeNamespace( writer, NAMESPACE );
        writeNamespace( writer, "http://www.telrator.com/services/system/util/common" );
        writeNamespace( writer, "http://www.telrator.com/services/system/admin/execute" );
        writeNamespace( writer, "http://www.telrator.com/services/system/admin/resource" );
        writer.writeStartElement( RESPONSE_NAME, NAMESPACE );
        // ExecuteCoder encodes the body between the start and end elements. The cast is unchecked,
        // so the object must be a TabularResult.
        ExecuteCoder.writeTabularResponse( writer, (TabularResult) result, false );
        writer.writeEndElement( RESPONSE_NAME, NAMESPACE );
    }

}
