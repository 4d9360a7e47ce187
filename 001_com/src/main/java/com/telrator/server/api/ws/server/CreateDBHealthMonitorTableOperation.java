/*
 * Handles createDBHealthMonitorTable by reading tablePath and tableName from the request,
 * requiring both, and asking ServerApi to create the cluster health-monitor table with them in the
 * current transaction. The reply is an empty response element, since null is passed as the result.
 */
package com.telrator.server.api.ws.server;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class CreateDBHealthMonitorTableOperation extends ApiOperation
{
   private static final String REQUEST_NAME = "createDBHealthMonitorTable";
   private static final String RESPONSE_NAME = "createDBHealthMonitorTableResponse";
   private static final String NAMESPACE = ServerSchema.DEFSET_NAMESPACE;

   /**
    * Request element names for the path and the name; GetCreateDBHealthMonitorTableSQLOperation
    * uses the same two names.
    */
   private static final String E_DBHEALTHMONIOTRTABLE = "tablePath";
   private static final String E_DBHEALTHMONIOTRTABLENAME = "tableName";

   @Override
   public BuiltInProcedureInfo getBuiltInProcedureInfo()
   {
      return createInfo(REQUEST_NAME, RESPONSE_NAME,
                        ServerSchema.CREATE_DB_HEALTHMONITOR_TABLE_REQUEST,
                        ServerSchema.CREATE_DB_HEALTHMONITOR_TABLE_RESPONSE, 3);
   }

   @Override
   public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
      throws XmlException
   {
      String tablePath = null;
      String tableName = null;
      XmlReader reader = args[0].getXmlReader();
      testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
      // Children may come in any order, and a repeated element keeps its last value. Any name
      // other than the two expected goes to handleUnexpectedElement.
      for (boolean b = reader.firstChildElement(); b; b = reader.nextSiblingElement())
      {
         if (!NAMESPACE.equals(reader.getNamespaceURI()))
            handleUnexpectedElement(reader);
         if (E_DBHEALTHMONIOTRTABLE.equals(reader.getName()))
             tablePath = reader.getAllCharacters();
         else if (E_DBHEALTHMONIOTRTABLENAME.equals(reader.getName()))
            tableName = reader.getAllCharacters();
         else
            handleUnexpectedElement(reader);
      }
      reader.close();

      // tablePath is checked before tableName, so a request missing both is reported against
      // tablePath.
      testNullObject(tablePath, E_DBHEALTHMONIOTRTABLE, NAMESPACE);
      testNullObject(tableName, E_DBHEALTHMONIOTRTABLENAME, NAMESPACE);

      // This runs only once both values are present, so no table creation is attempted from a
      // partial request.
      ServerApi.createClusterHealthMonitorTable(tcontext, tablePath, tableName);

      writeResponseNoThread(outValues, null);
      return 0;
   }

   @Override
   public void writeResponse(XmlWriter writer, Object result)
      throws XmlException
   {
      writeNamespace(writer, NAMESPACE);
      writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
   }
}
