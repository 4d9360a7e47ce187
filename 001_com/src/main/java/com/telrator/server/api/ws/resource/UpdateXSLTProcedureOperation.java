/*
 * Handles an updateXSLTProcedure request by reading the request document's child elements into
 * local fields, checking the required path and detail, converting the strings to typed values and
 * calling UpdateResourceApi.updateXSLT in the given transaction context. The detail level and the
 * resulting resource go as a two-element array to writeResponseNoThread. writeResponse later
 * unpacks that array by position and writes the resource at that detail inside the response
 * element. getBuiltInProcedureInfo registers the request and response names with their schema
 * types.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ApiParameter;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

/*
 * Web service operation that updates an XSLT procedure resource and
 * answers with the updated resource at the requested detail level.
 */
public class UpdateXSLTProcedureOperation extends ApiOperation
{
	private static final String REQUEST_NAME = "updateXSLTProcedure";
	private static final String RESPONSE_NAME = "updateXSLTProcedureResponse";
	/**
	 * The document element and every accepted child must be in this namespace; a child in any
	 * other namespace goes to handleUnexpectedElement.
	 */
	private static final String NAMESPACE = ResourceSchema.DEFSET_NAMESPACE;

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo()
	{
		return createInfo(	REQUEST_NAME, RESPONSE_NAME,
							ResourceSchema.UPDATE_XSLT_PROCEDURE_REQUEST, ResourceSchema.UPDATE_XSLT_PROCEDURE_RESPONSE,
							3 );
	}

	@Override
	public int invokeInternal( Request repReq, TransactionContext ctx, Value[] params, Value[] outParams )
	throws XmlException
	{
		// Each field stays null when its element is absent, and a repeated element overwrites the
		// earlier value, so the last one wins.
		String					pathString				= null;
		String					customXsltText			= null;
		String					annotation				= null;
		String					detailString			= null;
		AttributeList			attrs					= null;
		String					isExplicitDesign		= null;
		List<ApiParameter> 		parameters				= null;
		Boolean					isFunction				= null;

		XmlReader reader = params[0].getXmlReader();

		testDocumentElement( reader, REQUEST_NAME, NAMESPACE );
		for( boolean more=reader.firstChildElement(); more; more=reader.nextSiblingElement() ) {
			if( NAMESPACE.equals( reader.getNamespaceURI() ) ) {
				if( "path".equals( reader.getName() ) )
					pathString = reader.getAllCharacters();
				else if( "detail".equals( reader.getName() ) )
					detailString = reader.getAllCharacters();
				else if( "xsltText".equals( reader.getName() ) )
					customXsltText = reader.getAllCharacters();
				else if ("isFunction".equals(reader.getName())) {
					isFunction = ConvertApi.convertBooleanStringToBoolean( reader.getAllCharacters() );
				}
				else if( "annotation".equals( reader.getName() ) ) {
					annotation = reader.getAllCharacters();
					// An annotation element with no text becomes the empty string, so a present
					// but empty annotation reaches updateXSLT as "" while an omitted one stays
					// null.
					if (annotation == null) {
						annotation = "";
					}
				}
				else if( "isExplicitDesign".equals( reader.getName() ) )
					isExplicitDesign = reader.getAllCharacters();
				else if( "parameters".equals( reader.getName() ) )
					parameters = ResourceCoder.readParameters( reader );
				else if( "attributes".equals( reader.getName() ) ) 
					attrs = ApiAttributeCoder.readAttributeList( reader );
				else
					handleUnexpectedElement( reader );
			}
			else
				handleUnexpectedElement( reader );
		}
		// The reader is closed once every child has been read, before validation and the update
		// run.
		reader.close();

		// Only path and detail are required, and they are checked after the loop, so the order of
		// elements in the request does not matter.
		testNullObject( pathString, "path", NAMESPACE );
		testNullObject( detailString, "detail", NAMESPACE );

		Integer detail = new Integer( ConvertApi.convertDetailStringToInt( detailString ) );
		Path path = ConvertApi.convertPathString( pathString );

		// The flag keeps three states: null when the element is absent, otherwise the converted
		// value.
		Boolean isExplicitDesignBool = isExplicitDesign == null ? null : new Boolean( ConvertApi.convertBooleanStringToBoolean( isExplicitDesign ) );

		Resource resource = UpdateResourceApi.updateXSLT( ctx, 	path, customXsltText, parameters,
															isExplicitDesignBool, annotation, attrs, isFunction );

		// Index 0 holds the detail and index 1 the resource; writeResponse casts by these
		// positions, so the order must match.
		writeResponseNoThread( outParams, new Object[]{ detail, resource } );

		return 0;
	}

	@Override
	public void writeResponse( XmlWriter writer, Object response )
	throws XmlException
	{
		Object[] responseArray = (Object[])response;

		// The XML Schema instance namespace and the operation namespace are declared before the
		// response element is started.
		writer.writeNamespace( "http://www.w3.org/2001/XMLSchema-instance" );
		writeNamespace( writer, NAMESPACE );
		writer.writeStartElement( RESPONSE_NAME, NAMESPACE );

		Integer detail = (Integer)responseArray[0];
		Resource resource = (Resource)responseArray[1];
		ResourceCoder.writeResources( writer, detail.intValue(), resource );

		writer.writeEndElement( RESPONSE_NAME, NAMESPACE );
	}
}
