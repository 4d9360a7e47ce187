/*
 * Returns the names of the connector groups. The request body is opened and closed without being
 * parsed, so its content has no effect. The name set from ResourceApi is wrapped in a one-slot
 * array that writeResponse unpacks and writes as a names element holding one name element per
 * entry.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.Set;

/**
 * Get the names of all the connector groups.
 *
 */
public class GetConnectorGroupNamesOperation extends ApiOperation
{
  private static final String REQUEST_NAME    = "getConnectorGroupNames";
  private static final String RESPONSE_NAME   = "getConnectorGroupNamesResponse";
  private static final String NAMESPACE       = "http://www.telrator.com/services/system/admin/resource";

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo()
  {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
      ResourceSchema.GET_CONNECTOR_GROUP_NAMES_REQUEST,
      ResourceSchema.GET_CONNECTOR_GROUP_NAMES_RESPONSE, 3);
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext, Value[] inputs, Value[] outputs)
    throws XmlException
  {
    // There is no testDocumentElement call and no child parsing, so the request is accepted
    // whatever its root element is.
    XmlReader reader = inputs[0].getXmlReader();
    reader.close();

    // The set comes from the repository connection of this transaction; its iteration order
    // decides the order of the written names.
    Set<String> nameSet = ResourceApi.getConnectorGroups(tcontext.getRepositoryConnection(), 1);

    final Object response = new Object[]
        {
          /*0*/ nameSet,
        };

    writeResponseNoThread(outputs, response);

    return 0;
  }

  @Override
  public void writeResponse(XmlWriter writer, Object object) throws XmlException
  {
    final Object[] response = (Object[])object;

    writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
    writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");

    writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
    {
      writer.writeStartElement("names");

      @SuppressWarnings("unchecked")
      final Set<String> nameSet = (Set<String>)response[0];
      // A null or empty set still produces an empty names element, so the response always contains
      // names.
      if ((nameSet != null) && !nameSet.isEmpty())
      {
        for (String name: nameSet)
        {
          // Each name element is written without an explicit namespace, unlike the response
          // element around it.
          writer.writeElement("name", name);
        }
      }

      writer.writeEndElement("names");
    }
    writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
}
