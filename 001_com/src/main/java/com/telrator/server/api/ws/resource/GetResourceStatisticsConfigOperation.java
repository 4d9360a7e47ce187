/*
 * Serves getResourceStatisticsConfig. invokeInternal reads a required path and type from the
 * request XML and converts them. It then asks StatisticsApi for the resource's
 * ResourceStatisticsConfig and hands that to writeResponseNoThread. writeResponse casts the object
 * back and wraps ResourceCoder's encoding of it in the response root element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.qe.stats.ResourceStatisticsConfig;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetResourceStatisticsConfigOperation extends ApiOperation{

	private static final String REQUEST_NAME = "getResourceStatisticsConfig";
	private static final String RESPONSE_NAME = "getResourceStatisticsConfigResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.GET_RESOURCE_STATISTICS_CONFIG_REQUEST, 
				ResourceSchema.GET_RESOURCE_STATISTICS_CONFIG_RESPONSE, 3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {
		String pathString = null;
		String typeString = null;
		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		boolean more = reader.firstChildElement();
		// Reads each direct child of the request root; path and type may come in either order, a
		// repeated element overwrites the earlier value, and anything else goes to
		// handleUnexpectedElement.
		while(more){
			if(NAMESPACE.equals(reader.getNamespaceURI())){
				if("path".equals(reader.getName())){
					pathString = reader.getAllCharacters();
				} else if("type".equals(reader.getName())){
					typeString = reader.getAllCharacters();
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
			more = reader.nextSiblingElement();
		}
		reader.close();

		// Both values are required and are checked only after the whole request has been read.
		testNullObject(pathString, "path", NAMESPACE);
		testNullObject(typeString, "type", NAMESPACE);
		//convert the path and data type
		Path path = ConvertApi.convertPathString(pathString);
		// The statistics lookup below receives the whole transaction context rather than a
		// repository connection, unlike the cache-config operation.
		short type = ConvertApi.convertTypeStringToMetadataType(typeString);
		//get the statistics info we want
		ResourceStatisticsConfig config = StatisticsApi.getResourceStatisticsConfig(tcontext, path, type);
		//write response and return
		writeResponseNoThread(outValues, config);
		return 0;
	}

	@Override
	public void writeResponse(XmlWriter writer, Object result) throws XmlException {
		// The namespace is declared before the root element opens.
		writeNamespace(writer, NAMESPACE);
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE); //== enter root element ==
		// This cast only holds while invokeInternal passes a ResourceStatisticsConfig to
		// writeResponseNoThread.
		ResourceStatisticsConfig config = (ResourceStatisticsConfig)result;
		ResourceCoder.writeResourceStatsConfig(writer, config);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);  //== exit root element ==
	}
	
}
