/*
 * Returns the server action definitions supported for the transaction's repository connection. The
 * request may hold no child elements. The list from ServerApi is passed unchanged to
 * writeResponse, which writes an empty response element for a null or empty list and otherwise
 * lets ServerCoder write the definitions inside it.
 */
package com.telrator.server.api.ws.server;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.api.ws.common.CommonSchema;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

public class GetServerActionsOperation extends ApiOperation
{
   private static final String REQUEST_NAME = "getServerActions";
   private static final String RESPONSE_NAME = "getServerActionsResponse";
   private static final String NAMESPACE = ServerSchema.DEFSET_NAMESPACE;

   @Override
   public BuiltInProcedureInfo getBuiltInProcedureInfo()
   {
      return createInfo(REQUEST_NAME, RESPONSE_NAME, ServerSchema.GET_SERVER_ACTIONS_REQUEST,
                        ServerSchema.GET_SERVER_ACTIONS_RESPONSE, 3);
   }

   @Override
   public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
      throws XmlException
   {
      XmlReader reader = args[0].getXmlReader();
      testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
      // Every child element is reported through handleUnexpectedElement. One from a foreign
      // namespace is passed to it twice if the first call returns.
      for (boolean b = reader.firstChildElement(); b; b = reader.nextSiblingElement())
      {
         if (!NAMESPACE.equals(reader.getNamespaceURI()))
            handleUnexpectedElement(reader);
         handleUnexpectedElement(reader);
      }
      reader.close();

      // The raw List is handed to writeResponse unchanged; its element type is not checked here.
      List actionDefs = ServerApi.getSupportedServerActionDefs(tcontext.getRepositoryConnection());

      writeResponseNoThread(outValues, actionDefs);
      return 0;
   }

   @Override
   public void writeResponse(XmlWriter writer, Object result)
      throws XmlException
   {
      writeNamespace(writer, NAMESPACE);
      List actionDefs = (List) result;
      // A null list and an empty list give the same reply: an empty getServerActionsResponse
      // element.
      if (actionDefs == null || actionDefs.size() == 0)
      {
         writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
      }
      else
      {
         // The common namespace is declared only when definitions are written, so the empty reply
         // does not carry it.
         writeNamespace(writer, CommonSchema.DEFSET_NAMESPACE);
         writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
         ServerCoder.writeActionDefs(writer, actionDefs);
         writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
      }
   }
}
