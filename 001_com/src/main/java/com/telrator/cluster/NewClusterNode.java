package com.telrator.cluster;

import com.telrator.cm.admin.CMSAdmin;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeList;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.api.core.Archive;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.cache.CacheManager;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.cluster.ClusterChangeInfo;
import com.telrator.server.cluster.ClusterDefinition;
import com.telrator.server.cluster.ClusterException;
import com.telrator.server.cluster.ClusterLifecycleListener;
import com.telrator.server.cluster.ClusterLifecycleListener.ClusterLifecycleEvent;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.cluster.ClusterMemberState;
import com.telrator.server.cluster.ClusterResources;
import com.telrator.server.cluster.ClusterStatusEvent;
import com.telrator.server.cluster.ClusterStatusListener;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.cluster.internal.loadbalancer.LoadBalancer;
import com.telrator.server.dbchannel.ChannelManager;
import com.telrator.server.dbchannel.ServerChannelConnection;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.ClusterMember;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.LockStateUpdate;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.User;
import com.telrator.server.repository.internal.RepositoryImpl;
import com.telrator.server.security.AuthenticationManager;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.services.AuthenticationLockoutService;
import com.telrator.server.trigger.TriggerManager;

import cs.jdbc.driver.protocol.ChannelConnection;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The server node of a cluster. The nodes talk over the JDBC channel: a node asks another with a
 * "cluster.&lt;operation&gt;" command, which the other runs as an IncomingClusterCommand and answers
 * with "nc.reply" (the results as fields) or "nc.error" (the error's code and arguments); the
 * answer reaches this node's message receiver as a Message. Repository changes go to the other
 * members as cluster change archives, each under the change token that the commit took (the node
 * hears of commits as a change listener of the repository, and of two-phase commits in prepare); a node
 * that was away is brought up to date with a resync archive of what changed since its last token.
 * The primary, that runs caches and timers and holds the lock that commits take across the
 * cluster, is the reachable member with the lowest server ID.
 */
public class NewClusterNode implements ServerNode, RepositoryChangeListener
{
	private static final Logger logger = Logger.getLogger(NewClusterNode.class);

	private static final String SYSTEM_NAME = "/server/config/cluster/systemName";
	private static final String DISPLAY_NAME = "/server/config/cluster/displayName";

	/** Changes of the last day stay readable, so that a node away that long is resynchronised from them. */
	private static final long RETENTION_PERIOD = 24L * 60 * 60 * 1000;

	private final ModuleManager moduleManager;
	private final Object stateLock;

	private volatile ClusterDefinition clusterDefinition;
	private int serverId;
	private String serverName;
	private String displayName;
	private String hostName;
	private int port;
	private String subjectDN;
	private String issuerDN;

	private volatile boolean operational = true;
	private volatile boolean noConnect;
	private volatile boolean singleNodeArchive;
	private volatile boolean heartbeat;

	/** The other members by server ID. */
	private final Map<Integer, Peer> peers = new ConcurrentHashMap<Integer, Peer>();
	/** The requests of this node that wait for their answer, by request ID. */
	private final Map<String, CompletableFuture<Object[]>> pending = new ConcurrentHashMap<String, CompletableFuture<Object[]>>();
	private final AtomicLong requestIds = new AtomicLong();

	/** The lock that commits take across the cluster, held on the primary. */
	private final Semaphore globalLock = new Semaphore(1);
	/** Where this node's commit took the global lock: the primary, or null for here. */
	private Peer lockedAt;

	private final List<EventListener> eventListeners = new CopyOnWriteArrayList<EventListener>();
	private final List<ClusterLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<ClusterLifecycleListener>();

	/** Another member: the connection this node asks it over and what this node knows of its state. */
	private static class Peer
	{
		ClusterMember member;
		ServerChannelConnection connection;
		boolean up = true;
		Date connectTime;
		Date lastContact;
		int numConnects;
		String message;

		Peer(ClusterMember member)
		{
			this.member = member;
		}
	}

	/**
	 * A message of the JDBC channel's "nc." commands, its name without the prefix: the answers to
	 * this node's requests.
	 */
	public static class Message
	{
		final String name;
		final String requestId;
		final Object[] fields;

		public Message(String name, String sessionId, String requestId, Object[] fields)
		{
			this.name = name;
			this.requestId = requestId;
			this.fields = fields;
		}
	}

	NewClusterNode(ModuleManager moduleManager, Object stateLock)
	{
		this.moduleManager = moduleManager;
		this.stateLock = stateLock;
		int basePort = NewConfig.getInteger("/server/webservices/communications/http/port");
		hostName = NewConfig.getString("/server/config/info/hostName");
		port = ClusterManager.getClusterPort(basePort);
		// the name that tells this server from the others (BasicServicesModule sets it)
		serverName = NewConfig.getString("/server/config/info/serverId");
		displayName = NewConfig.getString("/server/config/info/displayName");
		if (displayName == null || displayName.length() == 0)
			displayName = serverName;
		subjectDN = NewConfig.getString("/server/communications/subjectDN");
		issuerDN = NewConfig.getString("/server/communications/issuerDN");
	}

	/** Reads the cluster this server belongs to, if any, from the repository and the settings, and listens to its commits. */
	void load()
	{
		repository().registerChangeListener(this, Repository.ALL_EVENTS, "Cluster", new TypeSubtypePair((short) 32000, (short) 32100));
		List members = repository().getClusterMembers();
		if (members.isEmpty())
			return;
		ClusterDefinition def = new ClusterDefinition(NewConfig.getString(SYSTEM_NAME), NewConfig.getString(DISPLAY_NAME), members);
		ClusterMember self = def.getMember(serverName);
		if (self == null)
			throw new ClusterException(ClusterResources.CODE_FAILED_LOAD_CLUSTER_CONFIG, "server " + serverName + " is not a member");
		serverId = self.getServerId();
		setDefinition(def);
	}

	/** Connects to the cluster at the start, behind the cluster licence check, and catches up with it. */
	void start()
	{
		if (clusterDefinition == null)
			return;
		checkLicense();
		startHeartbeat();
		Peer source = resyncSource();
		if (source != null)
			resync(source);
	}

	void stop()
	{
		heartbeat = false;
		for (Peer p : peers.values())
			disconnect(p, "server stopped");
	}

	//------------------------------------------------
	// Cluster management
	//------------------------------------------------

	@Override
	public void createCluster(String displayName)
	{
		checkLicense();
		create(displayName);
	}

	private void create(String clusterName)
	{
		synchronized (stateLock)
		{
			if (clusterDefinition != null)
				throw new ClusterException(ClusterResources.CODE_IN_CLUSTER, clusterDefinition.getDisplayName());
			CMSAdmin.getInstance().getClusterMonitor().preCreate();
			serverId = 1;
			List<ClusterMember> members = new ArrayList<ClusterMember>();
			members.add(localMember());
			setDefinition(new ClusterDefinition(UUID.randomUUID().toString(), clusterName, members));
			save();
			// the cluster's first change token, on a commit of its own for the resyncs to start from
			ChangeToken token = new ChangeToken(serverId, repository().getCurrentGlobalCid() + 1);
			RepositoryConnection c = repositoryManager().getReadWriteConnection();
			c.setBypassClusterCheck(true);
			c.setChangeToken(token);
			c.close(true);
			repository().setChangeToken(token, true);
			fire(ClusterLifecycleEvent.CLUSTER_CREATED, localMember());
			cacheStateChange(0);
			startHeartbeat();
		}
	}

	@Override
	public void joinCluster(String serverHost, int serverPort, String userName, String password, String domainName)
	{
		checkLicense();
		join(serverHost, serverPort, userName, password, domainName);
	}

	private void join(String serverHost, int serverPort, String userName, String password, String domainName)
	{
		synchronized (stateLock)
		{
			if (clusterDefinition != null)
				throw new ClusterException(ClusterResources.CODE_IN_CLUSTER, clusterDefinition.getDisplayName());
			CMSAdmin.getInstance().getClusterMonitor().preJoin();
			ServerChannelConnection connection = open(serverHost, ClusterManager.getClusterPort(serverPort));
			operational = false;
			try
			{
				List<Object> fields = new ArrayList<Object>(Arrays.asList(domainName, userName, password));
				fields.addAll(Arrays.asList(localMember().toSerializedForm()));
				serverId = (Integer) call(connection, "join", fields.toArray())[0];
				// the whole repository of the cluster, and with it the cluster's definition
				resync(connection, null);
				fire(ClusterLifecycleEvent.NODE_JOINED, localMember());
				cacheStateChange(1);
				startHeartbeat();
				CMSAdmin.getInstance().getClusterMonitor().postJoin();
			}
			finally
			{
				operational = true;
				connection.registerForClose(null);
			}
		}
	}

	/** On the node asked to join: the new member is added and told its server ID. */
	private Object[] addMember(Object[] fields)
	{
		String domain = (String) fields[0];
		String user = (String) fields[1];
		String password = (String) fields[2];
		ClusterMember joining = ClusterMember.fromSerializedForm(Arrays.copyOfRange(fields, 3, 10));
		authenticate(domain, user, password);
		synchronized (stateLock)
		{
			ClusterDefinition def = clusterDefinition;
			if (def == null)
				throw new ClusterException(ClusterResources.CODE_REMOTE_NODE_NOT_IN_CLUSTER);
			int id = 0;
			for (ClusterMember m : def.getClusterMembers())
			{
				if (m.getDisplayName().equals(joining.getDisplayName()) && !m.getServerName().equals(joining.getServerName()))
					throw new ClusterException(ClusterResources.CODE_DUPLICATE_DISPLAY_NAME, joining.getDisplayName());
				id = Math.max(id, m.getServerId() + 1);
			}
			// a member that joins again keeps its ID, and hears of the definition in its resync
			ClusterMember old = def.getMember(joining.getServerName());
			if (old != null)
			{
				id = old.getServerId();
				Peer rejoining = peers.remove(id);
				if (rejoining != null)
					disconnect(rejoining, null);
			}
			ClusterMember member = new ClusterMember(joining.getHostName(), joining.getJdbcPort(), joining.getDisplayName(),
				id, joining.getSubjectDN(), joining.getIssuerDN(), joining.getServerName());
			fire(ClusterLifecycleEvent.ADDING_NODE, member);
			ClusterDefinition next = without(def, id);
			next.addClusterMember(member);
			broadcast("define", next.toSerializedForm());
			define(next);
			return new Object[] { member.getServerId() };
		}
	}

	private void authenticate(String domain, String user, String password)
	{
		RepositoryConnection c = repositoryManager().getReadOnlyConnection();
		try
		{
			User u = AuthenticationManager.Provider.getInstance().authenticate(c, user, domain, password);
			// the right that joining a cluster asks of the local user (ServerApi.joinCluster)
			if (!AuthorizationManager.Provider.getInstance().hasEffectiveRight(c, u, 169))
				throw new ClusterException(ClusterResources.CODE_AUTHENTICATION_FAILED);
		}
		catch (ClusterException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ClusterException(e, ClusterResources.CODE_AUTHENTICATION_FAILED);
		}
		finally
		{
			c.close(false);
		}
	}

	/**
	 * Removes the member at the host and base port (those getClusterConfig reports) from the cluster:
	 * every member, the one removed too, gets the new definition, and a member not in it leaves.
	 */
	@Override
	public void removeFromCluster(String server, int serverPort)
	{
		synchronized (stateLock)
		{
			ClusterDefinition def = requireDefinition();
			CMSAdmin.getInstance().getClusterMonitor().preRemove();
			ClusterMember target = null;
			for (ClusterMember m : def.getClusterMembers())
				if (ClusterManager.getBasePort(m.getJdbcPort()) == serverPort && sameHost(m.getHostName(), server))
					target = m;
			if (target == null)
				throw new ClusterException(ClusterResources.CODE_MEMBER_NOT_FOUND);
			fire(ClusterLifecycleEvent.REMOVING_NODE, target);
			ClusterDefinition next = without(def, target.getServerId());
			broadcast("define", next.toSerializedForm());
			define(next);
		}
	}

	/**
	 * A copy of the definition without the member of the server ID (removeClusterMember finds the
	 * member by equals, which members without certificate names never are).
	 */
	private static ClusterDefinition without(ClusterDefinition def, int serverId)
	{
		List<ClusterMember> members = new ArrayList<ClusterMember>();
		for (ClusterMember m : def.getClusterMembers())
			if (m.getServerId() != serverId)
				members.add(m.clone());
		return new ClusterDefinition(def.getSystemName(), def.getDisplayName(), members);
	}

	private static boolean sameHost(String a, String b)
	{
		if (a.equalsIgnoreCase(b))
			return true;
		try
		{
			return InetAddress.getByName(a).equals(InetAddress.getByName(b));
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Connects again and catches up with the cluster (the repair of a node). */
	@Override
	public void bounce()
	{
		requireDefinition();
		setNoConnect(false, null);
		for (Peer p : peers.values())
		{
			try
			{
				call(p, "ping");
			}
			catch (ClusterException e)
			{
				// marked down by call
			}
		}
		Peer source = resyncSource();
		if (source != null)
			resync(source);
	}

	/**
	 * Takes a definition the cluster sent: the members are stored and the peers follow them; a
	 * server not in it leaves the cluster.
	 */
	private void define(ClusterDefinition def)
	{
		synchronized (stateLock)
		{
			ClusterMember self = def.getMember(serverName);
			if (self == null)
			{
				leave();
				return;
			}
			serverId = self.getServerId();
			Map<Integer, Peer> before = new HashMap<Integer, Peer>(peers);
			setDefinition(def);
			save();
			for (Peer p : peers.values())
				if (!before.containsKey(p.member.getServerId()))
					fire(ClusterLifecycleEvent.NODE_ADDED, p.member);
			for (Peer p : before.values())
				if (!peers.containsKey(p.member.getServerId()))
				{
					fire(ClusterLifecycleEvent.NODE_REMOVED, p.member);
					CacheManager.Provider.getInstance().handleClusterNodeRemoval(p.member.getServerName());
				}
		}
	}

	private void leave()
	{
		ClusterMember self = localMember();
		for (Peer p : peers.values())
			disconnect(p, null);
		peers.clear();
		clusterDefinition = null;
		heartbeat = false;
		repository().clearClusterMembers();
		setSetting(SYSTEM_NAME, null);
		setSetting(DISPLAY_NAME, null);
		fire(ClusterLifecycleEvent.NODE_LEFT, self);
		cacheStateChange(2);
	}

	private void setDefinition(ClusterDefinition def)
	{
		for (ClusterMember m : def.getClusterMembers())
		{
			if (m.getServerId() == serverId)
				continue;
			Peer p = peers.get(m.getServerId());
			if (p == null)
				peers.put(m.getServerId(), new Peer(m));
			else
				p.member = m;
		}
		for (Iterator<Peer> it = peers.values().iterator(); it.hasNext();)
		{
			Peer p = it.next();
			if (def.getMember(p.member.getServerId()) == null)
			{
				disconnect(p, null);
				it.remove();
			}
		}
		clusterDefinition = def;
	}

	/** The definition is kept in the repository (its members) and the settings (its names). */
	private void save()
	{
		ClusterDefinition def = clusterDefinition;
		Repository repository = repository();
		repository.clearClusterMembers();
		for (ClusterMember m : def.getClusterMembers())
			repository.addClusterMember(m);
		setSetting(SYSTEM_NAME, def.getSystemName());
		setSetting(DISPLAY_NAME, def.getDisplayName());
	}

	@Override
	public void setClusterName(String displayName)
	{
		synchronized (stateLock)
		{
			ClusterDefinition next = requireDefinition().clone();
			next.setDisplayName(displayName);
			broadcast("define", next.toSerializedForm());
			define(next);
		}
	}

	/** Sets this server's display name (ServerApi's server name), which is unique in the cluster. */
	@Override
	public void setServerName(String alternateName)
	{
		setDisplayName(alternateName);
	}

	@Override
	public void setDisplayName(String displayName)
	{
		synchronized (stateLock)
		{
			ClusterDefinition def = clusterDefinition;
			if (def != null)
				for (ClusterMember m : def.getClusterMembers())
					if (m.getServerId() != serverId && displayName.equals(m.getDisplayName()))
						throw new ClusterException(ClusterResources.CODE_DUPLICATE_DISPLAY_NAME, displayName);
			this.displayName = displayName;
			setSetting("/server/config/info/displayName", displayName);
			if (def != null)
			{
				ClusterDefinition next = def.clone();
				next.getMember(serverId).setDisplayName(displayName);
				broadcast("define", next.toSerializedForm());
				define(next);
			}
		}
	}

	@Override
	public ClusterDefinition getClusterDefinition()
	{
		return clusterDefinition;
	}

	/** Takes the definition that a resync archive's cluster file fills in (ArchiveClusterCoder). */
	@Override
	public void setNewClusterDefinition(ClusterDefinition clusterDefinition)
	{
		this.clusterDefinition = clusterDefinition;
	}

	private ClusterDefinition requireDefinition()
	{
		ClusterDefinition def = clusterDefinition;
		if (def == null)
			throw new ClusterException(ClusterResources.CODE_NOT_IN_CLUSTER);
		return def;
	}

	private ClusterMember localMember()
	{
		return new ClusterMember(hostName, port, displayName, serverId, subjectDN, issuerDN, serverName);
	}

	/** The cluster licence gates creating, joining and serving the cluster; refused, it stops them. */
	private static void checkLicense()
	{
		try
		{
			((LicenseManager) LicenseManager.Provider.getInstance()).checkClusterLicense();
		}
		catch (Exception e)
		{
			throw new ClusterException(e, ClusterResources.CODE_INVALID_CLUSTER_LICENSE);
		}
	}

	@Override
	public void checkValidCluster()
	{
		if (clusterDefinition != null)
			checkLicense();
	}

	//------------------------------------------------
	// Primary
	//------------------------------------------------

	private int primaryId()
	{
		int id = serverId;
		for (Peer p : peers.values())
			if (p.up && p.member.getServerId() < id)
				id = p.member.getServerId();
		return id;
	}

	@Override
	public boolean isPrimary()
	{
		return clusterDefinition == null || primaryId() == serverId;
	}

	/** The member to catch up from: the primary, or the first reachable member when this is the primary. */
	private Peer resyncSource()
	{
		Peer source = null;
		for (Peer p : peers.values())
			if (p.up && (source == null || p.member.getServerId() < source.member.getServerId()))
				source = p;
		return source;
	}

	private void startHeartbeat()
	{
		if (heartbeat)
			return;
		heartbeat = true;
		ThreadPool.runNormalPriorityJob(new CompositeRunnable("Cluster-Heartbeat", -1973)
		{
			@Override
			public void run()
			{
				while (heartbeat)
				{
					try
					{
						Thread.sleep(NewConfig.getInteger("/server/config/cluster/heartbeatInterval") * 1000L);
					}
					catch (InterruptedException e)
					{
						return;
					}
					if (heartbeat && !noConnect)
						beat();
				}
			}
		});
	}

	/** Asks each member whether it is there; a primary that comes back brings this node up to date. */
	private void beat()
	{
		for (Peer p : peers.values())
		{
			boolean wasUp = p.up;
			try
			{
				call(p, "ping");
				if (!wasUp && primaryId() == p.member.getServerId())
					resync(p);
			}
			catch (ClusterException e)
			{
				if (logger.isDebug())
					logger.debug("Cluster member " + p.member.getServerName() + " did not answer: " + e.getMessage());
			}
		}
	}

	//------------------------------------------------
	// Transactions
	//------------------------------------------------

	@Override
	public void prepareCommit(boolean isPrepare)
	{
		if (!isPrepare)
			return;
		if (noConnect)
			throw new ClusterException(ClusterResources.CODE_DISCONNECTED, getServerName());
		Peer primary = peers.get(primaryId());
		if (primary != null)
		{
			try
			{
				call(primary, "lock");
				lockedAt = primary;
				return;
			}
			catch (ClusterException e)
			{
				if (peers.get(primaryId()) != null)
					throw e;
				// the primary is gone: this node is the primary now
			}
		}
		lockHere();
		lockedAt = null;
	}

	private void lockHere()
	{
		try
		{
			if (!globalLock.tryAcquire(getRequestTimeout(), TimeUnit.SECONDS))
				throw new ClusterException(ClusterResources.CODE_REQUEST_TIMED_OUT, getRequestTimeout());
		}
		catch (InterruptedException e)
		{
			throw new ClusterException(e, ClusterResources.CODE_REQUEST_CANCELLED);
		}
	}

	@Override
	public void commitDone()
	{
		Peer at = lockedAt;
		lockedAt = null;
		if (at == null)
			globalLock.release();
		else
			try
			{
				call(at, "unlock");
			}
			catch (ClusterException e)
			{
				logger.log("Cannot release the cluster lock on " + at.member.getServerName(), e);
			}
	}

	/**
	 * The commit's own work runs, and then its change goes to the other members (a change archive
	 * that cannot be built aborts the commit); the change token becomes this node's last.
	 */
	@Override
	public void prepare(Callable<Void> resource, Repository.ConfigurableSafeCallable<Exception, Void> callback, short[] resourceTypes,
	                    int[] repoIds, RepositoryConnection source, RepositoryConnection metadata, AttributeList attributes)
	{
		ClusterChangeInfo info;
		try
		{
			resource.call();
			info = applyChanges(source, metadata, resourceTypes, repoIds, attributes);
		}
		catch (Exception e)
		{
			callback.configure(e);
			callback.call();
			return;
		}
		repository().setChangeToken(info.getChangeToken(), true);
	}

	/**
	 * A commit on this node (those of the cluster itself bypass the listeners): its change goes to
	 * the other members and its change token becomes this node's last.
	 */
	@Override
	public void changeEvent(short[] events, int[] resources, RepositoryConnection before, RepositoryConnection after,
	                        AttributeList arguments)
	{
		if (clusterDefinition == null || after.getChangeToken() == null)
			return;
		repository().setChangeToken(applyChanges(before, after, events, resources, arguments).getChangeToken(), true);
	}

	/** Sends the change of a commit on this node to the reachable members, under the commit's change token. */
	@Override
	public ClusterChangeInfo applyChanges(RepositoryConnection source, RepositoryConnection metadata, short[] resourceTypes,
	                                      int[] repoIds, AttributeList attrs)
	{
		// the token RepositoryImpl tagged the commit with: on the connection after it, or (two-phase) the next
		ChangeToken token = metadata.getChangeToken() != null ? metadata.getChangeToken()
			: new ChangeToken(serverId, repository().getCurrentGlobalCid() + 1);
		if (singleNodeArchive)
		{
			singleNodeArchive = false;
			return new ClusterChangeInfo(token);
		}
		byte[] car;
		try
		{
			car = Archive.buildClusterChangeArchive(source, metadata, resourceTypes, repoIds, attrs, null);
		}
		catch (Exception e)
		{
			throw new ClusterException(e, ClusterResources.CODE_FAILED_TO_SAVE, e.toString());
		}
		for (Peer p : peers.values())
		{
			if (!p.up)
				continue;
			try
			{
				call(p, "apply", token.getValue(), car, Boolean.FALSE);
			}
			catch (ClusterException e)
			{
				// it is out of step now, and catches up when it connects again
				logger.log("Cluster member " + p.member.getServerName() + " did not take change " + token + ": " + e.getMessage());
			}
		}
		return new ClusterChangeInfo(token, car, null, null, false);
	}

	/** Applies a change or resync archive that another member sent, as the administrator, and takes its change token. */
	@Override
	public void applyChangeInfo(int cid, ClusterChangeInfo changeInfo)
	{
		ChangeToken token = changeInfo.getChangeToken();
		IdentityService identities = IdentityService.Provider.getInstance();
		SecurityContext priorContext = identities.beginContext(-1973);
		RepositoryConnection c = repositoryManager().getReadWriteConnection();
		try
		{
			c.setBypassClusterCheck(true);
			c.setChangeToken(token);
			// a full resync lists what exists and replaces it: there is no conflict to report
			List messages = Archive.applyClusterArchive(c, changeInfo.getReceivedArchive(), token.getValue(),
				!changeInfo.isFullSync(), changeInfo.isFullSync());
			if (logger.isDebug())
				logger.debug("Cluster change " + token + " applied with the messages " + messages);
			c.close(true);
		}
		catch (Exception e)
		{
			throw new ClusterException(e, ClusterResources.CODE_FAILED_TO_UPDATE_REPOSITORY);
		}
		finally
		{
			if (!c.isClosed())
				c.close(false);
			identities.setContext(priorContext);
		}
		repository().setChangeToken(token, true);
	}

	/** Catches up with the member: what changed there since this node's last change token, or all of it. */
	private void resync(Peer source)
	{
		ChangeToken last = repository().getLastChangeToken();
		operational = false;
		try
		{
			resync(connect(source), last == null ? null : last.getValue());
		}
		catch (IOException e)
		{
			markDown(source, e.toString());
			throw new ClusterException(e, ClusterResources.CODE_FAILED_TO_SYNCHRONIZE, getServerName(), source.member.getServerName());
		}
		finally
		{
			operational = true;
		}
	}

	private void resync(ServerChannelConnection connection, Long lastToken)
	{
		Object[] r = call(connection, "resync", lastToken);
		ChangeToken token = new ChangeToken((Long) r[0]);
		applyChangeInfo(token.getCid(), new ClusterChangeInfo(token, null, (byte[]) r[1], null, (Boolean) r[2]));
		// the archive's cluster file set the definition
		define(clusterDefinition);
	}

	/**
	 * On the member asked to resync: what changed since the change token, or, for an unknown or no
	 * token, every resource and member.
	 */
	private Object[] resyncArchive(Long from) throws Exception
	{
		Repository repository = repository();
		ChangeToken last = repository.getLastChangeToken();
		int low = from == null ? -1 : repository.getChangeTokenCid(new ChangeToken(from));
		RepositoryConnection after = repository.getConnection(true);
		RepositoryConnection before = after;
		try
		{
			List resources = null;
			List members = null;
			if (low >= 0)
			{
				try
				{
					before = repository.getConnection(true, low);
					resources = repository.getUpdatedResources(low, after.getCid());
					members = repository.getUpdatedMembers(low, after.getCid());
				}
				catch (CompositeRuntimeException e)
				{
					// that change is no longer in the repository's history
					if (before != after)
						before.close(false);
					before = after;
					resources = null;
				}
			}
			if (resources == null)
			{
				resources = new ArrayList<Integer>();
				members = new ArrayList<Integer>();
				addAll((Metadata) after.getResource(Path.ROOT, (short) 1), resources);
				for (Object d : after.getDomains())
				{
					resources.add(((Domain) d).getId());
					for (Object m : ((Domain) d).getMembers())
						members.add(((com.telrator.server.repository.Member) m).getId());
				}
			}
			byte[] car = Archive.buildClusterResyncArchive(before, after, resources, members, null, clusterDefinition);
			return new Object[] { last.getValue(), car, before == after };
		}
		finally
		{
			if (before != after)
				before.close(false);
			after.close(false);
		}
	}

	private static void addAll(Metadata resource, List<Integer> ids)
	{
		ids.add(resource.getId());
		for (Object child : resource.getChildren())
			addAll((Metadata) child, ids);
	}

	@Override
	public ChangeToken getChangeToken()
	{
		return repository().getLastChangeToken();
	}

	@Override
	public int getGlobalCid()
	{
		return repository().getCurrentGlobalCid();
	}

	@Override
	public long getRetentionPeriod()
	{
		return clusterDefinition == null ? 0 : RETENTION_PERIOD;
	}

	/** The next change is applied here alone, not sent to the other members. */
	@Override
	public void enableSingleNodeArchive()
	{
		singleNodeArchive = true;
	}

	@Override
	public List<MessageEntry> merge(int targetId)
	{
		throw new ClusterException(ClusterResources.CODE_CANNOT_MERGE);
	}

	/** Locks or unlocks here and on the reachable members, which find the resource and user by path and name. */
	@Override
	public LockStateUpdate updateLock(int resourceId, int userId, boolean isCheckout, String resourceType)
	{
		LockStateUpdate update = repository().updateLockInCluster(resourceId, userId, isCheckout, resourceType);
		update.setChangeToken(new ChangeToken(serverId, repository().getCurrentGlobalCid()));
		broadcast("updatelock", update.encode());
		return update;
	}

	//------------------------------------------------
	// Calls to remote servers
	//------------------------------------------------

	@Override
	public void notifyCacheStatusChange(Map<String, String> cacheControl)
	{
		broadcast("cache", pairs(cacheControl, 0));
	}

	@Override
	public Collection<Integer> canCacheClearData(Map<String, String> attrs, Collection<Integer> cacheIds)
	{
		List<Integer> result = new ArrayList<Integer>(cacheIds);
		Object[] request = pairs(attrs, cacheIds.size());
		int i = request.length - cacheIds.size();
		for (Integer id : cacheIds)
			request[i++] = id;
		for (Peer p : peers.values())
		{
			if (!p.up)
				continue;
			try
			{
				result.retainAll(Arrays.asList(call(p, "canclear", request)));
			}
			catch (ClusterException e)
			{
				logger.log("Cluster member " + p.member.getServerName() + " did not answer whether cache data can be cleared: " + e.getMessage());
			}
		}
		return result;
	}

	/** Only the primary runs cluster timers (TimerCondition): it approves the run for itself. */
	@Override
	public Map<String, String> getTriggerEventHandler(Map<String, String> triggerEvent)
	{
		triggerEvent.put("status", "APPROVED");
		TriggerManager.ClusterKludge.notifyClusterEventStatus(triggerEvent);
		return triggerEvent;
	}

	@Override
	public void notifyTriggerEventStatus(Map<String, String> triggerEvent)
	{
		broadcast("trigger", pairs(triggerEvent, 0));
	}

	/** The payload is a statistics archive (Archive.buildStatisticsArchive). */
	@Override
	public void notifyStatisticsUpdate(byte[] payload)
	{
		broadcast("statistics", payload);
	}

	/** The access records, {domain, user, time, type} each, go to the member, or to all when it is null. */
	@Override
	public void notifySystemAccess(ClusterMember clusterMemberDef, List accesses)
	{
		List<Object> fields = new ArrayList<Object>();
		for (Object record : accesses)
			fields.addAll(Arrays.asList((Object[]) record));
		if (clusterMemberDef == null)
			broadcast("access", fields.toArray());
		else
		{
			Peer p = peers.get(clusterMemberDef.getServerId());
			if (p != null)
				call(p, "access", fields.toArray());
		}
	}

	/** Sends to every reachable member; one that fails is logged and passed over. */
	private void broadcast(String operation, Object... fields)
	{
		if (clusterDefinition == null)
			return;
		for (Peer p : peers.values())
		{
			if (!p.up && !"define".equals(operation))
				continue;
			try
			{
				call(p, operation, fields);
			}
			catch (ClusterException e)
			{
				logger.log("Cluster member " + p.member.getServerName() + " did not take \"" + operation + "\": " + e.getMessage());
			}
		}
	}

	private static Object[] pairs(Map<String, String> map, int more)
	{
		Object[] fields = new Object[1 + 2 * map.size() + more];
		int i = 0;
		fields[i++] = map.size();
		for (Map.Entry<String, String> e : map.entrySet())
		{
			fields[i++] = e.getKey();
			fields[i++] = e.getValue();
		}
		return fields;
	}

	private static Map<String, String> map(Object[] fields)
	{
		Map<String, String> map = new HashMap<String, String>();
		int n = (Integer) fields[0];
		for (int i = 0; i < n; i++)
			map.put((String) fields[1 + 2 * i], (String) fields[2 + 2 * i]);
		return map;
	}

	//------------------------------------------------
	// Calls from remote servers (IncomingClusterCommand)
	//------------------------------------------------

	/** Runs another member's request; the results are the answer's fields. */
	Object[] handle(String operation, int sender, Object[] fields) throws Exception
	{
		Peer from = peers.get(sender);
		if (noConnect)
			throw new ClusterException(ClusterResources.CODE_DISCONNECTED, getServerName());
		if (from != null)
			markUp(from);
		switch (operation)
		{
			case "ping":
				return new Object[] { serverId };
			case "join":
				return addMember(fields);
			case "resync":
				return resyncArchive((Long) fields[0]);
			case "apply":
				ChangeToken token = new ChangeToken((Long) fields[0]);
				applyChangeInfo(token.getCid(), new ClusterChangeInfo(token, null, (byte[]) fields[1], null, (Boolean) fields[2]));
				break;
			case "define":
				define(ClusterDefinition.fromSerializedForm(fields));
				break;
			case "lock":
				lockHere();
				break;
			case "unlock":
				globalLock.release();
				break;
			case "updatelock":
				((RepositoryImpl) repository()).updateLock(Arrays.asList(fields));
				break;
			case "cache":
				CacheManager.ClusterSupport.notifyClusterStatusChange(map(fields));
				break;
			case "canclear":
				int n = 1 + 2 * (Integer) fields[0];
				return CacheManager.ClusterSupport.canClusterClearData(map(fields),
					new ArrayList<Object>(Arrays.asList(fields).subList(n, fields.length))).toArray();
			case "trigger":
				TriggerManager.ClusterKludge.notifyClusterEventStatus(map(fields));
				break;
			case "statistics":
				RepositoryConnection c = repositoryManager().getReadWriteConnection();
				try
				{
					c.setBypassClusterCheck(true);
					Archive.applyStatisticsArchive(c, (byte[]) fields[0]);
					c.close(true);
				}
				finally
				{
					if (!c.isClosed())
						c.close(false);
				}
				break;
			case "access":
				for (int i = 0; i + 3 < fields.length; i += 4)
					AuthenticationLockoutService.receiveBroadcastStatusMessage((String) fields[i], (String) fields[i + 1],
						(Long) fields[i + 2], (String) fields[i + 3]);
				break;
			default:
				throw new ClusterException(ClusterResources.CODE_INVALID_RESPONSE, operation, getServerName());
		}
		return new Object[0];
	}

	//------------------------------------------------
	// The JDBC channel
	//------------------------------------------------

	/** The receiver of the "nc." messages (ServerChannelConnection): this node. */
	public Object getMessageReceiver()
	{
		return this;
	}

	/** An answer to a request of this node: its results, or the error it met. */
	public void receive(Message message, ChannelConnection connection)
	{
		CompletableFuture<Object[]> answer = pending.remove(message.requestId);
		if (answer == null)
		{
			logger.warn("Cluster answer " + message.name + " to request " + message.requestId + " that no longer waits");
			return;
		}
		if ("error".equals(message.name))
		{
			Object[] args = Arrays.copyOfRange(message.fields, 1, message.fields.length);
			answer.completeExceptionally(new ClusterException(null, (Integer) message.fields[0], args));
		}
		else
			answer.complete(message.fields);
	}

	/** The fields of the error answer: its code and arguments. */
	static Object[] errorFields(Throwable t)
	{
		if (t instanceof ClusterException)
		{
			Object[] args = ((ClusterException) t).getArgs();
			Object[] fields = new Object[1 + (args == null ? 0 : args.length)];
			fields[0] = ((ClusterException) t).getCode();
			for (int i = 1; i < fields.length; i++)
				fields[i] = String.valueOf(args[i - 1]);
			return fields;
		}
		return new Object[] { ClusterResources.CODE_REMOTE_SERVER_ERROR, t.getClass().getName(), String.valueOf(t.getMessage()) };
	}

	/** Writes a message: its command, the sending server and request, and the fields. */
	static void send(ServerChannelConnection connection, String command, String sessionId, String requestId, Object[] fields)
		throws IOException
	{
		synchronized (connection.getWriteLock())
		{
			WireEncoder encoder = connection.getEncoder();
			encoder.writeHeader(command, sessionId, requestId);
			for (Object field : fields)
				encoder.writeObject(field);
			encoder.sendCommand();
		}
	}

	/** Asks the member and waits for its answer; its state follows whether it answered. */
	private Object[] call(Peer p, String operation, Object... fields)
	{
		try
		{
			Object[] answer = call(connect(p), operation, fields);
			markUp(p);
			return answer;
		}
		catch (IOException e)
		{
			markDown(p, e.toString());
			throw new ClusterException(e, ClusterResources.CODE_IO_EXCEPTION, p.member.getServerName());
		}
		catch (ClusterException e)
		{
			if (e.getCode() == ClusterResources.CODE_REQUEST_TIMED_OUT || e.getCode() == ClusterResources.CODE_DISCONNECTED
			    || e.getCode() == ClusterResources.CODE_FAILED_TO_CONNECT)
				markDown(p, e.getMessage());
			throw e;
		}
	}

	private Object[] call(ServerChannelConnection connection, String operation, Object... fields)
	{
		String requestId = Long.toString(requestIds.incrementAndGet());
		CompletableFuture<Object[]> answer = new CompletableFuture<Object[]>();
		pending.put(requestId, answer);
		boolean late = false;
		try
		{
			send(connection, "cluster." + operation, Integer.toString(serverId), requestId, fields);
			return answer.get(getRequestTimeout(), TimeUnit.SECONDS);
		}
		catch (IOException e)
		{
			throw new ClusterException(e, ClusterResources.CODE_IO_EXCEPTION, connection.getHost() + ":" + connection.getPort());
		}
		catch (TimeoutException e)
		{
			if ("lock".equals(operation))
			{
				// a lock the primary takes after this wait ends is given back
				late = true;
				// receive() completes the answer on the channel's select thread, which must not block on
				// the connection's write lock; the unlock is sent from a pool thread
				answer.thenAcceptAsync(r -> releaseLate(connection));
			}
			throw new ClusterException(e, ClusterResources.CODE_REQUEST_TIMED_OUT, getRequestTimeout());
		}
		catch (ExecutionException e)
		{
			throw (ClusterException) e.getCause();
		}
		catch (InterruptedException e)
		{
			throw new ClusterException(e, ClusterResources.CODE_REQUEST_CANCELLED);
		}
		finally
		{
			if (!late)
				pending.remove(requestId);
		}
	}

	/** Gives back the global lock that the member took for a request that no longer waits. */
	private void releaseLate(ServerChannelConnection connection)
	{
		String requestId = Long.toString(requestIds.incrementAndGet());
		pending.put(requestId, new CompletableFuture<Object[]>());
		try
		{
			send(connection, "cluster.unlock", Integer.toString(serverId), requestId, new Object[0]);
		}
		catch (IOException e)
		{
			pending.remove(requestId);
			logger.log("Cannot release the cluster lock on " + connection.getHost() + ":" + connection.getPort(), e);
		}
	}

	private ServerChannelConnection connect(Peer p) throws IOException
	{
		synchronized (p)
		{
			if (p.connection == null || !p.connection.isConnected())
			{
				p.connection = open(p.member.getHostName(), p.member.getJdbcPort());
				p.connectTime = new Date();
				p.numConnects++;
			}
			return p.connection;
		}
	}

	private ServerChannelConnection open(String host, int clusterPort)
	{
		try
		{
			return ChannelManager.Provider.getInstance().openChannel(host, clusterPort, getConnectionTimeout());
		}
		catch (IOException e)
		{
			throw new ClusterException(e, ClusterResources.CODE_FAILED_TO_CONNECT);
		}
	}

	private void disconnect(Peer p, String reason)
	{
		synchronized (p)
		{
			if (p.connection != null)
				p.connection.registerForClose(null);
			p.connection = null;
		}
		if (reason != null)
			markDown(p, reason);
	}

	private void markUp(Peer p)
	{
		p.lastContact = new Date();
		p.message = null;
		if (!p.up)
		{
			p.up = true;
			fireStatus();
		}
	}

	private void markDown(Peer p, String reason)
	{
		p.message = reason;
		if (p.up)
		{
			p.up = false;
			fireStatus();
		}
	}

	/** While disconnected, this node neither asks the other members nor answers them. */
	@Override
	public void setNoConnect(boolean disconnect, String reason)
	{
		noConnect = disconnect;
		if (disconnect)
			for (Peer p : peers.values())
				disconnect(p, reason == null ? "disconnected" : reason);
	}

	//------------------------------------------------
	// Listeners
	//------------------------------------------------

	@Override
	public void addEventListener(EventListener listener)
	{
		eventListeners.add(listener);
	}

	@Override
	public void removeEventListener(EventListener listener)
	{
		eventListeners.remove(listener);
	}

	private void fireStatus()
	{
		for (EventListener l : eventListeners)
			if (l instanceof ClusterStatusListener)
				((ClusterStatusListener) l).clusterStatusEventOccurred(new ClusterStatusEvent(this));
	}

	@Override
	public void addClusterLifecycleListener(ClusterLifecycleListener listener)
	{
		lifecycleListeners.add(listener);
	}

	@Override
	public void removeClusterLifecycleListener(ClusterLifecycleListener listener)
	{
		lifecycleListeners.remove(listener);
	}

	private void fire(ClusterLifecycleEvent event, ClusterMember member)
	{
		for (ClusterLifecycleListener l : lifecycleListeners)
		{
			if (!l.getFilter().contains(event))
				continue;
			try
			{
				l.handle(event, member);
			}
			catch (ClusterException e)
			{
				if (l.isValidating())
					throw e;
				logger.log(e);
			}
		}
	}

	private void cacheStateChange(int change)
	{
		try
		{
			CacheManager.Provider.getInstance().handleServerStateChange(change);
		}
		catch (RuntimeException e)
		{
			logger.log("The caches did not take the cluster change", e);
		}
	}

	//------------------------------------------------
	// State
	//------------------------------------------------

	@Override
	public boolean isOperational()
	{
		return operational && !noConnect;
	}

	@Override
	public List<ClusterMemberState> getMemberStates()
	{
		List<ClusterMemberState> states = new ArrayList<ClusterMemberState>();
		if (clusterDefinition == null)
			return states;
		int primary = primaryId();
		ClusterMemberState self = new ClusterMemberState(localMember(), primary == serverId);
		self.setStatus(isOperational() ? "ACTIVE" : "DISCONNECTED");
		states.add(self);
		for (Peer p : peers.values())
		{
			ClusterMemberState s = new ClusterMemberState(p.member, primary == p.member.getServerId());
			s.setStatus(p.up ? "ACTIVE" : "DISCONNECTED");
			s.setConnectTime(p.connectTime);
			s.setLastContactTime(p.lastContact);
			s.setNumConnects(p.numConnects);
			s.setMessage(p.message);
			states.add(s);
		}
		return states;
	}

	/** "host:port" of the JDBC port of each member, null outside a cluster. */
	@Override
	public List getClusterServerList(boolean includeThis)
	{
		ClusterDefinition def = clusterDefinition;
		if (def == null)
			return null;
		List<String> servers = new ArrayList<String>();
		for (ClusterMember m : def.getClusterMembers())
			if (includeThis || m.getServerId() != serverId)
				servers.add(m.getHostName() + ":" + ClusterManager.getJdbcPort(m.getJdbcPort()));
		return servers;
	}

	@Override
	public List getClusterServerList()
	{
		return getClusterServerList(true);
	}

	/** Whether a member of the cluster is at the host and port with the certificate names. */
	@Override
	public boolean verifyCredential(String hostName, int port, String subjectDN, String issuerDN, String cacheName)
	{
		ClusterDefinition def = clusterDefinition;
		if (def != null)
			for (ClusterMember m : def.getClusterMembers())
				if (m.getJdbcPort() == port && sameHost(m.getHostName(), hostName)
				    && m.dnEquals(new ClusterMember(hostName, port, null, 0, subjectDN, issuerDN, null)))
					return true;
		return false;
	}

	@Override
	public LoadBalancer getInternalLoadBalancer()
	{
		return null;
	}

	private static void setSetting(String path, String value)
	{
		Attribute attr = new Attribute(NewConfig.getAttribute(path));
		attr.setValue(value);
		NewConfig.setAttribute(attr, null, true);
	}

	private static RepositoryManager repositoryManager()
	{
		return RepositoryManager.Provider.getInstance();
	}

	private static Repository repository()
	{
		return repositoryManager().getRepository();
	}

	//------------------------------------------------
	// Parameters
	//------------------------------------------------

	@Override
	public String getServerName()
	{
		return serverName;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public String getSubjectDN()
	{
		return subjectDN;
	}

	@Override
	public void setSubjectDN(String subjectDN)
	{
		this.subjectDN = subjectDN;
	}

	@Override
	public String getIssuerDN()
	{
		return issuerDN;
	}

	@Override
	public void setIssuerDN(String issuerDN)
	{
		this.issuerDN = issuerDN;
	}

	@Override
	public String getHostName()
	{
		return hostName;
	}

	@Override
	public void setHostName(String name)
	{
		hostName = name;
	}

	@Override
	public int getPort()
	{
		return port;
	}

	@Override
	public void setPort(int port)
	{
		this.port = port;
	}

	/** Seconds. */
	@Override
	public int getRequestTimeout()
	{
		return NewConfig.getInteger("/server/config/cluster/replicationTimeout");
	}

	/** Seconds: a member that does not connect within a heartbeat is taken as away. */
	@Override
	public int getConnectionTimeout()
	{
		return NewConfig.getInteger("/server/config/cluster/heartbeatInterval");
	}

	@Override
	public int getServerId()
	{
		return serverId;
	}

	@Override
	public void setServerId(int serverId)
	{
		this.serverId = serverId;
	}

	@Override
	public ModuleManager getModuleManager()
	{
		return moduleManager;
	}
}
