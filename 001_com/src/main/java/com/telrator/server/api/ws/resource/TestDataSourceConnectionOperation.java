/*
 * Handles the testDataSourceConnection request. It reads one required data source path from the
 * request XML and runs DataSourceApi's connection test against it through the transaction's
 * repository connection. It answers with a status string and a list of messages. invokeInternal
 * passes these as a two-element array that writeResponse unpacks by position.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class TestDataSourceConnectionOperation extends ApiOperation {
  private static final String REQUEST_NAME = "testDataSourceConnection";
  private static final String RESPONSE_NAME = "testDataSourceConnectionResponse";
  private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

  private static final String E_MESSAGES = "messages";
  private static final String E_PATH = "path";
  private static final String E_STATUS = "status";

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
        ResourceSchema.TEST_DATA_SOURCE_CONNECTION_REQUEST, ResourceSchema.TEST_DATA_SOURCE_CONNECTION_RESPONSE,
        3);
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext,
      Value[] args, Value[] outValues) throws XmlException {

    // Stays null until read, and a repeated path element replaces the earlier one.
    String pathString = null;

    // Parse request element
    XmlReader reader = args[0].getXmlReader();
    testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

    boolean goNext = reader.firstChildElement();
    while (goNext) {
      if (NAMESPACE.equals(reader.getNamespaceURI())) {
        if (E_PATH.equals(reader.getName())) {
          pathString = reader.getAllCharacters();
        } else
          handleUnexpectedElement(reader);
      } else
        handleUnexpectedElement(reader);
      goNext = reader.nextSiblingElement();
    }
    reader.close();

    // Handle required simple elements
    testNullObject(pathString, E_PATH, NAMESPACE);

    // Convert remaining string elements
    Path path = ConvertApi.convertPathString(pathString);

    // Test the data source connection
    RepositoryConnection repoConn = tcontext.getRepositoryConnection();
    // Starts empty and is handed to the connection test; whatever it holds afterwards is written
    // out as the messages element.
    List messages = new ArrayList();

    boolean status = DataSourceApi.testDataSourceConnection(repoConn, path, messages);

    // The boolean result of the test is turned into the status text by ConvertApi, so the response
    // array carries a String.
    String statusString = ConvertApi.convertSuccessStatusBooleanToString(status);

    // Write response
    writeResponseNoThread(outValues, new Object[] { statusString, messages });
    return 0;
  }

  @Override
  public void writeResponse(XmlWriter writer, Object obj) throws XmlException {

    Object[] params = (Object[]) obj;

    String statusString = (String) params[0];
    // The index order must match invokeInternal: index 0 is the status string and index 1 the
    // message list.
    List messages = (List) params[1];

    writeNamespace(writer, NAMESPACE);
    writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
    // Three namespaces are declared before the root element is opened: the resource namespace, the
    // common utility namespace and the XML Schema instance namespace.
    writeNamespace(writer, "http://www.w3.org/2001/XMLSchema-instance");

    writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
    writer.writeElement(E_STATUS, NAMESPACE, statusString);
    CommonCoder.writeMessageList(writer, E_MESSAGES, NAMESPACE, messages);
    writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
}
