/*
 * Returns the cluster configuration from ServerApi.getClusterConfig as XML. invokeInternal never
 * reads args and passes the ClusterDefinition straight on as the result. writeResponse nests
 * clusterConfig inside the response, holding the display name and a serverList with one server
 * element per cluster member, each giving name, host name and port.
 */
package com.telrator.server.api.ws.server;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.cluster.ClusterDefinition;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.repository.ClusterMember;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.util.List;

public class GetClusterConfigOperation extends ApiOperation
{
   private static final String REQUEST_NAME = "getClusterConfig";
   private static final String RESPONSE_NAME = "getClusterConfigResponse";
   private static final String NAMESPACE = ServerSchema.DEFSET_NAMESPACE;

   private static final String E_CLUSTER_CONFIG = "clusterConfig";
   private static final String E_CLUSTER_DISPLAY_NAME = "clusterDisplayName";
   private static final String E_SERVER_LIST = "serverList";
   private static final String E_SERVER = "server";
   private static final String E_NAME = "name";
   private static final String E_HOST_NAME = "hostName";
   private static final String E_PORT = "port";

   @Override
   public BuiltInProcedureInfo getBuiltInProcedureInfo()
   {
      return createInfo(REQUEST_NAME, RESPONSE_NAME, ServerSchema.GET_CLUSTER_CONFIG_REQUEST,
                        ServerSchema.GET_CLUSTER_CONFIG_RESPONSE, 3);
   }

   /**
    * The request body is not parsed or validated, so any content it has is ignored.
    */
   @Override
   public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
      throws XmlException
   {
      // The definition is read through the transaction context and handed on unchanged.
      ClusterDefinition clusterDef = ServerApi.getClusterConfig(tcontext);
      writeResponseNoThread(outValues, clusterDef);
      return 0;
   }

   @Override
   public void writeResponse(XmlWriter writer, Object result)
      throws XmlException
   {
      // result is expected to be the non-null ClusterDefinition produced by invokeInternal.
      ClusterDefinition clusterDef = (ClusterDefinition) result;

      writeNamespace(writer, NAMESPACE);
      writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
      {
         writer.writeStartElement(E_CLUSTER_CONFIG, NAMESPACE);
         {
            writer.writeElement(E_CLUSTER_DISPLAY_NAME, NAMESPACE, clusterDef.getDisplayName());

            // serverList is always written; when the member list is null or empty, it simply has
            // no children.
            writer.writeStartElement(E_SERVER_LIST, NAMESPACE);
            {
               List<ClusterMember> members = clusterDef.getClusterMembers();
               if (null != members)
               {
                  for (ClusterMember member : members)
                  {
                     writer.writeStartElement(E_SERVER, NAMESPACE);
                     writer.writeElement(E_NAME, NAMESPACE, member.getDisplayName());
                     writer.writeElement(E_HOST_NAME, NAMESPACE, member.getHostName());
                     // The reported port is not the member's JDBC port but the base port that
                     // ClusterManager derives from it.
                     Integer basePort = new Integer(ClusterManager.getBasePort(member.getJdbcPort()));
                     writer.writeElement(E_PORT, NAMESPACE, basePort.toString());
                     writer.writeEndElement(E_SERVER, NAMESPACE);
                  }
               }
            }
            writer.writeEndElement(E_SERVER_LIST, NAMESPACE);
         }
         writer.writeEndElement(E_CLUSTER_CONFIG, NAMESPACE);
      }
      writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
   }
}
