/*
 * Handles the updateResourceEnabled request. invokeInternal reads the path, type, detail and
 * enabled child elements from the request document and requires all four. It converts them and
 * passes path, type and the flag to ResourceApi.updateResourceEnabled. The returned Resource and
 * the detail level travel together as a two-element array through writeResponseNoThread to
 * writeResponse. writeResponse unpacks them in the same order and has ResourceCoder write the
 * resource inside the response element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateResourceEnabledOperation extends ApiOperation
{
	private static final String REQUEST_NAME = "updateResourceEnabled";

	private static final String RESPONSE_NAME = REQUEST_NAME + "Response";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo()
	{
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ResourceSchema.UPDATE_RESOURCE_ENABLED_REQUEST, ResourceSchema.UPDATE_RESOURCE_ENABLED_RESPONSE,
				3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException
	{
		final String methodName = REQUEST_NAME;

		// -- begin localized variable declarations
		String pathString = null;
		String typeString = null;
		String detailString = null;
		String enabledString = null;
		// -- end localized variable declarations

		XmlReader reader = args[0].getXmlReader();

		// First child element is document element...
		testDocumentElement(reader, methodName, NAMESPACE);

		// Each child of the document element is matched by namespace and local name. A repeated
		// element overwrites the earlier value, and any other element goes to
		// handleUnexpectedElement.
		for (boolean ok = reader.firstChildElement(); ok; ok = reader.nextSiblingElement())
		{
			if (NAMESPACE.equals(reader.getNamespaceURI()))
			{
				if ("path".equals(reader.getName())) pathString = reader.getAllCharacters();
				else if ("type".equals(reader.getName())) typeString = reader.getAllCharacters();
				else if ("detail".equals(reader.getName())) detailString = reader.getAllCharacters();
				else if ("enabled".equals(reader.getName())) enabledString = reader.getAllCharacters();
				else handleUnexpectedElement(reader);
			}
			else handleUnexpectedElement(reader);
		}

		reader.close();

		// All four values are required, and each is checked before any conversion runs so that a
		// missing element is reported by its own name.
		testNullObject(pathString, "path", NAMESPACE);
		testNullObject(typeString, "type", NAMESPACE);
		testNullObject(detailString, "detail", NAMESPACE);
		testNullObject(enabledString, "enabled", NAMESPACE);

		Path path = ConvertApi.convertPathString(pathString);
		short type = ConvertApi.convertTypeStringToMetadataType(typeString);
		// Detail is boxed because it is carried in an Object array to writeResponse; it is not
		// passed to the update itself, only used for the response encoding.
		Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));
		boolean enabled = ConvertApi.convertBooleanStringToBoolean(enabledString);

		Resource resource = ResourceApi.updateResourceEnabled(tcontext, path, type, enabled);

		// Index 0 holds the detail level and index 1 the resource; writeResponse casts them back
		// in exactly this order, so both sides must change together.
		Object[] newArray = new Object[2];
		newArray[0] = detail;
		newArray[1] = resource;

		writeResponseNoThread(outValues, newArray);
		return(0);
	}

	/* (non-Javadoc)
	 * @see com.telrator.server.api.ApiOperation#writeResponse(com.telrator.xml.XmlWriter, java.lang.Object)
	 */
	@Override
	public void writeResponse(XmlWriter writer, Object o) throws XmlException
	{
		// The XML Schema instance namespace, the resource namespace and the common utility
		// namespace are declared on the writer before the response element is started.
		writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

		// write document element...
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

		Object[] response = (Object[])o;

		Integer detail = (Integer)response[0];
		Resource resource = (Resource)response[1];

		ResourceCoder.writeResources(writer, detail.intValue(), resource);

		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
