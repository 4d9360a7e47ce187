/*
 * Handles the createLink request: it reads the parent path, link name, detail, target path, target
 * type and optional annotation as plain strings, validates and converts them, and creates the link
 * through CreateResourceApi in the request's transaction. All string conversions happen after the
 * required-element checks. The detail and the created Resource are passed as a two-element array
 * to writeResponse, which writes them through ResourceCoder under the response root.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class CreateLinkOperation extends ApiOperation
{
	private static final String REQUEST_NAME = "createLink";
	private static final String RESPONSE_NAME = "createLinkResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo()
	{
		return createInfo( REQUEST_NAME, RESPONSE_NAME,
				ResourceSchema.CREATE_LINK_REQUEST, ResourceSchema.CREATE_LINK_RESPONSE, 3 );
	}

	@Override
	public int invokeInternal( Request request, TransactionContext tcontext, Value[] params, Value[] status )
		throws XmlException
	{
		// path
		String pathString = null;

		// name
		String nameString = null;
		String detailString = null;

		// target
		String targetPathString = null;
		String targetTypeString = null;

		// annotation
		String annotationString = null;

		XmlReader xmlReader = params[0].getXmlReader();

		// read XML document
		testDocumentElement( xmlReader, REQUEST_NAME, NAMESPACE );
		// Children are matched by local name within the resource namespace; the last occurrence of
		// a repeated element wins.
		for ( boolean hasNext = xmlReader.firstChildElement(); hasNext; hasNext = xmlReader.nextSiblingElement() )
		{
			if ( NAMESPACE.equals( xmlReader.getNamespaceURI() ) )
			{
				if ( "path".equals( xmlReader.getName() ) )
				{
					pathString = xmlReader.getAllCharacters();
				}
				else if ( "name".equals( xmlReader.getName() ) )
				{
					nameString = xmlReader.getAllCharacters();
				}
				else if ( "detail".equals( xmlReader.getName() ) )
				{
					detailString = xmlReader.getAllCharacters();
				}
				else if ( "targetPath".equals( xmlReader.getName() ) )
				{
					targetPathString = xmlReader.getAllCharacters();
				}
				else if ( "targetType".equals( xmlReader.getName() ) )
				{
					targetTypeString = xmlReader.getAllCharacters();
				}
				else if ( "annotation".equals( xmlReader.getName() ) )
				{
					annotationString = xmlReader.getAllCharacters();
				}
				else handleUnexpectedElement( xmlReader );
			}
			else handleUnexpectedElement( xmlReader );
		}
		xmlReader.close();

		// validate
		testNullObject( pathString, "path", NAMESPACE );
		testNullObject( nameString, "name", NAMESPACE );
		testNullObject( detailString, "detail", NAMESPACE );
		testNullObject( targetPathString, "targetPath", NAMESPACE );
		testNullObject( targetTypeString, "targetType", NAMESPACE );

		// Conversion waits until every null test has passed, so none of the converters is given a
		// missing string.
		int detail = ConvertApi.convertDetailStringToInt( detailString );
		// The target type text becomes the short metadata type code that createLink takes for the
		// link's target.
		short targetType = ConvertApi.convertTypeStringToMetadataType( targetTypeString );
		// Both path and targetPath go through the same path conversion; the first is the container
		// that receives the new link, the second is what the link points to.
		Path parentPath = ConvertApi.convertPathString( pathString );
		Path targetPath = ConvertApi.convertPathString( targetPathString );

		// do work
		Resource created = CreateResourceApi.createLink( tcontext, parentPath, nameString, targetPath, targetType, annotationString );

		// writeResponse relies on this layout: boxed detail at index 0, the created Resource at
		// index 1.
		writeResponseNoThread( status, new Object[] { detail, created } );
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

		// result
		int detail = (Integer) r[0];
		Resource dataSourceMetadata = (Resource) r[1];
		ResourceCoder.writeResources( xmlWriter, detail, dataSourceMetadata );

		// end root
		xmlWriter.writeEndElement( RESPONSE_NAME, NAMESPACE );
	}

}
