/*
 * Handles the reintrospectDataSource web-service request. It reads a data source path and a
 * blocking flag from the request XML, starts a reintrospection task through DataSourceApi, then
 * asks for that task's status, passing the flag along. invokeInternal hands status, change entries
 * and task id to writeResponseNoThread as a three-element array, and writeResponse unpacks that
 * array by position, so the two methods must agree on its order. An incomplete task is answered
 * with its id, and any other status with a report of its change entries.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.introspect.IntrospectionChangeEntry;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesResult;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.OperationStatus;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.Collection;

public class ReintrospectDataSourceOperation extends ApiOperation {
  private static final String REQUEST_NAME = "reintrospectDataSource";
  private static final String RESPONSE_NAME = "reintrospectDataSourceResponse";
  private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

  private static final String E_IS_BLOCKING = "isBlocking";
  private static final String E_PATH = "path";
  private static final String E_REINTROSPECT_ID = "reintrospectId";
  private static final String E_STATUS = "status";


  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
        ResourceSchema.REINTROSPECT_DATA_SOURCE_REQUEST, ResourceSchema.REINTROSPECT_DATA_SOURCE_RESPONSE,
        3);
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext,
      Value[] args, Value[] outValues) throws XmlException {

    // Both stay null until their element is seen, and a repeated element overwrites the earlier
    // value, so the last one wins.
    Path path = null;
    String isBlockingString = null;

    // Parse request element
    XmlReader reader = args[0].getXmlReader();
    testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

    boolean goNext = reader.firstChildElement();
    while (goNext) {
      if (NAMESPACE.equals(reader.getNamespaceURI())) {
        if (E_PATH.equals(reader.getName())) {
          // The path is converted as soon as it is read, while the blocking flag stays text until
          // both required elements are known to be present.
          path = ConvertApi.convertPathString(reader.getAllCharacters());
        } else if (E_IS_BLOCKING.equals(reader.getName())) {
          isBlockingString = reader.getAllCharacters();
        } else
          handleUnexpectedElement(reader);
      } else
        handleUnexpectedElement(reader);
      goNext = reader.nextSiblingElement();
    }
    reader.close();

    // Handle required simple elements
    testNullObject(path, E_PATH, NAMESPACE);
    testNullObject(isBlockingString, E_IS_BLOCKING, NAMESPACE);

    // Convert remaining string elements
    boolean isBlocking = ConvertApi.convertBooleanStringToBoolean(isBlockingString);

    // Start new task
    long taskId = DataSourceApi.startOldDataSourceReintrospect(tcontext, path);

    // Get reintrospection status
    IntrospectResourcesResult result = DataSourceApi.getOldDataSourceReintrospectStatus(tcontext, taskId, isBlocking);

    // If incomplete, set only taskId
    OperationStatus status;
    // Left null when the status is incomplete; writeResponse reads it only for other statuses.
    Collection<IntrospectionChangeEntry> changeEntries;

    // No result, or a result without a status, is treated as still running, so the caller gets the
    // task id instead of a report.
    if (result == null || result.getStatus() == null) {
      status = OperationStatus.INCOMPLETE;
      changeEntries = null;
    } else {
      status = result.getStatus().getStatus();
      changeEntries = result.getStatus().getChangeEntries();
    }

    // Write response
    writeResponseNoThread(outValues, new Object[] { status, changeEntries, new Long(taskId) });
    return 0;
  }

  @Override
  public void writeResponse(XmlWriter writer, Object obj) throws XmlException {

    Object[] params = (Object[]) obj;

    OperationStatus status = (OperationStatus) params[0];
    @SuppressWarnings("unchecked")
    Collection<IntrospectionChangeEntry> changeEntries = (Collection<IntrospectionChangeEntry>) params[1];
    // Element 2 is the task id boxed as a Long in invokeInternal; if the array order changes, this
    // cast throws a ClassCastException.
    long taskId = ((Long) params[2]).longValue();

    writeNamespace(writer, NAMESPACE);
    writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

    writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

    writer.writeElement(E_STATUS, NAMESPACE, status.toString());

    // Exactly one of the two is written. For example, status INCOMPLETE with task 42 gives a
    // reintrospectId of "42" and no report, while any other status writes the change-entry report
    // and omits the id.
    if (status == OperationStatus.INCOMPLETE)
      writer.writeElement(E_REINTROSPECT_ID, NAMESPACE, Long.toString(taskId));
    else
      ResourceCoder.writeReintrospectReport(writer, changeEntries);

    writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
}
