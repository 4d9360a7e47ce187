/*
 * Handles a createCluster request: it reads the required clusterName element, passes it to
 * ServerApi.createCluster within the current transaction, and replies with an empty
 * createClusterResponse element.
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

public class CreateClusterOperation extends ApiOperation
{
   private static final String REQUEST_NAME = "createCluster";
   private static final String RESPONSE_NAME = "createClusterResponse";
   private static final String NAMESPACE = ServerSchema.DEFSET_NAMESPACE;

   private static final String E_CLUSTER_NAME = "clusterName";

   @Override
   public BuiltInProcedureInfo getBuiltInProcedureInfo()
   {
      return createInfo(REQUEST_NAME, RESPONSE_NAME, ServerSchema.CREATE_CLUSTER_REQUEST,
                        ServerSchema.CREATE_CLUSTER_RESPONSE, 3);
   }

   @Override
   public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
      throws XmlException
   {
      String clusterName = null;
      XmlReader reader = args[0].getXmlReader();
      testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
      // A child from another namespace is handed to handleUnexpectedElement, and if that call
      // returns, the name check below still runs for the same element. A repeated clusterName
      // keeps the last value read.
      for (boolean b = reader.firstChildElement(); b; b = reader.nextSiblingElement())
      {
         if (!NAMESPACE.equals(reader.getNamespaceURI()))
            handleUnexpectedElement(reader);
         if (E_CLUSTER_NAME.equals(reader.getName()))
            clusterName = reader.getAllCharacters();
         else
            handleUnexpectedElement(reader);
      }
      reader.close();

      // Throw exception if the clusterName is missing.
      testNullObject(clusterName, E_CLUSTER_NAME, NAMESPACE);

      // The cluster is created only after the whole request has been read and clusterName has
      // passed the null check.
      ServerApi.createCluster(tcontext, clusterName);

      writeResponseNoThread(outValues, null);
      return 0;
   }

   @Override
   public void writeResponse(XmlWriter writer, Object result)
      throws XmlException
   {
      writeNamespace(writer, NAMESPACE);
      // The reply carries no data, because invokeInternal passes null as the result and result is
      // never read here.
      writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
   }
}
