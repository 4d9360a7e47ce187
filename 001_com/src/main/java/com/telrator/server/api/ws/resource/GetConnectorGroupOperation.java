/*
 * Returns the connectors that belong to one named connector group. invokeInternal reads the group
 * name and the detail level from the request, checks that both are present, and asks ResourceApi
 * for the group's connectors over the transaction's repository connection. The detail level and
 * that connector list travel as a two-slot array to writeResponse, which casts them back by index
 * and has ResourceCoder write the connectors.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Connector;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

/**
 * Get all connectors in a specified connector group.
 *
 */
public class GetConnectorGroupOperation extends ApiOperation
{
  private static final String REQUEST_NAME    = "getConnectorGroup";
  private static final String RESPONSE_NAME   = "getConnectorGroupResponse";
  private static final String NAMESPACE       = "http://www.telrator.com/services/system/admin/resource";

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo()
  {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
      ResourceSchema.GET_CONNECTOR_GROUP_REQUEST,
      ResourceSchema.GET_CONNECTOR_GROUP_RESPONSE, 3);
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext, Value[] inputs, Value[] outputs)
    throws XmlException
  {
    // The group name is never converted; only the detail string goes through ConvertApi.
    String nameStr = null;
    String detailStr = null;

    // -----------------------------------------------------------------------
    XmlReader reader = inputs[0].getXmlReader();
    testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
    // Name and detail may come in either order; a repeated element keeps its last value.
    boolean elemContinue = reader.firstChildElement();
    while (elemContinue)
    {
      if (NAMESPACE.equals(reader.getNamespaceURI()))
      {
        if ("name".equals(reader.getName()))
        {
          nameStr = reader.getAllCharacters();
        }
        else if ("detail".equals(reader.getName()))
        {
          detailStr = reader.getAllCharacters();
        }
        else
        {
          // Any other element, in this namespace or another, goes to handleUnexpectedElement.
          handleUnexpectedElement(reader);
        }
      }
      else
      {
        handleUnexpectedElement(reader);
      }

      elemContinue = reader.nextSiblingElement();
    }
    reader.close();

    // Both values are checked only after the loop, once the reader has been closed.
    testNullObject(nameStr,   "name",   NAMESPACE);
    testNullObject(detailStr, "detail", NAMESPACE);

    // -----------------------------------------------------------------------

    Integer detail = Integer.valueOf(ConvertApi.convertDetailStringToInt(detailStr));

    // The group name is passed exactly as read from the element text.
    List<Connector> connectorList = ResourceApi.getConnectorGroup(tcontext.getRepositoryConnection(),
        nameStr, true);

    // Slot 0 holds the detail Integer and slot 1 the connector list, the order writeResponse
    // expects.
    final Object response[] = new Object[]
        {
          /*0*/ detail,
          /*1*/ connectorList,
        };

    writeResponseNoThread(outputs, response);

    return 0;
  }

  @Override
  public void writeResponse(XmlWriter writer, Object object) throws XmlException
  {
    Object[] response = (Object[])object;

    // -----------------------------------------------------------------------

    writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
    writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");

    writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
    {
      // The detail is kept boxed as an Integer and passed as is, rather than unboxed to int as in
      // the resource list operations.
      final Integer detail = (Integer)response[0];
      @SuppressWarnings("unchecked")
      final List<Connector> conList = (List<Connector>)response[1];
      ResourceCoder.writeConnectors(writer, detail, conList);
    }
    writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
}
