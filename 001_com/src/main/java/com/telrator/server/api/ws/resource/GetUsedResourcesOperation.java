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
 * GetUsedResourcesOperation - returns the list of the resources that a resource uses
 */
public class GetUsedResourcesOperation extends ApiOperation {
  private static final String REQUEST_NAME = "getUsedResources";
  private static final String RESPONSE_NAME = "getUsedResourcesResponse";
  private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";


  /**
   * Returns the built in procedure info that describes this operation's inputs
   * and outputs as defined in the Server API WSDL.
   */
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
        ResourceSchema.GET_USED_RESOURCES_REQUEST,
        ResourceSchema.GET_USED_RESOURCES_RESPONSE,
        3);
  }


  /**
   * Invoke the built in procedure logic.
   * 
   * @param req The request.
   * @param tcontext The request transaction context.
   * @param args The input arguments to the procedure.
   * @param outValues The output values for the procedure that the logic for 
   * this procedure must fill in.
   * @return The total number of records that were produced by this invocation.
   * In other words, any records that were produced but failed conversion into
   * the output xml format.
   */
  public int invokeInternal(Request req, TransactionContext tcontext,
      Value[] args, Value[] outValues) throws XmlException {

    String pathName = null;
    String typeName = null;
    String detailName = null;
    // Decode inputs from XML
    XmlReader r = args[0].getXmlReader();
    // The reader has to be on the request root before its children are walked. A root with the
    // wrong name or namespace is rejected here.
    testDocumentElement(r, REQUEST_NAME, NAMESPACE);
    // Children may come in any order. If an element is repeated, its later value overwrites the
    // earlier one.
    for (boolean cont = r.firstChildElement(); cont; cont = r.nextSiblingElement()) {    
      if (NAMESPACE.equals(r.getNamespaceURI())) {
        if ("path".equals(r.getName())) 
          pathName = r.getAllCharacters();
        else if ("type".equals(r.getName())) 
          typeName = r.getAllCharacters();
        else if ("detail".equals(r.getName())) 
          detailName = r.getAllCharacters();
        else 
          handleUnexpectedElement(r);
      } else
        handleUnexpectedElement(r);
    }
    r.close();
    // Path, type and detail are all required. They are checked only after the whole request has
    // been read and the reader closed.
    testNullObject(pathName, "path", NAMESPACE);
    testNullObject(typeName, "type", NAMESPACE);
    testNullObject(detailName, "detail", NAMESPACE);
    Path path = ConvertApi.convertPathString(pathName);
    short type = ConvertApi.convertTypeStringToMetadataType(typeName);
    // The detail level is boxed so it can travel in the Object[] handed to writeResponse.
    Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailName));
    List response = ResourceApi.getUsedResources(tcontext.getRepositoryConnection(), path, type);
    
    // Turn outputs into XML
    writeResponseNoThread(outValues, new Object[] { detail, response });
    // We handled all records
    return 0;
  }


  /**
   * Write the contents of the serialized response object to the writer. This is
   * the application specific logic that builds results xml.
   */
  public void writeResponse(XmlWriter w, Object serializedResponse)
      throws XmlException {
    // Index 0 holds the detail level and index 1 the used-resource list, as built in
    // invokeInternal. The lock operations use the reverse order.
    Object[] response = (Object[]) serializedResponse;
    w.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
    writeNamespace(w, NAMESPACE);
    writeNamespace(w, "http://www.telrator.com/services/system/util/common");

    // All namespaces are declared before the root element opens so the resource elements below can
    // use them.
    w.writeStartElement(RESPONSE_NAME, NAMESPACE);
    Integer detail = (Integer) response[0];
    List resources = (List) response[1];
    ResourceCoder.writeResources(w, detail.intValue(), resources);
    w.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }

}
