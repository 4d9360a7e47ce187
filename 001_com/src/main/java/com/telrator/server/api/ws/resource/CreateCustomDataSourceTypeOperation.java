/*
 * Handles the createCustomDataSourceType request: it reads a name, a type string and an optional
 * attribute list nested inside a dataSourceType element, creates the data source type through
 * DataSourceApi in the request's transaction, and returns the created DataSourceType for
 * writeResponse to serialize. Only name and type are required; a request without attributes passes
 * a null attribute list on to createDataSourceType.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.ds.DataSourceType;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class CreateCustomDataSourceTypeOperation extends ApiOperation
{
	private static final String REQUEST_NAME = "createCustomDataSourceType";
	private static final String RESPONSE_NAME = "createCustomDataSourceTypeResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	private static final String E_ATTRIBUTES = "attributes";
	private static final String E_DATA_SOURCE_TYPE = "dataSourceType";
	private static final String E_NAME = "name";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo()
	{
		return createInfo( REQUEST_NAME, RESPONSE_NAME,
				ResourceSchema.CREATE_CUSTOM_DATA_SOURCE_TYPE_REQUEST, ResourceSchema.CREATE_CUSTOM_DATA_SOURCE_TYPE_RESPONSE, 3 );
	}

	@Override
	public int invokeInternal( Request request, TransactionContext tcontext, Value[] params, Value[] status )
		throws XmlException
	{
		String name = null;
		String dataSourceType = null;
		AttributeList attrList = null;

		XmlReader xmlReader = params[0].getXmlReader();

		// parse XML document
		testDocumentElement( xmlReader, REQUEST_NAME, NAMESPACE );
		// The root is expected to hold the dataSourceType wrapper; any other child in the resource
		// namespace, or any child in another namespace, goes to handleUnexpectedElement.
		for ( boolean hasNext = xmlReader.firstChildElement(); hasNext; hasNext = xmlReader.nextSiblingElement() )
		{
			if ( NAMESPACE.equals( xmlReader.getNamespaceURI() ) )
			{
				if ( E_DATA_SOURCE_TYPE.equals( xmlReader.getName() ) )
				{
					// The inner loop walks the wrapper's own children with the same reader, so the
					// values sit one level deeper than in the other create requests; a repeated
					// child overwrites the value read before it.
					for ( boolean hasNextNested = xmlReader.firstChildElement(); hasNextNested; hasNextNested = xmlReader.nextSiblingElement() )
					{
						if ( NAMESPACE.equals( xmlReader.getNamespaceURI() ) )
						{
							if ( "type".equals( xmlReader.getName() ) )
							{
								dataSourceType = xmlReader.getAllCharacters();
							}
							else if ( E_NAME.equals( xmlReader.getName() ) )
							{
								name = xmlReader.getAllCharacters();
							}
							else if ( E_ATTRIBUTES.equals( xmlReader.getName() ) )
							{
								// The attributes element is handed to ApiAttributeCoder, which
								// builds the list from its content.
								attrList = ApiAttributeCoder.readAttributeList( xmlReader );
							}
							else handleUnexpectedElement( xmlReader );
						}
					}
				}
				else handleUnexpectedElement( xmlReader );
			}
			else handleUnexpectedElement( xmlReader );
		}
		// Parsing ends here; every later step works only on the collected strings and attribute
		// list.
		xmlReader.close();

		// validate required values and convert data types
		testNullObject( name, E_NAME, NAMESPACE );
		testNullObject( dataSourceType, E_DATA_SOURCE_TYPE, NAMESPACE );

		// do work here
		DataSourceType dst = DataSourceApi.createDataSourceType( tcontext, name, dataSourceType, attrList );

		// The DataSourceType itself is the result object, so writeResponse casts it back directly
		// without unpacking an array.
		writeResponseNoThread( status, dst );
		return 0;
	}

	@Override
	public void writeResponse( XmlWriter xmlWriter, Object results )
		throws XmlException
	{
		DataSourceType dataSourceType = (DataSourceType) results;

		// start element and sub element
		xmlWriter.writeStartElement( RESPONSE_NAME, NAMESPACE );
		// The response mirrors the request shape: the type's fields are written inside a
		// dataSourceType element under the response root, and the two elements are closed in
		// reverse order.
		xmlWriter.writeStartElement( E_DATA_SOURCE_TYPE, NAMESPACE );

		// write element
		DataSourceApi.writeResponse( xmlWriter, NAMESPACE, dataSourceType );

		// end elements
		xmlWriter.writeEndElement( E_DATA_SOURCE_TYPE, NAMESPACE );

		xmlWriter.writeEndElement( RESPONSE_NAME, NAMESPACE );
	}

}
