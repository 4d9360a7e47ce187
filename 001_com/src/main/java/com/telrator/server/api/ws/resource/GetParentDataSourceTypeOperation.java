/*
 * Parses an XML request naming a data source type, looks up its parent data source type through
 * the transaction's repository connection, and writes the parent back as XML. invokeInternal hands
 * the DataSourceType to writeResponseNoThread. writeResponse casts the untyped result back to
 * DataSourceType and nests it in a parentDataSourceType element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.ds.DataSourceType;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

/**
 * This class manages the getParentDataSourceType request and response.
 */
public class GetParentDataSourceTypeOperation
    extends ApiOperation
{

  private static final String REQUEST_NAME = "getParentDataSourceType";
  private static final String RESPONSE_NAME = "getParentDataSourceTypeResponse";
  private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

  private static final String PARAMETER_NAME = "selfDataSourceTypeName";

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    return createInfo(REQUEST_NAME, RESPONSE_NAME,
                      ResourceSchema.GET_PARENT_DATA_SOURCE_TYPE_REQUEST,
                      ResourceSchema.GET_PARENT_DATA_SOURCE_TYPE_RESPONSE,
                      3);
  }

  @Override
  public int invokeInternal(Request request,
                            TransactionContext tCon,
                            Value[] argsIn,
                            Value[] argsOut)
      throws XmlException
  {
    String selfName = null;

    XmlReader reader = argsIn[0].getXmlReader();
    testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
    // selfDataSourceTypeName is the only child accepted. If it repeats, the last value wins.
    for (boolean found = reader.firstChildElement(); found; found = reader.nextSiblingElement()) {
      if (NAMESPACE.equals(reader.getNamespaceURI())) {
        if (PARAMETER_NAME.equals(reader.getName())) {
          selfName = reader.getAllCharacters();
        } else {
          handleUnexpectedElement(reader);
        }
      } else {
        handleUnexpectedElement(reader);
      }
    }
    reader.close();

    // The name is checked only after all children are read. It is then passed to DataSourceApi as
    // plain text, with no conversion.
    testNullObject(selfName , PARAMETER_NAME, NAMESPACE);

    DataSourceType result = null;
    RepositoryConnection repoConn = tCon.getRepositoryConnection();
    result = DataSourceApi.getParentDataSourceType(repoConn, selfName);
    writeResponseNoThread(argsOut, result);

    return 0;
  }

  @Override
  protected void writeResponse(XmlWriter writer,
                               Object result)
      throws XmlException
  {
    // The cast matches the single DataSourceType object that invokeInternal passed to
    // writeResponseNoThread.
    DataSourceType dst = (DataSourceType) result;

    // Only the resource namespace is declared for this response. The common util namespace that
    // the sibling operations declare is not.
    writeNamespace(writer, NAMESPACE);
    writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
      // DataSourceApi.writeResponse writes the type's content inside the parentDataSourceType
      // wrapper, so the wrapper's start and end must enclose that call.
      writer.writeStartElement("parentDataSourceType", NAMESPACE);
      DataSourceApi.writeResponse(writer, NAMESPACE, dst);
      writer.writeEndElement("parentDataSourceType", NAMESPACE);
    writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
  }
  
}
