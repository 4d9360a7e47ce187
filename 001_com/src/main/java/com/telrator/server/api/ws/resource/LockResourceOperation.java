package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

/**
 * LockResourceOperation - locks single resource
 */
public class LockResourceOperation extends ApiOperation {
  private static final String REQUEST_NAME = "lockResource";
  private static final String RESPONSE_NAME = "lockResourceResponse";
  private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";


  /**
   * Returns the built in procedure info that describes this operation's inputs
   * and outputs as defined in the Server API WSDL.
   */
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
        ResourceSchema.LOCK_RESOURCE_REQUEST,
        ResourceSchema.LOCK_RESOURCE_RESPONSE,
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
    Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailName));

    // The lock is taken in the request's own transaction context.
    Resource response = ResourceApi.lockResource(tcontext, path, type);

    // Turn outputs into XML
    writeResponseNoThread(outValues, new Object[] { response, detail });
    // We handled all records
    return 0;
  }


  /**
   * Write the contents of the serialized response object to the writer. This is
   * the application specific logic that builds results xml.
   */
  public void writeResponse(XmlWriter w, Object resp) throws XmlException {
    writeNamespace(w, "http://www.telrator.com/services/system/util/common");
    // Index 0 is the locked resource and index 1 the detail level. This is the reverse of the
    // order used by GetUsedResourcesOperation.
    Object[] response = (Object[]) resp;
    
    w.writeStartElement(RESPONSE_NAME, NAMESPACE);
    ResourceCoder.writeResources(w, (Integer) response[1], (Resource)response[0]);
    w.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
}
