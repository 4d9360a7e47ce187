package com.telrator.server.cluster;

import com.telrator.common.CompositeResourceBundle;
import com.telrator.common.ResourceBundleParams;

/**
 * Resource strings for the cluster package.
 */
public class ClusterResources extends CompositeResourceBundle
{
    /*
     * -------------
     * RESOURCE KEYS
     * -------------
     */

    public static final String DOMAIN = "cluster";

    
    /**
     * Built once when the class loads, from this class's name, its class loader and DOMAIN
     * ("cluster"). Renaming or moving the class changes the name used for lookup.
     */
    private static final ResourceBundleParams bundleParams =
            new ResourceBundleParams(ClusterResources.class.getName(), ClusterResources.class.getClassLoader(), DOMAIN);

    
    /**
     * No subject DN or issuer DN is configured for this server.
     */
    public static final int CODE_NO_DN_CONFIGURED = 2900001;

    /**
     * No server ID is found for this server.
     */
    public static final int CODE_SERVER_ID_NOT_FOUND = 2900002;

    /**
     * Failed to connect to the remote host.
     */
    public static final int CODE_FAILED_TO_CONNECT = 2900003;

    /**
     * Failed to initialize with the remote host.
     */
    public static final int CODE_FAILED_TO_INITIALIZE = 2900004;

    /**
     * Server is already in a cluster.
     */
    public static final int CODE_IN_CLUSTER = 2900005;

    /**
     * Failed to join the cluster.
     */
    public static final int CODE_FAILED_TO_JOIN = 2900006;

    /**
     * Failed to update the repository.
     */
    public static final int CODE_FAILED_TO_UPDATE_REPOSITORY = 2900007;

    /**
     * Received invalid response from remote server {0} {1}.
     */
    public static final int CODE_INVALID_RESPONSE = 2900008;

    /**
     * I/O exception with remote server {0}.
     */
    public static final int CODE_IO_EXCEPTION = 2900009;

    /**
     * No cluster display name is found for this server.
     */
    public static final int CODE_CLUSTER_DISPLAY_NAME_NOT_FOUND = 2900010;

    /**
     * Server is not in a cluster.
     */
    public static final int CODE_NOT_IN_CLUSTER = 2900011;

    /**
     * Another server in the cluster is already using the server's display name; 0=display name.
     */
    public static final int CODE_DUPLICATE_DISPLAY_NAME = 2900012;

    /**
     * Authentication failed on the remote host.
     */
    public static final int CODE_AUTHENTICATION_FAILED = 2900013;

    /**
     * No update is necessary.
     */
    public static final int CODE_UP_TO_DATE = 2900014;

    /**
     * Operation cannot be performed on this node; 0=timekeeperID.
     */
    public static final int CODE_NOT_TIMEKEEPER = 2900015;

    /**
     * The specified cluster member is not found.
     */
    public static final int CODE_MEMBER_NOT_FOUND = 2900016;

    /**
     * Request timed out waiting for a reply; 0=number of seconds.
     */
    public static final int CODE_REQUEST_TIMED_OUT = 2900017;

    /** Server node {0}:{1} is not yet active and aware of the cluster arbiter. */
    public static final int CODE_NOT_ARBITER_AWARE = 2900018;

    /** An internal error has occurred {0} */
    public static final int CODE_INTERNAL_ERROR = 2900019;

    /** Remote call against server {0} failed with cause {1}. */
    public static final int CODE_REMOTE_REQUEST_FAILED = 2900020;

    /**
     * Failed to get synchronized with the latest changes.
     */
    public static final int CODE_NOT_UP_TO_DATE = 2900021;
    
    /**
     * The remote node is not a connected member.
     */
    public static final int CODE_NOT_CONNECTED_MEMBER = 2900022;

    /**
     * SSL authentication failed.
     */
    public static final int CODE_SSL_AUTHENTICATION_FAILED = 2900023;

    /**
     * No valid cluster license was found.
     */
    public static final int CODE_INVALID_CLUSTER_LICENSE = 2900024;

    /**
     * The license type is incompatible with the remote server's license type.
     */
    public static final int CODE_INCOMPATIBLE_CLUSTER_LICENSE = 2900025;

    /**
     * The remote node is not in a cluster.
     */
    public static final int CODE_REMOTE_NODE_NOT_IN_CLUSTER = 2900026;

    /**
     * The cluster module did not complete local initialization.
     */
    public static final int CODE_NO_INIT_LOCAL = 2900027;

    /**
     * The metadata is inconsistent with the rest of the cluster.
     */
    public static final int CODE_INCONSISTENT_METADATA = 2900028;

    /**
     * Server {0} failed to get synchronized with a reconnected server {1}.
     */
    public static final int CODE_FAILED_TO_SYNCHRONIZE = 2900029;
    
    /**
     * No valid timekeeper can be assigned.
     */
    public static final int CODE_NO_VALID_TIMEKEEPER = 2900030;

    /**
     * No metadata conflicts on this server to be merged.
     */
    public static final int CODE_NO_CONFLICT_TO_MERGE = 2900031;

    /**
     * Merge repair cannot be performed.  A full repair is required.
     */
    public static final int CODE_CANNOT_MERGE = 2900032;

    /**
     * Merge repair completed successfully.
     */
    public static final int CODE_MERGE_COMPLETED = 2900033;

    /**
     * Node has been evicted.
     */
    public static final int CODE_WAS_EVICTED = 2900034;

    /**
     * The remote server encountered error {0}, {1}.
     */
    public static final int CODE_REMOTE_SERVER_ERROR = 2900035;

    /**
     * Received a message with missing arguments.
     */
    public static final int CODE_MISSING_ARGUMENT = 2900036;

    /**
     * The specified remote server is at the same address as the local server.
     */
    public static final int CODE_INVALID_SERVER = 2900037;

    /**
     * The subject DN or issuer DN does not match with the expected one.
     */
    public static final int CODE_UNMATCHED_DNS = 2900038;

    /**
     * The remote server {0} is disconnected.
     */
    public static final int CODE_DISCONNECTED = 2900039;

    /**
     * Failed to load cluster configuration from the repository: {0}.
     */
    public static final int CODE_FAILED_LOAD_CLUSTER_CONFIG = 2900040;

    /** Request is cancelled. */
    public static final int CODE_REQUEST_CANCELLED = 2900041;

    /** The server is currently in the process of becoming a timekeeper. */
    public static final int CODE_CHANGING_TO_TK = 2900042;

    /** The server was shunned. */
    public static final int CODE_SHUNNED = 2900043;

    /** Cluster operation not allowed while CMS is started. */
    public static final int CODE_CLUSTER_OPERATION_NOT_ALLOWED_WHILE_CMS_IS_STARTED = 2900044;

    /** Health Monitor {0} is unable to verify health of rest of the cluster. */
    public static final int CODE_CLUSTER_HEALTHMONITOR_UNABLE_TO_VERIFY_HEALTH = 2900045;

    /** Health Monitor cannot start as ping thread from last time has not exited yet. */
    public static final int CODE_CLUSTER_HEALTHMONITOR_CANNOTSTART = 2900046;

    /*
     * -----------------------
     * Common repository codes
     * -----------------------
     */

    /**
     * The changes cannot be saved due to an error; 0=the reason.
     */
    public static final int CODE_FAILED_TO_SAVE = 1900100;

    /**
     * The server is not in operational state; 0=current state.
     */
    public static final int CODE_NOT_OPERATIONAL = 1900101;


    /**
     * The server timed out after waiting for {0} seconds for the cluster to be back to operational state.  
     * It is currently in the state: {1}.
     */
    public static final int CODE_TIMED_OUT_OPERATIONAL = 1900102;

    /**
     * Resource {0} in the lock request does not exist.
     */
    public static final int CODE_RESOURCE_NOT_EXIST = 1900103;

    /**
     * User {0} in the lock request does not exist.
     */
    public static final int CODE_USER_NOT_EXIST = 1900104;

    /**
     * Lock request failed; 0=reason.
     */
    public static final int CODE_LOCK_REQUEST_FAILED = 1900105;

    /**
     * The server timed out after waiting for {0} seconds for cluster timekeeper switch.
     */
    public static final int CODE_TIMED_OUT_ONHOLD = 1900106;

    /**
     * Unable to process metadata changes while the server is in the process of becoming timekeeper.  
     * The server is currently in the state: {0}.
     */
    public static final int CODE_TIMEKEEPER_SWITCH = 1900107;


    /*
     * -------------
     * BUNDLE ACCESS
     * -------------
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[][] getContents()
    {
        // Returns the shared static table itself, not a copy. A caller that edits it changes the
        // messages for every later lookup.
        return contents;
    }

    /**
     * Get this resource bundle's params (used for lookup).
     *
     * @return the params
     */
    public static ResourceBundleParams getBundleParams()
    {
        // Always the same instance that was created when the class loaded.
        return bundleParams;
    }

    public static CompositeResourceBundle getBundle() {
        // Asks bundleParams for the bundle on every call, passing null as the argument; nothing is
        // cached here.
        return bundleParams.getBundle(null);
    }

    static final Object[][] contents = {
        {Integer.toString(CODE_NO_DN_CONFIGURED), "No subject DN or issuer DN configured for this server."},
        {Integer.toString(CODE_SERVER_ID_NOT_FOUND), "No server ID found for this server."},
        {Integer.toString(CODE_FAILED_TO_CONNECT), "Failed to connect to the remote host."},
        {Integer.toString(CODE_FAILED_TO_INITIALIZE), "Failed to initialize with the remote host."},
        {Integer.toString(CODE_IN_CLUSTER),  "Server is already part of cluster {0}."},
        {Integer.toString(CODE_FAILED_TO_JOIN), "Failed to join the cluster."},
        {Integer.toString(CODE_FAILED_TO_UPDATE_REPOSITORY), "Failed to update repository."},
        {Integer.toString(CODE_INVALID_RESPONSE), "Received invalid response from remote server {0} {1}."},
        {Integer.toString(CODE_IO_EXCEPTION), "Caught I/O Exception with server {0}."},
        {Integer.toString(CODE_CLUSTER_DISPLAY_NAME_NOT_FOUND), "No cluster display name found for this server."},
        {Integer.toString(CODE_NOT_IN_CLUSTER), "Server is not in a cluster."},
        {Integer.toString(CODE_DUPLICATE_DISPLAY_NAME), "The server's name {0} is already in use by another server in the cluster."},
        {Integer.toString(CODE_AUTHENTICATION_FAILED), "Authentication failed on the remote host."},
        {Integer.toString(CODE_UP_TO_DATE), "No update is necessary."},
        {Integer.toString(CODE_NOT_TIMEKEEPER), "Operation cannot be performed on this node.  Timekeeper server ID is {0}."},
        {Integer.toString(CODE_MEMBER_NOT_FOUND), "The specified cluster member is not found."},
        {Integer.toString(CODE_REQUEST_TIMED_OUT), "Request timed out after waiting {0} seconds."},
        {Integer.toString(CODE_NOT_ARBITER_AWARE), "Server node {0}:{1} is not yet active and aware of the cluster arbiter."},
        {Integer.toString(CODE_NOT_OPERATIONAL), "The server is not in operational state.  It is currently {0}."},
        {Integer.toString(CODE_INTERNAL_ERROR), "An internal error has occurred: {0}."},
        {Integer.toString(CODE_REMOTE_REQUEST_FAILED), "Remote call against server {0} failed with exception: {1}."},
        {Integer.toString(CODE_FAILED_TO_SAVE), "The changes cannot be saved due to error {0}."},
        {Integer.toString(CODE_NOT_UP_TO_DATE), "Failed to get synchronized with latest changes."},
        {Integer.toString(CODE_NOT_CONNECTED_MEMBER), "The remote node is not a connected member."},
        {Integer.toString(CODE_SSL_AUTHENTICATION_FAILED), "SSL authentication failed."},
        {Integer.toString(CODE_INVALID_CLUSTER_LICENSE), "No valid cluster license was found."},
        {Integer.toString(CODE_INCOMPATIBLE_CLUSTER_LICENSE), "The license type is incompatible with the remote server's license type."},
        {Integer.toString(CODE_REMOTE_NODE_NOT_IN_CLUSTER), "The remote node is not in a cluster."},
        {Integer.toString(CODE_NO_INIT_LOCAL), "The cluster module did not complete local initialization."},
        {Integer.toString(CODE_INCONSISTENT_METADATA), "The metadata is inconsistent with the rest of the cluster."},
        {Integer.toString(CODE_FAILED_TO_SYNCHRONIZE), "Server {0} failed to get synchronized with a reconnected server {1}."},
        {Integer.toString(CODE_NO_VALID_TIMEKEEPER), "No valid timekeeper can be assigned."},
        {Integer.toString(CODE_NO_CONFLICT_TO_MERGE), "No metadata conflicts on this server to be merged."},
        {Integer.toString(CODE_CANNOT_MERGE), "Merge repair cannot be performed.  A full repair is required."},
        {Integer.toString(CODE_MERGE_COMPLETED), "Merge repair completed succesfully."},
        {Integer.toString(CODE_WAS_EVICTED), "Node has been evicted."},
        {Integer.toString(CODE_TIMED_OUT_OPERATIONAL), "The server timed out after waiting for {0} seconds for the cluster to be back to operational state.  It is currently in the state: {1}."},
        {Integer.toString(CODE_REMOTE_SERVER_ERROR), "The remote server encountered error {0}, {1}."},
        {Integer.toString(CODE_MISSING_ARGUMENT), "Received a message with missing arguments from {0}."},
        {Integer.toString(CODE_INVALID_SERVER), "The specified remote server is at the same address as the local server."},
        {Integer.toString(CODE_UNMATCHED_DNS), "The server's subject DN or issuer DN does not match with the expected one."},
        {Integer.toString(CODE_DISCONNECTED), "The remote server {0} is disconnected."},
        {Integer.toString(CODE_FAILED_LOAD_CLUSTER_CONFIG), "Failed to load cluster configuration from the repository: {0}."},
        {Integer.toString(CODE_REQUEST_CANCELLED), "Request is cancelled."},

        {Integer.toString(CODE_RESOURCE_NOT_EXIST), "Resource {0} in the lock request does not exist."},
        {Integer.toString(CODE_USER_NOT_EXIST), "User {0} in the lock request does not exist."},
        {Integer.toString(CODE_LOCK_REQUEST_FAILED), "Lock request failed: {0}"},
        {Integer.toString(CODE_TIMED_OUT_ONHOLD), "The server timed out after waiting for {0} seconds for cluster timekeeper switch."},
        {Integer.toString(CODE_TIMEKEEPER_SWITCH), "Unable to process metadata changes while the server is in the process of becoming timekeeper.  The server is currently in the state: {0}."},
        {Integer.toString(CODE_CHANGING_TO_TK), "The server is in the process of becoming a timekeeper."},
        {Integer.toString(CODE_SHUNNED), "The server was shunned."},
        {Integer.toString(CODE_CLUSTER_OPERATION_NOT_ALLOWED_WHILE_CMS_IS_STARTED), "This cluster operation is not allowed while change management service (CMS) is started."},
        {Integer.toString(CODE_CLUSTER_HEALTHMONITOR_UNABLE_TO_VERIFY_HEALTH), "Health Monitor for node {0} is unable to verify health of rest of the members in the cluster."},
        {Integer.toString(CODE_CLUSTER_HEALTHMONITOR_CANNOTSTART), "Health Monitor for node {0} cannot start as ping thread from last time has not exited yet."},
    };
}
