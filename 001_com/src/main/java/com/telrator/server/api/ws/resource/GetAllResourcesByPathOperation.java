/*
 * Handles a request that lists the resources below one repository path. invokeInternal reads the
 * path and detail elements from the request XML, fetches the matching resource list from
 * ResourceApi over the transaction's repository connection, and packs the detail level and that
 * list into a two-slot array. writeResponse later receives that array, unpacks it by index and
 * lets ResourceCoder write the resources inside the response element, so the slot order must stay
 * the same in both methods.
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
 * Get all resources below the specified path.
 */
public class GetAllResourcesByPathOperation extends ApiOperation
{
  private static final String REQUEST_NAME    = "getAllResourcesByPath";
  private static final String RESPONSE_NAME   = "getAllResourcesByPathResponse";
  private static final String NAMESPACE       = "http://www.telrator.com/services/system/admin/resource";
  private static final String E_PATH          = "path";
  private static final String E_DETAIL        = "detail";

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo()
  {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
      ResourceSchema.GET_ALL_RESOURCES_BY_PATH_REQUEST,
      ResourceSchema.GET_ALL_RESOURCES_BY_PATH_RESPONSE, 3);
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext, Value[] inputs, Value[] outputs)
    throws XmlException
  {
    // The path is converted to a Path while the request is still being parsed. The detail value
    // stays a raw string until after the null checks.
    Path path    = null;
    Integer detail;

    // -----------------------------------------------------------------------
    String detailStr = null;

    XmlReader reader = inputs[0].getXmlReader();
    testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
    // Child elements may appear in any order. If one repeats, the last occurrence wins because
    // each match overwrites the variable; for example, two path elements "/a" and "/b" leave path
    // set from "/b".
    boolean elemContinue = reader.firstChildElement();
    while (elemContinue)
    {
      if (NAMESPACE.equals(reader.getNamespaceURI()))
      {
        if (E_PATH.equals(reader.getName()))
        {
          String v = reader.getAllCharacters();
          // A malformed path string fails here, inside the loop, before the detail element has
          // been checked at all.
          path = ConvertApi.convertPathString(v);
        }
        else if (E_DETAIL.equals(reader.getName()))
        {
          detailStr = reader.getAllCharacters();
        }
        else
        {
          // Unknown element names inside NAMESPACE go to the same handler as elements from any
          // other namespace.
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

    // These checks run only after the whole request has been read, so a missing element is looked
    // for regardless of where the other elements appeared.
    testNullObject(path,       E_PATH,       NAMESPACE);
    testNullObject(detailStr,  E_DETAIL,     NAMESPACE);

    // -----------------------------------------------------------------------

    detail = Integer.valueOf(ConvertApi.convertDetailStringToInt(detailStr));

    // The detail level is not passed to the lookup; it only travels with the list to shape how
    // writeResponse encodes it.
    List metaList = ResourceApi.getAllResourcesByPath(tcontext.getRepositoryConnection(),
        path, 0, true);

    // Slot 0 holds the detail as an Integer and slot 1 the list; writeResponse casts by exactly
    // these indexes.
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
      // Unboxing assumes slot 0 holds a non-null Integer, which invokeInternal always builds with
      // Integer.valueOf.
      final int detail = ((Integer)response[0]).intValue();
      final List metaList = (List)response[1];
      ResourceCoder.writeResources(writer, detail, metaList);
    }
    writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
}
