package com.telrator.server.cluster;

import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.cluster.internal.loadbalancer.LoadBalancer;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.ClusterMember;
import com.telrator.server.repository.LockStateUpdate;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryConnection;

import java.util.Collection;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The interface for a server node.
 */
public interface ServerNode {

    //------------------------------------------------
    // Event listeners
    //------------------------------------------------

    void addEventListener(EventListener listener);
    /**
     * Takes any EventListener, so a ClusterStatusListener is added and removed through this pair.
     */
    void removeEventListener(EventListener listener);


    //------------------------------------------------
    // Parameters
    //------------------------------------------------

    String getServerName();
    /**
     * The display name is the value checked for uniqueness within the cluster, as shown by the
     * CODE_DUPLICATE_DISPLAY_NAME text.
     */
    String getDisplayName();
    void setDisplayName(String displayName);
    /**
     * Subject DN and issuer DN are the pair that verifyCredential receives for a remote server.
     * The resource texts show that either being unset or mismatched is an error.
     */
    String getSubjectDN();
    void setSubjectDN(String subjectDN);
    String getIssuerDN();
    void setIssuerDN(String IssuerDN);

    /** Get the host/IP name of this node. */
    String getHostName();

    /** Set the host/IP name of this node. */
    void setHostName(String name);

    /** Get the port this node is listening on. */
    int getPort();

    /** Set the port this node is listening on. */
    void setPort(int port);

    /** Get the timeout to wait for a remote server node to respond when performing some action. */
    int getRequestTimeout();
    /** Get the timeout to wait when making a connection to a remote server.
     * @return the connection timeout.
     */
    int getConnectionTimeout();

    /**
     * An int ID, separate from the string server name and display name; the three are set
     * independently.
     */
    int getServerId();
    void setServerId(int serverId);
    /**
     * Sets the server's display name, the name that ServerApi.setServerName and getServerName
     * (through getDisplayName) speak of; the parameter name is kept as declared.
     */
    void setServerName(String alternateName);

    ModuleManager getModuleManager();


    //------------------------------------------------
    // Cluster management
    //------------------------------------------------

    /** Get the object that defines the cluster configuration. */
    ClusterDefinition getClusterDefinition();

    /** Set the object that defines the cluster configuration. */
    void setNewClusterDefinition(ClusterDefinition clusterDefinition);

    /** Create a new cluster. */
    void createCluster(String displayName);

    /**
     * Join a remote cluster.
     *
     * @param serverHost the remote server hostname to use
     * @param serverPort the remote server port to use
     * @param userName the user name
     * @param password the password
     * @param domainName the domain of the user on the remote server
     */
    void joinCluster(String serverHost, int serverPort, String userName, String password, String domainName);

    /**
     * Remove a remote server from the cluster.
     * @param server The remote server
     * @param serverId The remote server's ID
     */
    void removeFromCluster(String server, int serverId);

    /** Bounce this server. */
    void bounce();

    /**
     * Whether this server is the primary server or timekeeper.
     * @return true if this server is the primary.
     */
    boolean isPrimary();

    /**
     * Each ClusterMemberState starts with null status and times and zero counters, so entries may
     * not be filled in yet.
     */
    List<ClusterMemberState> getMemberStates();

    /**
     * Raw List: the element type is not declared here, so callers must cast the elements
     * themselves.
     */
    List getClusterServerList(boolean includeThis);
    /**
     * The overload without an argument does not say whether this server is included.
     */
    List getClusterServerList();

    LoadBalancer getInternalLoadBalancer();


    //------------------------------------------------
    // Calls to remote server
    //------------------------------------------------

    Map<String, String> getTriggerEventHandler(Map<String, String> triggerEvent);
    /**
     * Takes the same string map shape that getTriggerEventHandler accepts and returns.
     */
    void notifyTriggerEventStatus(Map<String, String> triggerEvent);

    /**
     * The payload is opaque bytes; this interface does not define its layout.
     */
    void notifyStatisticsUpdate(byte[] payload);
    void notifyCacheStatusChange(Map<String, String> cacheControl);

    /**
     * Takes a collection of cache IDs and returns a collection of Integer IDs; the relation
     * between the two is not defined here.
     */
    Collection<Integer> canCacheClearData(Map<String, String> attrs, Collection<Integer> cacheIds);

    /**
     * Apply changes to the remote server.
     */
    ClusterChangeInfo applyChanges(RepositoryConnection source, RepositoryConnection metadata, short[] resourceTypes,
                               int[] repoIds, AttributeList attrs);

    /**
     * Notify the remote server of the changes made.
     */
    void applyChangeInfo(int cid, ClusterChangeInfo changeInfo);

    ChangeToken getChangeToken();

    List<MessageEntry> merge(int targetId);


    //------------------------------------------------
    // Calls from remote server
    //------------------------------------------------

    /** Throws an Exception if this node does not have the same cluster definition as the one specified. */
    void checkValidCluster();
    /** Whether this server is operational, and can accept requests. */
    boolean isOperational();
    /** Verify if the specified credential matches the remote server definition. */
    boolean verifyCredential(String hostName, int port, String subjectDN, String issuerDN, String cacheName);

    /**
     * Set the cluster name of the local server's cluster definition.
     */
    void setClusterName(String displayName);
    /**
     * Returned as a long with no unit stated in this interface.
     */
    long getRetentionPeriod();


    //------------------------------------------------
    // Transactions
    //------------------------------------------------

    /** Prepare to commit. */
    void prepareCommit(boolean isPrepare);

    /**
     * Prepare for the transaction.
     */
    void prepare(Callable<Void> resource, Repository.ConfigurableSafeCallable<Exception, Void> callback, short[] resourceTypes,
                 int[] repoIds, RepositoryConnection source, RepositoryConnection metadata, AttributeList attributes);

    /** Commit done. */
    void commitDone();

    /**
     * Whether to disconnect from all other servers.
     * @param disconnect true to disconnect, false to enable connect mode again.
     * @param reason disconnect reason
     */
    void setNoConnect(boolean disconnect, String reason);


    //------------------------------------------------
    // Other
    //------------------------------------------------

    int getGlobalCid();

    void enableSingleNodeArchive();


    /**
     * Lock resources and users are identified by int IDs; the resource type is passed as a string.
     */
    LockStateUpdate updateLock(int resourceId, int userId, boolean isCheckout, String resourceType);

    /**
     * Add a cluster lifecycle listener for notifications from this cluster node.
     *
     * @param listener the cluster lifecycle listener to add
     */
    void addClusterLifecycleListener(ClusterLifecycleListener listener);

    /**
     * Remove a cluster lifecycle listener for notifications from this cluster node.
     *
     * @param listener the cluster lifecycle listener to remove
     */
    void removeClusterLifecycleListener(ClusterLifecycleListener listener);

    /**
     * accesses is a raw List, so its element type is not checked at compile time.
     */
    void notifySystemAccess(ClusterMember clusterMemberDef, List accesses);

}
