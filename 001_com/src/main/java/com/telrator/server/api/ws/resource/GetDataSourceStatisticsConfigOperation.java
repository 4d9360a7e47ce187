/*
 * Returns the statistics configuration of the data source at a given path for a given metadata
 * type. invokeInternal reads path and type from the request in args[0] and converts them with
 * ConvertApi into a Path and a short type code. It fetches the configuration through StatisticsApi
 * and passes it to writeResponse, which encodes it with ResourceCoder.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.qe.stats.DataSourceStatisticsConfig;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetDataSourceStatisticsConfigOperation extends ApiOperation {
	private static final String REQUEST_NAME = "getDataSourceStatisticsConfig";
	private static final String RESPONSE_NAME = "getDataSourceStatisticsConfigResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    public GetDataSourceStatisticsConfigOperation() {
	}

    @Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return
			createInfo(
					REQUEST_NAME,
					RESPONSE_NAME,
					ResourceSchema.GET_DATA_SOURCE_STATISTICS_CONFIG_REQUEST,
					ResourceSchema.GET_DATA_SOURCE_STATISTICS_CONFIG_RESPONSE,
					3);
	}

    @Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
			throws XmlException {

	    String pathString = null;
	    String typeString = null;

		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// Unknown names in this namespace and any element from another namespace both go to
		// handleUnexpectedElement; the literal names must match those given to testNullObject
		// below.
		for (boolean cont = reader.firstChildElement(); cont;
				cont = reader.nextSiblingElement()) {
			if (NAMESPACE.equals(reader.getNamespaceURI()))
			if ("path".equals(reader.getName()))
				pathString = reader.getAllCharacters();
			else if ("type".equals(reader.getName()))
				typeString = reader.getAllCharacters();
			else
				handleUnexpectedElement(reader);
			else
				handleUnexpectedElement(reader);
		}
		reader.close();

		// Both elements are required, and they are tested before any conversion, so ConvertApi is
		// only called on strings the request supplied.
		testNullObject(pathString, "path", NAMESPACE);
		testNullObject(typeString, "type", NAMESPACE);

		Path path = ConvertApi.convertPathString(pathString);
		// The type string becomes a short code, the form StatisticsApi takes for the metadata
		// type.
		short type = ConvertApi.convertTypeStringToMetadataType(typeString);

		DataSourceStatisticsConfig result = StatisticsApi.getDataSourceStatisticsConfig(
				tcontext, path, type);

		writeResponseNoThread(outValues, result);
		return 0;
	}

	@Override
	public void writeResponse(XmlWriter writer, Object result) throws XmlException {
		// Only the resource namespace is declared here; the common namespace that the attribute
		// operations declare is not.
		writeNamespace(writer, NAMESPACE);
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		ResourceCoder.writeDataSourceStatsConfig(writer, (DataSourceStatisticsConfig)result);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
