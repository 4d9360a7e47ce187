/*
 * Handles the renameResource request. It reads a path, a metadata type and a new name from the
 * request XML and requires all three. It then renames the resource by moving it into its own
 * parent folder under the new name. The response is an empty renameResourceResponse element.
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

public class RenameResourceOperation extends ApiOperation {
  private static final String REQUEST_NAME = "renameResource";
  private static final String RESPONSE_NAME = "renameResourceResponse";
  private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
        ResourceSchema.RENAME_RESOURCE_REQUEST, ResourceSchema.RENAME_RESOURCE_RESPONSE,
        3);
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext,
      Value[] args, Value[] outValues) throws XmlException {

    // All three stay null until read, and a repeated element replaces the earlier value.
    String pathString = null;
    String typeString = null;
    String nameString = null;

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
        } else if ("newName".equals(reader.getName())) {
          nameString = reader.getAllCharacters();
        } else
          handleUnexpectedElement(reader);
      } else
        handleUnexpectedElement(reader);
      goNext = reader.nextSiblingElement();
    }
    reader.close();

    // Handle required simple elements
    testNullObject(pathString, "path", NAMESPACE);
    // path, type and newName are all required; their presence is checked only after the whole
    // request has been read.
    testNullObject(typeString, "type", NAMESPACE);
    testNullObject(nameString, "newName", NAMESPACE);

    // Convert remaining string elements
    Path path = new Path(pathString);
    // The type becomes the short metadata type code that moveResource needs. The parent path plus
    // the new name give the target location, so the resource stays in the same folder and only its
    // name changes.
    short type = ConvertApi.convertTypeStringToMetadataType(typeString);

    // Rename by moving the resource within its parent folder
    ResourceApi.moveResource(tcontext, path, type, path.getParentPath(), nameString, false);

    // Write response
    writeResponseNoThread(outValues, null);
    return 1;
  }

  @Override
  public void writeResponse(XmlWriter writer, Object o) throws XmlException {
    writeNamespace(writer, NAMESPACE);
    // The response carries no data; the empty element alone shows that the rename went through.
    writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
  }
}
