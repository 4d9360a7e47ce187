package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.introspect.IntrospectionPlan;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesTask;
import com.telrator.cdms.datasource.introspect.task.IntrospectionHandlerManager;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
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
 * IntrospectResourcesTaskOperation - schedules introspectResources task
 */
public class IntrospectResourcesTaskOperation extends ApiOperation {
  private static final String REQUEST_NAME = "introspectResourcesTask";
  private static final String RESPONSE_NAME = "introspectResourcesTaskResponse";
  private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

  private static final String E_ATTRIBUTES = "attributes";
  private static final String E_PATH = "path";
  private static final String E_PLAN = "plan";
  private static final String E_RUN_IN_BACKGROUND_TRANSACTION = "runInBackgroundTransaction";


  /**
   * Returns the built in procedure info that describes this operation's inputs
   * and outputs as defined in the Server API WSDL.
   */
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
        ResourceSchema.INTROSPECT_RESOURCES_TASK_REQUEST,
        ResourceSchema.INTROSPECT_RESOURCES_TASK_RESPONSE,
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
    Path path = null;
    IntrospectionPlan introspectionPlan = null;
    // Attributes are optional, so attrList may stay null when passed to the scheduler.
    AttributeList attrList = null;
    // This is a Boolean, not a boolean, so an absent element stays null and can be rejected by the
    // required check below.
    Boolean runInBackgroundTransaction = null;

    // Decode inputs from XML
    XmlReader r = args[0].getXmlReader();
    testDocumentElement(r, REQUEST_NAME, NAMESPACE);
    // A repeated element overwrites the value read earlier.
    for (boolean cont = r.firstChildElement(); cont; cont = r.nextSiblingElement()) {
      if (NAMESPACE.equals(r.getNamespaceURI())) {
        if (E_ATTRIBUTES.equals(r.getName()))
          attrList = ApiAttributeCoder.readAttributeList(r);
        else if (E_PATH.equals(r.getName())) 
          path = ConvertApi.convertPathString(r.getAllCharacters());
        else if (E_PLAN.equals(r.getName()))
          introspectionPlan = ResourceCoder.readIntrospectionPlan(r);
        else if (E_RUN_IN_BACKGROUND_TRANSACTION.equals(r.getName()))
          runInBackgroundTransaction = ConvertApi.convertBooleanStringToBoolean(r.getAllCharacters());
        else handleUnexpectedElement(r);
      } else handleUnexpectedElement(r);
    }
    r.close();
    testNullObject(path, E_PATH, NAMESPACE);
    testNullObject(introspectionPlan, E_PLAN, NAMESPACE);
    // The unboxing on the next line relies on this check; a null flag there would throw
    // NullPointerException.
    testNullObject(runInBackgroundTransaction, E_RUN_IN_BACKGROUND_TRANSACTION, NAMESPACE);
    // A null context runs the introspection in its own background transaction
    TransactionContext introspectionContext = null;
    // When the flag is false, the introspection runs in the caller's transaction instead of its
    // own.
    if (!runInBackgroundTransaction) introspectionContext = tcontext;

    long taskId = DataSourceApi.scheduleIntrospectResourcesTask(introspectionContext, path,
        introspectionPlan, attrList);
    
    // The task is looked up by the id just returned, so the response can report the expected total
    // number of results.
    IntrospectResourcesTask task = IntrospectionHandlerManager.getTask(taskId, IntrospectResourcesTask.class);
    // The expected total may be null; it is passed through as null.
    Integer totalResults = task.getExpectedTotalResults();
    
    // Turn outputs into XML
    writeResponseNoThread(outValues, new Object[] { taskId, totalResults });
    // We handled all records
    return 0;
  }


  /**
   * Write the contents of the serialized response object to the writer. This is
   * the application specific logic that builds results xml.
   */
  public void writeResponse(XmlWriter w, Object serializedResponse) throws XmlException {
    Object[] allResponse = (Object[]) serializedResponse;
    // The long task id was autoboxed to a Long when the response array was built.
    Long taskId = (Long)allResponse[0];
    // A null total is kept as null for the response writer.
    Integer totalResults = allResponse[1] == null ? null : (Integer)allResponse[1];

    writeNamespace(w, NAMESPACE);
    writeNamespace(w, "http://www.telrator.com/services/system/util/common");
    w.writeStartElement(RESPONSE_NAME, NAMESPACE);
    ResourceCoder.writeServerTaskResponse(w, taskId, totalResults);
    w.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }

}
