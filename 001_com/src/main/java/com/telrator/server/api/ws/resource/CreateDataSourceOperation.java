/*
 * Handles the createDataSource request: it gathers path, name, detail, data source type,
 * attributes and annotation from the request XML, creates the data source under the given path
 * through DataSourceApi, then runs an impact check on the transaction's repository connection
 * before replying. Four elements are required; attributes and annotation may be absent and then
 * reach createDataSource as null. The detail value and the created Resource travel as a
 * two-element array to writeResponse, which hands both to ResourceCoder.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class CreateDataSourceOperation extends ApiOperation
{
	private static final String REQUEST_NAME = "createDataSource";
	private static final String RESPONSE_NAME = "createDataSourceResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	private static final String E_ANNOTATION = "annotation";
	private static final String E_ATTRIBUTES = "attributes";
	private static final String E_DATA_SOURCE_TYPE = "dataSourceType";
	private static final String E_DETAIL = "detail";
	private static final String E_NAME = "name";
	private static final String E_PATH = "path";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo()
	{
		return createInfo( REQUEST_NAME, RESPONSE_NAME,
				ResourceSchema.CREATE_DATA_SOURCE_REQUEST, ResourceSchema.CREATE_DATA_SOURCE_RESPONSE, 3 );
	}

	@Override
	public int invokeInternal( Request request, TransactionContext tcontext, Value[] params, Value[] status )
		throws XmlException
	{
		// path
		Path path = null;
		// name
		String name = null;
		String detailString = null;
		String dataSourceTypeString = null;
		String annotationString = null;
		AttributeList attrList = null;

		XmlReader xmlReader = params[0].getXmlReader();

		// read XML document
		testDocumentElement( xmlReader, REQUEST_NAME, NAMESPACE );
		// Elements may come in any order; a repeated element replaces the value read earlier.
		for ( boolean hasNext = xmlReader.firstChildElement(); hasNext; hasNext = xmlReader.nextSiblingElement() )
		{
			if ( NAMESPACE.equals( xmlReader.getNamespaceURI() ) )
			{
				if ( E_PATH.equals( xmlReader.getName() ) )
				{
					// The path is converted as soon as it is read, unlike the other values, so the
					// later null test checks the converted Path rather than the raw string.
					path = ConvertApi.convertPathString( xmlReader.getAllCharacters() );
				}
				else if ( E_NAME.equals( xmlReader.getName() ) )
				{
					name = xmlReader.getAllCharacters();
				}
				else if ( E_DETAIL.equals( xmlReader.getName() ) )
				{
					detailString = xmlReader.getAllCharacters();
				}
				else if ( E_DATA_SOURCE_TYPE.equals( xmlReader.getName() ) )
				{
					dataSourceTypeString = xmlReader.getAllCharacters();
				}
				else if ( E_ATTRIBUTES.equals( xmlReader.getName() ) )
				{
					attrList = ApiAttributeCoder.readAttributeList( xmlReader );
				}
				else if ( E_ANNOTATION.equals( xmlReader.getName() ) )
				{
					annotationString = xmlReader.getAllCharacters();
				}
				else handleUnexpectedElement( xmlReader );
			}
			else handleUnexpectedElement( xmlReader );
		}
		xmlReader.close();

		// validate and convert
		testNullObject( path, E_PATH, NAMESPACE );
		testNullObject( name, E_NAME, NAMESPACE );
		testNullObject( detailString, E_DETAIL, NAMESPACE );
		testNullObject( dataSourceTypeString, E_DATA_SOURCE_TYPE, NAMESPACE );
		// Detail is converted only after its null test has passed, so the converter never receives
		// a missing value.
		Integer detail = ConvertApi.convertDetailStringToInt( detailString );

		// do work
		Resource dataSourceMetadata = DataSourceApi.createDataSource( tcontext, path,
				name, dataSourceTypeString, attrList, annotationString );

		// The impact test runs after the data source has been created within the same transaction,
		// using that transaction's repository connection.
		try
		{
			ImpactApi.testImpactOfDirty( tcontext.getRepositoryConnection() );
		}
		catch ( Exception e )
		{
			// Any exception from the check is rewrapped as CompositeRuntimeException because
			// invokeInternal may only throw XmlException as a checked exception.
			throw new CompositeRuntimeException( e );
		}

		// Index 0 is the boxed detail and index 1 the created Resource; writeResponse reads them
		// back by these positions.
		writeResponseNoThread( status, new Object[] { detail, dataSourceMetadata } );
		return 0;
	}

	@Override
	public void writeResponse( XmlWriter xmlWriter, Object results )
		throws XmlException
	{
		Object[] r = (Object[]) results;

		// Start elements and write them as children of the root
		// namespaces
		xmlWriter.writeNamespace( "http://www.w3.org/2001/XMLSchema-instance" );
		writeNamespace( xmlWriter, NAMESPACE );
		writeNamespace( xmlWriter, "http://www.telrator.com/services/system/util/common" );
		xmlWriter.writeStartElement( RESPONSE_NAME, NAMESPACE );

		int detail = (Integer) r[0];
		Resource dataSourceMetadata = (Resource) r[1];
		// result
		ResourceCoder.writeResources( xmlWriter, detail, dataSourceMetadata );

		// end root
		xmlWriter.writeEndElement( RESPONSE_NAME, NAMESPACE );
	}

}
