/*
 * Returns the ancestor resources of a resource identified by a path and a metadata type.
 * invokeInternal collects the raw path, type and detail strings from the request, checks that each
 * was supplied, converts them, and asks ResourceApi for the ancestors over the transaction's
 * repository connection. The detail level and the resulting list go out as a two-slot array, which
 * writeResponse unpacks by index before delegating the list encoding to ResourceCoder.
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
 * Get all ancestor resources for a given resource at a given path.
 *
 */
public class GetAncestorResourcesOperation extends ApiOperation
{
  private static final String REQUEST_NAME    = "getAncestorResources";
  private static final String RESPONSE_NAME   = "getAncestorResourcesResponse";
  private static final String NAMESPACE       = "http://www.telrator.com/services/system/admin/resource";

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo()
  {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
        ResourceSchema.GET_ANCESTOR_RESOURCES_REQUEST,
        ResourceSchema.GET_ANCESTOR_RESOURCES_RESPONSE, 3);
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext, Value[] inputs, Value[] outputs)
    throws XmlException
  {
    // All three values stay raw strings during parsing; conversion waits until each one has gone
    // through its null check.
    String pathStr = null;
    String typeStr = null;
    String detailStr = null;

    // -----------------------------------------------------------------------
    XmlReader reader = inputs[0].getXmlReader();
    testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
    // Element order is free, and a repeated element replaces the value read earlier.
    boolean elemContinue = reader.firstChildElement();
    while (elemContinue)
    {
      // Elements outside NAMESPACE, and unknown names inside it, are both handed to
      // handleUnexpectedElement.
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

    // Each check receives the element name and namespace that the value was expected under.
    testNullObject(pathStr,    "path", NAMESPACE);
    testNullObject(typeStr,    "type", NAMESPACE);
    testNullObject(detailStr, "detail", NAMESPACE);

    // -----------------------------------------------------------------------

    Path path = ConvertApi.convertPathString(pathStr);
    short type = ConvertApi.convertTypeStringToMetadataType(typeStr);
    Integer detail = Integer.valueOf(ConvertApi.convertDetailStringToInt(detailStr));

    // -----------------------------------------------------------------------

    List metaList = ResourceApi.getAncestorResources(
        tcontext.getRepositoryConnection(), path, type);

    // Slot 0 holds the detail Integer and slot 1 the ancestor list, matching the indexes
    // writeResponse reads.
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
    Object[] response = (Object[])object;

    writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
    writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");
    writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

    writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
    {
      // The detail level only affects encoding here; the ancestor lookup above was made without
      // it.
      final int detail = ((Integer)response[0]).intValue();
      final List metaList = (List)response[1];
      ResourceCoder.writeResources(writer, detail, metaList);
    }
    writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
}
