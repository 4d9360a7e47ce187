/*
 * Returns the SQL that ServerApi generates for a cluster health-monitor table at the requested
 * path and name. Request parsing and validation mirror CreateDBHealthMonitorTableOperation, so
 * both tablePath and tableName are required. The generated text is passed as the result and
 * written inside a single sql element of the response.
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

public class GetCreateDBHealthMonitorTableSQLOperation extends ApiOperation
{
   private static final String REQUEST_NAME = "getCreateDBHealthMonitorTableSQL";
   private static final String RESPONSE_NAME = "getCreateDBHealthMonitorTableSQLResponse";
   private static final String NAMESPACE = ServerSchema.DEFSET_NAMESPACE;

   private static final String E_DBHEALTHMONIOTRTABLE = "tablePath";
   private static final String E_DBHEALTHMONIOTRTABLENAME = "tableName";

   @Override
   public BuiltInProcedureInfo getBuiltInProcedureInfo()
   {
      return createInfo(REQUEST_NAME, RESPONSE_NAME,
                        ServerSchema.GET_CREATE_DB_HEALTHMONITOR_TABLE_SQL_REQUEST,
                        ServerSchema.GET_CREATE_DB_HEALTHMONITOR_TABLE_SQL_RESPONSE,
                        3);
   }

   @Override
   public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
      throws XmlException
   {
      String tablePath = null;
      String tableName = null;
      String sql = null;;

      XmlReader reader = args[0].getXmlReader();
      testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
      // Children may come in any order, the last occurrence of an element wins, and any other name
      // goes to handleUnexpectedElement.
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

      // tablePath is checked first, so a request missing both values reports tablePath.
      testNullObject(tablePath, E_DBHEALTHMONIOTRTABLE, NAMESPACE);
      testNullObject(tableName, E_DBHEALTHMONIOTRTABLENAME, NAMESPACE);
      
      // The SQL is requested only after both values have passed the null checks.
      sql = ServerApi.getCreateClusterHealthMonitorTableSQL(tcontext, tablePath, tableName);

      writeResponseNoThread(outValues, sql);
      return 0;
   }

   @Override
   public void writeResponse(XmlWriter writer, Object result)
      throws XmlException
   {
      // Defaulting to an empty string means the sql element is always written; a null result or
      // one that is not a String yields an empty sql element instead of failing.
      String ret = "";;
      if(result != null && result instanceof String)
         ret = (String)result;
      
      // Declares the XML Schema instance namespace on the response, as both license operations
      // also do.
      writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
      writeNamespace(writer, NAMESPACE);
      writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
      {
         writer.writeElement( "sql", NAMESPACE, ret);
      }
      writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
   }
}
