/*
 * Handles the resourceExists request. It reads a path and a metadata type from the request XML and
 * asks ResourceApi, through the transaction's repository connection, whether that resource exists.
 * It answers with an exists element holding the result, which invokeInternal hands to
 * writeResponse boxed as a Boolean.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class ResourceExistsOperation extends ApiOperation {
  private static final String REQUEST_NAME = "resourceExists";
  private static final String RESPONSE_NAME = "resourceExistsResponse";
  private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
        ResourceSchema.RESOURCE_EXISTS_REQUEST, ResourceSchema.RESOURCE_EXISTS_RESPONSE,
        3);
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext,
      Value[] args, Value[] outValues) throws XmlException {

    // Both stay null until read, and a repeated element replaces the earlier value.
    String pathString = null;
    String typeString = null;

    // Parse request element
    XmlReader reader = args[0].getXmlReader();
    testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

    boolean goNext = reader.firstChildElement();
    while (goNext) {
      if (NAMESPACE.equals(reader.getNamespaceURI())) {
        if ("path".equals(reader.getName())) {
          pathString = reader.getAllCharacters();
        } else if ("type".equals(reader.getName())) {
          typeString = reader.getAllCharacters();
        } else
          handleUnexpectedElement(reader);
      } else
        handleUnexpectedElement(reader);
      goNext = reader.nextSiblingElement();
    }
    reader.close();

    // Handle required simple elements
    testNullObject(pathString, "path", NAMESPACE);
    // Both elements are required and are checked only after the whole request has been read.
    testNullObject(typeString, "type", NAMESPACE);

    // Convert remaining string elements
    RepositoryConnection repoConn = tcontext.getRepositoryConnection();
    Path path = ConvertApi.convertPathString(pathString);
    short type = ConvertApi.convertTypeStringToMetadataType(typeString);

    boolean exists = ResourceApi.resourceExists(repoConn, path, type);

    // Write response
    writeResponseNoThread(outValues, new Boolean(exists));
    return 0;
  }

  @Override
  public void writeResponse(XmlWriter writer, Object exists) throws XmlException {
    writeNamespace(writer, NAMESPACE);

    writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
    // Boolean.toString gives the text "true" or "false", which becomes the element content.
    writer.writeElement("exists", NAMESPACE, exists.toString());
    writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
}
