/*
 * Reads a path and a metadata type from the request, looks up the statistics configuration of that
 * cached resource through StatisticsApi, and writes it back. Unlike the resource list operations,
 * the response object is the configuration itself rather than an array, so writeResponse casts its
 * argument straight to CachedResourceStatisticsConfig and hands it to ResourceCoder.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.StatisticsApi;
import com.telrator.server.qe.stats.CachedResourceStatisticsConfig;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

/**
 * Gets the statistics configuration of a cached resource.
 */
public class GetCachedResourceStatisticsConfig extends ApiOperation
{
  private static final String REQUEST_NAME    = "getCachedResourceStatisticsConfig";
  private static final String RESPONSE_NAME   = "getCachedResourceStatisticsConfigResponse";
  private static final String NAMESPACE       = "http://www.telrator.com/services/system/admin/resource";

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo()
  {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
      ResourceSchema.GET_CACHED_RESOURCE_STATISTICS_CONFIG_REQUEST,
        ResourceSchema.GET_CACHED_RESOURCE_STATISTICS_CONFIG_RESPONSE, 3);
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext, Value[] inputs, Value[] outputs)
    throws XmlException
  {
    String pathStr = null;
    String typeStr = null;

    XmlReader reader = inputs[0].getXmlReader();
    testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
    // Path and type may arrive in either order; a repeated element keeps its last value.
    boolean elemContinue = reader.firstChildElement();
    while (elemContinue)
    {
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

    // Both checks run before either string is converted.
    testNullObject(pathStr, "path", NAMESPACE);
    testNullObject(typeStr, "type", NAMESPACE);

    // -----------------------------------------------------------------------
    Path path = ConvertApi.convertPathString(pathStr);
    short type = ConvertApi.convertTypeStringToMetadataType(typeStr);

    // StatisticsApi receives the whole transaction context, not just its repository connection as
    // the resource lookups do.
    CachedResourceStatisticsConfig response =
      StatisticsApi.getCachedResourceStatisticsConfig(tcontext, path, type);

    // The configuration object is passed on unwrapped; writeResponse depends on receiving exactly
    // this type.
    writeResponseNoThread(outputs, response);

    return 0;
  }

  @Override
  public void writeResponse(XmlWriter writer, Object object) throws XmlException
  {
    CachedResourceStatisticsConfig config = (CachedResourceStatisticsConfig)object;

    // Only the resource namespace is declared; this response carries no detail level and declares
    // neither the schema-instance nor the common namespace.
    writeNamespace(writer, "http://www.telrator.com/services/system/admin/resource");

    writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
    {
      ResourceCoder.writeCachedResourceStatsConfig(writer, config);
    }
    writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
}
