package com.telrator.server.api.core;

import com.telrator.common.TableUtil;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.serveraction.AuthenticateUserAction;
import com.telrator.server.api.core.serveraction.CheckLicenseAction;
import com.telrator.server.api.core.serveraction.ClearDataSourceConnectionPoolsAction;
import com.telrator.server.api.core.serveraction.ClearQueryPlanCacheAction;
import com.telrator.server.api.core.serveraction.ClearRepositoryCacheAction;
import com.telrator.server.api.core.serveraction.ClearSAPBWCacheAction;
import com.telrator.server.api.core.serveraction.ClearServerProfileAction;
import com.telrator.server.api.core.serveraction.ClusterNoConnectAction;
import com.telrator.server.api.core.serveraction.DumpLockInfoAction;
import com.telrator.server.api.core.serveraction.EchoAction;
import com.telrator.server.api.core.serveraction.EnableLoginAction;
import com.telrator.server.api.core.serveraction.FreeUnusedMemoryAction;
import com.telrator.server.api.core.serveraction.GenerateCapabilitiesComparisonMatrixAction;
import com.telrator.server.api.core.serveraction.GetConnectorNamesAction;
import com.telrator.server.api.core.serveraction.GetServerProfileAction;
import com.telrator.server.api.core.serveraction.PurgeCompletedRequestsAction;
import com.telrator.server.api.core.serveraction.PurgeCompletedSessionsAction;
import com.telrator.server.api.core.serveraction.PurgeCompletedTransactionsAction;
import com.telrator.server.api.core.serveraction.RegenerateFilesAction;
import com.telrator.server.api.core.serveraction.ResetSystemNamespaceAction;
import com.telrator.server.api.core.serveraction.RollbackRepositoryAction;
import com.telrator.server.api.core.serveraction.ServerAction;
import com.telrator.server.api.core.serveraction.ShutdownServerAction;
import com.telrator.server.api.core.serveraction.SingleNodeArchiveAction;
import com.telrator.server.api.core.serveraction.SynchronizeExternalDomainAction;
import com.telrator.server.api.core.serveraction.TerminateRequestsAction;
import com.telrator.server.api.core.serveraction.TerminateSessionsAction;
import com.telrator.server.api.core.serveraction.TerminateTransactionsAction;
import com.telrator.server.api.core.serveraction.TestAllDataSourcesAction;
import com.telrator.server.api.core.serveraction.TransformUpgraderAction;
import com.telrator.server.cluster.ClusterDefinition;
import com.telrator.server.cluster.ClusterException;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.repository.internal.MemberImpl;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Server management operations.
 */
public class ServerApi {
    private static Logger logger = Logger.getLogger(ServerApi.class);

    private static AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

    /**
     * Filled only by registerServerAction from the static block. Keys are action names, so
     * registering a second action with the same name replaces the first.
     */
    private static Map serverActions;

    public static String UNSUPPORTED_ACTION_PREFIX = "XX";

    private static boolean sessionSecurityDisabled = false;

    static {
        //Server action registration
        registerServerAction(new AuthenticateUserAction());
        registerServerAction(new CheckLicenseAction());
        registerServerAction(new ClearDataSourceConnectionPoolsAction());
        registerServerAction(new ClearRepositoryCacheAction());
        registerServerAction(new ClearQueryPlanCacheAction());
        registerServerAction(new ClearServerProfileAction());
        registerServerAction(new ClusterNoConnectAction());
        registerServerAction(new DumpLockInfoAction());
        registerServerAction(new EchoAction());
        registerServerAction(new EnableLoginAction());
        registerServerAction(new FreeUnusedMemoryAction());
        registerServerAction(new GetConnectorNamesAction());
        registerServerAction(new GetServerProfileAction());
        registerServerAction(new ClearSAPBWCacheAction());
        registerServerAction(new PurgeCompletedRequestsAction());
        registerServerAction(new PurgeCompletedSessionsAction());
        registerServerAction(new PurgeCompletedTransactionsAction());
        registerServerAction(new RegenerateFilesAction());
        registerServerAction(new ResetSystemNamespaceAction());
        registerServerAction(new ShutdownServerAction());
        registerServerAction(new SingleNodeArchiveAction());
        registerServerAction(new SynchronizeExternalDomainAction());
        registerServerAction(new TerminateRequestsAction());
        registerServerAction(new TerminateSessionsAction());
        registerServerAction(new TerminateTransactionsAction());
        registerServerAction(new TestAllDataSourcesAction());
        registerServerAction(new GenerateCapabilitiesComparisonMatrixAction());
        registerServerAction(new TransformUpgraderAction());
        registerServerAction(new RollbackRepositoryAction());
    }

    /**
     * This is initialized after the registration block has run. Code called from that block must
     * not call verifySession, or it would see a null value here.
     */
    private static ConfigValue allowTaskSessionAccess = ConfigValue.get("/server/config/security/enableTaskApiAccess");

    /**
     * The map is created on first use because the static block calls this method to fill a field
     * that has no initializer. A TreeMap keeps the names sorted, so action definitions are listed
     * in name order.
     */
    private static void registerServerAction(ServerAction action) {
        if (serverActions == null) {
            serverActions = new TreeMap();
        }
        serverActions.put(action.getName(), action);
    }

    /**
     * Returns the known server action definitions.
     *
     * @param   repoConn  - the repository connection.
     * @return  a list of server action definitions known by the server.
     * @throws  ApiException, if the user does not have permission to view the server action list.
     */
    public static List getSupportedServerActionDefs(RepositoryConnection repoConn) {
        azm.verifyEffectiveRight(repoConn, 1);

        List defs = new ArrayList();
        // Keys are visited in sorted name order, so the returned definitions follow that order.
        Iterator iter = serverActions.keySet().iterator();
        while (iter.hasNext()) {
            ServerAction action = (ServerAction) serverActions.get(iter.next());
            // Actions whose names start with the prefix stay registered and can still be run
            // through performServerAction. They are only left out of this list.
            if (!action.getName().startsWith(UNSUPPORTED_ACTION_PREFIX)) {
                defs.add(action.getDefinition());
            }
        }

        return defs;
    }

    /**
     * Performs a server action.
     *
     * @param   tcontext  - the transaction conext.
     * @param   request  - the invoking request.
     * @param   serverActionName  - the name of the server action to perform. (see getSupportedServerActionDefs).
     * @param   attrs  - a list of Attributes applicable to the server action.
     * @param   messages  - a list in which to place any messages (Warnings, errors, etc).
     * @return  'true' if successful, 'false' if not.
     * @throws  ApiException
     */
    public static boolean performServerAction(TransactionContext tcontext, Request request,
            String serverActionName, AttributeList attrs, List messages) {

        ServerAction action = (ServerAction) serverActions.get(serverActionName);
        // Unknown action names fail before any rights check, so this error does not depend on the
        // caller's rights.
        if (action == null) {
            throw new ApiException("NotFound", 9901093,
                    new Object[] { serverActionName });
        }

        // The action's own required right is OR-ed with right 1, so the caller must hold both.
        azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 1
                | action.requiredRight());

        return action.performServerAction(tcontext, request, attrs, messages);
    }

    /**
     * Returns the server configuration attributes of the specified name.
     *
     * @param   repoConn - the repository connection.
     * @param   names - the list of server configuration attributes to get.
     * @param   testAdmin - if 'true' then users without admin rights only get the public attributes.
     * @throws ApiException if any error occurs.
     */
    public static AttributeList getServerAttributes(RepositoryConnection repoConn, List names, boolean testAdmin) {
        azm.verifyEffectiveRight(repoConn, 1);

        // When testAdmin is false, every caller gets all attributes, whatever rights they hold.
        // The definition methods below always restrict to public values for callers without right
        // 64.
        boolean onlyPublic = testAdmin && !azm.hasEffectiveRight(repoConn, 64);

        AttributeList attrs = new AttributeList();

        // The rights check runs before this, so a caller without right 1 fails even when names is
        // null. A null list gives an empty result.
        if (names == null) {
            return attrs;
        }

        Iterator iter = names.iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            Attribute attr = NewConfig.getAttribute(name, onlyPublic);
            attrs.add(attr);
        }

        return attrs;
    }

    /**
     * Returns the server configuration attribute definitions of the specified names.
     *
     * @param   repoConn - the repository connection.
     * @param   names - the list of server configuration attributes to get.
     * @throws ApiException if any error occurs.
     */
    public static AttributeDefList getServerAttributeDefs(RepositoryConnection repoConn, List names) {
        azm.verifyEffectiveRight(repoConn, 1);

        boolean onlyPublic = !azm.hasEffectiveRight(repoConn, 64);

        AttributeDefList defs = new AttributeDefList();

        if (names == null) {
            return defs;
        }

        Iterator iter = names.iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            AttributeDef def = NewConfig.getAttributeDef(name, onlyPublic);
            defs.add(def);
        }

        return defs;
    }

    /**
     * Returns the child server configuration attribute defintions of the parent.
     *
     * @param   repoConn - the repository connection.
     * @param   name - the fullname of the parent attribute to get the children of.
     * @throws  ApiException if any error occurs.
     */
     public static AttributeDefList getServerAttributeDefChildren(RepositoryConnection repoConn, String name) {
        azm.verifyEffectiveRight(repoConn, 1);

        boolean onlyPublic = !azm.hasEffectiveRight(repoConn, 64);

        // The null check comes after the rights checks, so an unauthorized caller gets the rights
        // error first.
        if (name == null) {
            throw new NullPointerException();
        }

        AttributeDefList defs = NewConfig.getChildAttributeDefs(name, onlyPublic);
        // A missing parent gives an empty list. Only a non-null result is sorted by name.
        if (defs == null) {
            defs = new AttributeDefList();
        } else {
            defs.sortOnName();
        }
        return defs;
    }

    /**
     * Shuts down the server.
     *
     * @param   tcontext  - the transaction context.
     * @param   delayMs - number of milliseconds before starting the shutdown.
     * @param   timeoutMs - number of milliseconds to wait for processing of runnings jobs to finish
     *    before suspending and completing the server shutdown.
     */
    public static void shutdown(TransactionContext tcontext, final long delayMs,
            final long timeoutMs, final Request invokingRequest) {
        final ModuleManager moduleManager = tcontext.getModuleManager();
        // The shutdown runs on a high-priority pool job. This method returns without waiting for
        // the shutdown to start or finish.
        Runnable job = new CompositeRunnable("shutdown-starter") {
            @Override
            public void run() {
                moduleManager.serverShutdown(delayMs, timeoutMs, invokingRequest);
            }
        };

        ThreadPool.runHighPriorityJob(job);
    }

    /**
     * Update server configuration attribtes.
     *
     * @param   tcontext - the transaction context.
     * @param   attrs - the attributes to update them to.
     * @throws ApiException if any error occurs.
     */
    public static void updateServerAttributes(
            TransactionContext tcontext,
            AttributeList attrs) {
        verifySession(tcontext);

        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 128);

        if (attrs == null) {
            throw new NullPointerException();
        }

        // Every name is validated in this first pass before any attribute is written in the second
        // pass. An invalid name therefore aborts the update with no attribute changed. A failure
        // inside setConfigAttribute can still leave the earlier attributes written.
        Iterator iter = attrs.iterator();
        while (iter.hasNext()) {
            Attribute attr = (Attribute) iter.next();

            validateAttributeName(attr.getName());
        }

        iter = attrs.iterator();
        while (iter.hasNext()) {
            Attribute attr = (Attribute) iter.next();

            repoConn.setConfigAttribute(attr, false);
        }

    }

    /**
     * Validates a configuration attribute name; names starting with "raw:" are not checked.
     *
     * @param   name
     * @throws ApiException if name contains an invalid value.
     */
    public static void validateAttributeName(String name) {
        // A null name throws NullPointerException here. Names with the "raw:" prefix skip path
        // conversion entirely.
        if (!name.startsWith("raw:")) {  //$NON-NLS-1$
            ConvertApi.convertPathString(name);
        }
    }

 // =======================================
 // Cluster methods
 // =======================================
 /**
 * Check if a user is in Administrator group
 * @param repoConn
 */
private static void checkIfCurrentUserInAdminGroup(RepositoryConnection repoConn) {
      User user = SessionTlv.getUserInThread(repoConn);
      // The user must be a MemberImpl, or this cast fails with ClassCastException.
      MemberImpl userImpl = (MemberImpl)user; // use the implementation class
      java.util.Collection<Integer> groupIds = userImpl.getMemberGroupIds();

      //check if current user is in the admin group
      if (!groupIds.contains(1)){
          throw new ApiException ("Security",
                  9904000);
      }
}

   /**
    * Create a cluster with this current server as the only node in the cluster.
    *
    * @param   tcontext - the transaction context.
    * @param   clusterName - the name of the cluster to create for this server
    */
   public static void createCluster(TransactionContext tcontext, String clusterName) {
       verifySession(tcontext);

       RepositoryConnection repoConn = tcontext.getRepositoryConnection();
       checkIfCurrentUserInAdminGroup(repoConn);

       ModuleManager moduleManager = repoConn.getModuleManager();
       ServerNode node = moduleManager.getClusterManager().getServerNode();
       if (node == null) {
           throw new ApiException ("NotSupported",
                   9901403);
       }

       try {
        node.createCluster(clusterName);
     } catch (ClusterException ex) {
         logger.info("Create cluster operation failed. ClusterException: " + ex.getMessage());
        // This code expects the exception to carry at least one argument, because its first
        // argument becomes the message argument.
        if (ex.getCode() == 2900005) {
            throw new ApiException(ex, "IllegalState",
                    9901404, new Object[] {ex.getArgs()[0]} );
        }
        else if (ex.getCode() == 2900001) {
            throw new ApiException(ex, "IllegalState",
                    9901405, new Object[] {ex} );
        }
        else if (ex.getCode() == 2900007) {
            throw new ApiException(ex, "ServerError",
                    9901412, new Object[] {ex} );
        }
        else if (ex.getCode() == 2900024) {
            throw new ApiException(ex, "NotAllowed",
                    9902077, new Object[] {ex} );
        }
        else{
            // Any cluster code not listed above is reported as a generic ServerError.
            throw new ApiException(ex, "ServerError",
                    9901466, new Object[] {ex} );
        }
     }
   }



   /**
    * Joins this server node to a cluster through the specified remote server.
    *
    * @param   tcontext - the transaction context.
    * @throws ApiException if an error occurs.
    */
   public static List<MessageEntry> joinCluster(
           TransactionContext tcontext,
           String hostName,
           int port,
           String domainName,
           String userName,
           String password) {

       verifySession(tcontext);

       // The self-reference check runs before the rights check and before any cluster call.
       checkSelfReference(hostName,port);

       RepositoryConnection repoConn = tcontext.getRepositoryConnection();
       azm.verifyEffectiveRight(repoConn,
               169);  // permission to modify the cluster

       ModuleManager moduleManager = repoConn.getModuleManager();
       ServerNode node = moduleManager.getClusterManager().getServerNode();
       if (node == null) {
           throw new ApiException ("NotSupported",
                   9901403);
       }

       List<MessageEntry> messages = new ArrayList<MessageEntry>();
       try{
           // keep the current session across the cluster change
           Session currentSession = tcontext.getSession();
           // The session is marked to be kept before the cluster change, so the calling session is
           // not lost when the node changes cluster.
           currentSession.markKeep();

           node.joinCluster(hostName,port,userName,password,domainName);
           // find out cluster name of the node being joined
           node = moduleManager.getClusterManager().getServerNode();
           ClusterDefinition clusterDef = node.getClusterDefinition();
           Object[] msgArgs = new Object[]{clusterDef.getDisplayName()};
           String message = ApiResources.getBundleMessage(9901447, msgArgs);
           MessageEntry entry = new MessageEntry("9901447",
                   "Information",
                   message,
                   null);
           messages.add(entry);
       } catch (ClusterException ex) {
           logger.info("Join cluster operation failed. Remote host:" + hostName +
                   ":" + port + " ClusterException: " + ex.getMessage());
           if (ex.getCode() == 2900005) {
            throw new ApiException(ex, "IllegalState",
                    9901404, new Object[] {ex.getArgs()[0]} );
           }
           else if (ex.getCode() == 2900001) {
            throw new ApiException(ex, "IllegalState",
                    9901405, new Object[] {ex} );
           }
           else if (ex.getCode() == 2900012){
            throw new ApiException(ex, "DuplicateName",
                    9901443, new Object[] {ex} );
           }
           else if (ex.getCode() == 2900013) {
            throw new ApiException(ex, "NotAllowed",
                    9901444, new Object[] {ex} );
           }
           else if (ex.getCode() == 2900025) {
            throw new ApiException(ex, "RemoteServerError",
                    9901450);
           }
           else if (ex.getCode() == 2900026) {
            throw new ApiException(ex, "RemoteServerError",
                    9901451);
           }
           else{
               // Unlisted codes are reported against the remote host and port, with the port given
               // as a string.
               throw new ApiException(ex, "RemoteServerError",
                        9901406, new Object[] {hostName, ""+port} );
           }
        }
    return messages;
   }

   /**
    * Removes the specified node from the cluster of this server.
    *
    * @param   tcontext - the transaction context.
    * @throws ApiException if an error occurs.
    */
   public static List<MessageEntry> removeFromCluster(TransactionContext tcontext, String hostName, int port) {

      logger.info("Remove a node from cluster requested. Node to be removed:" + hostName + ":" + port);
      verifySession(tcontext);

       RepositoryConnection repoConn = tcontext.getRepositoryConnection();
       checkIfCurrentUserInAdminGroup(repoConn);
       ModuleManager moduleManager = repoConn.getModuleManager();
       ServerNode node = moduleManager.getClusterManager().getServerNode();
       if (node == null) {
           throw new ApiException ("NotSupported",
                   9901403);
       }

      List<MessageEntry> messages = new ArrayList<MessageEntry>();
      try {
            // keep the current session across the cluster change
            Session currentSession = tcontext.getSession();
            currentSession.markKeep();

            logger.info("Removing the node from the cluster:" + hostName + ":" + port);
            node.removeFromCluster(hostName, port);
            Object[] msgArgs = new Object[]{new String(hostName + ":" + port)};
            String message = ApiResources.getBundleMessage(9901446,
                    msgArgs);
            MessageEntry entry = new MessageEntry("9901446",
                    "Information",
                    message,
                    null);
            messages.add(entry);
      } catch (ClusterException ex) {
          logger.info("Remove from cluster operation failed. Node to be removed: " + hostName +
              ":" + port + " ClusterException: " + ex.getMessage());
          // Code 2900016 is the only failure that does not throw. The method instead returns a
          // NotFound message that lists the cluster's current members.
          if (ex.getCode() == 2900011) {
           throw new ApiException(ex, "IllegalState",
                   9901407, new Object[] {ex} );
          }
          if (ex.getCode() == 2900044) {
                throw new ApiException(ex, "IllegalState",
                        9901554, new Object[] {ex} );
          }
          if (ex.getCode() != 2900016) {
              throw new ApiException(ex, "RemoteServerError",
                       9901406, new Object[] {hostName, ""+port} );
          } else {
             List serverList = node.getClusterServerList(true);
             StringBuffer members = new StringBuffer();
             // Each member is prefixed with a newline. For members "a:9400" and "b:9400" the
             // argument becomes "\na:9400\nb:9400".
             for (int i=0; i<serverList.size();i++) {
                 members.append('\n');
                 members.append(serverList.get(i));
             }
             Object[] msgArgs = new Object[]{members.toString()};
             String message = ApiResources.getBundleMessage(9901445, msgArgs);
             MessageEntry entry = new MessageEntry("9901445",
                    "NotFound",
                    message,
                    null);
             messages.add(entry);
          }
      }
      return messages;
   }

   public static List<MessageEntry> repairCluster(
           TransactionContext tcontext,
           int option,
           String hostName,
           int port,
           String domainName,
           String userName,
           String password) {

       verifySession(tcontext);

       RepositoryConnection repoConn = tcontext.getRepositoryConnection();
       checkIfCurrentUserInAdminGroup(repoConn);
       ModuleManager moduleManager = repoConn.getModuleManager();
       ServerNode node = moduleManager.getClusterManager().getServerNode();
       if (node == null) {
           throw new ApiException ("NotSupported",
                   9901403);
       }

       List<MessageEntry> messages = new ArrayList<MessageEntry>();
       {
           // The node is bounced, and a single informational message is returned.
           node.bounce();
           String message = ApiResources.getBundleMessage(9901550);
           MessageEntry entry = new MessageEntry("9901550",
                   "Information",
                   message,
                   null);
           messages.add(entry);
       }
       return messages;
   }




    /**
     * Get the cluster definition of this server.
     *
     * @param   tcontext - the transaction context.
     * @throws ApiException if an error occurs or the server is not clustered.
     */
    public static ClusterDefinition getClusterConfig(TransactionContext tcontext) {
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 65);

        ModuleManager moduleManager = repoConn.getModuleManager();

        ServerNode node = moduleManager.getClusterManager().getServerNode();
        // No server node means the server does not support clustering. This is the same error
        // given when the license forbids it.
        if (node == null) {
            throw new ApiException ("NotSupported",
                    9901403);
        }

        ClusterDefinition clusterDef = node.getClusterDefinition();
        // A node with no cluster definition is reported as NotSupported when the license does not
        // allow clustering. Otherwise it is reported as IllegalState, meaning the server is not
        // clustered.
        if (clusterDef == null) {
            LicenseManager licenseManager = (LicenseManager) LicenseManager.Provider.getInstance();
            boolean clusteringSupported = licenseManager.isClusterValid();

            if (!clusteringSupported) {
                throw new ApiException ("NotSupported",
                        9901403);
            } else{
                throw new ApiException ("IllegalState",
                        9901407);
            }
        }

        return clusterDef;
    }

    /**
     * Set the cluster name.
     *
     * @param   name
     * @param   tcontext
     * @throws ApiException if an error occurs.
     */
    public static void setClusterName(TransactionContext tcontext, String name) {
        verifySession(tcontext);

        // The name is cleaned and validated before the admin check. A null name throws
        // NullPointerException inside testName.
        name = testName(name, "cluster name");

        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        checkIfCurrentUserInAdminGroup(repoConn);

        ModuleManager moduleManager = repoConn.getModuleManager();
        ServerNode node = moduleManager.getClusterManager().getServerNode();
        if (node == null) {
            throw new ApiException ("NotSupported",
                    9901403);
        }

        try {
            node.setClusterName(name);
        } catch (ClusterException ex) {
            if (ex.getCode() == 2900011) {
                throw new ApiException("IllegalState",
                   9901407);
            }

            throw new ApiException(ex, "ServerError",
                    9901466, new Object[] {ex} );
         }
    }

    /**
     * Get sql text used in the create table statement for creating the table in cluster to monitor health status of cluster servers
     *
     * @param tcontext
     * @param storageSourcePath : path of the resource whose data source holds the table
     * @param tableName : name of the table to create, for example "CLUSTER_HEALTH_STATUS"
     */
    public static String getCreateClusterHealthMonitorTableSQL(TransactionContext tcontext, String storageSourcePath, String tableName) {
        // Arguments are checked before session and admin checks. Empty strings are rejected in the
        // same way as nulls.
        if (tcontext == null || storageSourcePath == null || storageSourcePath.isEmpty() || tableName == null || tableName.isEmpty()) {
            throw new ApiException ("IllegalArgument",
                    9901505);
        }

        verifySession(tcontext);

        RepositoryConnection repoConn = tcontext.getRepositoryConnection();

        //check if current user is in the admin group
        checkIfCurrentUserInAdminGroup(repoConn);

        //get schema for the table
        RecordDataType schema = DataTypeFactory.createTableDataType("");
        schema.addElement("serverid", JdbcDataTypes.BIGINT, (byte) 2);
        schema.addElement("status", DataTypeFactory.createStringDataType("", 0, 40), (byte) 2);
        schema.addElement("updatetime", JdbcDataTypes.BIGINT, (byte) 2);

        // Only the upper-cased table name is passed here. The create method instead passes the
        // storage path joined with the upper-cased name.
        return TableUtil.getCreateTableInDSSQL(tcontext, getDSPath(storageSourcePath, tcontext), tableName.toUpperCase(), schema);
    }

    /**
     * Create a table in data source to monitor health status of cluster servers
     *
     * @param tcontext
     * @param storageSourcePath : path of the resource whose data source holds the table
     * @param tableName : name of the table to create, for example "CLUSTER_HEALTH_STATUS"
     */
    public static void createClusterHealthMonitorTable(TransactionContext tcontext, String storageSourcePath, String tableName) {
        if (tcontext == null || storageSourcePath == null || storageSourcePath.isEmpty() || tableName == null || tableName.isEmpty()) {
            throw new ApiException ("IllegalArgument",
                    9901505);
        }

        verifySession(tcontext);

        RepositoryConnection repoConn = tcontext.getRepositoryConnection();

        //check if current user is in the admin group
        checkIfCurrentUserInAdminGroup(repoConn);

        //get schema for the table
        RecordDataType schema = DataTypeFactory.createTableDataType("");
        schema.addElement("serverid", JdbcDataTypes.BIGINT, (byte) 2);
        schema.addElement("status", DataTypeFactory.createStringDataType("", 0, 40), (byte) 2);
        schema.addElement("updatetime", JdbcDataTypes.BIGINT, (byte) 2);

        String dataSourcePath = null;
        dataSourcePath = getDSPath(storageSourcePath, tcontext);

        // For a storage path "/shared/src" and a table name "health", the table path passed is
        // "/shared/src/HEALTH".
        TableUtil.createTableInDS(tcontext, dataSourcePath, storageSourcePath + "/" + tableName.toUpperCase(), schema);
    }

    /**
     * Set the server name
     *
     * @param   name - the new display name.
     * @param   tcontext - the transaction context.
     * @throws ApiException if an error occurs.
     */
    public static void setServerName(TransactionContext tcontext, String name) {
        verifySession(tcontext);
        // Leading and trailing spaces are removed and control characters become spaces before the
        // name is stored.
        name = testName(name, "server name");

        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        azm.verifyEffectiveRight(repoConn,
                129);

        ModuleManager moduleManager = repoConn.getModuleManager();

        ServerNode node = moduleManager.getClusterManager().getServerNode();
        if (node == null) {
            throw new ApiException ("NotSupported",
                    9901403);
        }

        try {
            node.setServerName(name);
        } catch (ClusterException ex) {
            if (ex.getCode() == 2900012) {
                throw new ApiException (ex, "DuplicateName",
                        9901443, new Object[] {ex});
            }
            throw new ApiException(ex, "ServerError",
                    9901466, new Object[] {ex} );
        } catch (Exception ex) {
            throw new ApiException(ex, "ServerError",
                    9901096, new Object[] {ex} );
        }
    }

    /**
     * Get the server name
     *
     * @param   tcontext - the transaction context.
     * @throws ApiException if an error occurs.
     */
    public static String getServerName(TransactionContext tcontext) {
        RepositoryConnection repoConn = tcontext.getRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 65);

        ModuleManager moduleManager = repoConn.getModuleManager();

        ServerNode node = moduleManager.getClusterManager().getServerNode();

        // When the server is not clustered, the display name comes from the configuration instead
        // of the node.
        if (node == null) {
            // Not clustered yet, get the display name from the configuration.
            return NewConfig.getString("/server/config/info/displayName");
        }

        return node.getDisplayName();
    }

    public static void setClusterNoConnect(TransactionContext tcontext, boolean enabled, String scope, Request request) {
        ModuleManager moduleManager = tcontext.getModuleManager();
        ServerNode node = moduleManager.getClusterManager().getServerNode();
        if (node == null) {
            throw new ApiException ("NotSupported",
                    9901403);
        }

        node.setNoConnect(enabled, scope);
    }

  // =======================================
  // MISC methods
  // =======================================

    public static void verifySession(TransactionContext tcontext) {
        verifySession(tcontext.getSession());
    }

    public static void verifySession(Session session) {
        // Once disabled, this test stays off for every session for the life of the process,
        // because nothing in this class sets the flag back.
        if (!sessionSecurityDisabled) {
            // Only sessions of client type 5 are checked. They are refused unless the task API
            // access setting is enabled.
            if (session.getClientType() == 5) {
                if (!allowTaskSessionAccess.getBoolean()) {
                    throw new ApiException ("Security",
                        9904005, new Object[] {session.getTaskResourcePath()});
                }
            }
        }
    }

    /**
     * This turns off the session check in verifySession for all callers from now on.
     */
    public static void disableSessionSecurityTest() {
        sessionSecurityDisabled = true;
    }

    public static void verifyFullLicense(TransactionContext tcontext) {
        LicenseManager licenseManager = (LicenseManager) LicenseManager.Provider.getInstance();
        boolean isLite = licenseManager.isCisLite();
        // A lite license refuses the operation. Any other license passes.
        if (isLite) {
            throw new ApiException("NotAllowed",
               9901500);
        }
    }

    private static String getDSPath(String storageSourcePath, TransactionContext tcontext) {
        String dsPath = null;
        Metadata srcPathMeta = null;
        Path srcPath = new Path(storageSourcePath);

        // Any failure during lookup is turned into the same IllegalArgument error as a missing
        // resource, so callers cannot tell the two cases apart.
        try {
            // look up the storage resource, first as type 8 and then as type 1
            srcPathMeta = tcontext.getRepositoryConnection().getResource(srcPath, (short) 8);
            if (srcPathMeta == null) {
                srcPathMeta = tcontext.getRepositoryConnection().getResource(srcPath, (short) 1);
            }

            if (srcPathMeta != null) {
                int dsId = srcPathMeta.getDatasourceId();
                Metadata dsMeta = tcontext.getRepositoryConnection().getResource(dsId);
                if (dsMeta != null) {
                    dsPath = dsMeta.getPath().toString();
                }
            }
        }catch(Exception ex) {
            throw new ApiException ("IllegalArgument",
                    9901505);
        }

        // This is reached with a null path when the resource or its data source is not found.
        if (dsPath == null) {
            throw new ApiException ("IllegalArgument",
                    9901505);
        }

        return dsPath;
    }

    private static String testName(String name, String nameType){
        String newName = name.trim();

        // The 1 to 255 length limit applies to the trimmed name, which is also the value returned.
        // For example, "  ab\tc  " passes the check, is trimmed to "ab\tc",
        // and is returned as "ab c".
        if (newName.length() == 0 || newName.length() > 255) {
            throw new ApiException("IllegalArgument",
                    9901473,
                    new Object[] {name,  nameType});
        }

        // Distinct control characters are collected first so that each one is replaced in a single
        // pass over the name.
        Set<Character> controlChars = new HashSet<Character>();
        for (int i = 0; i < newName.length(); i++) {
            if (Character.isISOControl(newName.charAt(i))) {
                controlChars.add(newName.charAt(i));
            }
        }

        Iterator<Character> it = controlChars.iterator();
        while (it.hasNext()) {
            newName = newName.replace(it.next(), ' ');
        }

        return newName;
    }

    private static void checkSelfReference(String memberHostName, int memberPort) {
        String thisHost = NewConfig.getString("/server/config/info/hostName");
        int thisPort = NewConfig.getInteger("/server/webservices/communications/http/port");
        try {
            InetAddress thisName = InetAddress.getByName(thisHost);
            InetAddress memberName = null;

            if ("localhost".equalsIgnoreCase(memberHostName) || "127.0.0.1".equalsIgnoreCase(memberHostName)) {
                memberName = InetAddress.getLocalHost();
            } else {
                memberName = InetAddress.getByName(memberHostName);
            }
            // The node counts as the same only when both the resolved address and the configured
            // HTTP port match.
            if (thisName.equals(memberName) && (thisPort == memberPort)) {
                // This throws IllegalArgumentException, not ApiException, so callers see a
                // different exception type from the other join failures.
                throw new IllegalArgumentException(
                    "target and member node cannot refer to the same node: '" //$NON-NLS-1$
                    + thisHost + ":" + thisPort + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }catch (UnknownHostException ex) {
            // cannot resolve one of the hosts, let pass through.
            logger.log(ex);
        }
    }
}
