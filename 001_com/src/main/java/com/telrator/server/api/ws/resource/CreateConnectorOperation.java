/*
 * Handles the createConnector request: the XML parameter is parsed into a connector description
 * and a detail string, the connector is created through CreateResourceApi within the request's
 * transaction, and the result is handed to writeResponseNoThread. writeResponse later receives
 * that same two-element array and serializes it, so the array layout built in invokeInternal and
 * the casts in writeResponse must stay in step.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ApiConnector;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.Metadata;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class CreateConnectorOperation extends ApiOperation
{
	private static final String REQUEST_NAME = "createConnector";
	private static final String RESPONSE_NAME = "createConnectorResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo()
	{
		return createInfo( REQUEST_NAME, RESPONSE_NAME,
				ResourceSchema.CREATE_CONNECTOR_REQUEST, ResourceSchema.CREATE_CONNECTOR_RESPONSE, 3 );
	}

	@Override
	public int invokeInternal( Request request, TransactionContext tcontext, Value[] params, Value[] status )
		throws XmlException
	{
		String detailString = null;
		// Only the first parameter is read; it carries the whole request document.
		XmlReader xmlReader = params[0].getXmlReader();
		ApiConnector newConnector = null;

		testDocumentElement( xmlReader, REQUEST_NAME, NAMESPACE );
		// Each child of the root is visited once in document order; if connector or detail appears
		// twice, the later one overwrites the earlier.
		for ( boolean hasNext = xmlReader.firstChildElement(); hasNext; hasNext = xmlReader.nextSiblingElement() )
		{
			if ( NAMESPACE.equals( xmlReader.getNamespaceURI() ) )
			{
				if ( "connector".equals( xmlReader.getName() ) )
				{
					newConnector = ResourceCoder.readConnector( xmlReader );
				}
				else if ( "detail".equals( xmlReader.getName() ) )
				{
					detailString = xmlReader.getAllCharacters();
				}
				else handleUnexpectedElement( xmlReader );
			}
			else handleUnexpectedElement( xmlReader );
		}
		xmlReader.close();

		int detail = ConvertApi.convertDetailStringToInt( detailString );

		// Both required elements are checked only after the whole document has been read, so their
		// order in the request does not matter.
		testNullObject( newConnector, "connector", NAMESPACE );
		testNullObject( detailString, "detail", NAMESPACE );
		// do work here
		Metadata connector = CreateResourceApi.createConnector( tcontext, newConnector );

		// Index 0 holds the detail int, autoboxed to Integer, and index 1 the created metadata;
		// writeResponse unboxes and casts by these positions.
		writeResponseNoThread( status, new Object[] { detail, connector } );
		return 0;
	}

	@Override
	public void writeResponse( XmlWriter xmlWriter, Object results )
		throws XmlException
	{
		Object[] r = (Object[]) results;
		// Namespace declarations are written before the root start element so that they apply to
		// the response root and everything beneath it.
		xmlWriter.writeNamespace( "http://www.w3.org/2001/XMLSchema-instance" );
		writeNamespace( xmlWriter, NAMESPACE );
		xmlWriter.writeStartElement( RESPONSE_NAME, NAMESPACE );

		int detail = (Integer) r[0];
		Connector connector = (Connector) r[1];
		ResourceCoder.writeConnector( xmlWriter, detail, connector );

		xmlWriter.writeEndElement( RESPONSE_NAME, NAMESPACE );
	}

}
