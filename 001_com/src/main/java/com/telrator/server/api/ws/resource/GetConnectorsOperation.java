/*
 * Returns every connector known to the repository. The request carries only a detail level.
 * invokeInternal reads and checks it, then fetches the full connector list from ResourceApi. The
 * detail and the list are packed into a two-slot array that writeResponse unpacks by index and
 * passes to ResourceCoder.writeConnectors, the same encoder the connector group operation uses.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

/**
 * Gets all connectors.
 *
 */
public class GetConnectorsOperation extends ApiOperation
{
  private static final String REQUEST_NAME    = "getConnectors";
  private static final String RESPONSE_NAME   = "getConnectorsResponse";
  private static final String NAMESPACE       = "http://www.telrator.com/services/system/admin/resource";

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo()
  {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
      ResourceSchema.GET_CONNECTORS_REQUEST,
      ResourceSchema.GET_CONNECTORS_RESPONSE, 3);
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext, Value[] inputs, Value[] outputs)
    throws XmlException
  {
    // Detail is the only input this operation reads from the request.
    String detailStr = null;

    XmlReader reader = inputs[0].getXmlReader();
    testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
    // If detail appears more than once, the last value read wins; every other element goes to
    // handleUnexpectedElement.
    boolean elemContinue = reader.firstChildElement();
    while (elemContinue)
    {
      if (NAMESPACE.equals(reader.getNamespaceURI()))
      {
        if ("detail".equals(reader.getName()))
        {
          detailStr = reader.getAllCharacters();
        }
        else
        {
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

    // The check runs after the reader has been closed, so element order in the request does not
    // matter.
    testNullObject(detailStr, "detail", NAMESPACE);

    // -----------------------------------------------------------------------
    final Integer detail = Integer.valueOf(ConvertApi.convertDetailStringToInt(detailStr));

    // No group or path narrows this lookup; only the repository connection is passed.
    List clists = ResourceApi.getConnectors(tcontext.getRepositoryConnection());

    // Slot 0 is the detail Integer and slot 1 the connector list, matching the casts in
    // writeResponse.
    final Object[] response = new Object[]
        {
          /*0*/ detail,
          /*1*/ clists,
        };

    writeResponseNoThread(outputs, response);

    return 0;
  }

  @Override
  public void writeResponse(XmlWriter writer, Object object) throws XmlException
  {
    final Object[] response = (Object[])object;

    // -----------------------------------------------------------------------

    writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
    writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");

    writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
    {
      // The detail stays boxed, as in the connector group response, so both produce connectors
      // through the same encoder call.
      final Integer detail = (Integer)response[0];
      final List resources = (List)response[1];
      ResourceCoder.writeConnectors(writer, detail, resources);
    }
    writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
}
