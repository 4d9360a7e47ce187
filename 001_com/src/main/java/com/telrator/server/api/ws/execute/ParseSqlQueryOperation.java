/*
 * Handles a parseSqlQuery request by reading the mandatory sqlText element from the request XML
 * and passing it to ExecuteApi.parseSqlQuery. Any exception from that call is converted into an
 * ApiException before it leaves the operation. The string the call returns is passed to
 * writeResponseNoThread, and writeResponse then emits a parseSqlQueryResponse element with no
 * children.
 */
package com.telrator.server.api.ws.execute;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class ParseSqlQueryOperation
    extends ApiOperation
{
    private static final String REQUEST_NAME  = "parseSqlQuery";
    private static final String RESPONSE_NAME = "parseSqlQueryResponse";
    private static final String NAMESPACE     = "http://www.telrator.com/services/system/admin/execute";

    private static final String E_SQL_TEXT    = "sqlText";


    @Override
    public int invokeInternal(
        final Request request, final TransactionContext tcontext,
        final Value[] args, final Value[] outValues ) throws XmlException
    {
        String dataServiceName = null;
        boolean consumeRemainingRows = false;
        boolean includeMetadata = false;
        boolean isBlocking = true;
        Integer maxRows = null;
        Integer skipRows = null;
        String sqlText = null;

        XmlReader reader = args[0].getXmlReader();
        // The root must be parseSqlQuery in the execute namespace before any children are
        // examined.
        testDocumentElement( reader, REQUEST_NAME, NAMESPACE );
        for( boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement() )
        {
            if( !NAMESPACE.equals( reader.getNamespaceURI() ) )
                handleUnexpectedElement( reader );
            // sqlText is the only recognised child, and any other name is sent to
            // handleUnexpectedElement. If sqlText appears twice, the last one wins.
            if( E_SQL_TEXT.equals( reader.getName() ) )
            {
                sqlText = reader.getAllCharacters();
            }
            else
            {
                handleUnexpectedElement( reader );
            }
        }
        reader.close();

        // The check runs after parsing, so a request that lacks sqlText is rejected before
        // ExecuteApi is called.
        testNullObject( sqlText, E_SQL_TEXT, NAMESPACE );

        String result = null;
        // Every exception from parsing, checked or unchecked, is rethrown as an ApiException. It
        // carries the RuntimeError name, the numeric id 9901416, the original exception, and that
        // exception's message as its only message argument.
        try {
            result = ExecuteApi.parseSqlQuery( tcontext, sqlText );
        }
        catch( Exception ex )
        {
            throw new ApiException( ex, "RuntimeError",
                9901416, new Object[] { ex.getMessage() } );
        }

        // The result string is handed on here, even though writeResponse does not read it.
        writeResponseNoThread( outValues,result );
        return 0;
    }


    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo( REQUEST_NAME, RESPONSE_NAME,
            ExecuteSchema.PARSE_SQL_QUERY_REQUEST, ExecuteSchema.PARSE_SQL_QUERY_RESPONSE,
            3 );
    }

    @Override
    public void writeResponse( XmlWriter writer, Object result ) throws XmlException
    {
        // Declares the execute, common and resource service namespaces on the response.
        writeNamespace( writer, NAMESPACE );
        writeNamespace( writer, "http://www.telrator.com/services/system/util/common" );
        writeNamespace( writer, "http://www.telrator.com/services/system/admin/execute" );
        writeNamespace( writer, "http://www.telrator.com/services/system/admin/resource" );

        // The response root is opened and closed with nothing written between.
        writer.writeStartElement( RESPONSE_NAME, NAMESPACE );
        writer.writeEndElement( RESPONSE_NAME, NAMESPACE );
    }

}
