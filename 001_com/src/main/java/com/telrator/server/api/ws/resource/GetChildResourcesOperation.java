/*
 * Lists the child resources found at a path for a given metadata type. invokeInternal gathers the
 * path, type and detail strings from the request XML, checks and converts them, then asks
 * ResourceApi for the children over the transaction's repository connection. The detail level and
 * the returned list are packed into a two-slot array for writeResponse, which casts the slots back
 * by index and lets ResourceCoder write the resources inside the response element. Keeping that
 * slot order identical in both methods is required for the casts to succeed.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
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
 * Gets all child resources below specified path.
 *
 */
public class GetChildResourcesOperation extends ApiOperation
{
  private static final String REQUEST_NAME    = "getChildResources";
  private static final String RESPONSE_NAME   = "getChildResourcesResponse";
  private static final String NAMESPACE       = "http://www.telrator.com/services/system/admin/resource";

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo()
  {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
      ResourceSchema.GET_CHILD_RESOURCES_REQUEST,
      ResourceSchema.GET_CHILD_RESOURCES_RESPONSE, 3);
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext, Value[] inputs, Value[] outputs)
    throws XmlException
  {
    // The three values stay raw strings while the request is parsed and are converted only
    // afterwards.
    String pathStr = null;
    String typeStr = null;
    String detailStr = null;

    // -----------------------------------------------------------------------
    XmlReader reader = inputs[0].getXmlReader();
    testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
    boolean elemContinue = reader.firstChildElement();
    // Children may come in any order; for a duplicate element the last one read is kept.
    while (elemContinue)
    {
      // Namespace is tested before the local name, so a path element from another namespace is
      // treated as unexpected.
      if (NAMESPACE.equals(reader.getNamespaceURI()))
      {
        if ("path".equals(reader.getName()))
        {
          pathStr = reader.getAllCharacters();
        }
        else if ("type".equals(reader.getName()))
        {
          typeStr = reader.getAllCharacters();
        }
        else if ("detail".equals(reader.getName()))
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

    // Presence is checked for all three values only after the reader has been closed.
    testNullObject(pathStr,    "path", NAMESPACE);
    testNullObject(typeStr,    "type", NAMESPACE);
    testNullObject(detailStr, "detail", NAMESPACE);

    // -----------------------------------------------------------------------

    Path path = ConvertApi.convertPathString(pathStr);
    // The type string becomes the short metadata type that the child lookup takes alongside the
    // path.
    short type = ConvertApi.convertTypeStringToMetadataType(typeStr);
    // The detail level is converted here but not used by the lookup; it only reaches the encoder.
    Integer detail = Integer.valueOf(ConvertApi.convertDetailStringToInt(detailStr));

    // -----------------------------------------------------------------------

    List metaList =
        ResourceApi.getChildResources(tcontext.getRepositoryConnection(), path, type);

    // Slot 0 is the detail Integer and slot 1 the child list, matching the casts in writeResponse.
    final Object response = new Object[]
        {
          /*0*/ detail,
          /*1*/ metaList,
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
    writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

    writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
    {
      // Unboxing relies on slot 0 always being the Integer created in invokeInternal.
      final int detail = ((Integer)response[0]).intValue();
      final List metaList = (List)response[1];
      // The same encoder call as the path and ancestor operations, so all three responses share
      // one resource format.
      ResourceCoder.writeResources(writer, detail, metaList);
    }
    writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
}
