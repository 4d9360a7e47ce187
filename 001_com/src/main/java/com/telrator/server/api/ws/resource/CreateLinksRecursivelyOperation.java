/*
 * Handles the createLinksRecursively request: it reads a source path, a resource type, detail, a
 * target container path, a create mode and two boolean flags, converts each through ConvertApi,
 * and asks CreateResourceApi.createRecursiveLinks to build links from the source path into the
 * target container. Every one of the seven elements is required. The created links come back as a
 * Collection, which travels with the detail value in a two-element array to writeResponse and is
 * written through ResourceCoder.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.Collection;

public class CreateLinksRecursivelyOperation extends ApiOperation
{
	private static final String REQUEST_NAME = "createLinksRecursively";
	private static final String RESPONSE_NAME = "createLinksRecursivelyResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo()
	{
		return createInfo( REQUEST_NAME, RESPONSE_NAME,
				ResourceSchema.CREATE_LINKS_RECURSIVELY_REQUEST, ResourceSchema.CREATE_LINKS_RECURSIVELY_RESPONSE, 3 );
	}

	@Override
	public int invokeInternal( Request request, TransactionContext tcontext, Value[] params, Value[] status )
		throws XmlException
	{
		// path and type
		String pathString = null;
		String typeString = null;
		String detailString = null;

		// target
		String targetPathString = null;

		// create mode
		String createModeString = null;

		// include root and copy annotations
		String includeRootString = null;
		String copyAnnotationString = null;

		XmlReader xmlReader = params[0].getXmlReader();

		// read XML document
		testDocumentElement( xmlReader, REQUEST_NAME, NAMESPACE );
		// Elements may arrive in any order; a repeated element overwrites the value read before
		// it.
		for ( boolean hasNext = xmlReader.firstChildElement(); hasNext; hasNext = xmlReader.nextSiblingElement() )
		{
			if ( NAMESPACE.equals( xmlReader.getNamespaceURI() ) )
			{
				if ( "path".equals( xmlReader.getName() ) )
				{
					pathString = xmlReader.getAllCharacters();
				}
				else if ( "type".equals( xmlReader.getName() ) )
				{
					typeString = xmlReader.getAllCharacters();
				}
				else if ( "detail".equals( xmlReader.getName() ) )
				{
					detailString = xmlReader.getAllCharacters();
				}
				else if ( "targetContainerPath".equals( xmlReader.getName() ) )
				{
					targetPathString = xmlReader.getAllCharacters();
				}
				else if ( "createMode".equals( xmlReader.getName() ) )
				{
					createModeString = xmlReader.getAllCharacters();
				}
				else if ( "includeRoot".equals( xmlReader.getName() ) )
				{
					includeRootString = xmlReader.getAllCharacters();
				}
				else if ( "copyAnnotations".equals( xmlReader.getName() ) )
				{
					copyAnnotationString = xmlReader.getAllCharacters();
				}
				else handleUnexpectedElement( xmlReader );
			}
			else handleUnexpectedElement( xmlReader );
		}
		xmlReader.close();

		// validate
		testNullObject( pathString, "path", NAMESPACE );
		testNullObject( typeString, "type", NAMESPACE );
		testNullObject( detailString, "detail", NAMESPACE );
		testNullObject( targetPathString, "targetContainerPath", NAMESPACE );
		testNullObject( createModeString, "createMode", NAMESPACE );
		testNullObject( includeRootString, "includeRoot", NAMESPACE );
		testNullObject( copyAnnotationString, "copyAnnotation", NAMESPACE );

		int detail = ConvertApi.convertDetailStringToInt( detailString );
		Path parentPath = ConvertApi.convertPathString( pathString );
		short type = ConvertApi.convertTypeStringToMetadataType( typeString );
		Path targetContainer = ConvertApi.convertPathString( targetPathString );
		// The createMode element is turned into an int by the copy-mode converter and passed on as
		// copyMode.
		int copyMode = ConvertApi.convertCopyMode( createModeString );
		// Both flags go through the same boolean-string converter.
		boolean includeRoot = ConvertApi.convertBooleanStringToBoolean( includeRootString );
		boolean copyAnnotations = ConvertApi.convertBooleanStringToBoolean( copyAnnotationString );

		// do work
		Collection linksMetadata = CreateResourceApi.createRecursiveLinks( tcontext, targetContainer, parentPath, type, copyMode, copyAnnotations, includeRoot );

		// The boxed detail sits at index 0 and the Collection at index 1, the layout writeResponse
		// unpacks.
		writeResponseNoThread( status, new Object[] { detail, linksMetadata } );
		return 0;
	}

	@Override
	public void writeResponse( XmlWriter xmlWriter, Object results )
		throws XmlException
	{
		// namespaces
		xmlWriter.writeNamespace( "http://www.w3.org/2001/XMLSchema-instance" );
		writeNamespace( xmlWriter, NAMESPACE );
		writeNamespace( xmlWriter, "http://www.telrator.com/services/system/util/common" );
		xmlWriter.writeStartElement( RESPONSE_NAME, NAMESPACE );

		// result
		Object[] r = (Object[]) results;
		int detail = (Integer) r[0];
		Collection dataSourceMetadata = (Collection) r[1];
		// ResourceCoder receives the whole collection of created links to write under the response
		// root.
		ResourceCoder.writeResources( xmlWriter, detail, dataSourceMetadata );

		// end root
		xmlWriter.writeEndElement( RESPONSE_NAME, NAMESPACE );
	}

}
