/*
 * Handles an updateXsltTransformProcedure request by collecting path, detail, transform source
 * path and type, optional custom XSLT text, an optional model, parameters, annotation, design flag
 * and attributes from the request's children. The model is decoded to text while it is read, and a
 * failure there ends the call with a fault in outParams instead of an update. After the required
 * fields are checked and converted, UpdateResourceApi.updateXsltTransform runs in the transaction
 * context. The detail and resulting resource then travel as a positional array to writeResponse,
 * which writes the resource inside the response element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiModel;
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
 * Web service operation that updates an XSLT transform procedure resource and
 * answers with the updated resource at the requested detail level.
 */
public class UpdateXsltTransformProcedureOperation extends ApiOperation
{
	private static final String REQUEST_NAME = "updateXsltTransformProcedure";
	private static final String RESPONSE_NAME = "updateXsltTransformProcedureResponse";
	private static final String NAMESPACE = ResourceSchema.DEFSET_NAMESPACE;

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo()
	{
		return createInfo(	REQUEST_NAME, RESPONSE_NAME,
							ResourceSchema.UPDATE_XSLT_TRANSFORM_PROCEDURE_REQUEST, ResourceSchema.UPDATE_XSLT_TRANSFORM_PROCEDURE_RESPONSE,
							3 );
	}

	@Override
	public int invokeInternal( Request repReq, TransactionContext ctx, Value[] params, Value[] outParams )
	throws XmlException
	{
		// Fields for absent elements stay null, and a repeated element overwrites the earlier
		// value.
		String						pathString				= null;
	    String						detailString			= null;
		String						sourcePathString		= null;
		String						sourceTypeString		= null;
		String						annotation				= null;
		String						isExplicitDesign		= null;
		String						customXsltText			= null;
		AttributeList				attrs					= null;
		String						modelString				= null;
		List<ApiParameter>			parameters				= null;

		XmlReader reader = params[0].getXmlReader();

		testDocumentElement( reader, REQUEST_NAME, NAMESPACE );
		for( boolean more=reader.firstChildElement(); more; more=reader.nextSiblingElement() ) {
			if( NAMESPACE.equals( reader.getNamespaceURI() ) ) {
				if( "path".equals( reader.getName() ) )
					pathString = reader.getAllCharacters();
				else if( "detail".equals( reader.getName() ) )
					detailString = reader.getAllCharacters();
				else if( "transformSourcePath".equals( reader.getName() ) )
					sourcePathString = reader.getAllCharacters();
				else if( "transformSourceType".equals( reader.getName() ) )
					sourceTypeString = reader.getAllCharacters();
				else if( "xsltText".equals( reader.getName() ) )
					customXsltText = reader.getAllCharacters();
				else if( "xsltModel".equals( reader.getName() ) )	{
					// The model is read through ResourceCoder.readModel, and its text is checked
					// for null before decoding.
					ApiModel model = ResourceCoder.readModel( reader, NAMESPACE );
					modelString = model.getModel();
					testNullObject( modelString, "xsltModel", NAMESPACE );
					try {
						// modelString is replaced by the bytes from getModelBytes read as UTF-8,
						// so updateXsltTransform receives the decoded text.
						byte[] b = ApiModel.getModelBytes( modelString );
						modelString = new String( b, "UTF-8" );
					} catch( Exception e ) {
						// Any exception closes the reader, puts a fault into outParams and returns
						// 0 at once. No later children are read and no update is made.
						reader.close();
						writeExceptionFault( outParams, e );
						return 0;
					}
					}
				else if( "annotation".equals( reader.getName() ) ) {
					annotation = reader.getAllCharacters();
					// A present but empty annotation becomes "" while an omitted one stays null,
					// so the two cases reach updateXsltTransform differently.
					if (annotation == null) {
						annotation = "";
					}
				}
				else if( "isExplicitDesign".equals( reader.getName() ) )
					isExplicitDesign = reader.getAllCharacters();
				else if( "attributes".equals( reader.getName() ) )
					attrs = ApiAttributeCoder.readAttributeList( reader );
				else if( "parameters".equals( reader.getName() ) )
					parameters = ResourceCoder.readParameters( reader );
				else
					handleUnexpectedElement( reader );
			}
			else
				handleUnexpectedElement( reader );
		}
		reader.close();

		// Four fields are required: path, detail, and the transform source path and type. xsltText
		// and xsltModel are both optional and both are forwarded when given.
		testNullObject( pathString, "path", NAMESPACE );
		testNullObject( detailString, "detail", NAMESPACE );
		testNullObject( sourcePathString, "sourcePath", NAMESPACE );
		testNullObject( sourceTypeString, "sourceType", NAMESPACE );

		Integer detail = new Integer( ConvertApi.convertDetailStringToInt( detailString ) );
		// The source type string is mapped to a short metadata type, which goes to
		// updateXsltTransform beside the source path.
		short type = ConvertApi.convertTypeStringToMetadataType( sourceTypeString );
		Path path = ConvertApi.convertPathString( pathString );
		Path sourcePath = ConvertApi.convertPathString( sourcePathString );

		// The flag stays null when the element is absent and is otherwise the converted value.
		Boolean isExplicitDesignBool = isExplicitDesign == null ? null : new Boolean( ConvertApi.convertBooleanStringToBoolean( isExplicitDesign ) );

		Resource resource = UpdateResourceApi.updateXsltTransform( ctx, path, sourcePath, type, modelString,
																	parameters, isExplicitDesignBool, annotation, attrs,
																	customXsltText, (short)-117);

		// writeResponse reads the detail from index 0 and the resource from index 1, so this order
		// must be kept.
		writeResponseNoThread( outParams, new Object[]{ detail, resource } );

		return 0;
	}

	@Override
	public void writeResponse( XmlWriter writer, Object response )
	throws XmlException
	{
		Object[] responseArray = (Object[])response;

		// Both namespaces are declared before the response element is started, and the resource is
		// written between its start and end tags.
		writer.writeNamespace( "http://www.w3.org/2001/XMLSchema-instance" );
		writeNamespace( writer, NAMESPACE );
		writer.writeStartElement( RESPONSE_NAME, NAMESPACE );

		Integer detail = (Integer)responseArray[0];
		Resource resource = (Resource)responseArray[1];
		ResourceCoder.writeResources( writer, detail.intValue(), resource );

		writer.writeEndElement( RESPONSE_NAME, NAMESPACE );
	}
}
