package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesResult;
import com.telrator.common.Page;
import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

/**
 * IntrospectResourcesResultOperation - returns the result of IntrospectResources call
 */
public class IntrospectResourcesResultOperation extends ApiOperation {
  private static final String REQUEST_NAME = "introspectResourcesResult";
  private static final String RESPONSE_NAME = "introspectResourcesResultResponse";
  private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
  private static final String COMMON_NAMESPACE = "http://www.telrator.com/services/system/util/common";

  private static final String E_BLOCK = "block";
  private static final String E_TASK_ID = "taskId";
  private static final String E_PAGE = "page";
  private static final String E_DETAIL = "detail";
  


  /**
   * Returns the built in procedure info that describes this operation's inputs
   * and outputs as defined in the Server API WSDL.
   */
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
        ResourceSchema.INTROSPECT_RESOURCES_RESULT_REQUEST,
        ResourceSchema.INTROSPECT_RESOURCES_RESULT_RESPONSE,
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
  public int invokeInternal(Request req, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {
    String taskIdString = null;
    String detailName = null;

    // If the block element is absent, block stays false. If page is absent, it stays null and is
    // passed on as null.
    boolean block = false;
    Page page = null;
    // Decode inputs from XML
    XmlReader r = args[0].getXmlReader();
    testDocumentElement(r, REQUEST_NAME, NAMESPACE);
    // Task id, block and page are read only from the common namespace, and detail only from the
    // resource namespace. An element in the other namespace is treated as unexpected.
    for (boolean cont = r.firstChildElement(); cont; cont = r.nextSiblingElement()) {
      if (NAMESPACE.equals(r.getNamespaceURI())) {
        if (E_DETAIL.equals(r.getName())) detailName = r.getAllCharacters();
        else handleUnexpectedElement(r);
      } else if (COMMON_NAMESPACE.equals(r.getNamespaceURI())) {
        if (E_TASK_ID.equals(r.getName())) taskIdString = r.getAllCharacters();
        else if (E_BLOCK.equals(r.getName())) block = ConvertApi.convertBooleanStringToBoolean(r.getAllCharacters());
        else if (E_PAGE.equals(r.getName())) page = ResourceCoder.readPage(r);
        else handleUnexpectedElement(r);
      } else handleUnexpectedElement(r);
    }
    r.close();
    // Only taskId and detail are required; block and page are optional.
    testNullObject(taskIdString, E_TASK_ID, NAMESPACE);
    testNullObject(detailName, E_DETAIL, NAMESPACE);
    // The task id is parsed only after the null check, so a missing id gets the missing-element
    // error, not a conversion error.
    long taskId = ConvertApi.convertLongStringToLong(taskIdString);
    int detail = ConvertApi.convertDetailStringToInt(detailName);
    
    // The block flag and page are passed through unchanged.
    IntrospectResourcesResult result = DataSourceApi.introspectResourcesResult(taskId, block, page);
    
    // Turn outputs into XML
    writeResponseNoThread(outValues, new Object[] { result, detail });
    // We handled all records
    return 0;
  }


  /**
   * Write the contents of the serialized response object to the writer. This is
   * the application specific logic that builds results xml.
   */
  public void writeResponse(XmlWriter w, Object serializedResponse) throws XmlException {
    // Index 0 is the task result and index 1 the detail level. The int detail was boxed to an
    // Integer when the array was built.
    Object[] params = (Object[]) serializedResponse;
    IntrospectResourcesResult result = (IntrospectResourcesResult)params[0];
    Integer detail = (Integer)params[1];

    writeNamespace(w, NAMESPACE);
    writeNamespace(w, COMMON_NAMESPACE);
    w.writeStartElement(RESPONSE_NAME, NAMESPACE);
    // The task result part is written before the introspection status, both inside the response
    // element.
    ResourceCoder.writeServerTaskResultResponse(w, result);
    ResourceCoder.writeIntrospectionStatus(w, result.getStatus(), result.getChangeEntries(), detail, false);
    w.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }

}
