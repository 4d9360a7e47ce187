/*
 * Builds and applies zip archives of server state for exports, full backups, cluster replication,
 * metadata copies and statistics transfers. Each archive holds a "contents.xml" header that lists
 * which named entries it carries (settings, users, metadata, schedules, binary, adapter, resource
 * locks, bundle, cluster). On export, cleanUpSettings fills those lists into the settings map,
 * createHeaderFile snapshots them, and the create methods write each entry, mostly through the
 * Archive*Coder classes. On import, the header is parsed, and each apply step rescans the whole
 * byte array for its listed entry names, hands the positioned stream to a coder and collects
 * WMessage results. Thread-local flags mark which kind of apply is running on the current thread.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesTask;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.ws.IWsDataSource;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.cdms.webapi.support.WResourceEntry;
import com.telrator.common.StringUtil;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.archive.ArchiveHeaderCoder;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.model.RebindConvertor;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.RelationshipType;
import com.telrator.common.security.EncryptionManager;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.services.security.SecurityContext;
import com.telrator.common.repository.ResourceType;
import com.telrator.server.cache.CacheManager;
import com.telrator.server.cache.CacheSql;
import com.telrator.server.cluster.ClusterDefinition;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.license.CompositeLicenseException;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Member;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.User;
import com.telrator.server.repository.internal.IdCidPair;
import com.telrator.server.request.HookManager;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.permissions.ArchivePermissions;
import com.telrator.server.security.permissions.RowBasedSecurityPermission;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.deployment.SoaProject;
import com.telrator.server.soa.deployment.store.BundleStoreManager;
import com.telrator.server.vcs.ResourceFileExporter;
import com.telrator.server.vcs.primitives.ResourceFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Every member is static, so all shared state lives in the static fields below; implementing
 * ArchiveConstants lets SUPPORTED_VERSIONS be used unqualified in the version check.
 */
public class Archive implements ArchiveConstants
{
	static Logger logger = Logger.getLogger(Archive.class.getName());

	/**
	 * Passed as both change-token arguments of applyUsersFile and applyMetadataFile by every
	 * import path here except applyClusterArchive, which passes its caller's token as the first
	 * one and this null value as the second.
	 */
	public static final Long IGNORE_CHANGE_TOKEN = null;
	public static final Long USE_CHANGE_TOKEN = new Long(0);

	/**
	 * The header lists are built from these names, while several create methods write literal
	 * entry names such as "metadata.xml" and "binary.xml"; the two must stay equal, or an import
	 * scanning for the listed name skips the written entry.
	 */
	static final String SETTINGS_FILE = "settings.xml"; 
	static final String CLUSTER_FILE = "cluster.xml"; 
	static final String USERS_FILE = "users.xml";
	static final String METADATA_FILE = "metadata.xml";
	static final String SCHEDULE_FILE = "schedules.xml";
	static final String BINARY_FILE = "binary.xml";
	static final String ADAPTER_FILE = "adapter.xml";
	static final String RESOURCE_LOCKS_FILE = "resourcelocks.xml";
	static final String BUNDLE_FILE = "bundle.xml";

    /**
     * Setting keys here are the same ones the include helpers at the end of the class read; the
     * map is built once when the class loads.
     */
    static final Map ARCHIVE_COPY_OPTIONS = new HashMap();
    static
    {
        ARCHIVE_COPY_OPTIONS.put("includeSecurity", Boolean.TRUE);
        ARCHIVE_COPY_OPTIONS.put("changeOwner", Boolean.TRUE);
        ARCHIVE_COPY_OPTIONS.put("noCaching", Boolean.FALSE);
        ARCHIVE_COPY_OPTIONS.put("includePhysicalSourceInfo", Boolean.TRUE);
        ARCHIVE_COPY_OPTIONS.put("includeCustomJars", Boolean.FALSE);
        ARCHIVE_COPY_OPTIONS.put("includeStatistics", Boolean.TRUE);
    }

    /**
     * Shared by every permission and privilege check in the class, so all of them consult the same
     * authorization provider instance.
     */
    static AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

    /**
     * Each flag is set to TRUE for the duration of its apply method and cleared in that method's
     * finally block, so the userIsApplying helpers answer only for the current thread; removing
     * the value and setting it to null both make get() return null, which reads as false.
     */
    private static ThreadLocal<Boolean> APPLYING_BACKUP_ARCHIVE = new ThreadLocal<Boolean>();
    private static ThreadLocal<Boolean> APPLYING_IMPORT_ARCHIVE = new ThreadLocal<Boolean>();
    
	/**
	 * Fails with an ApiException when the header names a license lock that the license manager
	 * rejects; otherwise the result is true only when the header's archiveVersion string equals
	 * one of SUPPORTED_VERSIONS exactly, so a missing version yields false.
	 */
	public static boolean isSupportedArchiveVersion(ModuleManager mgr, Map header) throws CompositeLicenseException
	{
		String licenseLock = (String) header.get("licenseLock");
		
		if (licenseLock != null)
		{
			LicenseManager lm = (LicenseManager) LicenseManager.Provider.getInstance();
			String licenseLockVersion = (String) header.get("licenseLockVersion");
			if (!lm.isValid(licenseLock, licenseLockVersion))
			{
				throw new ApiException("NotAllowed", 9902077);
			}			
		}
		
		// The version is compared as a string, so a header value such as "5" matches only the
		// entry "5", not "5.0".
		String fileVersion = (String) header.get("archiveVersion");

		String[] supportedVersions = SUPPORTED_VERSIONS;

		for (int i = 0; i < supportedVersions.length; i++)
		{
			if (supportedVersions[i].equals(fileVersion))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks every zip entry and decodes only "contents.xml"; the decoder reads from the stream
	 * positioned at that entry, and if the name appears more than once the later decode overwrites
	 * the earlier one.
	 */
	public static Map parseHeaderFile(byte[] data) throws Exception
	{
		Map header = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ZipInputStream zis = new ZipInputStream(bis);

		for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
		{
			String name = entry.getName();

			// TODO: make contents file name constant
			if (name.equals("contents.xml"))
			{
				header = ArchiveHeaderCoder.decodeHeader(zis);
			}
		}
		zis.close();

		// An archive without a header entry is rejected outright, which is how callers such as
		// applyClusterArchive and applyStatisticsArchive refuse non-archive data.
		if (header == null)
		{
			throw new ApiException("NotAllowed", 9902078);
		}

		return header;
	}

	/**
	 * Convenience overload that always includes the cluster definition when the server node has
	 * one.
	 */
	public static byte[] buildBackupArchive(Map settings, WResourceEntry[] entries) throws Exception
	{
		return buildBackupArchive(settings, entries, true);
	}

	/**
	 * Writes a BACKUP archive of the chosen resources, or of the whole tree when entries is null.
	 * Entries are written in a fixed order: header, settings, cluster, users, metadata, adapter,
	 * binary, normal files, bundle, discovery files and resource locks. The metadata step must
	 * precede the adapter, binary and normal-file steps because it fills the collections those
	 * steps consume.
	 */
	public static byte[] buildBackupArchive(Map settings, WResourceEntry[] entries, boolean includeClusterDefinition) throws Exception
	{
		// A backup is of the whole server: settings without resources back up the root and all below it.
		if (entries == null)
			entries = new WResourceEntry[] { new WResourceEntry(-1, "/", true) };
        // Timestamps stay 0 until each stage starts, and the finally block turns the differences
        // between them into per-stage profile times.
        long exportStart = System.currentTimeMillis();
        long startResourceList = 0, startHeaders = 0, startSettings = 0, startUsers = 0, startMetadata = 0, startBinary = 0, endBinary = 0;
        // Backups run with archive security enforcement switched off; buildExportArchive switches
        // it on instead.
        ArchiveSecurity.setEnforcement(false);

        RepositoryConnection repoConn = null;

		try
		{
    		repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
    		// The permission check uses a read-only connection that the finally block closes, so a
    		// refused caller fails before any zip bytes are produced.
    		azm.verifyPermission(repoConn, ArchivePermissions.BuildBackupArchive);
    
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		ZipOutputStream zos = new ZipOutputStream(bos);
    
            startResourceList = System.currentTimeMillis();
    		// Yields the deduplicated set of IdCidPair values for every resource the caller may
    		// read under the given entries; the entries array is sorted in place first.
    		Collection col = buildResourceList(repoConn, entries);
		
    		// collection of binaries selected from XML file
            Collection jarIds = new ArrayList();
            Collection offlineIds = new ArrayList();
	
            // jarIds, offlineIds, adapters and files start empty and are filled during
            // createMetadataFile, then read by createAdapterFile, createBinaryFile and
            // createNormalFiles.
            Collection<Adapter> adapters = new ArrayList<Adapter>();
    		Collection<String> files = new ArrayList<String>();
    
            ModuleManager mm = repoConn.getModuleManager();
            ServerNode node = mm.getClusterManager().getServerNode();
            ClusterDefinition def = null;
    		
    		// The cluster definition is taken only when this server has a node object and the
    		// caller asked for it; def stays null otherwise and no cluster entry or clusterFiles
    		// list is written.
    		if (node != null && includeClusterDefinition)
    		{
    			def = node.getClusterDefinition();
    		}
    
            Collection<String> discoveryIndexes = null;
    		LicenseManager lm = (LicenseManager)LicenseManager.Provider.getInstance();
    		// With a valid discovery license, relationships between collected resources are always
    		// added to the backup set, while index directories are gathered only when
    		// includeDiscoveryIndexAndRelationships is TRUE.
    		if (lm.isDiscoveryServerValid())
    		{
    		    buildRelationshipList(repoConn, col);
    	
    		    if (includeDiscoveryIndexesAndRelationships(settings))
    			{
    		        discoveryIndexes = buildDiscoveryIndexes(repoConn, col);
    			}
    		}
    
            startHeaders = System.currentTimeMillis();
    		// Fills user, host, version and the per-entry file lists into the caller's settings
    		// map; the map is mutated, so a caller reusing it sees these keys afterwards.
    		cleanUpSettings(repoConn, settings);		
    		settings.put("archiveType", "BACKUP");
    		// cleanUpSettings always lists schedules.xml, but no schedule entry is written by this
    		// method, so the listing is dropped before the header is encoded.
    		settings.remove("scheduleFiles");
    
    		if (def != null)
    		{
    			List sfiles = new ArrayList();
    			sfiles.add(CLUSTER_FILE);
    			settings.put("clusterFiles", sfiles);
    		}
    		// Collects deployed bundle projects under the exported paths; only when any are found
    		// does the header list bundle.xml.
    		List bundleDeploies = buildBundleList(entries);
    		if (bundleDeploies.size() > 0)
    		{
    			List sfiles = new ArrayList();
    			sfiles.add(BUNDLE_FILE);
    			settings.put("bundleFiles", sfiles);
    		}
    		// The header snapshots HEADER_KEYS from settings at this moment, so every settings
    		// change that must reach the header has to happen before this call.
    		createHeaderFile(settings, zos);
    
            startSettings = System.currentTimeMillis();
    		// Passing null attributes and includeDrivers true lets the settings coder choose what
    		// to write; the entry appears only when includeSettings is TRUE.
    		createSettingsFile(repoConn, settings, null, true, zos);
    		if (def != null)
    		{
    			createClusterFile(def,zos,settings);
    		}

            startUsers = System.currentTimeMillis();
    		// Null resources and change lists make the users coder work from the settings alone;
    		// the users entry is written only if settings request users, groups or domains.
    		createUsersFile(repoConn, settings, zos, null, null, null, null, null, null, null);

            startMetadata = System.currentTimeMillis();
    		createMetadataFile(repoConn, settings, col, null, null, null, jarIds, offlineIds, adapters, files, zos);
            createAdapterFile(repoConn, settings, adapters, zos);
            startBinary = System.currentTimeMillis();
    		createBinaryFile(repoConn, settings, jarIds, offlineIds, zos);
    		// Writes the extra files that createMetadataFile named in the files collection.
    		createNormalFiles(zos, files);
    		endBinary = System.currentTimeMillis();
            createBundleFile(bundleDeploies, null, zos);

    		// Discovery data object entries are written whenever the discovery license is valid,
    		// independent of the index and relationship setting checked inside.
    		if (lm.isDiscoveryServerValid())
    		{
    			if (includeDiscoveryIndexesAndRelationships(settings))
    			{
    		        createDiscoveryIndexFiles(repoConn, discoveryIndexes, zos);
    		        createDiscoveryTaskFiles(repoConn, col, zos);
    			}
    			createDiscoveryDataObjectsFile(repoConn, zos);
    		}

    		ResourceLockFileCoder.createResourceLockFile(repoConn, settings, zos);

    		// Closing the zip stream writes the central directory; the byte array taken after it
    		// is a complete archive.
    		zos.close();
    
    		return bos.toByteArray();
		}
		finally
		{
		    // The read-only connection is closed with true on both success and failure.
		    if (repoConn != null) repoConn.close(true);
		    long end = System.currentTimeMillis();
			ServerProfile.setTime("components.archive.export", (end - exportStart));
			ServerProfile.setTime("components.archive.export.resourceList", (startHeaders - startResourceList));
			ServerProfile.setTime("components.archive.export.headers", (startSettings - startHeaders));
			ServerProfile.setTime("components.archive.export.settings", (startUsers - startSettings));
			ServerProfile.setTime("components.archive.export.users", (startMetadata - startUsers));
			ServerProfile.setTime("components.archive.export.metadata", (startBinary - startMetadata));
			ServerProfile.setTime("components.archive.export.binary", (endBinary - startBinary));
		}
	}

	private static boolean isUrlLocalhost(String urlString, Map header)
	{
		URL dsUrl = null;
		try
		{
			dsUrl = new URL(urlString);
			String dsHost = dsUrl.getHost();
			if (dsHost == null) return false;
			if ("localhost".equalsIgnoreCase(dsHost)) return true;
			
			String dsSourceServer = dsHost + ":" + dsUrl.getPort();
			if (!dsSourceServer.equals(header.get("sourceServer"))) return false;
			return true;
		}
		catch (Exception ignore)
		{
			return false;
		}		
	}

	/**
	 * Reintrospects the data sources whose ids the import collected, in a new read-write
	 * connection opened after the main import was committed. Each task failure becomes a message
	 * and the loop continues; a failure outside the loop rolls back this connection and returns a
	 * single message instead of throwing, so the committed import stands either way.
	 */
	private static List reintrospectModifiedDatasources(Session sess, Set dsReintrospectSet, Map settings, Map header)
	{
		// Returns the shared immutable empty list for a null or empty set, so callers must only
		// read the result.
		if (dsReintrospectSet == null || dsReintrospectSet.isEmpty())
	 		return Collections.EMPTY_LIST;
		
		// A missing reintrospectNone setting counts as FALSE, so by default every data source type
		// in the set is reintrospected.
		Boolean reintrospectNone = (Boolean)settings.get("reintrospectNone");
		if (reintrospectNone == null)
			reintrospectNone = Boolean.FALSE;

		RepositoryConnection repoConn = null;
		try
		{
		 	List<WMessage> messages = new ArrayList<WMessage>();

		 	repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
			repoConn.setSession(sess);
			
			long startReintrospect = System.currentTimeMillis();
			
			Iterator it = dsReintrospectSet.iterator();
			while (it.hasNext())
			{
				int id = ((Integer)it.next()).intValue();

				Resource resource = repoConn.getResource(id);
				// The data source is looked up through the manager by resource id on this same
				// connection, so its type reflects the just-committed import.
				DataSource ds = DataSourceManager.Provider.getInstance().getDataSource(resource.getId(), repoConn);
				
				// With reintrospectNone, a Wsdl source is still reintrospected when its url points
				// at localhost or at the archive's source server; it is also flagged as coming
				// from an archive before the task is built.
				if ("Wsdl".equals(ds.getType()))
				{
					// skip non-loopback WebService Data Sources:					
					if (reintrospectNone && !isUrlLocalhost((String)resource.getAttribute("url"), header))
						continue;
					
					((IWsDataSource)ds).setFromArchiveForWsDs(true);
				}
				else if ("Soap".equals(ds.getType()))
				{
					// Soap data sources are reintrospected only when generated from a WSDL.
					Boolean isWSDL2SOAP = (Boolean)resource.getAttribute("isWSDL2Soap");
					if (isWSDL2SOAP == null || isWSDL2SOAP == false)
						continue;
				}
				else if (reintrospectNone)
				{
					// Any other type is skipped only under reintrospectNone; Soap sources are
					// decided by their own attribute regardless of that setting.
					continue;
				}

				IntrospectResourcesTask task = ds.reintrospect();
				
				try
				{
					// The task runs on this method's connection so its changes commit or roll back
					// together with the impact test below.
					task.setExternalRepositoryConnection(repoConn);
					long elapsed = System.currentTimeMillis();
					task.run();
					elapsed = System.currentTimeMillis() - elapsed;
					// elapsed/1000 is integer division before Math.round, so 2,999 ms is reported
					// as 2 seconds.
					String message = ApiResources.getBundleMessage(9302085, new Object[] {resource.getPath().toString(), Long.toString(Math.round(elapsed/1000))});
	       			messages.add(new WMessage(3, 305, -1, message));
				}
				catch (Exception ex)
				{
					// The failing data source's path and full stack trace go into the message, and
					// the remaining data sources are still processed.
					String stack = StringUtil.fromThrowable(ex);
        			String message = ApiResources.getBundleMessage(9902082, new Object[] {resource.getPath(), stack});
        			messages.add(new WMessage(1, 115, -1, message));
				}
			}

			// Test the impact of the data source changes:
			ImpactApi.testImpactOfDirty(repoConn);

			// Commits the reintrospection results together with the impact test run on the same
			// connection.
			repoConn.close(true);

			if (ServerProfile.isDetailedProfilingOn())
			{
				ServerProfile.setTime("components.archive.import.validation.reintrospect", System.currentTimeMillis()-startReintrospect);
			}
			
			return messages == null ? Collections.EMPTY_LIST : messages;
		}
		catch (Exception e)
		{
			// Allow metadata to be present even though the reintrospection failed.
			if (repoConn != null && !repoConn.isClosed())
			{
			    // Only an open connection is rolled back; a connection already committed above is
			    // left alone.
			    logger.debug("Rolling back due to error");
			    repoConn.close(false);
			}
			
			List<WMessage> messages = new ArrayList<WMessage>(1);
			String message = ApiResources.getBundleMessage(9902083, new Object[] {e.getMessage()});
			messages.add(new WMessage(2, 115, -1, message));
			return messages;
		}
	}
	
	/**
	 * True only while applyBackupArchive is running on the current thread.
	 */
	public static boolean userIsApplyingBackupArchive()
	{
	    Boolean b = (Boolean)APPLYING_BACKUP_ARCHIVE.get();
	    return b != null && b.booleanValue();
	}
	
	/**
	 * Applies a BACKUP archive in one read-write transaction: settings, users, adapters and
	 * metadata first, then, unless messagesOnly, schedules, binaries, normal-file messages,
	 * resource locks, bundles, discovery data and cache tables, followed by commit and
	 * reintrospection. With messagesOnly the transaction is rolled back after the metadata step
	 * and only the collected messages are returned.
	 */
	public static List applyBackupArchive(Session sess, Map header, Map settings, ArchiveChangeInfo changeInfo, byte[] data, boolean messagesOnly) throws Exception
	{
	    try
	    {
	        APPLYING_BACKUP_ARCHIVE.set(new Boolean(true));
	        
    		// The header's archiveType must equal "BACKUP" exactly; applyImportArchive routes here
    		// only after its own case-insensitive match.
    		if (!header.get("archiveType").equals("BACKUP"))
    		{
    			// TODO: put resource keys
    			throw new ApiException("NotAllowed", 9902079);
    		}
    
    		List messages = new ArrayList();
    		List normalFilesMessages = new ArrayList();
    
            long start = System.currentTimeMillis(), commitTime = 0, cacheTime = 0, createCachingTableTime = 0;
    		// preProcess and scanAttributes run before any connection is opened, so an illegal
    		// attribute override throws before anything is written, and variable placeholders in
    		// override values are already resolved when the metadata step uses them.
    		changeInfo.preProcess();
    
    		scanAttributes(changeInfo);
    
            List<Integer> cachedResourceIds = null;
            // Cache tables are created only when noCaching and createCacheTables are both TRUE;
            // the id list is then passed to the metadata step, which collects the cached resources
            // into it.
            boolean createCachingTables = isCreateCacheTablesEnabled(settings);
    		if (createCachingTables)
    		    cachedResourceIds = new ArrayList<Integer>(10);
    		
    		RepositoryConnection repoConn = null;
    
    		try
    		{
    			repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
    			repoConn.setSession(sess);
    		
    			// The permission is checked on the import connection itself, after the session is
    			// attached.
    			azm.verifyPermission(repoConn, ArchivePermissions.ApplyBackupArchive);
    			
    			// Step 1: import settings:
    			List files = (List) header.get("settingsFiles");
    			// Each step reads its own file list from the header; a null list means the archive
    			// has no such entry and the step is skipped.
    			if (files != null)
    			{
    				messages.addAll(applySettingsFile(repoConn, settings, files, data));
    			}
    
    			// Step 2: import password-store/keystore/user files:
    			files = (List) header.get("userFiles");
    			if (files != null)
    			{
    				// Users are applied without change tokens, without deletes and without
    				// conflict errors.
    				messages.addAll(applyUsersFile(repoConn, settings, files, data, IGNORE_CHANGE_TOKEN, IGNORE_CHANGE_TOKEN, false, false));
    			}
    
    			// Step 3: import normal files.
    			if (!messagesOnly)
    			{
    				// Normal files are decoded early, but their messages are held back and
    				// appended only after the binary step; with messagesOnly they are not decoded
    				// at all.
    				normalFilesMessages.addAll(applyNormalFiles(data));
    			}
    
    			// Step 4: import adapters
    			files = (List)header.get("adapterFiles");
    			if (files != null)
    			{
    				messages.addAll(applyAdapterFile(repoConn, settings, files, data));
    			}
    
    			// Step 5: import metadata files:
    			files = (List) header.get("metadataFiles");
    			Set dsReintrospectSet = null;
    
    			if (files != null)
    			{
    				List temp;
    
    				// The set collects data source ids that the metadata step or attribute
    				// overrides change, for reintrospection after commit.
    				dsReintrospectSet = new HashSet();
    				
    				// WSD2SOAP: Scan schedules.xml for upgraded caching objects
                    Set<Path> upgradedCacheResources = null;
    
                    // WSD2SOAP: look at schedules
                    List scheduleFiles = (List)header.get("scheduleFiles");
                    // Schedule entries are read once before the metadata step to learn which
                    // cached resources they describe; if several listed entries match, the last
                    // one read wins.
                    if (scheduleFiles != null)
                    {
                        ByteArrayInputStream bis = new ByteArrayInputStream(data);
                        ZipInputStream zis = new ZipInputStream(bis);
                        
                        for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
                        {
                            String name = entry.getName();
                            if (scheduleFiles.contains(name))
                            {
                                upgradedCacheResources = ArchiveSchedulesCoder.readCaches(zis);
                            }
                        }
                    }
    
    				// For a backup, deletes and conflict errors are off and relationships are
    				// always allowed.
    				temp = applyMetadataFile(repoConn, settings, header, changeInfo, files, data, dsReintrospectSet, IGNORE_CHANGE_TOKEN, IGNORE_CHANGE_TOKEN, false, false, upgradedCacheResources, true, cachedResourceIds);
    				messages.addAll(temp);
    			}
    			
    			// Rolling back here also discards settings, users and adapters applied above,
    			// since they share this connection.
    			if (messagesOnly)
    			{
    				logger.debug("Rolling back for messages only");
    				// TODO: someday we probably want to deliver the messages to the monitoring subsystem
    				repoConn.close(false);
    			}
    			else
    			{
    				files = (List) header.get("scheduleFiles");
    				if (files != null)
    				{
    					messages.addAll(applySchedulesFile(repoConn, settings, changeInfo, files, data));
    				}
    		
    				files = (List) header.get("binaryFiles");
    				if (files != null)
    				{
    					messages.addAll(applyBinaryFile(repoConn, settings, changeInfo, files, data, header));
    				}
    
    				// The held-back normal-file messages are placed after schedule and binary
    				// messages so the returned list follows step order.
    				messages.addAll(normalFilesMessages);
    
    	            files = (List) header.get("resourceLockFiles");
    	            if (files != null)
                    {
                        ResourceLockFileCoder.applyResourceLockFile(repoConn, settings, changeInfo, data, messages);
                    }
    
            		files = (List) header.get("bundleFiles");
    				if (files != null)
    				{
    					messages.addAll(applyBundleFile(repoConn, files, data, false));
    				}
    		
    				// Indexes and tasks are decoded with a null change info, unlike the import
    				// path, which passes its own.
    				if (includeDiscoveryIndexesAndRelationships(settings))
    				{ 
    					messages.addAll(ArchiveDiscoveryIndexCoder.decodeDiscoveryIndexes(repoConn, data, null));
    					messages.addAll(ArchiveDiscoveryTaskCoder.decodeDiscoveryTasks(repoConn, data, null));
    				}
    				messages.addAll(ArchiveDiscoveryDataObjectCoder.decodeDiscoveryDataObjects(repoConn, data));

    				// create cache tables if they don't exist
    		        long startCreateCachingTables = System.currentTimeMillis();
    				// The debug listing joins resource paths with ", " and then trims the trailing
    				// separator; with an empty id list nothing is trimmed.
    				if (createCachingTables)
    				{
    				    if (logger.isDebug())
    				    {
    				        StringBuilder sb = new StringBuilder(100);
    				        sb.append("Creating caching (status/tracking/target) tables for following resources if it doesn't exist : ");
    				        for (Integer id : cachedResourceIds)
    				        {
    				            Resource r = repoConn.getResource(id);
    				            sb.append(r.getPath()).append(", ");
    				        }
    				        
    				        if (cachedResourceIds.size() > 0)
    				            sb.delete(sb.length() - 2, sb.length());
    				        logger.log(sb.toString());
    				    }
    				            
    				    // Runs on the still-open import connection, so table creation messages
    				    // come before the commit.
    				    messages.addAll(CacheSql.createCachingTables(repoConn, cachedResourceIds));
    				}
    		        createCachingTableTime = System.currentTimeMillis() - startCreateCachingTables;
    
    				logger.debug("Committing");
                    long startCommit = System.currentTimeMillis();
    				// Committing before reintrospection means a reintrospection failure cannot
    				// undo the import; it runs in its own connection.
    				repoConn.close(true);
    
    				// Allow metadata to be present even though the reintrospection failed.
    				messages.addAll(reintrospectModifiedDatasources(sess, dsReintrospectSet, settings, header));
                    // The recorded commit time also covers the reintrospection call.
                    commitTime = System.currentTimeMillis() - startCommit;
    			}
    		}
    		finally
    		{
    			// An exception leaves the connection open, so it is rolled back here and the
    			// exception still propagates, since this try has no catch.
    			if (repoConn != null && !repoConn.isClosed())
    			{
    			    if (logger.isDebug()) logger.debug("Rolling back due to error");
    			    repoConn.close(false);
    			}
    			long end = System.currentTimeMillis();
    			ServerProfile.setTime("components.archive.import", (end - start));
    			ServerProfile.setTime("components.archive.import.commit", commitTime);
    		    ServerProfile.setTime("components.archive.import.createCacheTables", (createCachingTableTime));
    			ServerProfile.setTime("components.archive.import.cacheValidate", cacheTime);
    		}
    
    		// Debug mode also prints each message to standard output, numbered from 0.
    		if (logger.isDebug())
    		{
    			logger.debug("Import complete with " + messages.size() + " messages");
                for (int i = 0; i < messages.size(); i++)
                {
                    WMessage msg = (WMessage)messages.get(i);
                    System.out.println("Message " + i + ": " + msg.getMessage());
                }
    		}
    		return messages;
	    }
	    finally
	    {
	        // Cleared even when the import throws, so the flag never leaks to the thread's next
	        // task.
	        APPLYING_BACKUP_ARCHIVE.remove();
	    }
	}

	/**
	 * Rescans the whole archive for listed adapter entries and decodes each one; every apply step
	 * here opens its own stream over the same byte array rather than sharing one pass.
	 */
	private static List applyAdapterFile(RepositoryConnection repoConn, Map settings, List files, byte[] data) throws Exception
	{
		List messages = new ArrayList();

		long startImport = System.currentTimeMillis();
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ZipInputStream zis = new ZipInputStream(bis);

		for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
		{
			String name = entry.getName();

			if (files.contains(name))
			{
				if (logger.isDebug())
				{
					logger.debug("Reading adapter file '" + name + "'");
				}
				messages.addAll(ArchiveAdapterCoder.decodeAdatper(repoConn, zis, settings));
			}
		}
		zis.close();

		long endImport = System.currentTimeMillis();
		ServerProfile.setTime("components.archive.import.adapter", (endImport - startImport));

		return messages;
	}

	/**
	 * Builds a ROOT or FRAGMENT archive of the chosen resources with archive security enforcement
	 * switched on throughout. A vcsExport setting diverts to a single-resource VCS export. Unlike
	 * a backup, the users entry is written after metadata and limited to the collected resources,
	 * and the settings entry comes last using caller-supplied server attributes.
	 */
	public static byte[] buildExportArchive(Map settings, WResourceEntry[] entries) throws Exception
	{
		ArchiveSecurity.setEnforcement(true);

		// Only the presence of the key matters; its value is never read.
		if (settings.containsKey("vcsExport"))
		{
			try
			{
				return buildVCSExportArchive(settings, entries);
			}
			finally
			{
				ArchiveSecurity.setEnforcement(false);
			}
		}
		
        long start = System.currentTimeMillis();
        RepositoryConnection repoConn = null;

		try
		{
		    repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();

    		// Both the export check and the permission check run before any entry is written;
    		// including users, groups or domains requires the stronger permission.
    		ArchiveSecurity.verifyPerformExport(repoConn);
    
    		if (includesAnyUsersGroupsOrDomains(settings))
    		{
    			azm.verifyPermission(repoConn, ArchivePermissions.ExportArchiveInclSecurity);
    		}
    		else
    		{
    			azm.verifyPermission(repoConn, ArchivePermissions.ExportArchive);
    		}
    
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		ZipOutputStream zos = new ZipOutputStream(bos);
    		Collection col = buildResourceList(repoConn, entries);
    
    		// With includeDependencies TRUE, resources the selection depends on are added to the
    		// set before anything is encoded.
    		if (includeDependencies(settings))
    		{
    			buildDependencyList(repoConn, col);
    		}
    
    		// binary resources selected by XML file
    		Collection jarIds = new ArrayList();
    		Collection offlineIds = new ArrayList();
    
    		Collection<Adapter> adapters = new ArrayList<Adapter>();
    		Collection<String> files = new ArrayList<String>();
    
    		Collection<String> discoveryIndexes = null;
    		LicenseManager lm = (LicenseManager)LicenseManager.Provider.getInstance();
    		// Unlike a backup, relationships are added only when the discovery index and
    		// relationship setting is on as well.
    		if (lm.isDiscoveryServerValid())
    		{
    			if (includeDiscoveryIndexesAndRelationships(settings))
    			{
    				buildRelationshipList(repoConn, col);
    				discoveryIndexes = buildDiscoveryIndexes(repoConn, col);
    			}
    		}
    
    		cleanUpSettings(repoConn, settings);
    		// The archive is ROOT when the collected set holds a pair whose id is 1 and FRAGMENT
    		// otherwise.
    		if (includeRelationship(1, col))
    		{
    			settings.put("archiveType", "ROOT");
    		}
    		else
    		{
    			settings.put("archiveType", "FRAGMENT");
    		}
    		// No schedules entry is written here, so the listing added by cleanUpSettings is
    		// removed before the header is encoded.
    		settings.remove("scheduleFiles");
    		List bundleDeploies = buildBundleList(entries);
    		if (bundleDeploies.size() > 0)
    		{
    			List sfiles = new ArrayList();
    			sfiles.add(BUNDLE_FILE);
    			settings.put("bundleFiles", sfiles);
    		}
    		createHeaderFile(settings, zos);
    		createMetadataFile(repoConn, settings, col, null, null, null, jarIds, offlineIds, adapters, files, zos);
    
    		createAdapterFile(repoConn, settings, adapters, zos);
    
    		createBinaryFile(repoConn, settings, jarIds, offlineIds, zos);
    		createNormalFiles(zos, files);
    
    		// Passing the collected resources lets the users coder work from what was exported.
    		createUsersFile(repoConn, settings, zos, col, null, null, null, null, null, null);
    		
            createBundleFile(bundleDeploies, null, zos);
    
    		if (lm.isDiscoveryServerValid())
    		{
    			if (includeDiscoveryIndexesAndRelationships(settings))
    			{ 
    				createDiscoveryIndexFiles(repoConn, discoveryIndexes, zos);
    				createDiscoveryTaskFiles(repoConn, col, zos);
    			}		
    			createDiscoveryDataObjectsFile(repoConn, zos);
    		}
    
    		// The attribute list comes from the caller's settings under serverAttributes and may
    		// be null.
    		AttributeList attrList = (AttributeList) settings.get("serverAttributes");
    		createSettingsFile(repoConn, settings, attrList, true, zos);
    		zos.close();
    
    		return bos.toByteArray();
		}
		finally
		{
		    if (repoConn != null) repoConn.close(true);
		    long end = System.currentTimeMillis();
			ServerProfile.setTime("components.archive.export", (end - start));
			// Enforcement is switched off again on every exit, including a failure inside the VCS
			// branch handled above.
			ArchiveSecurity.setEnforcement(false);
		}
	}
	
	/**
	 * Exports exactly one entry through ResourceFileExporter; any other count throws with the
	 * entries listed. When the entry has no exportable resource, the nearest existing ancestor is
	 * written as a single empty directory entry, and if none exists the result is an empty byte
	 * array rather than a zip.
	 */
	private static byte[] buildVCSExportArchive(Map settings, WResourceEntry[] entries) throws Exception
	{
		if (entries.length != 1)
		{
			throw new IllegalArgumentException(Arrays.asList(entries) + "");
		}

		long start = 0;
		// Start time is taken only in debug mode, because only then is the duration logged.
		if (logger.isDebug())
		{
			logger.debug("VCS exporting " + entries[0].getPath());
			start = System.currentTimeMillis();
		}

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		ZipOutputStream zos = null;
		RepositoryConnection repoConn = null;
		try
		{
		    // The read-only connection is closed with false in the finally block on every path.
		    repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
			azm.verifyPermission(repoConn, ArchivePermissions.ExportArchive);

			Resource resource = determineResourceForVCSExport(entries[0], repoConn);
			if (resource == null)
			{
				// Export the nearest existing ancestor as an empty folder entry.
				Path path = new Path(entries[0].getPath()).getParentPath();
				// Walks up one level at a time; for "/shared/a/b" with "/shared/a" present, the
				// archive gets one directory entry "shared/a/".
				while (path != null)
				{
					resource = repoConn.getResource(path, (short) 32001, 1);
					if (resource != null)
					{
						zos = new ZipOutputStream(result);
						// Making the path relative drops the leading slash, and the trailing "/"
						// marks the entry as a directory in the zip.
						path.setAbsolute(false);
						ZipEntry zipEntry = new ZipEntry(path.toString() + "/");
						zos.putNextEntry(zipEntry);
						break;
					}
					path = path.getParentPath();
				}
			}
			else
			{
				// The zip stream is created only once something will be written, and the finally
				// block closes it only if it exists.
				zos = new ZipOutputStream(result);
				ResourceFileExporter.export(resource, zos);
			}
		}
		finally
		{
			if (zos != null)
			{
				zos.close();
			}

			if (repoConn != null)
			{
			    repoConn.close(false);
			}
		}

		if (logger.isDebug())
		{
			long end = System.currentTimeMillis();
			logger.debug("VCS exporting time for: " + entries[0].getPath() + " : " + (end - start) + "ms.");
		}

		// When no ancestor was found no zip stream was ever opened, so this returns zero bytes.
		return result.toByteArray();
	}
	
	/**
	 * True only while applyImportArchive is running on the current thread, including while it
	 * delegates to applyBackupArchive.
	 */
	public static boolean userIsApplyingImportArchive()
	{
	    Boolean b = (Boolean)APPLYING_IMPORT_ARCHIVE.get();
	    return b != null && b.booleanValue();
	}
	
	/// TODO: someday we may want to substitute substation variables like the server name, ports, etc.
	public static List applyImportArchive(Session sess, Map header, Map settings, ArchiveChangeInfo changeInfo, byte[] data, boolean messagesOnly) throws Exception
	{
	    // Applies a non-backup archive in one read-write transaction, with the same step order as
	    // a backup except that deletes are allowed, relationships follow the discovery setting,
	    // normal files are applied after binaries, and resource lock files are not applied. On
	    // error the transaction is rolled back and the exception rethrown.
	    try
	    {
    	    APPLYING_IMPORT_ARCHIVE.set(new Boolean(true));

    	    // A BACKUP archive, matched case-insensitively, is handed over before any work here,
    	    // so both thread flags are set while it runs.
    	    String archiveType = (String) header.get("archiveType");
    
    		// BACKUP archives follow different logic than other archive types.
    		// TODO: Consider subclassing the algorithms.
    		if (archiveType != null && archiveType.equalsIgnoreCase("BACKUP"))
    		{
    			return applyBackupArchive(sess, header, settings, changeInfo, data, messagesOnly);
    		}
    	
    		List messages = new ArrayList();
    
            long start = System.currentTimeMillis(), commitTime = 0, cacheTime = 0, createCachingTableTime = 0;
    		// As in the backup path, attribute overrides are validated and their variables
    		// substituted before the connection opens.
    		changeInfo.preProcess();
    
    		scanAttributes(changeInfo);
    
            List<Integer> cachedResourceIds = null;
            boolean createCachingTables = isCreateCacheTablesEnabled(settings);
            if (createCachingTables)
                cachedResourceIds = new ArrayList<Integer>(10);
    
    		RepositoryConnection repoConn = null;
    
    		try
    		{
    			repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
    			repoConn.setSession(sess);
    		
    			// Permission depends on the settings: includeSecurity needs the security import
    			// right, otherwise any user, group or domain content needs the inclusive right,
    			// and plain imports need the basic right.
    			if (Archive.includeSecurity(settings))
    			{
    				azm.verifyPermission(repoConn, ArchivePermissions.ImportSecurityArchive);
    			}
    			else if (Archive.includesAnyUsersGroupsOrDomains(settings))
    			{
    				azm.verifyPermission(repoConn, ArchivePermissions.ImportArchiveInclSecurity);
    			}
    			else
    			{
    				azm.verifyPermission(repoConn, ArchivePermissions.ImportArchive);
    			}
    
    			// Step 1: import settings:
    			List files = (List) header.get("settingsFiles");
    			if (files != null)
    			{
    				messages.addAll(applySettingsFile(repoConn, settings, files, data));
    			}
    			
    			// Step 2: import password-store/keystore/user files:
    			files = (List) header.get("userFiles");
    			if (files != null)
    			{
    				messages.addAll(applyUsersFile(repoConn, settings, files, data, IGNORE_CHANGE_TOKEN, IGNORE_CHANGE_TOKEN, false, false));
    			}
    		
    			// Step 3: import adapters
    			files = (List)header.get("adapterFiles");
    			if (files != null)
    			{
    				messages.addAll(applyAdapterFile(repoConn, settings, files, data));
    			}
    
    			// Step 4: import metadata files:
    			files = (List) header.get("metadataFiles");
				// Created even when the archive has no metadata files, so reintrospection always
				// receives a non-null set here.
				Set dsReintrospectSet = new HashSet();
    			if (files != null)
    			{
        			// WSD2SOAP: Scan schedules.xml for upgraded caching objects
                    Set<Path> upgradedCacheResources = null;

                    // WSD2SOAP: look for upgraded WSD2SOAP caching objects
                    List temp = (List)header.get("scheduleFiles");
                    // The schedule entries are scanned before metadata to learn which cached
                    // resources they describe; the variable is reused afterwards for the metadata
                    // messages.
                    if (temp != null)
                    {
                        ByteArrayInputStream bis = new ByteArrayInputStream(data);
                        ZipInputStream zis = new ZipInputStream(bis);
                        
                        for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
                        {
                            String name = entry.getName();
                            if (temp.contains(name))
                            {
                                upgradedCacheResources = ArchiveSchedulesCoder.readCaches(zis);
                            }
                        }
                    }

					// Relationships are imported only when the settings ask for discovery indexes
					// and relationships.
					boolean allowRelationships = includeDiscoveryIndexesAndRelationships(settings);

    				// Deletes are allowed here, unlike backups, so resources the archive removes
    				// are removed on this server.
    				temp = applyMetadataFile(repoConn, settings, header, changeInfo, files, data, dsReintrospectSet, IGNORE_CHANGE_TOKEN, IGNORE_CHANGE_TOKEN, true, false, upgradedCacheResources, allowRelationships, cachedResourceIds);
    				messages.addAll(temp);
    			}
    		
    			// Rolling back here discards settings, users and adapters applied earlier in the
    			// same transaction.
    			if (messagesOnly)
    			{
    				logger.debug("Rolling back for messages only");
    				// TODO: someday we probably want to deliver the messages to the monitoring subsystem
    				repoConn.close(false);
    			}
    			else
    			{
    				files = (List) header.get("scheduleFiles");
    				if (files != null)
    				{
    					messages.addAll(applySchedulesFile(repoConn, settings, changeInfo, files, data));
    				}
    				
    				files = (List) header.get("binaryFiles");
    				if (files != null)
    				{
    					messages.addAll(applyBinaryFile(repoConn, settings, changeInfo, files, data, header));
    				}
    
    				// Applied only in the full path, after binaries; a messages-only run never
    				// writes normal files.
    				messages.addAll(applyNormalFiles(data));
    		
    				files = (List) header.get("bundleFiles");
    				if (files != null)
    				{
    					messages.addAll(applyBundleFile(repoConn, files, data, false));
    				}
    	
    				if (includeDiscoveryIndexesAndRelationships(settings))
    				{ 
    					// The change info is passed so discovery data follows any relocations made
    					// during the import.
    					messages.addAll(ArchiveDiscoveryIndexCoder.decodeDiscoveryIndexes(repoConn, data, changeInfo));
    					messages.addAll(ArchiveDiscoveryTaskCoder.decodeDiscoveryTasks(repoConn, data, changeInfo));
    				}
    				messages.addAll(ArchiveDiscoveryDataObjectCoder.decodeDiscoveryDataObjects(repoConn, data));
    
                    // create cache tables if they don't exist
                    long startCreateCachingTables = System.currentTimeMillis();
                    // Same cache table creation as the backup path, on the still-open connection
                    // before commit.
                    if (createCachingTables)
                    {
                        if (logger.isDebug())
                        {
                            StringBuilder sb = new StringBuilder(100);
                            sb.append("Creating caching (status/tracking/target) tables for following resources if it doesn't exist : ");
                            for (Integer id : cachedResourceIds)
                            {
                                Resource r = repoConn.getResource(id);
                                sb.append(r.getPath()).append(", ");
                            }
                            
                            if (cachedResourceIds.size() > 0)
                                sb.delete(sb.length() - 2, sb.length());
                            logger.log(sb.toString());
                        }
                                
                        messages.addAll(CacheSql.createCachingTables(repoConn, cachedResourceIds));
                    }

    				createCachingTableTime = System.currentTimeMillis() - startCreateCachingTables;
    
    				logger.debug("Committing");
                    long startCommit = System.currentTimeMillis();
    				// Committed before reintrospection, which uses its own connection and cannot
    				// undo the import.
    				repoConn.close(true);
    
                    // Allow metadata to be present even though the reintrospection failed.
                    messages.addAll(reintrospectModifiedDatasources(sess, dsReintrospectSet, settings, header));
                    commitTime = System.currentTimeMillis() - startCommit;
    			}
    		}
    		catch (Exception e)
    		{
    			// Only a connection still open is rolled back; after the commit above nothing is
    			// undone.
    			if (repoConn != null && !repoConn.isClosed())
    			{
    			    logger.debug("Rolling back due to error");
    			    repoConn.close(false);
    			}
    			throw e;
    		}
    		finally
    		{
    			long end = System.currentTimeMillis();
    			ServerProfile.setTime("components.archive.import", (end - start));
    			ServerProfile.setTime("components.archive.import.commit", commitTime);
    	        ServerProfile.setTime("components.archive.import.createCacheTables", (createCachingTableTime));
    			ServerProfile.setTime("components.archive.import.cacheValidate", cacheTime);
    		}
    
    		return messages;
	    }
	    finally
	    {
	        // Cleared on every exit, including the early return through the backup path.
	        APPLYING_IMPORT_ARCHIVE.set(null);
	    }
	}

	/** Exports only objects (not settings, users, schedules, etc...). */
	public static byte[] buildMetadataArchive(RepositoryConnection repoConn, Map settings, WResourceEntry[] entries) throws Exception
	{
        // Writes no header entry, only metadata, adapter, binary and normal files;
        // applyMetadataArchive reads these by fixed names rather than through a header.
        long start = System.currentTimeMillis();

        // Runs on the caller's connection, which this method neither commits nor closes.
        azm.verifyPermission(repoConn, ArchivePermissions.ArchiveOperations);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);

		// TODO: different system ids
		cleanUpSettings(repoConn, settings);
		// cleanUpSettings fills settings before the resource list is built, and the metadata coder
		// reads those settings.
		Collection col = buildResourceList(repoConn, entries);

		// binary resources selected by XML file
		Collection jarIds = new ArrayList();
		Collection offlineIds = new ArrayList();

		Collection<Adapter> adapters = new ArrayList<Adapter>();
		Collection<String> files = new ArrayList<String>();

		// As in the other exports, metadata must be written first because it fills the adapter,
		// jar, offline and file collections used below.
		createMetadataFile(repoConn, settings, col, null, null, null, jarIds, offlineIds, adapters, files, zos);

		createAdapterFile(repoConn, settings, adapters, zos);

		createBinaryFile(repoConn, settings, jarIds, offlineIds, zos);
		createNormalFiles(zos, files);

		// The zip stream is closed only on success; an exception propagates without closing it.
		zos.close();
		long end = System.currentTimeMillis();

		ServerProfile.setTime("components.archive.copyExport", (end - start));

		return bos.toByteArray();
	}

	/** Imports only objects (not settings, users, schedules, etc...) in a transaction. */
	public static List applyMetadataArchive(Session sess, Map settings, ArchiveChangeInfo changeInfo, byte[] data) throws Exception
	{
		// Imports a headerless archive from buildMetadataArchive in its own transaction: metadata,
		// schedules and binaries, then commit, then normal files, a wait for pending cache tasks,
		// and removal of messages at levels 3 and 4 from the result.
		RepositoryConnection repoConn = null;
        long start = System.currentTimeMillis();

		try
		{
			repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
			repoConn.setSession(sess);

			// The caller's settings map is changed in place when the user lacks effective right
			// 40, forcing includeSecurity to FALSE before decoding.
			azm.verifyPermission(repoConn, ArchivePermissions.ArchiveOperations);

			// Enforce security.
			if (!azm.hasEffectiveRight(repoConn, 40))
			{
				settings.put("includeSecurity", Boolean.FALSE);
			}
			
			// One reusable single-name list selects each fixed entry name in turn, since the
			// archive has no header listing them.
			List files = new ArrayList(1);
			List messages = new ArrayList();
			Set dsReintrospectSet = new HashSet();

			changeInfo.preProcess();

			scanAttributes(changeInfo);

			// Step 1: import the data
			files.add(METADATA_FILE);
			// A minimal header stands in for contents.xml; its resourceAttrsEncode value matches
			// what cleanUpSettings writes on export.
			Map<String, Object> header = new HashMap<String, Object>();

			header.put("resourceAttrsEncode", "plainText");
			// The fourteen-argument overload turns impact testing on; deletes and conflict errors
			// are off and relationships are allowed.
			List temp = applyMetadataFile(repoConn, settings, header, changeInfo, files, data, dsReintrospectSet, IGNORE_CHANGE_TOKEN, IGNORE_CHANGE_TOKEN, false, false, null, true, null);
			messages.addAll(temp);

			files.clear();
			files.add(SCHEDULE_FILE);
			temp = applySchedulesFile(repoConn, settings, changeInfo, files, data);
			messages.addAll(temp);
			
			files.clear();
			files.add(BINARY_FILE);
			// A null header is passed to the binary decoder because none was read from the
			// archive.
			temp = applyBinaryFile(repoConn, settings, changeInfo, files, data, null);
			messages.addAll(temp);

			// Committed before normal files are applied, so normal files are outside the
			// transaction.
			repoConn.close(true);
			
			messages.addAll(applyNormalFiles(data));

			CacheManager cacheManager = CacheManager.Provider.getInstance();
			// Blocks until the cache manager has no pending tasks, so callers see caching work
			// started by the import as finished.
			cacheManager.waitForEmptyTaskList();

			// Filter out level 3 and 4 messages.

			if (!messages.isEmpty())
			{
				Iterator it = messages.iterator();
				while (it.hasNext())
				{
					WMessage w = (WMessage)it.next();
					// Messages at levels 3 and 4 are removed in place through the iterator; an
					// empty list skips the loop.
					if (w.getLevel() == 3 || w.getLevel() == 4)
					{
						it.remove();
					}
				}
			}

			return messages;
		}
		catch (Exception e)
		{
			// A failure before the commit rolls back; after the commit the connection is already
			// closed and nothing is undone.
			if (repoConn != null && !repoConn.isClosed())
			{
			    logger.debug("Rolling back due to error");
			    repoConn.close(false);
			}
			throw e;
		}
		finally
		{
	        long end = System.currentTimeMillis();
			ServerProfile.setTime("components.archive.copyImport", (end - start));
		}
	}

	/** Imports only objects (not settings, users, schedules, etc...) in a transaction. */
	public static List applyMetadataArchiveToTransaction(RepositoryConnection repoConn, Map settings, ArchiveChangeInfo changeInfo, byte[] data) throws Exception
	{
		// Imports only the metadata entry into the caller's open transaction and never commits. On
		// failure the caller's connection is rolled back and closed here before the exception is
		// rethrown, so the caller must not keep using it.
		azm.verifyPermission(repoConn, ArchivePermissions.ArchiveOperations);

		// Enforce security.
		if (!azm.hasEffectiveRight(repoConn, 40))
		{
			// As in applyMetadataArchive, the caller's settings map is changed in place to drop
			// security when right 40 is missing.
			settings.put("includeSecurity", Boolean.FALSE);
		}

		long start = System.currentTimeMillis();
		
		try
		{
			List files = new ArrayList();
			List messages = new ArrayList();
			Set dsReintrospectSet = new HashSet();

			// Override attributes are validated and substituted before decoding, as in the other
			// import paths.
			changeInfo.preProcess();

			scanAttributes(changeInfo);

			// Step 1: import the data
			files.add(METADATA_FILE);
			if (files != null)
			{
				// An empty immutable header is passed, so no archiveVersion is seen and the
				// old-version hook setting is never applied here.
				messages.addAll(applyMetadataFile(repoConn, settings, Collections.EMPTY_MAP, changeInfo, files, data, dsReintrospectSet, IGNORE_CHANGE_TOKEN, IGNORE_CHANGE_TOKEN, false, false, null, true, null));
			}

			return messages;
		}
		catch (Exception e)
		{
			if (repoConn != null && !repoConn.isClosed())
			{
			    logger.debug("Rolling back due to error");
			    repoConn.close(false);
			}
			throw e;
		}
		finally
		{
	        long end = System.currentTimeMillis();
			ServerProfile.setTime("components.archive.copyImport", (end - start));
		}
	}

	/**
	 * Builds a CHANGES archive from event/id pairs comparing two repository snapshots, for
	 * replication to other cluster nodes. The lists filled by buildClusterChangeLists decide which
	 * entries are written, and the identity context begun here is restored in the finally block.
	 */
	public static byte[] buildClusterChangeArchive(RepositoryConnection beforeRepoConn, RepositoryConnection afterRepoConn, short[] events, int[] ids, AttributeList attrList, ClusterDefinition def) throws Exception
	{
        long exportStart = System.currentTimeMillis();

		// A null attribute list is replaced with an empty one, so it then counts as empty when
		// settingsFiles is decided.
		if (attrList == null)
		{
			attrList = new AttributeList();
		}

		// The prior context is kept so the finally block can restore it even if encoding fails.
		SecurityContext priorContext = IdentityService.Provider.getInstance().beginContext(-1973);
		
		try
		{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(bos);

			List metaCreates = new ArrayList();
			List metaUpdates = new ArrayList();
			List metaDeletes = new ArrayList();
			List metaRenames = new ArrayList();
			List domainCreates = new ArrayList();
			List domainDeletes = new ArrayList();
			List groupCreates = new ArrayList();
			List groupDeletes = new ArrayList();
			List userCreates = new ArrayList();
			List userDeletes = new ArrayList();

            List bundleUndeploies = new ArrayList();
            List bundleDeploies = new ArrayList();

			List privilegeUpdates = new ArrayList();
	
			Map settings = new HashMap();

			// Fills the create, update, delete and rename lists and, as a side effect, the
			// includeDomain, includeGroup and includeSpecificUser settings that mark which users
			// and groups to encode.
			buildClusterChangeLists(beforeRepoConn, afterRepoConn, events, ids, settings, metaCreates,
			                        metaUpdates, metaDeletes, metaRenames, domainCreates, domainDeletes, 
			                        groupCreates, groupDeletes, userCreates, userDeletes, bundleDeploies,
                                    bundleUndeploies, privilegeUpdates);

			// binary resources selected by XML file
			Collection jarIds = new ArrayList();
			Collection offlineIds = new ArrayList();

			Collection<Adapter> adapters = new ArrayList<Adapter>();
			Collection<String> files = new ArrayList<String>();
			// Replication carries custom jars, physical source info, settings, statistics and
			// resource locks, with caching turned off.
			settings.put("includeCustomJars", Boolean.TRUE);

			// Note that we are running under a cluster replication user:
			settings.put("includeSecurity", Boolean.TRUE);
			
			settings.put("noCaching", Boolean.TRUE);
			settings.put("includePhysicalSourceInfo", Boolean.TRUE);
			settings.put("includeSettings", Boolean.TRUE);
			settings.put("includeStatistics", Boolean.TRUE);
            settings.put("includeResourceLocks", Boolean.TRUE);

			// overrideResourceLocks is set so the receiving node applies these changes regardless
			// of its own locks.
			settings.put("overrideResourceLocks", Boolean.TRUE);
			
			// Deletions alone do not fill the include lists, so includeUserChanges is set to make
			// the users entry cover them.
			if (domainDeletes.size() > 0 || groupDeletes.size() > 0 || userDeletes.size() > 0)
			{
				// can assume they're all the same.
				settings.put("includeUserChanges", Boolean.TRUE);
			}

			// TODO: add users/groups that moved

			cleanUpSettings(afterRepoConn, settings);

			// Set after cleanUpSettings, so the keystore test inside cleanUpSettings does not see
			// BACKUP here.
			settings.put("archiveType", "CHANGES");

			if (def != null)
			{
				List sfiles = new ArrayList();
				sfiles.add(CLUSTER_FILE);
				settings.put("clusterFiles", sfiles);
			}
			// With no settings to send, includeSettings is turned off so createSettingsFile writes
			// nothing.
			if (attrList != null && attrList.size() > 0)
			{
				List sfiles = new ArrayList();
				sfiles.add(SETTINGS_FILE);
				settings.put("settingsFiles", sfiles);
			}
			else
			{
				settings.put("includeSettings", Boolean.FALSE);
			}
			// Creates alone do not count because every created resource that passes the path
			// filter is also in metaUpdates; privilege updates alone still need the metadata
			// entry.
			if (metaUpdates.size() == 0
					&& metaDeletes.size() == 0
					&& metaRenames.size() == 0
					&& privilegeUpdates.size() == 0)
			{
				settings.remove("metadataFiles");
			}
			              
			// Without updates or renames no binaries are sent, so custom jars and statistics are
			// switched off too, keeping them out of the header.
			if (metaUpdates.size() == 0 && metaRenames.size() == 0)
			{
				settings.remove("binaryFiles");

				settings.put("includeCustomJars", Boolean.FALSE);
				settings.put("includeStatistics", Boolean.FALSE);
			}

            if (bundleDeploies.size() > 0 || bundleUndeploies.size() > 0)
            {
                List bfiles = new ArrayList();
                bfiles.add(BUNDLE_FILE);
                settings.put("bundleFiles", bfiles);
            }
                
			// No schedules entry is written for cluster changes.
			settings.remove("scheduleFiles");

			createHeaderFile(settings, zos);
			// includeDrivers is false for cluster changes, unlike backups and exports.
			createSettingsFile(afterRepoConn, settings, attrList, false, zos);
			// Writes nothing when def is null.
			createClusterFile(def, zos, settings);
            createBundleFile(bundleDeploies, bundleUndeploies, zos);

			// With no after-connection the users and metadata entries are skipped, leaving a
			// header, settings, cluster and bundle archive.
			if (afterRepoConn != null)
			{
				createUsersFile(afterRepoConn, settings, zos, null, domainCreates, domainDeletes, groupCreates, groupDeletes, userCreates, userDeletes);
			}
			if (afterRepoConn != null && ((metaUpdates.size() != 0 || metaDeletes.size() != 0 || metaRenames.size() != 0) || privilegeUpdates.size() != 0))
			{
				// Calls the private overload so privilege updates travel with the metadata entry.
				createMetadataFile(afterRepoConn, settings, metaUpdates, metaCreates, metaDeletes, metaRenames, privilegeUpdates, jarIds, offlineIds, adapters, files, zos);
	            createAdapterFile(afterRepoConn, settings, adapters, zos);
				createBinaryFile(afterRepoConn, settings, jarIds, offlineIds, zos);
				createNormalFiles(zos, files);
			}

			zos.close();

			return bos.toByteArray();
		}
		finally
		{
	        long end = System.currentTimeMillis();
			ServerProfile.setTime("components.archive.clusterExport", (end - exportStart));

			// Restores the caller's identity context whether or not the archive was built.
			IdentityService.Provider.getInstance().setContext(priorContext);
		}
	}

	/**
	 * Builds a CHANGES archive for resynchronising a node from explicit lists of changed metadata
	 * and member ids rather than events. It differs from buildClusterChangeArchive in also writing
	 * a resource lock entry, carrying no privilege updates, and keeping custom jars and statistics
	 * enabled when nothing was updated.
	 */
	public static byte[] buildClusterResyncArchive(RepositoryConnection beforeConn, RepositoryConnection afterConn, 
	                                               List updatedMetadata, List updatedMembers, 
	                                               AttributeList attrList, ClusterDefinition def) throws Exception
	{
        long exportStart = System.currentTimeMillis();

        // The context is begun inside the try, so the finally block restores it only if
        // beginContext succeeded.
        SecurityContext priorContext = null;
		try
		{
			priorContext = IdentityService.Provider.getInstance().beginContext(-1973);
		
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(bos);

			List metaCreates = new ArrayList();
			List metaUpdates = new ArrayList();
			List metaDeletes = new ArrayList();
			List metaRenames = new ArrayList();
			List domainCreates = new ArrayList();
			List domainDeletes = new ArrayList();
			List groupCreates = new ArrayList();
			List groupDeletes = new ArrayList();
			List userCreates = new ArrayList();
			List userDeletes = new ArrayList();

            List bundleUndeploies = new ArrayList();
            List bundleDeploies = new ArrayList();

			Map settings = new HashMap();

			// Every listed id is looked up on both connections, so creates, updates and deletes
			// are told apart by which side holds the resource.
			buildClusterResyncLists(beforeConn, afterConn, updatedMetadata, updatedMembers, settings, metaCreates,
			                        metaUpdates, metaDeletes, metaRenames, domainCreates, domainDeletes, 
			                        groupCreates, groupDeletes, userCreates, userDeletes, bundleDeploies,
                                    bundleUndeploies);

			// binary resources selected by XML file
			Collection jarIds = new ArrayList();
			Collection offlineIds = new ArrayList();

			Collection<Adapter> adapters = new ArrayList<Adapter>();
			Collection<String> files = new ArrayList<String>();

			settings.put("includeCustomJars", Boolean.TRUE);

			// Note that we are running under a cluster replication user:
			settings.put("includeSecurity", Boolean.TRUE);
			
			settings.put("noCaching", Boolean.TRUE);
			settings.put("includePhysicalSourceInfo", Boolean.TRUE);
			
			settings.put("includeSettings", Boolean.TRUE);
			settings.put("includeStatistics", Boolean.TRUE);
            settings.put("includeResourceLocks", Boolean.TRUE);
			
			settings.put("overrideResourceLocks", Boolean.TRUE);
			
			if (domainDeletes.size() > 0 || groupDeletes.size() > 0 || userDeletes.size() > 0)
			{
				// can assume they're all the same.
				settings.put("includeUserChanges", Boolean.TRUE);
			}

			// TODO: add users/groups that moved

			cleanUpSettings(afterConn, settings);

			settings.put("archiveType", "CHANGES");

			if (def != null)
			{
				List sfiles = new ArrayList();
				sfiles.add(CLUSTER_FILE);
				settings.put("clusterFiles", sfiles);
			}
			if (attrList != null && attrList.size() > 0)
			{
				List sfiles = new ArrayList();
				sfiles.add(SETTINGS_FILE);
				settings.put("settingsFiles", sfiles);
			}
			else
			{
				settings.put("includeSettings", Boolean.FALSE);
			}
			// Creates are also recorded in metaUpdates, so checking updates, deletes and renames
			// covers them.
			if (metaUpdates.size() == 0
					&& metaDeletes.size() == 0
					&& metaRenames.size() == 0)
			{
				settings.remove("metadataFiles");
			}
			              
			// Only the binary listing is removed here; the jar and statistics settings stay TRUE.
			if (metaUpdates.size() == 0 && metaRenames.size() == 0)
			{
				settings.remove("binaryFiles");
			}

            if (bundleDeploies.size() > 0 || bundleUndeploies.size() > 0)
            {
                List bfiles = new ArrayList();
                bfiles.add(BUNDLE_FILE);
                settings.put("bundleFiles", bfiles);
            }

			settings.remove("scheduleFiles");

			createHeaderFile(settings, zos);
			createSettingsFile(afterConn, settings, attrList, false, zos);
			createClusterFile(def, zos, settings);
            createBundleFile(bundleDeploies, bundleUndeploies, zos);

            // The lock entry is written only when cleanUpSettings listed it, which follows
            // includeResourceLocks.
            ResourceLockFileCoder.createResourceLockFile(afterConn, settings, zos);
            
			if (afterConn != null)
			{
				createUsersFile(afterConn, settings, zos, null, domainCreates, domainDeletes, groupCreates, groupDeletes, userCreates, userDeletes);
			}
			
			// Metadata, adapters, binaries and normal files are written only when some resource
			// changed.
			if (afterConn != null && ((metaUpdates.size() != 0 || metaDeletes.size() != 0 || metaRenames.size() != 0)))
			{
				createMetadataFile(afterConn, settings, metaUpdates, metaCreates, metaDeletes, metaRenames, jarIds, offlineIds, adapters, files, zos);
	            createAdapterFile(afterConn, settings, adapters, zos);
				createBinaryFile(afterConn, settings, jarIds, offlineIds, zos);
				createNormalFiles(zos, files);
			}

			zos.close();

			return bos.toByteArray();
		}
		finally
		{
	        long end = System.currentTimeMillis();
			ServerProfile.setTime("components.archive.clusterExport", (end - exportStart));
			// Skipped when beginContext threw, since there is no prior context to restore.
			if (priorContext != null)
			{
				IdentityService.Provider.getInstance().setContext(priorContext);
			}
		}
	}

    /**
     * True only while applyClusterArchive is running on the current thread.
     */
    public static boolean userIsApplyingClusterArchive()
    {
        Boolean b = (Boolean)APPLYING_CLUSTER_ARCHIVE.get();
        return b != null && b.booleanValue();
    }

    /**
     * Declared after the method that reads it; static initialisation completes before any method
     * runs, so the order does not matter.
     */
    private static ThreadLocal<Boolean> APPLYING_CLUSTER_ARCHIVE = new ThreadLocal<Boolean>();
	/**
	 * Applies a cluster archive on the caller's connection, which it neither commits nor rolls
	 * back. Settings are forced so that security, users, settings, custom jars and physical source
	 * info are all applied and caching is off. Steps run as settings, cluster, users with deletes,
	 * adapters, metadata without impact testing, schedules, binaries, normal files, resource locks
	 * and bundles.
	 */
	public static List applyClusterArchive(RepositoryConnection repoConn, byte[] data, Long changeToken, boolean generateErrors, boolean replaceAllServerState) throws Exception
	{
	    try
	    {
            APPLYING_CLUSTER_ARCHIVE.set(new Boolean(true));

	        List messages = new ArrayList();
    		Map settings = new HashMap();
    		ArchiveChangeInfo changeInfo = new ArchiveChangeInfo();
    
    		// TODO: make it such that these cannot be overriden
            long start = System.currentTimeMillis();

    		// These values override anything and are not taken from the archive header.
    		settings.put("includeSecurity", Boolean.TRUE);
    		settings.put("noCaching", Boolean.TRUE);
            settings.put("noCachePolicy", Boolean.TRUE);
            settings.put("includeCustomJars", Boolean.TRUE);
    		settings.put("includePhysicalSourceInfo", Boolean.TRUE);
    		settings.put("includeUsers", Boolean.TRUE);
    		settings.put("includeSettings", Boolean.TRUE);
    		settings.put("securityOverwrite", Boolean.TRUE);
    
            settings.put("includeResourceLocks", Boolean.TRUE);
            // Lock files are applied but ignoreResourceLocks keeps existing locks from producing
            // errors.
            settings.put("ignoreResourceLocks", Boolean.TRUE); // so no errors are generated
    
    		// Only replace objects when replicating the entire server state.
    		if (replaceAllServerState)
    		{
    			// Without replaceAllServerState existing resources are not overwritten by the
    			// archive.
    			settings.put("resourceOverwrite", Boolean.TRUE);
    		}
    
            try
	        {
                // Throws when the data has no contents.xml, before anything is applied.
                Map header = parseHeaderFile(data);				
    			List files = (List) header.get("settingsFiles");
    			if (files != null)
    			{
    				messages.addAll(applySettingsFile(repoConn, settings, files, data));
    			}
    			files = (List) header.get("clusterFiles");
    			if (files != null)
    			{
    				messages.addAll(applyClusterFile(repoConn, settings, files, data));
    			}
    			files = (List) header.get("userFiles");
    			if (files != null)
    			{
    				// The caller's token is passed as the change token, and generateErrors
    				// controls conflict errors for users.
    				messages.addAll(applyUsersFile(repoConn, settings, files, data, changeToken, IGNORE_CHANGE_TOKEN, true, generateErrors));
    			}
    			
    			// Step 3: import adapters
    			files = (List)header.get("adapterFiles");
    			if (files != null)
    			{
    				messages.addAll(applyAdapterFile(repoConn, settings, files, data));
    			}
    
    			files = (List) header.get("metadataFiles");
    			Set dsReintrospectSet = null;
    			if (files != null)
    			{
    				List temp;
    
    				dsReintrospectSet = new HashSet();
    
    				// The fifteen-argument overload is used with impact testing off; deletes are
    				// allowed and conflict errors follow generateErrors.
    				temp = applyMetadataFile(repoConn, settings, header, changeInfo, files, data, dsReintrospectSet, changeToken, IGNORE_CHANGE_TOKEN, true, generateErrors, null, true, false, null);
    				messages.addAll(temp);
    			}
    
    			// Step 5: read the schedules
    			files = (List) header.get("scheduleFiles");
    			if (files != null)
    			{
    				messages.addAll(applySchedulesFile(repoConn, settings, changeInfo, files, data));
    			}
    	
    			files = (List) header.get("binaryFiles");
    			if (files != null)
    			{
    				messages.addAll(applyBinaryFile(repoConn, settings, changeInfo, files, data, header));
    			}
    
    			messages.addAll(applyNormalFiles(data));
    
                files = (List) header.get("resourceLockFiles");
                if (files != null)
                {
                    ResourceLockFileCoder.applyResourceLockFile(repoConn, settings, changeInfo, data, messages);
                }

                /// bundles (cluster only)
        		files = (List) header.get("bundleFiles");
                if (files != null)
                {
                    // passClusterCheck is true for cluster imports.
                    messages.addAll(applyBundleFile(repoConn, files, data, true));
                    // Scans the whole accumulated message list, so a code 127 message from any
                    // earlier step also aborts with an ApiException here.
                    checkBundleErrorMsg(messages);
                }
    			
	        }
	        finally
	        {
				// The profile time is recorded even when a step throws.
				long end = System.currentTimeMillis();
				ServerProfile.setTime("components.archive.clusterImport", (end - start));
			}
    
    		if (logger.isDebug())
    		{
    			logger.debug("Import complete with " + messages.size() + " messages");
                for (int i = 0; i < messages.size(); i++)
                {
                    WMessage msg = (WMessage)messages.get(i);
                    System.out.println("Message " + i + ": " + msg.getMessage());
                }
    		}
    		return messages;
	    }
	    finally
	    {
	        // Cleared even when a step throws, so the flag does not outlive this call.
	        APPLYING_CLUSTER_ARCHIVE.set(null);
	    }
	}

	/**
	 * Builds a CHANGES archive that carries a header and, given a connection, a binary entry for
	 * the listed resource ids passed as offlineIds. Because cleanUpSettings always lists the
	 * metadata and adapter entries, the header names them even though only binary.xml is written;
	 * applyStatisticsArchive reads only the binary list.
	 */
	public static byte[] buildStatisticsArchive(RepositoryConnection repoConn, List ids) throws Exception
	{
        long start = 0, end = 0;

		try
		{
            start = System.currentTimeMillis();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(bos);

			Map settings = new HashMap();

			List binIds = new ArrayList();
			List normIds = new ArrayList();
			List jarIds = new ArrayList();

			// binary resources selected by XML file
			settings.put("includeCustomJars", Boolean.TRUE);
			// includeCustomJars TRUE makes cleanUpSettings list binary.xml in the header.
			cleanUpSettings(repoConn, settings);

			settings.put("archiveType", "CHANGES");

			settings.put("includeStatistics", Boolean.TRUE);

			// No schedules entry is written, so its listing is removed before the header is
			// encoded.
			settings.remove("scheduleFiles");

			createHeaderFile(settings, zos);

			if (repoConn != null)
			{
				// jarIds is empty, so the binary coder receives only the given ids as offline
				// entries.
				createBinaryFile(repoConn, settings, jarIds, ids, zos);
			}

			zos.close();

			return bos.toByteArray();
		}
		finally
		{
			end = System.currentTimeMillis();
		}
	}

	/**
	 * Applies only the binary entries named by the header, on the caller's connection with no
	 * permission check or commit here.
	 */
	public static List applyStatisticsArchive(RepositoryConnection repoConn, byte[] data) throws Exception
	{
		List messages = new ArrayList();
		Map settings = new HashMap();
		ArchiveChangeInfo changeInfo = new ArchiveChangeInfo();

		// TODO: make it such that these cannot be overridden

		settings.put("includeCustomJars", Boolean.TRUE);

		// Throws when the data has no contents.xml.
		Map header = parseHeaderFile(data);

		List files = (List) header.get("binaryFiles");
		if (files != null)
		{
			messages.addAll(applyBinaryFile(repoConn, settings, changeInfo, files, data, header));
		}

		if (logger.isDebug())
		{
			logger.debug("Import complete with " + messages.size() + " messages");
			for (int i = 0; i < messages.size(); i++)
			{
				WMessage msg = (WMessage)messages.get(i);
				System.out.println("Message " + i + ": " + msg.getMessage());
			}
		}
		return messages;
	}

	/**
	 * Reads metadata entries without writing anything, filling the caller's roots, contents,
	 * externalReferences and users sets. Permission is checked first on a short-lived read-only
	 * connection that is closed before any scanning.
	 */
	public static void scanMetadataArchive(Map header, ArchiveChangeInfo changeInfo, byte[] data, Set roots, Set contents, Set externalReferences, Set users) throws Exception
	{
		RepositoryConnection repoConn = null;
        long start = System.currentTimeMillis();

        try
		{
    		repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
    		azm.verifyPermission(repoConn, ArchivePermissions.ArchiveOperations);
		}
		finally
		{
		    // The check connection is closed with false on every path, since it made no changes.
		    if (repoConn != null && !repoConn.isClosed()) repoConn.close(false);
		}

		// TODO: different system ids

		List files = (List) header.get("metadataFiles");
		// An archive without metadata entries leaves the caller's sets untouched.
		if (files == null)
		{
			return;
		}

		// Override attributes are validated and substituted so the scan sees the same values an
		// import would.
		changeInfo.preProcess();
	
		scanAttributes(changeInfo);

		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ZipInputStream zis = new ZipInputStream(bis);

		for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
		{
			String name = entry.getName();

			if (files.contains(name))
			{
				if (logger.isDebug())
				{
					logger.debug("Reading metadata file '" + name + "'");
				}
				ArchiveMetadataCoderUtil.scanMetadata(zis, changeInfo, roots, contents, externalReferences, users);
			}
		}
		zis.close();

		long end = System.currentTimeMillis();
        ServerProfile.setTime("components.archive.scan", (end - start));
	}

	/**
	 * Stamps the current user, source host, platform and version into settings and lists the entry
	 * names the archive will carry. Metadata, schedule and adapter lists are always set; settings,
	 * users, resource lock and binary lists depend on the include flags. Callers that write no
	 * schedules entry remove its listing afterwards.
	 */
	public static void cleanUpSettings(RepositoryConnection repoConn, Map settings) throws Exception
	{
		// Throws when the identity context has user id -1, so every export path built on this
		// method fails without a real user in context.
		User u = getUserInThread(repoConn);
		settings.put("userName", u.getName());
		settings.put("userDomain", u.getDomain().getName());
		
		InetAddress addr = InetAddress.getLocalHost();
		// sourceServer takes the form "host:port" with the configured HTTP port, for example
		// "node1:9400"; isUrlLocalhost later compares data source URLs against this value.
		settings.put("sourceServer", addr.getHostName() + ":" + 
				NewConfig.getInteger("/server/webservices/communications/http/port"));
		settings.put("sourceOpSystem", System.getProperty("os.name"));
		settings.put("sourceJavaVersion", System.getProperty("java.vm.version"));
		settings.put("serverVersion", NewConfig.getString("/server/config/info/version"));

		settings.put("resourceAttrsEncode", "plainText");

		if (Archive.includeSettings(settings))
		{
			List sfiles = new ArrayList();
			sfiles.add(SETTINGS_FILE);
			settings.put("settingsFiles", sfiles);
		}

		if (Archive.includesAnyUsersGroupsOrDomains(settings))
		{
			List sfiles = new ArrayList();
			sfiles.add(USERS_FILE);
			settings.put("userFiles", sfiles);
		}

		// Every archive built here lists metadata.xml, even when the caller writes no metadata
		// entry.
		List files = new ArrayList();
		files.add(METADATA_FILE);
		settings.put("metadataFiles", files);

		if (includeResourceLocks(settings))
        {
		    List lockFiles = new ArrayList();
	        lockFiles.add(RESOURCE_LOCKS_FILE);
	        settings.put("resourceLockFiles", lockFiles);
        }

		List sfiles = new ArrayList();
		sfiles.add(SCHEDULE_FILE);
		settings.put("scheduleFiles", sfiles);

		Object archiveType = settings.get("archiveType");
		// A keystore is included only when the caller set archiveType to BACKUP before this call.
		boolean includeKeystore = (archiveType != null) && archiveType.equals("BACKUP");
		if (Archive.includeCustomJars(settings) || Archive.includeStatistics(settings) || includeKeystore)
		{
			List bfiles = new ArrayList();
			bfiles.add(BINARY_FILE);
			settings.put("binaryFiles", bfiles);
		}

		List afiles = new ArrayList();
		afiles.add(ADAPTER_FILE);
		settings.put("adapterFiles", afiles);

		// Date.toString gives a local, human-readable time, stored as a plain string in the
		// header.
		settings.put("creationDate", new Date().toString());
	}

	/**
	 * Writes contents.xml holding only the HEADER_KEYS entries of settings that are non-null.
	 */
	public static void createHeaderFile(Map settings, ZipOutputStream zos) throws Exception
	{
		logger.debug("Creating header file");

		Map headerMap = new HashMap();
		// Keys absent from HEADER_KEYS, such as working values placed in settings, never reach the
		// header.
		copyMapEntries(settings, headerMap, ArchiveConstants.HEADER_KEYS);
		zos.putNextEntry(new ZipEntry("contents.xml"));
		ArchiveHeaderCoder.encodeHeader(zos, headerMap);
		zos.closeEntry();
	}

	public static void createMetadataFile(RepositoryConnection repoConn, Map settings, Collection ids, Collection creates, Collection deletes, 
			Collection renames, Collection jarIds, Collection offlineIds, Collection<Adapter> adapters, Collection<String> files, ZipOutputStream zos) throws Exception
	{
		// The public overload sends no privilege updates.
		createMetadataFile(repoConn, settings, ids, creates, deletes, renames, null, jarIds, offlineIds, adapters, files, zos);
	}

	/**
	 * Streams the whole metadata entry through the coder, which also fills jarIds, offlineIds,
	 * adapters and files for the later entries.
	 */
	private static void createMetadataFile(RepositoryConnection repoConn, Map settings, Collection ids, Collection creates, Collection deletes, 
			Collection renames, Collection privilegeUpdates, Collection jarIds, Collection offlineIds, Collection<Adapter> adapters, Collection<String> files, ZipOutputStream zos) throws Exception
	{
		logger.debug("Creating metadata file");
		zos.putNextEntry(new ZipEntry("metadata.xml"));
		ArchiveMetadataCoder.encodeMetadata(repoConn, zos, settings, ids, creates, deletes, renames, privilegeUpdates, jarIds, offlineIds, adapters, files);
		zos.closeEntry();
	}

	/**
	 * Overload that always runs the post-import impact tests.
	 */
	protected static List applyMetadataFile(RepositoryConnection repoConn, Map settings, Map header, ArchiveChangeInfo changeInfo, 
											List files, byte[] data, Set dsReintrospectSet, Long changeToken, Long startChangeToken, 
											boolean allowDeletes, boolean generateConflictErrors, Set upgradedCacheResources, boolean allowRelationships, List<Integer> cachedResourceIds) throws Exception
	{
		return applyMetadataFile(repoConn, settings, header, changeInfo, files, data, dsReintrospectSet, changeToken, startChangeToken, allowDeletes, generateConflictErrors, upgradedCacheResources, allowRelationships, true, cachedResourceIds);
	}

	/**
	 * Decodes listed metadata entries into the repository, then applies rebinds, attribute
	 * overrides and new hooks to the imported resources and optionally tests the impact of the
	 * changes. Ids of every imported resource accumulate in importIdList, which later steps use to
	 * decide what to rebind and which override targets belong to the import.
	 */
	protected static List applyMetadataFile(RepositoryConnection repoConn, Map settings, Map header, ArchiveChangeInfo changeInfo, 
			List files, byte[] data, Set dsReintrospectSet, Long changeToken, Long startChangeToken, 
			boolean allowDeletes, boolean generateConflictErrors, Set upgradedCacheResources, boolean allowRelationships, boolean testImpact, List<Integer> cachedResourceIds) throws Exception
	{
		// Source resource count is not known, so estimate based upon data file 
		// size.  Assume that each resource is approximately 150 bytes in the metadata file.
		// The lower bound is because some archives are very small but contain lots of 
		// resources.  We need to allocate a minimum number of slots in this list to prevent
		// resizing on low numbers of resources.
		
		int approxNumResources = Math.max(Math.min(data.length/150, 100000), 10);
		
		// Worked values for the estimate above: 3,000,000 bytes gives 20,000 slots, 500 bytes
		// gives 3 and is raised to 10, and 30,000,000 bytes gives 200,000 and is capped at
		// 100,000.
		List messages = new ArrayList();
		List importIdList = new ArrayList(approxNumResources);
		// Filled by the metadata decoder with hook text keyed by Integer positions; read only
		// after every entry is decoded.
		Map hookMap = new HashMap();
		long startImport = System.currentTimeMillis();
		
		if (includeDiscoveryIndexesAndRelationships(settings))
		{
			// The discovery settings are read from the archive bytes and compared with this
			// server's configuration before anything is decoded.
			Map discoverySettings = ArchiveDiscoveryIndexCoder.parseDiscoverySettings(data);
			
			boolean currentCaseSensitivitySetting = NewConfig.getBoolean("/discovery/index/caseSensitive");
			// When the archive carries no caseSensitive value it is taken as true, so it then
			// conflicts only with a server configured as case-insensitive.
			boolean importedCaseSensitivitySetting = true;
			if (discoverySettings != null)
			{
				Boolean val = (Boolean)discoverySettings.get("caseSensitive");
				if (val != null)
				{
					importedCaseSensitivitySetting = val.booleanValue();
				}
			}
			
			// A mismatch does not stop the import; it only turns off relationship import and adds
			// a warning message.
			if (currentCaseSensitivitySetting != importedCaseSensitivitySetting)
			{
				String message = "Cannot import Discovery relationships due to incompatible case sensitivity setting with this CIS Server.";
				logger.warn(message);
				messages.add(new WMessage(2, 218, -1, message));
				allowRelationships = false;
			}
			
			boolean currentEnableDODSetting = NewConfig.getBoolean("/discovery/index/enableDataObjectDetection");
			// A missing enableDataObjectDetection value is taken as false, the opposite default
			// from case sensitivity.
			boolean importedEnableDODSetting = false;
			if (discoverySettings != null)
			{
				Boolean val = (Boolean)discoverySettings.get("enableDataObjectDetection");
				if (val != null)
				{
					importedEnableDODSetting = val.booleanValue();
				}
			}
			
			if (currentEnableDODSetting != importedEnableDODSetting)
			{
				String message = "Cannot import Discovery relationships due to incompatible enable Data Object setting with this CIS Server.";
				logger.warn(message);
				messages.add(new WMessage(2, 216, -1, message));
				allowRelationships = false;
			}
		}
				
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ZipInputStream zis = new ZipInputStream(bis);

		try
		{
			// Each entry whose name is in the files list is decoded from the stream positioned at
			// that entry; getNextEntry moves past it afterwards.
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
			{
				String name = entry.getName();

				if (files.contains(name))
				{
					if (logger.isDebug())
					{
						logger.debug("Reading metadata file '" + name + "'");
					}
					// Collected per entry by the decoder and handed straight to the statistics
					// upgrade for that entry.
					List<Integer> offlineFixIds = new ArrayList<Integer>(); 
					List temp = ArchiveMetadataCoder.decodeMetadata(repoConn, zis, settings, header, changeInfo, importIdList, hookMap, dsReintrospectSet, approxNumResources, changeToken, 
																	startChangeToken, allowDeletes, generateConflictErrors, offlineFixIds, upgradedCacheResources, allowRelationships, testImpact, cachedResourceIds);
					messages.addAll(temp);
					ArchiveMetadataCoder.upgradeStatisticsPhaseII(repoConn, offlineFixIds, messages, changeInfo);
					// The reported count is cumulative, so with two metadata entries the second
					// message counts objects from both.
					String numberSuccessful = Integer.toString(importIdList.size());
					String message = ApiResources.getBundleMessage(9302068, new Object[] {numberSuccessful});
					messages.add(new WMessage(3, 304, -1, message));
				}
			}
			// Closed only on success; the finally block records timing in both cases.
			zis.close();
		}
		finally
		{
			long endImport = System.currentTimeMillis();
			ServerProfile.setTime("components.archive.import.metadata", (endImport - startImport));
		}

		if (logger.isDebug())
		{
			logger.debug("Imported " + importIdList.size() + " objects.");

			if (changeInfo.getRelocateMap() != null)
			{
				logger.debug("Relocated " + changeInfo.getRelocateMap().size() + " objects.");
			}
			if (changeInfo.getRebindMap() != null)
			{
				logger.debug("Rebound " + changeInfo.getRebindMap().size() + " objects.");
			}
		}

		long startValidation = System.currentTimeMillis();
		
		// The merged map combines relocations and rebinds from the change info; it is built before
		// the rebind pass that reads it.
		changeInfo.createMergedMap();
		
		long startRebind = System.currentTimeMillis();
		
		if (changeInfo.getMergedMap() != null && changeInfo.getMergedMap().size() > 0)
		{
			Map mergedMap = changeInfo.getMergedMap();
			RebindConvertor convertor = new RebindConvertor(mergedMap);
			Resource resource = null;
			// Only resources imported in this call are rebound; one resource failing adds a
			// message and the loop continues with the next.
			for (int i = 0; i < importIdList.size(); i++)
			{
				int id = ((Integer)importIdList.get(i)).intValue();
				resource = repoConn.getResource(id);
				if (resource instanceof Resource)
				{
					try
					{
						RebindApi.rebind(repoConn, resource, mergedMap, convertor);
					}
					catch (Exception e)
					{
						String message = ApiResources.getBundleMessage(9901135, new Object[] {resource.getPath(), e.getMessage()});
						messages.add(new WMessage(2, 210, -1, message));
					}
				}
			}
		}
		
		long startAttributes = System.currentTimeMillis();
		
		// Override rows are [path, type, attribute name, value], already validated and substituted
		// by scanAttributes.
		if (changeInfo.getAttributeValues() != null)
		{
			List attributeValues = changeInfo.getAttributeValues();
			// DATA_SOURCE rows are grouped by path so each data source gets one property update
			// instead of one per attribute.
			Map<Path, List<String[]>> datasources = new HashMap<Path, List<String[]>>();
			for (int i = 0; i < attributeValues.size(); i++)
			{
				String[] row = (String[])attributeValues.get(i);

				try
				{
					Path tempPath = new Path(row[0]);
					if ("DATA_SOURCE".equals(row[1]))
					{
						List temp = datasources.get(tempPath);
						if (temp == null)
						{
							temp = new ArrayList();
							datasources.put(tempPath, temp);
						}
						// Keeps the name and value pair, in arrival order, for
						// setDataSourceAttributes.
						temp.add(new String[] { row[2], row[3] });
					}
					else
					{							
						// Other rows are applied one at a time; a failure is only logged, so one
						// bad row does not stop the rest.
						setAttribute(repoConn, messages, tempPath, row[1], row[2], row[3], importIdList, dsReintrospectSet);
					}
				}
				catch (Exception ex)
				{
					logger.log("Failed to set attribute due to exception: " + row[0] + " " + row[1] + " " + row[2]);
					logger.log(ex);
				}
			}
			
			for (Map.Entry<Path, List<String[]>> entry : datasources.entrySet())
			{					
				try
				{
					// A failing data source group is only logged, like single rows above.
					setDataSourceAttributes(repoConn, messages, entry.getKey(), importIdList, dsReintrospectSet, entry.getValue());
				}
				catch (Exception ex)
				{
					logger.log("Failed to set attribute due to exception: " + entry.getKey() + " DATA_SOURCE");
					logger.log(ex);
				}
			}
		}
		
		long startHooks = System.currentTimeMillis();
		
		// New hooks are appended after the existing hooks, ordered by their integer keys: existing
		// [a, b] with keys {5: x, 2: y} become [a, b, y, x].
		if (hookMap.size() > 0)
		{
			String fileVersion = (String) header.get("archiveVersion");
			// Only archives whose version string is exactly "1" to "5" cause hooks to be enabled
			// in the configuration.
			if ("1".equals(fileVersion) || "2".equals(fileVersion) || "3".equals(fileVersion) || "4".equals(fileVersion) || "5".equals(fileVersion))
			{
				// older archive versions need hooks enabled explicitly
				repoConn.setConfigAttribute(new Attribute("/server/config/hooks/enableHooks", 1, Boolean.TRUE), false);
			}

			String[] oldHooks = HookManager.Provider.getInstance().getHooks(repoConn);
			String[] newHooks = new String[oldHooks.length + hookMap.size()];

			Integer[] newHookIndicies = new Integer[hookMap.size()];
			int index = 0;

			Iterator iter = hookMap.keySet().iterator();
			while (iter.hasNext())
			{
				newHookIndicies[index++] = (Integer)iter.next();
			}

			Arrays.sort(newHookIndicies);

			// Existing hooks keep their positions; the new ones fill the slots after them.
			System.arraycopy(oldHooks, 0, newHooks, 0, oldHooks.length);

			for (int i = 0; i < newHookIndicies.length; i++)
			{
				newHooks[i + oldHooks.length] = (String)hookMap.get(newHookIndicies[i]);
			}

			HookManager.Provider.getInstance().setHooks(repoConn, newHooks);
		}
		
		long startImpact = 0;
		long startCheckDeps = 0;
		// Dirty resources from the import are tested first, then the dependents of dirty resources
		// are checked.
		if (testImpact)
		{
			startImpact = System.currentTimeMillis();
			ImpactApi.testImpactOfDirty(repoConn, importIdList);
			startCheckDeps = System.currentTimeMillis();
			ImpactApi.checkDependentsOfDirty(repoConn);
		}
		long endValidation = System.currentTimeMillis();

		ServerProfile.setTime("components.archive.import.validation", endValidation - startValidation);
		if (ServerProfile.isDetailedProfilingOn())
		{
			ServerProfile.setTime("components.archive.import.validation.rebind", startAttributes - startRebind);
			ServerProfile.setTime("components.archive.import.validation.attributes", startHooks - startAttributes);
			if (testImpact)
			{
				ServerProfile.setTime("components.archive.import.validation.hooks", startImpact - startHooks);
				ServerProfile.setTime("components.archive.import.validation.impact", startCheckDeps - startImpact);
				ServerProfile.setTime("components.archive.import.validation.checkDependents", endValidation - startCheckDeps);
			}
			else
			{
				ServerProfile.setTime("components.archive.import.validation.hooks", endValidation - startHooks);
			}
		}

		return messages;
	}

	/**
	 * Writes binary.xml when custom jars or statistics are included or archiveType is BACKUP. The
	 * binary coder returns a mapping that is used, after the binary entry is closed, to write the
	 * jar files as separate entries.
	 */
	public static void createBinaryFile(RepositoryConnection repoConn, Map settings, Collection jarIds, Collection offlineIds, ZipOutputStream zos) throws Exception
	{
		boolean includeJars = includeCustomJars(settings);
		boolean includeOfflineCardinality = includeStatistics(settings);
		Object archiveType = settings.get("archiveType");
		boolean includeKeystore = (archiveType != null) && archiveType.equals("BACKUP");

		if (includeJars || includeOfflineCardinality || includeKeystore)
		{
			zos.putNextEntry(new ZipEntry("binary.xml"));
			// The returned mapping links binary.xml references to the jar contents written next.
			Map fileMapping = ArchiveBinaryFileCoder.encodeBinaryFiles(repoConn, zos, settings, jarIds, offlineIds, includeJars, includeOfflineCardinality, includeKeystore);
			zos.closeEntry();
			// Jar entries are written after binary.xml is closed, because a zip stream holds one
			// open entry at a time.
			ArchiveBinaryFileCoder.encodeJarFiles(zos, fileMapping);
		}
	}

    /**
     * Writes adapter.xml unconditionally, even when no adapters were collected.
     */
    private static void createAdapterFile(RepositoryConnection repoConn, Map settings, Collection<Adapter> adapters, ZipOutputStream zos) throws Exception
    {
		zos.putNextEntry(new ZipEntry("adapter.xml"));
		ArchiveAdapterCoder.encodeAdapterFile(repoConn, zos, settings, adapters);
		zos.closeEntry();
    }

	/**
	 * Writes the files collected in the files collection, each as its own entry.
	 */
	public static void createNormalFiles(ZipOutputStream zos, Collection<String> files) throws Exception
	{
		ArchiveBinaryFileCoder.encodeNormalFiles(zos, files);
	}

	public static void createDiscoveryIndexFiles(RepositoryConnection repoConn, Collection<String> discoveryIndexes, ZipOutputStream zos) throws Exception
	{
		// A null index collection, as when indexes were not requested, writes nothing.
		if (discoveryIndexes != null)
		{
			ArchiveDiscoveryIndexCoder.encodeDiscoveryIndexes(repoConn, discoveryIndexes, zos);
		}
	}

	/**
	 * Writes discovery task entries for the collected resources; null writes nothing.
	 */
	public static void createDiscoveryTaskFiles(RepositoryConnection repoConn, Collection<IdCidPair> resources, ZipOutputStream zos) throws Exception
	{
		if (resources != null)
		{
			ArchiveDiscoveryTaskCoder.encodeDiscoveryTasks(repoConn, resources, zos);
		}
	}
	
	/**
	 * Written whenever called; callers guard it with the discovery license check.
	 */
	public static void createDiscoveryDataObjectsFile(RepositoryConnection repoConn, ZipOutputStream zos) throws Exception
	{
		ArchiveDiscoveryDataObjectCoder.encodeDiscoveryDataObjects(repoConn, zos);
	}
	
	/**
	 * Decodes listed binary entries; offline processing and keystores are requested for every
	 * import, while custom jars follow includeCustomJars. The header may be null when called from
	 * applyMetadataArchive.
	 */
	private static List applyBinaryFile(RepositoryConnection repoConn, Map settings, ArchiveChangeInfo changeInfo, List files, byte[] data, Map header) throws Exception
	{
		boolean includeJars = includeCustomJars(settings);
		boolean includeOfflineProcessing = true;
		boolean includeKeystore = true;

		List messages = new ArrayList();

		if (includeJars || includeOfflineProcessing || includeKeystore)
		{
			long startImport = System.currentTimeMillis();
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			ZipInputStream zis = new ZipInputStream(bis);

			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
			{
				String name = entry.getName();

				if (files.contains(name))
				{
					if (logger.isDebug())
					{
						logger.debug("Reading binary file '" + name + "'");
					}
					// The whole archive byte array is passed as well, so the decoder can read the
					// jar entries that binary.xml refers to.
					messages.addAll(ArchiveBinaryFileCoder.decodeBinaryFiles(repoConn, zis, settings, changeInfo, includeJars, includeOfflineProcessing, includeKeystore, data, header));
				}
			}
			zis.close();

			long endImport = System.currentTimeMillis();
			ServerProfile.setTime("components.archive.import.binary", (endImport - startImport));
		}

		return messages;
	}

	/**
	 * Hands the whole archive to the binary coder, which finds and applies the normal file entries
	 * itself.
	 */
	public static List applyNormalFiles(byte[] data) throws Exception
	{
		return ArchiveBinaryFileCoder.decodeNormalFiles(data);
	}

	/**
	 * Decodes listed schedule entries; includeCaching, true when noCaching is TRUE, is passed to
	 * the schedules coder.
	 */
	public static List applySchedulesFile(RepositoryConnection repoConn, Map settings, ArchiveChangeInfo changeInfo, List files, byte[] data) throws Exception
	{
		boolean includeCaching = Archive.includeCaching(settings);
		List messages = new ArrayList();
		long startImport = System.currentTimeMillis();
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ZipInputStream zis = new ZipInputStream(bis);

		for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
		{
			String name = entry.getName();
			if (files.contains(name))
			{
				if (logger.isDebug())
				{
					logger.debug("Reading schedules file '" + name + "'");
				}
				messages.addAll(ArchiveSchedulesCoder.decodeSchedules(repoConn, zis, settings, changeInfo, includeCaching));
			}
		}
		zis.close();
		long endImport = System.currentTimeMillis();

		ServerProfile.setTime("components.archive.import.schedules", (endImport - startImport));

		return messages;
	}

	/**
	 * Writes cluster.xml only for a non-null definition, so callers may call it unconditionally.
	 */
	public static void createClusterFile(ClusterDefinition def, ZipOutputStream zos, Map settings) throws Exception
	{
		if (def != null)
		{
			logger.debug("Creating cluster file");
			zos.putNextEntry(new ZipEntry("cluster.xml"));
		    ArchiveClusterCoder.encodeCluster(def, zos, settings);
			zos.closeEntry();
		}
	}

	/**
	 * Decodes listed cluster entries on the caller's connection and records their timing.
	 */
	private static List applyClusterFile(RepositoryConnection repoConn, Map settings, List files, byte[] data) throws Exception
	{
		List messages = new ArrayList();
		long startImport = System.currentTimeMillis();
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ZipInputStream zis = new ZipInputStream(bis);

		for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
		{
			String name = entry.getName();

			if (files.contains(name))
			{
				if (logger.isDebug())
				{
					logger.debug("Reading cluster file '" + name + "'");
				}
				messages.addAll(ArchiveClusterCoder.decodeCluster(repoConn, zis, settings));
			}
		}
		zis.close();
		long endImport = System.currentTimeMillis();

		ServerProfile.setTime("components.archive.import.cluster", (endImport - startImport));

		return messages;
	}

	/**
	 * Writes users.xml when settings request users, groups or domains, or when any delete list is
	 * non-empty, which covers replication of pure deletions.
	 */
	public static void createUsersFile(RepositoryConnection repoConn, Map settings, ZipOutputStream zos,
            Collection resources, Collection domainCreates, Collection domainDeletes, Collection groupCreates,
            Collection groupDeletes, Collection userCreates, Collection userDeletes) throws Exception
	{
		// Enable for user replication
		if (Archive.includesAnyUsersGroupsOrDomains(settings)
				|| (domainDeletes != null && domainDeletes.size() > 0)
				|| (groupDeletes != null && groupDeletes.size() > 0)
				|| (userDeletes != null && userDeletes.size() > 0))
		{
			logger.debug("Creating users file");
			zos.putNextEntry(new ZipEntry("users.xml"));
			ArchiveUsersCoder.encodeUsers(repoConn, zos, settings, resources, domainCreates, domainDeletes, groupCreates, groupDeletes, userCreates, userDeletes);
			zos.closeEntry();
		}
	}

	/**
	 * Decodes listed users entries. A license that reports isCisLite returns a single message
	 * before anything is read, and settings without includeUsers or mergeUsers return a warning at
	 * the first matching entry.
	 */
	public static List applyUsersFile(RepositoryConnection repoConn, Map settings, List files,
            byte[] data, Long changeToken, Long startChangeToken, boolean allowDeletes, boolean generateConflictErrors) throws Exception
	{
		List messages = new ArrayList();

		if (((LicenseManager)LicenseManager.Provider.getInstance()).isCisLite())
        {
            String message = ApiResources.getBundleMessage(4602106);
            messages.add(new WMessage(2, 106, -1, message));
            return messages;
        }

        long startImport = System.currentTimeMillis();
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ZipInputStream zis = new ZipInputStream(bis);

		for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
		{
			String name = entry.getName();
			if (files.contains(name))
			{
				// The check is made only once a users entry is found, so an archive with no users
				// entry yields no warning.
				if (!Archive.includeUsers(settings) && !Archive.mergeUsers(settings))
				{
					String message = ApiResources.getBundleMessage(4602096);
					messages.add(new WMessage(2, 106, -1, message));
					// Closes the stream before the early return; messages from earlier entries
					// stay in the returned list.
					zis.close();
					return messages;
				}
				
				if (logger.isDebug())
				{
					logger.debug("Reading users file '" + name + "'");
				}
				// Change tokens, deletes and conflict errors are passed through as given by the
				// caller.
				messages.addAll(ArchiveUsersCoder.decodeUsers(repoConn, zis, settings, changeToken, startChangeToken, allowDeletes, generateConflictErrors));
			}
		}
		zis.close();
		long endImport = System.currentTimeMillis();

		ServerProfile.setTime("components.archive.import.users", (endImport - startImport));

		return messages;
	}

	/**
	 * Writes settings.xml only when includeSettings is TRUE; includeDrivers is passed through to
	 * the coder.
	 */
	public static void createSettingsFile(RepositoryConnection repoConn, Map settings, AttributeList attrList, boolean includeDrivers, ZipOutputStream zos) throws Exception
	{
		if (Archive.includeSettings(settings))
		{
			logger.debug("Creating settings file");
			zos.putNextEntry(new ZipEntry("settings.xml"));
			ArchiveSettingsCoder.encodeSettings(repoConn, zos, settings, attrList, includeDrivers);
			zos.closeEntry();
		}
	}

	/**
	 * Settings entries are applied only when includeSettings is TRUE; otherwise no scan happens
	 * and an empty list is returned.
	 */
	public static List applySettingsFile(RepositoryConnection repoConn, Map settings, List files, byte[] data) throws Exception
	{
		List messages = new ArrayList();
		if (Archive.includeSettings(settings))
		{
			long startImport = System.currentTimeMillis();
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			ZipInputStream zis = new ZipInputStream(bis);

			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
			{
				String name = entry.getName();
				if (files.contains(name))
				{
					if (logger.isDebug())
					{
						logger.debug("Reading settings file '" + name + "'");
					}
					messages.addAll(ArchiveSettingsCoder.decodeSettings(repoConn, zis, settings));
				}
			}
			zis.close();
			long endImport = System.currentTimeMillis();

			ServerProfile.setTime("components.archive.import.settings", (endImport - startImport));
		}
		return messages;
	}
	
    /**
     * Decodes listed bundle entries and aborts with an ApiException as soon as the accumulated
     * messages contain code 127, so later bundle entries are not deployed after a failure.
     */
    public static List applyBundleFile(RepositoryConnection repoConn, List files, byte[] data, boolean passClusterCheck) throws Exception
    {
        List messages = new ArrayList();
        
        long startImport = System.currentTimeMillis();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ZipInputStream zis = new ZipInputStream(bis);

        for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
        {
            String name = entry.getName();
            if (files.contains(name))
            {
                if (logger.isDebug())
                {
                    logger.debug("Reading bundle file '" + name + "'");
                }
                messages.addAll(ArchiveBundleFileCoder.decodeBundleFile(repoConn, zis, passClusterCheck));
                checkBundleErrorMsg(messages);                
            }
        }
        
        zis.close();
        
        long endImport = System.currentTimeMillis();
        ServerProfile.setTime("components.archive.import.bundle", (endImport - startImport));
        
        return messages;
    }
    
    /**
     * Scans every element, including messages added before this call, skipping anything that is
     * not a WMessage.
     */
    private static void checkBundleErrorMsg(List messages) // find deploy error msg.
    {
        for (int i=0; i<messages.size(); i++)
        {
            if (messages.get(i) instanceof WMessage)
            {
                WMessage wmsg = (WMessage)messages.get(i);
                if (wmsg.getCode() == 127)
                    throw new ApiException("bundledeployfailed", 9902132);
            }
        }        
    }

    public static void createBundleFile(List bundleDeploies, List bundleUndeploies, ZipOutputStream zos) throws Exception
    {
        // Nothing is written when both lists are null or empty.
        if ((bundleDeploies != null && bundleDeploies.size() > 0) || (bundleUndeploies != null && bundleUndeploies.size() > 0))
        {
            zos.putNextEntry(new ZipEntry(BUNDLE_FILE));
            ArchiveBundleFileCoder.encodeBundleFile(bundleDeploies, bundleUndeploies, zos);
            zos.closeEntry();
        }
    }
    
    /**
     * Pairs each deployed bundle project, except those whose status is "failure", with its bundle
     * file when the project path equals an entry path or, for entries with children, starts with
     * it. Both comparisons trim and ignore case, so entry "/Shared" with children matches project
     * "/shared/proj".
     */
    private static List buildBundleList(WResourceEntry[] entries) throws Exception
    {
        ArrayList<String[]> bundles = new ArrayList<String[]>();
        for (WResourceEntry entry : entries)
        {
            for (SoaProject soaProject : BundleStoreManager.getInstance().getResources())
            {
                if (soaProject.getStauts().equals("failure")) continue;
                String entryPath = entry.getPath().trim();
                String projectPath = soaProject.getPath().trim();
                if (!entryPath.equalsIgnoreCase(projectPath) && (!entry.getIncludeChildren() || !projectPath.toLowerCase().startsWith(entryPath.toLowerCase()))) continue;
                String url = soaProject.getBundleUrl();
                // The bundle URL is turned into a file path through a URI; a URL that cannot
                // become a file, such as one without the file scheme, throws.
                File bundle = new File(new URL(url).toURI());
                // Each result is a two-element array of project path and bundle file path, the
                // same shape the cluster path builds for deploys.
                bundles.add(new String[]{soaProject.getPath(), bundle.toString()});
            }
        }
        return bundles;
    }

	/**
	 * Copies only the listed keys whose source value is non-null, so absent or null keys leave
	 * dest unchanged.
	 */
	public static void copyMapEntries(Map src, Map dest, Object[] keys)
	{
		for (int i = 0; i < keys.length; i++)
		{
			Object o = src.get(keys[i]);
			if (o != null)
			{
				dest.put(keys[i], o);
			}
		}
	}
	
	/**
	 * Adds to the collection the discovery relationships whose source data source is in it and
	 * whose target table's data source is also in it. Foreign key relationships and relationships
	 * without a target table are skipped.
	 */
	private static void buildRelationshipList(RepositoryConnection repoConn, Collection<IdCidPair> col)
		throws Exception
	{
		// New pairs are gathered separately and added only after the loop, because adding to the
		// collection while iterating it would fail.
		Collection relationships = new LinkedHashSet();
		Iterator it = col.iterator();
		while(it.hasNext())
		{
			IdCidPair pair = (IdCidPair)it.next();
			Resource res = repoConn.getResource(pair.id);
			// Only type 8 resources are examined; ids that no longer resolve are skipped.
			if (res == null || res.getType() != 8)
			{
				continue;
			}
			List allFromRelationships = repoConn.getRelationshipsFromDataSource(res.getDatasourceId(), null);
			// Sorting the list returned by the repository gives a stable from-to order, which the
			// insertion-ordered set keeps.
			Collections.sort(allFromRelationships, Relationship.FromToComparator.INSTANCE);
			Iterator iter = allFromRelationships.iterator();
			while(iter.hasNext())
			{
				Relationship relationship = (Relationship)iter.next();
				if (relationship.getRelationshipType() == RelationshipType.FOREIGN_KEY)
				{
					continue;
				}
				Table targetTable = relationship.getToTable();
				if (targetTable == null)
				{
					// relationship has no targets
					continue;
				}
				int toDataSourceId = targetTable.getDatasourceId();
				// The target must belong to a data source already selected, so relationships
				// leading outside the exported set are left out.
				if (includeRelationship(toDataSourceId, col))
				{
					relationships.add(new IdCidPair(relationship.getId(), relationship.getCid()));
				}
			}
		}
		// add back to main list
		col.addAll(relationships);
		
	}
	/**
	 * Linear search for a pair whose id equals the given id; callers also use it with id 1 to
	 * decide ROOT versus FRAGMENT.
	 */
	private static boolean includeRelationship(int dataSourceId, Collection<IdCidPair> col)
		throws Exception
	{
		Iterator it = col.iterator();
		while(it.hasNext())
		{
			IdCidPair pair = (IdCidPair)it.next();
			if (dataSourceId == pair.id)
			{
				return true;
			}	
		}
		return false;
	}
	
	/**
	 * Lists the configured index directory and keeps each subdirectory name that is a number,
	 * names an existing resource and matches a collected id; a missing directory yields an empty
	 * set.
	 */
	private static Collection<String> buildDiscoveryIndexes(RepositoryConnection repoConn, Collection<IdCidPair> col)
		throws Exception
	{
		 Collection<String> discoveryIndexes = new HashSet<String>();
		 
		 File f = new File(NewConfig.getString("/discovery/index/indexDirectory"));
		 if (!f.exists())
		 {
			 return discoveryIndexes;
		 }

		 if (f.isDirectory())
		 {
			String[] indexDirs = f.list();
			if (indexDirs != null)
			{
				IdCidPair pair;
				for (String indexDir : indexDirs)
				{
					// Names starting with a dot are skipped before parsing.
					if (indexDir == null || indexDir.startsWith("."))
					{
						continue;
					}
					int tableId = -1;
					try
					{
						// Non-numeric names are skipped, so only directories named by a resource
						// id are considered.
						tableId = Integer.parseInt(indexDir);
					}
					catch (NumberFormatException ex)
					{
						continue;
					}
					Resource res = repoConn.getResource(tableId);
					if (res != null)
					{
						Iterator it = col.iterator();
						while(it.hasNext())
						{
							pair = (IdCidPair)it.next();
							// Matching by id only; the cid of the pair is not compared.
							if (pair.id == tableId)
							{
								discoveryIndexes.add(indexDir);
							}
						}
					}
				}
			}
		 }
		 return discoveryIndexes;
	}

	/**
	 * Adds to the collection the resources the selection depends on, following dependencies of
	 * dependencies through the same work list, and skipping library, system (except connectors),
	 * system web service, services and system data service paths. Each found resource is entered
	 * by itself, or by its containing data source, and the entries are resolved through
	 * buildResourceList with children included.
	 */
	private static void buildDependencyList(RepositoryConnection repoConn, Collection<IdCidPair> col) throws Exception
	{
		Collection newDependencies = new HashSet();
		Iterator it = col.iterator();
		Iterator i;
		while (it.hasNext())
		{
			IdCidPair pair = (IdCidPair)it.next();
			Resource r = repoConn.getResource(pair.id);
			// Use a copy so the resource is not modified.
			List list = new ArrayList(r.getDependencies());
			// The list iterator is also used to append further dependencies, so the walk continues
			// through them.
			ListIterator it2 = list.listIterator();
			while (it2.hasNext())
			{
				Dependency d = (Dependency)it2.next();
				// Exclude library folder.
				if (!d.getPath().startsWith(NamespaceConstants.PATH_LIB) &&
					  (!d.getPath().startsWith(NamespaceConstants.PATH_SYSTEM) ||
						d.getPath().startsWith(NamespaceConstants.PATH_SYSTEM_CONNECTOR)) &&
					  !d.getPath().startsWith(NamespaceConstants.PATH_WEBSERVICES_SYSTEM) &&
					  !d.getPath().equals(NamespaceConstants.PATH_SERVICES) &&
					  !d.getPath().startsWith(NamespaceConstants.PATH_SYSTEM_DATASERVICE))
				{
					// Looked up by path and type; a dependency whose target no longer exists is
					// skipped.
					Resource r2 = repoConn.getResource(d.getPath(), d.getType());
					if (r2 == null)
					{
						// referenced resource was deleted.
						continue;
					}
					// A zero data source id puts the resource itself in the export; otherwise its
					// whole data source is exported.
					if (r2.getDatasourceId() == 0)
					{
						newDependencies.add(new WResourceEntry(r2.getId(), d.getPath().toString(), true));
					}
					else
					{
						Resource resource = repoConn.getResource(r2.getDatasourceId());
						newDependencies.add(new WResourceEntry(resource.getId(), resource.getPath().toString(), true));
					}
					
					// Dependencies of the dependency are checked with the same path filter.
					i = r2.getDependencies().iterator();
					while (i.hasNext())
					{
						Dependency d2 = (Dependency)i.next();
						// Exclude the library folder
						if (!d2.getPath().startsWith(NamespaceConstants.PATH_LIB) &&
							  (!d2.getPath().startsWith(NamespaceConstants.PATH_SYSTEM) || 
								d2.getPath().startsWith(NamespaceConstants.PATH_SYSTEM_CONNECTOR)) &&
							  !d2.getPath().startsWith(NamespaceConstants.PATH_WEBSERVICES_SYSTEM) &&
							  !d2.getPath().equals(NamespaceConstants.PATH_SERVICES) &&
							  !d2.getPath().startsWith(NamespaceConstants.PATH_SYSTEM_DATASERVICE))
						{
							Resource r3 = repoConn.getResource(d2.getPath(), d2.getType());
							if (r3 == null)
							{
								continue;
							}
							// A second-level dependency inside a data source brings that data
							// source into the export.
							int id = r3.getDatasourceId();
							if (id != 0)
							{
								Resource ds = repoConn.getResource(id);
								newDependencies.add(new WResourceEntry(ds.getId(), ds.getPath().toString(), true));
							}
							// The contains check keeps a dependency from being queued twice, which
							// also stops cycles from looping forever.
							if (!list.contains(d2))
							{
								// ListIterator.add inserts before the cursor and previous() steps
								// back over it, so the next call to next() returns d2 and it is
								// processed like a direct dependency.
								it2.add(d2);
								it2.previous();
							}
						}
					}
				}
			}
		}
		WResourceEntry[] entries = new WResourceEntry[newDependencies.size()];
		newDependencies.toArray(entries);
		// Resolving through buildResourceList applies the same privilege checks and path
		// restrictions as the main selection.
		col.addAll(buildResourceList(repoConn, entries));
	}

	/**
	 * Resolves entries into an insertion-ordered set of IdCidPair values that the caller may read.
	 * Entries with id -1 are found by name among the parent's children, others by id; entries
	 * under forbidden paths or inside data sources throw an ApiException. The caller's array is
	 * sorted in place first.
	 */
	private static Collection buildResourceList(RepositoryConnection repoConn, WResourceEntry[] entries) throws Exception
	{
		if (entries.length > 1)
		{
			// FUTURE TODO: use a BST for longer lists.
			Arrays.sort(entries, new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					WResourceEntry w1 = (WResourceEntry)o1;
					WResourceEntry w2 = (WResourceEntry)o2;
					// Entries are ordered by Path comparison before resolving.
					return new Path(w1.getPath()).compareTo(new Path(w2.getPath()));
				}
			});
		}

		// A LinkedHashSet keeps first-seen order and drops pairs added twice through overlapping
		// entries.
		Collection col = new LinkedHashSet();
		for (int i = 0; i < entries.length; i++)
		{
			Path p = new Path(entries[i].getPath());
			Path parentPath = p.getParentPath();
			// An entry with no parent path is the root, looked up by path and type 1 rather than
			// through a parent.
			if (parentPath == null)
			{
				// root is special:
				addResource(repoConn, col, repoConn.getResource(p, (short) 1), entries[i].getIncludeChildren());
			}
			else
			{
				Resource parent = repoConn.getResource(parentPath, (short) 32001, 1);
				// An id of -1 means the entry names a path only, so every same-named child the
				// caller may read is added, for instance both a folder and a non-folder sharing
				// that name.
				if (entries[i].getId() == -1)
				{
					// TODO: this isn't being done the same way as the namespace API.
					// It should be a convenience call.
					boolean found = false;
					if (parent != null)
					{
						List children = parent.getChildren(p.getPart(p.getNumParts() - 1));
						for (int j = 0; j < children.size(); j++)
						{
							Resource child = (Resource)children.get(j);
							if (azm.hasEffectiveResourcePrivilege(repoConn, child, 1))
							{
								found = true;
								addResource(repoConn, col, child, entries[i].getIncludeChildren());
							}
						}
					}
					// Finding no readable child is treated the same as the path not existing.
					if (!found)
					{
						throw new ApiException("NotAllowed", 9901012, new Object[] { p });
					}
				}
				else
				{
					Resource resource = (Resource)repoConn.getResource(entries[i].getId());
					// A missing resource and an unreadable one produce the same error, naming only
					// the path.
					if (resource == null || !azm.hasEffectiveResourcePrivilege(repoConn, resource, 1))
					{
						throw new ApiException("NotAllowed", 9901012, new Object[] { p });
					}
					addResource(repoConn, col, resource, entries[i].getIncludeChildren());
				}

				// Restrict exports to explicit ranges of resources.

				if (p.getNumParts() > 2 && p.getPart(0).equals("services") && p.getPart(1).equals("databases") && p.getPart(2).equals("system"))
				{
					// These checks run after the resource was added, but the exception discards
					// the whole collection.
					throw new ApiException("NotAllowed", 9902073);
				}
				if (p.getNumParts() > 2 && p.getPart(0).equals("services") && p.getPart(1).equals("webservices") && p.getPart(2).equals("system"))
				{
					throw new ApiException("NotAllowed", 9902074);
				}
				if (p.getNumParts() > 0 && p.getPart(0).equals("lib"))
				{
					throw new ApiException("NotAllowed", 9902075);
				}
				// Outside the top-level services part, entries inside a data source are refused,
				// apart from the exception checked next.
				if (p.getNumParts() > 0 && !p.getPart(0).equals("services"))
				{
					// The exception covers a resource of type 10 subtype -124 or type 1 subtype
					// -301 directly under a type 8, subtype -300 parent whose type attribute is
					// "Soap" with isWSDL2Soap TRUE; such an entry skips the ancestor check.
					if (parent.getType() == 8 && parent.getSubType() == -300)
					{
						Resource resource = (Resource)repoConn.getResource(entries[i].getId());
						if ((resource.getType() == 10 && resource.getSubType() == -124)
							|| (resource.getType() == 1 && resource.getSubType() == -301))
						{
							String type = (String)parent.getAttribute("type");
							Boolean isWSDL2Soap = (Boolean)parent.getAttribute("isWSDL2Soap");
							if ("Soap".equals(type) && Boolean.TRUE.equals(isWSDL2Soap))
							{
								// Moves on to the next entry, leaving the ancestor check below
								// unapplied for this one.
								continue;
							}
						}
					}
					// Walks every ancestor from the parent to the root and throws at the first of
					// type 8.
					do
					{
						if (parent.getType() == 8)
						{
							// contents of a data source can't be exported explicitly
							throw new ApiException("NotAllowed", 9902076, new Object[] { parent.getPath() });
						}
					}
					while ((parent = parent.getParent()) != null);
				}
			}
		}
		return col;
	}

	/**
	 * This is used for VCS exports, to determine the resource on which the export
	 * should be performed.  This method takes into account the WResourceEntry's
	 * resource type because other resources can sit alongside the Folder and Container
	 * that represents the actual "Export target" on disk.
	 * @param entry Declares a resource to be exported.
	 * @param connection The active repository connection.
	 * @return The filtered resource, or null if it is not exportable.
	 */
	private static Resource determineResourceForVCSExport(WResourceEntry entry, RepositoryConnection connection)
	{
		// Resolves the entry the same way as buildResourceList but without privilege checks,
		// returning the first resource ResourceFilter.EXPORT accepts and, when the entry has a
		// type, only a resource of that type.
		Path p = new Path(entry.getPath());
		Path parentPath = p.getParentPath();
		short type = entry.getType();
		// A type of 0 turns the type filter off.
		boolean hasTypeFilter = type != 0;

		if (parentPath == null)
		{
			return connection.getResource(p, (short) 1);
		}
		else
		{
			// Parents are looked up with type 32001, the same lookup buildResourceList uses.
			Resource parent = connection.getResource(parentPath, (short) 32001, 1);
			if (entry.getId() == -1)
			{
				if (parent != null)
				{
					List children = parent.getChildren(p.getPart(p.getNumParts() - 1));
					for (int j = 0; j < children.size(); j++)
					{
						Resource child = (Resource)children.get(j);

						if (hasTypeFilter)
						{
							short childType = child.getType();
							// Filter type 32001 accepts children of type 1 or 8; any other
							// non-zero filter must match the child's type exactly.
							if (type == 32001
									? childType != 1
									&& childType != 8
									: childType != type)
							{
								continue;
							}
						}

						// The first child passing both filters is returned; later same-named
						// children are not considered.
						if (ResourceFilter.EXPORT.accept(child))
						{
							return child;
						}
					}
				}
				// Failure is logged at info level with the message of an ApiException that is
				// built but not thrown, naming the type when a filter was set.
				logger.info(hasTypeFilter
						? new ApiException("NotAllowed",
						9902120, new Object[] { p, ResourceType.fromInMemoryNumericForm(type)
						}).getMessage()
						: new ApiException("NotAllowed", 9901012, new Object[] { p }).getMessage()
				);
				return null;
			}
			else
			{
				// An explicit id bypasses the name and type search and only needs the export
				// filter to accept it.
				Resource resource = (Resource)connection.getResource(entry.getId());
				if (resource != null && ResourceFilter.EXPORT.accept(resource))
				{
					return resource;
				}
				logger.info(hasTypeFilter

						? new ApiException("NotAllowed",
                        9902120,
                        new Object[] { p, ResourceType.fromInMemoryNumericForm(type)
						}).getMessage()
						: new ApiException("NotAllowed", 9901012, new Object[] { p }).getMessage()
				);
				return null;
			}
		}
	}

	/**
	 * Recursively adds a resource, and optionally its subtree, to the collection when it is not
	 * deleted, not in an excluded part of the tree, and readable. /system and /policy are handled
	 * specially, allowing only a few children behind effective rights 64 and 1; other resources
	 * are filtered by type.
	 */
	private static void addResource(RepositoryConnection repoConn, Collection col, Resource resource, boolean includeChildren)
	{
		if (resource.isDeleted())
		{
			return;
		}
		
		// Exclude system data sources and resources under the library folder.
		Path p = resource.getPath();
		// System data sources, system web services and everything under /lib are never added, even
		// as children of an exported folder.
		if (p != null &&
				(
					(p.getNumParts() > 2
							&& p.getPart(0).equals("services")
							&& p.getPart(1).equals("databases")
							&& p.getPart(2).equals("system"))
					||
					(p.getNumParts() > 2
						&& p.getPart(0).equals("services")
						&& p.getPart(1).equals("webservices")
						&& p.getPart(2).equals("system"))
					||
					(p.getNumParts() > 0 && p.getPart(0).equals("lib"))
				)
		)
		{
    		return;
		}
		
		// Under /system only connectors and /system/security/home can be added, and only with
		// right 64; every other /system path returns here without adding anything.
		if (p.getNumParts() > 0 && p.getPart(0).equals("system"))
		{
			// Include system connectors
			if (p.getNumParts() == 1)
			{
				// /system
				if (azm.hasEffectiveRight(repoConn, 64))
				{
					// Exporting /system itself adds each connector and the security home, not
					// /system or the connectors folder.
					Metadata r = resource.getChild(NamespaceConstants.PATH_SYSTEM_CONNECTOR.getName(), (short) 1);
					List<Metadata> list = r.getChildren();
					for (Metadata m : list)
					{
						col.add(new IdCidPair(m.getId(), m.getCid()));
					}
					// Include /system/security/home
					r = resource.getChild(NamespaceConstants.PATH_SYSTEM_SECURITY_HOME.getName(), (short) 1);
					col.add(new IdCidPair(r.getId(), r.getCid()));
				}
			}
			else if (p.getNumParts() == 2 && p.getPart(1).equals(NamespaceConstants.PATH_SYSTEM_CONNECTOR.getName()))
			{
				// /system/connectors
				if (azm.hasEffectiveRight(repoConn, 64))
				{
					// Exporting /system/connectors adds each connector below it but not the
					// folder.
					List<Metadata> list = resource.getChildren();
					for (Metadata m : list)
					{
						col.add(new IdCidPair(m.getId(), m.getCid()));
					}
				}
			}
			else if (p.getNumParts() == 3 && p.startsWith(NamespaceConstants.PATH_SYSTEM_CONNECTOR))
			{
				// /system/connectors/xyz
				if (azm.hasEffectiveRight(repoConn, 64))
				{
					col.add(new IdCidPair(resource.getId(), resource.getCid()));
				}
			}
			return;
		}
		// only allow policy resources from /policy/cache and the security user policies to be exported.
		else if (p.getNumParts() > 0 && p.getPart(0).equals("policy"))
		{
			// Exporting /policy adds the cache policies and the user security policies, each only
			// with right 1.
			if (p.getNumParts() == 1)
			{
				if (azm.hasEffectiveRight(repoConn, 1))
				{
					Metadata r = resource.getChild(NamespaceConstants.PATH_POLICY_CACHE.getName(), (short) 1);
					List<Metadata> list = r.getChildren();
					for (Metadata m : list)
					{
						col.add(new IdCidPair(m.getId(), m.getCid()));
					}
					// include the user policies
					r = resource.getChild(NamespaceConstants.PATH_POLICY_SECURITY.getName(), (short) 1);
					r = r.getChild(NamespaceConstants.PATH_POLICY_SECURITY_USER.getName(), (short) 1);
					list = r.getChildren();
					for (Metadata m : list)
					{
						col.add(new IdCidPair(m.getId(), m.getCid()));
					}
				}
			}
			else if (p.getNumParts() == 2)
			{
				// At depth two only the security and cache policy folders are expanded; other
				// /policy children are ignored.
				if (p.startsWith(NamespaceConstants.PATH_POLICY_SECURITY))
				{
					if (azm.hasEffectiveRight(repoConn, 1))
					{
						Metadata r = resource.getChild(NamespaceConstants.PATH_POLICY_SECURITY_USER.getName(), (short) 1);
						List<Metadata> list = r.getChildren();
						for (Metadata m : list)
						{
							col.add(new IdCidPair(m.getId(), m.getCid()));
						}
					}
		
				}
				else if (p.startsWith(NamespaceConstants.PATH_POLICY_CACHE))
				{
					if (azm.hasEffectiveRight(repoConn, 1))
					{
						List<Metadata> list = resource.getChildren();
						for (Metadata m : list)
						{
							col.add(new IdCidPair(m.getId(), m.getCid()));
						}
					}
				}
			}
			else if (p.getNumParts() == 3 && p.startsWith(NamespaceConstants.PATH_POLICY_CACHE))
			{
				if (azm.hasEffectiveRight(repoConn, 1))
				{
					col.add(new IdCidPair(resource.getId(), resource.getCid()));
				}
			}
			// users
			else if (p.getNumParts() == 3 && p.getPart(2).equals(NamespaceConstants.PATH_POLICY_SECURITY_USER.getName()))
			{
				if (azm.hasEffectiveRight(repoConn, 1))
				{
					List<Metadata> list = resource.getChildren();
					for (Metadata m : list)
					{
						col.add(new IdCidPair(m.getId(), m.getCid()));
					}
				}
			}
			else if (p.getNumParts() == 4 && p.startsWith(NamespaceConstants.PATH_POLICY_SECURITY_USER))
			{
				if (azm.hasEffectiveRight(repoConn, 1))
				{
					col.add(new IdCidPair(resource.getId(), resource.getCid()));
				}
			}

			return;
		}

		// Types 1 and 8 are containers: the resource is added and, when asked, its children are
		// added recursively.
		switch (resource.getType())
		{
			case 1:
			case 8:
				// A container the caller cannot read is skipped together with its whole subtree,
				// because the recursion happens only inside this check.
				if (azm.hasEffectiveResourcePrivilege(repoConn, resource, 1))
				{
					col.add(new IdCidPair(resource.getId(), resource.getCid()));
					if (includeChildren)
					{
						// Children are fetched with filter 32002; each recursive call always
						// includes children, so the whole subtree is walked.
						List children = resource.getChildren((short) 32002);
						for (Iterator iter = children.iterator(); iter.hasNext();)
						{
							Resource childResource = (Resource)iter.next();
							// A null child stops the export with an exception naming the parent
							// path.
							if (childResource == null)
							{
								throw new IllegalStateException("Null child for metadata resource " + resource.getPath().toString());
							}
							addResource(repoConn, col, childResource, true);
						}
					}
				}
				break;
			// These types are leaves: added on read privilege, with no recursion.
			case 2:
			case 3:
			case 4:
			case 9:
			case 10:
			case 12:
			case 18:
			case 19:
				if (azm.hasEffectiveResourcePrivilege(repoConn, resource, 1))
				{
					col.add(new IdCidPair(resource.getId(), resource.getCid()));
				}
				break;
			// Type 20 resources are added only under the row based security path and only for
			// callers with the row based security permission and read privilege.
			case 20:
			{
				// test that it is row based security first
				if (p.isDescendentOf(NamespaceConstants.PATH_SECURITY_RBS) && azm.hasPermission(repoConn, RowBasedSecurityPermission.INSTANCE))
				{
					if (azm.hasEffectiveResourcePrivilege(repoConn, resource, 1))
					{
						col.add(new IdCidPair(resource.getId(), resource.getCid()));
					}
				}
			}
			break;
			// Resource types not listed are never exported.
			default:
				break;
		}
	}

	/**
	 * Adds a path, type and pair record for a readable resource outside the non-replicated parts
	 * of the tree; these records let sortResourcesByPath order cluster updates.
	 */
	private static void addResourceWithPath(RepositoryConnection repoConn, Collection col, Resource resource)
	{
		Path p = resource.getPath();
		// Skip /system (except connectors and /system/security/home), system data sources and the library folder
		if (p != null &&
				(
					(p.getNumParts() > 0
							&& p.getPart(0).equals("system")
							&& !p.startsWith(NamespaceConstants.PATH_SYSTEM_CONNECTOR)
							&& !p.startsWith(NamespaceConstants.PATH_SYSTEM_SECURITY_HOME))
					||
					(p.getNumParts() > 2
						&& p.getPart(0).equals("services")
						&& p.getPart(1).equals("databases")
						&& p.getPart(2).equals("system"))
					||
					(p.getNumParts() > 2
						&& p.getPart(0).equals("services")
						&& p.getPart(1).equals("webservices")
						&& p.getPart(2).equals("system"))
					||
					(p.getNumParts() > 0 && p.getPart(0).equals("lib"))
				)
		)
		{
    		return;
		}
		// Read privilege is checked with the connection the cluster builder passes, which is the
		// after-change connection.
		if (azm.hasEffectiveResourcePrivilege(repoConn, resource, 1))
		{
			IdCidPathType p2 = new IdCidPathType(resource.getPath(), resource.getType(), new IdCidPair(resource.getId(),resource.getCid()));
			col.add(p2);
		}
	}

	/**
	 * Turns parallel event and id arrays into replication lists. Resource events are classified by
	 * which snapshot holds the id, with domains tried when neither holds a resource; member events
	 * go to member lists; event 128 adds the id to privilegeUpdates; other events are only logged
	 * in debug mode.
	 */
	private static void buildClusterChangeLists(RepositoryConnection beforeRepoConn, RepositoryConnection afterRepoConn, 
	                                            short[] events, int[] ids, Map settings, 
	                                            List metaCreates, List metaUpdates, List metaDeletes, List metaRenames, 
	                                            List domainCreates, List domainDeletes, List groupCreates, 
	                                            List groupDeletes, List userCreates, List userDeletes, 
                                                List bundleDeploies, List bundleUndeploies, List privilegeUpdates) throws Exception
	{
		// Any null connection or array leaves every list untouched.
		if (beforeRepoConn == null || afterRepoConn == null || events == null || ids == null)
		{
			return;
		}

		// Updates and deletes are collected into working lists first and then sorted and pruned
		// into the caller's lists.
		List unsortedMetaUpdates = new ArrayList();
		List duplicatedMetaDeletes = new ArrayList();

		 for (int i = 0; i < events.length; i++)
		{
			Resource oldResource = null;
			Resource newResource = null;
			
			// 1, 2, 4: resource created, modified, deleted
			if (events[i] == 1 || events[i] == 2 || events[i] == 4)
			{
    			// A creation has no old resource and a deletion no new one, so the lookups are
    			// skipped on the side where the id cannot exist.
    			if (events[i] != 1)
    			{
    				oldResource = beforeRepoConn.getResource(ids[i]);
    			}
    			if (events[i] != 4)
    			{
    				newResource = afterRepoConn.getResource(ids[i]);
    			}
    
				// An id found in neither snapshot as a resource may be a domain, so the same id is
				// tried as a domain.
				if (oldResource == null && newResource == null)
				{
					Domain oldDomain = null;
					Domain newDomain = null;
					
					if (events[i] != 1)
					{
						oldDomain = beforeRepoConn.getDomain(ids[i]);
					}
					if (events[i] != 4)
					{
						newDomain = afterRepoConn.getDomain(ids[i]);
					}
					if (oldDomain == null && newDomain == null)
					{
						logger.log("Unable to find metadata ID " + ids[i] + " on before (cid = " + beforeRepoConn.getCid() + ") or after " +
								"connection (cid = " + afterRepoConn.getCid() + ").");
					}
					else
					{
						checkDomainChanges(oldDomain, newDomain, settings, domainCreates, domainDeletes);
					}
				}
				else
				{
					checkResourceChanges(afterRepoConn, oldResource, newResource, metaCreates, unsortedMetaUpdates, duplicatedMetaDeletes, metaRenames);
					// Bundle deploys and undeploys are derived only from creation and deletion
					// events, not modifications.
					if (events[i] != 2)
					{
						checkBundleChanges(oldResource, newResource, bundleDeploies, bundleUndeploies);
					}
				}
			}
			// 8, 16, 32: member created, modified, deleted
			else if (events[i] == 8 || events[i] == 16 || events[i] == 32)
			{
				Member oldMember = null;
				Member newMember = null;
				if (events[i] != 8)
				{
					oldMember = beforeRepoConn.getMember(ids[i]);
				}
				if (events[i] != 32)
				{
					newMember = afterRepoConn.getMember(ids[i]);
				}
				// Neither side holding the member is only logged; the event is otherwise dropped.
				if (oldMember == null && newMember == null)
				{
					logger.log("Unable to find member ID " + ids[i] + " on before (cid = " + beforeRepoConn.getCid() + ") or after " +
					"connection (cid = " + afterRepoConn.getCid() + ").");
				}
				else
				{
					checkMemberChanges(oldMember, newMember, settings, groupCreates, groupDeletes, userCreates, userDeletes);
				}
			}
			else if (events[i] == 128)
			{
                // The id is passed on unchecked; createMetadataFile encodes it later.
                privilegeUpdates.add(new Integer(ids[i]));
			}
			else if (logger.isDebug())
			{
				logger.debug("Received unknown event " + events[i] + " for " + ids[i]);
			}
		}

		// Updates are ordered by IdCidPathType ordering with adjacent repeats of one id dropped.
		sortResourcesByPath(unsortedMetaUpdates, metaUpdates);
		// Deletes under a parent that is itself deleted are dropped.
		deduplicateResources(duplicatedMetaDeletes, metaDeletes);
	}

	/**
	 * Same classification as buildClusterChangeLists but from id lists, with every id looked up on
	 * both connections so create, update and delete are inferred; bundle changes are checked for
	 * every resource id, and members are handled after metadata.
	 */
	private static void buildClusterResyncLists(RepositoryConnection beforeConn, RepositoryConnection afterConn, 
	        List updatedMetadata, List updatedMembers, Map settings, 
	        List metaCreates, List metaUpdates, List metaDeletes, List metaRenames, 
	        List domainCreates, List domainDeletes, List groupCreates, 
	        List groupDeletes, List userCreates, List userDeletes, 
	        List bundleDeploies, List bundleUndeploies) throws Exception
	{
		// Any null argument returns immediately, leaving every list empty.
		if (afterConn == null || beforeConn == null || updatedMetadata == null || updatedMembers == null)
		{
			return;
		}

		List unsortedMetaUpdates = new ArrayList();
		List duplicatedMetaDeletes = new ArrayList();

		
		Iterator it = updatedMetadata.iterator();
		while (it.hasNext())
		{
			Integer id = (Integer)it.next();
			Resource oldResource = null;
			Resource newResource = null;
			oldResource = beforeConn.getResource(id.intValue());
			newResource = afterConn.getResource(id.intValue());
			// Neither side holding the id means the object was created and deleted within the
			// window, or the id is a domain, which is checked next.
			if (oldResource == null && newResource == null)
			{
				Domain oldDomain = null;
				Domain newDomain = null;
				oldDomain = beforeConn.getDomain(id.intValue());
				newDomain = afterConn.getDomain(id.intValue());
				if (oldDomain == null && newDomain == null)
				{
					// Usually this will happen if a resource was created and then deleted
					// within the same window.
					if (logger.isDebug())
					{
						logger.debug("Unable to find metadata ID " + id + " with CID " + beforeConn.getCid() +
								" or " + afterConn.getCid() + ".  It appears to have been created and deleted again within this window.");
					}
				}
				else
				{
					checkDomainChanges(oldDomain, newDomain, settings, domainCreates, domainDeletes);
				}
			}
			else
			{
				checkResourceChanges(afterConn, oldResource, newResource, metaCreates, unsortedMetaUpdates, duplicatedMetaDeletes, metaRenames);
				checkBundleChanges(oldResource, newResource, bundleDeploies, bundleUndeploies);
			}
		}
		
		sortResourcesByPath(unsortedMetaUpdates, metaUpdates);
		deduplicateResources(duplicatedMetaDeletes, metaDeletes);

		
		it = updatedMembers.iterator();
		while (it.hasNext())
		{
			Integer id = (Integer)it.next();
			Member oldMember = null;
			Member newMember = null;
			oldMember = beforeConn.getMember(id.intValue());
			newMember = afterConn.getMember(id.intValue());
			if (oldMember == null && newMember == null)
			{
				if (logger.isDebug())
				{
					logger.debug("Unable to find member ID " + id + " with CID " + beforeConn.getCid() +
					" or " + afterConn.getCid() + ".  It appears to have been created and deleted again within this window.");
				}
			}
			else
			{
				checkMemberChanges(oldMember, newMember, settings, groupCreates, groupDeletes, userCreates, userDeletes);
			}
		}
	}
	
	/**
	 * Classifies one resource change into the create, update, delete and rename lists. A changed
	 * child trigger is reported as a change to its parent, so a parent and its trigger travel
	 * together. Every created or modified resource goes to metaUpdates, with creates also recorded
	 * by id.
	 */
	private static void checkResourceChanges(RepositoryConnection repoConn, Resource oldResource, Resource newResource, List metaCreates, List metaUpdates, List metaDeletes, List metaRenames) throws Exception
	{
		if (newResource != null)
		{
			Path p = newResource.getPath();
			// Paths that are never replicated produce no entries in any list.
			if (isNotReplicatedPath(p)) return;
			
			// if the child trigger is being updated/created, then the parent
			// was also modified.
			Resource parentResource = newResource.getParent();
			boolean isChildTrigger = false;
			// Parents of type 1 are not checked for a child trigger.
			if (parentResource != null && parentResource.getType() != 1)
			{
				// The id comparison tells whether this resource is the parent's trigger; if so,
				// the parent replaces it for the rest of the method.
				Metadata childTrigger = parentResource.getTrigger(false);
				if (childTrigger != null && childTrigger.getId() == newResource.getId())
				{
					newResource = parentResource;
					isChildTrigger = true;
					// Old resource might be null if child trigger is being created
					if(oldResource != null)
					{
					    oldResource = oldResource.getParent();
					}
				}
			}

			// Creates also go to the update list; buildClusterChangeArchive relies on that when it
			// ignores metaCreates in its size checks.
			addResourceWithPath(repoConn, metaUpdates, newResource);

			// A newly created trigger is not recorded as a create, since its parent already exists
			// and is sent as an update.
			if (oldResource == null && !isChildTrigger)
			{
				metaCreates.add(new Integer(newResource.getId()));
			}	
			
			// If the resource was renamed keep track of the rename.
			if (oldResource != null && !isChildTrigger)
			{
				Path oldPath = oldResource.getPath();
				Path newPath = newResource.getPath();
				// A rename is recorded only when the path changed; a change confined to content
				// leaves only the update entry.
				if (!oldPath.equals(newPath))
				{
					// Only add a rename if a parent is not being moved.
					
					// Special case.  If the parent is being moved, then no direct rename is performed.
					// It is implicit, so we don't need an operation for it.
					
					boolean found = false;
					// Existing renames are checked in two ways: an ancestor rename makes this one
					// implicit, and descendant renames become implicit under this one and are
					// removed.
					for (Iterator renameIterator = metaRenames.iterator(); renameIterator.hasNext();)
					{
						Object[] rename = (Object[])renameIterator.next();
						Path renamedPath = (Path)rename[0];
						
						// For example, with "/a" already renamed, a rename of "/a/b" is skipped
						// because moving "/a" moves it.
						if (renamedPath.isAncestorOf(oldPath))
						{
							found = true;
							break;
						}
						// With "/a/b" recorded first and "/a" renamed afterwards, the "/a/b" entry
						// is removed and only "/a" is kept.
						if (renamedPath.isDescendentOf(oldPath))
						{
							renameIterator.remove();
						}
					}
					
					if (!found)
					{
    					// A rename is a three-element array of old path, encoded old type and new
    					// path.
    					metaRenames.add(new Object[] {
    							oldPath,
    							ArchiveMetadataCoderUtil.encodeType(oldResource.getType()),
                    	        newPath
    					});
					}
				}
			}
		}
		else if (oldResource != null)
		{
			// if the child trigger is being deleted (not the parent), then simply update
			// the parent.
			
			boolean shouldDelete = true;
			// The deletion branch uses the old snapshot's path and parent, since the resource no
			// longer exists in the new one.
			Path p = oldResource.getPath();
			if (isNotReplicatedPath(p)) return;
			
			Resource parentResource = oldResource.getParent();
			// The parent's trigger is read from the old snapshot; when the deleted resource is
			// that trigger no delete is recorded.
			if (parentResource != null && parentResource.getType() != 1)
			{
				Resource childTrigger = parentResource.getTrigger(false);
				if (childTrigger != null && childTrigger.getId() == oldResource.getId())
				{
					// In this case, the instead of trigger is being deleted but the parent is not.
					// We just want to do a diff on the parent, so we don't add any delete to trigger.
					shouldDelete = false;
				}
			}
			if (shouldDelete)
			{
			    // exclude ignorable deployables from delete
			    if (!ArchiveMetadataCoder.isIgnorableDeployable(oldResource))
			    {
			        // A delete is a two-element array of path string and encoded type, the shape
			        // deduplicateResources reads.
			        metaDeletes.add(new String[] {
			                oldResource.getPath().toString(),
			                ArchiveMetadataCoderUtil.encodeType(oldResource.getType())});
			    }
			}
		}
		else
		{
		    // Reached when both resources are null; only logged.
		    logger.log("Cannot find deleted resource ");
		}
	}
	
	/**
	 * A new type 1 resource whose isProjectRoot attribute is TRUE becomes a deploy of its path and
	 * external file; otherwise an old type 1 project root becomes an undeploy of its path.
	 */
	private static void checkBundleChanges(Resource oldResource, Resource newResource, List bundleDeploies, List bundleUndeploies) throws Exception
	{
	    if (newResource != null && newResource.getType() == 1)
	    {
            Boolean isBundleRoot = (Boolean)newResource.getAttribute("isProjectRoot");
            if (isBundleRoot != null && isBundleRoot.booleanValue() == true)
            {
                // The deploy entry pairs the path with the bundle store's external file value, the
                // same two-element shape buildBundleList produces.
                bundleDeploies.add(new String[]{newResource.getPath().toString(), BundleStoreManager.getInstance().getExternalFileAttr(newResource)});
            }            
	    }
	    else if (oldResource != null && oldResource.getType() == 1)
	    {
            Boolean isBundleRoot = (Boolean)oldResource.getAttribute("isProjectRoot");
            if (isBundleRoot != null && isBundleRoot.booleanValue() == true)
            {
                bundleUndeploies.add(oldResource.getPath().toString());
            }                        
	    }	    
	}
	
	/**
	 * Records domain deletes by name and domain creates by id; every domain still present is also
	 * added to the includeDomain set in settings, which makes the users entry include it.
	 */
	private static void checkDomainChanges(Domain oldDomain, Domain newDomain, Map settings, List domainCreates, List domainDeletes) throws Exception
	{
		// TODO: consider renaming domains
		if (newDomain == null)
		{
			domainDeletes.add(oldDomain.getName());
		}
		else
		{
			// The set is created on first use and stored in settings, so later calls add to the
			// same set.
			Set includedDomains = (Set)settings.get("includeDomain");
			if (includedDomains == null)
			{
				includedDomains = new HashSet();
				settings.put("includeDomain", includedDomains);
			}
			includedDomains.add(newDomain.getName());
			if (oldDomain == null)
			{
				domainCreates.add(new Integer(newDomain.getId()));
			}
		}
	}

	/**
	 * Records member deletes as [domain, name] pairs and adds every remaining user or group to the
	 * flat include lists in settings, with creates also recorded by id. Groups with id 2 or 3 are
	 * skipped entirely.
	 */
	private static void checkMemberChanges(Member oldMember, Member newMember, Map settings, List groupCreates, List groupDeletes, List userCreates, List userDeletes) throws Exception
	{
		if (newMember == null)
		{
			if (oldMember.isGroup())
			{
				groupDeletes.add(new String[] { oldMember.getDomain().getName(), oldMember.getName() });
			}
			else
			{
				userDeletes.add(new String[] { oldMember.getDomain().getName(), oldMember.getName() });
			}
		}
		else
		{
			if (newMember.isGroup())
			{
				// Skip the built-in groups
				if (newMember.getId() == 2
						|| newMember.getId() == 3)
				{
					return;
				}
				// TODO: consider renaming groups
				List groupList = (List)settings.get("includeGroup");
				// includeGroup is a flat list of alternating domain and group names, for example
				// ["composite", "admins", "ldap", "ops"] for two groups.
				if (groupList == null)
				{
					groupList = new ArrayList();
					settings.put("includeGroup", groupList);
				}
				groupList.add(newMember.getDomain().getName());
				groupList.add(newMember.getName());
				if (oldMember == null)
				{
					groupCreates.add(new Integer(newMember.getId()));
				}
			}
			else
			{
				// TODO: consider renaming users
				List userList = (List)settings.get("includeSpecificUser");
				if (userList == null)
				{
					userList = new ArrayList();
					settings.put("includeSpecificUser", userList);
				}
				// includeSpecificUser uses the same alternating domain and name layout as
				// includeGroup.
				userList.add(newMember.getDomain().getName());
				userList.add(newMember.getName());
				if (oldMember == null)
				{
					userCreates.add(new Integer(newMember.getId()));
				}
			}
		}
	}

	/**
	 * True for system data sources, system web services, anything under /lib, and anything under
	 * /system apart from connectors and the security home. For example "/system/connectors/x" is
	 * replicated and "/system/other" is not.
	 */
	private static boolean isNotReplicatedPath(Path p)
	{
		// A null path counts as replicated.
		if (p == null)
		{
			return false;
		}

		if (p.getNumParts() > 2 && p.getPart(0).equals("services") && p.getPart(1).equals("databases") && p.getPart(2).equals("system"))
		{
			return true;
		}
		if (p.getNumParts() > 2 && p.getPart(0).equals("services") && p.getPart(1).equals("webservices") && p.getPart(2).equals("system"))
		{
			return true;
		}

		if (p.getNumParts() > 0 && 
				(p.getPart(0).equals("lib") || 
						(p.getPart(0).equals("system") && 
								!p.startsWith(NamespaceConstants.PATH_SYSTEM_CONNECTOR) && 
								!p.startsWith(NamespaceConstants.PATH_SYSTEM_SECURITY_HOME))
				)
		)
		{
			return true;
		}

		return false;
	}

	/**
	 * Sorts IdCidPathType records by their natural ordering, then copies their pairs into the
	 * target list, skipping a record whose id equals the one just copied; only adjacent repeats
	 * are collapsed.
	 */
	public static void sortResourcesByPath(List sourceList, List targetList)
	{
		// The source list is sorted in place, so the caller's working list is reordered.
		Collections.sort(sourceList);

		// remove duplicates while keeping the order.
		// TODO: it might be easy to make a better insertion sort here.
		IdCidPair previousPair = null;
		for (Iterator sortIterator = sourceList.iterator(); sortIterator.hasNext();)
		{
			IdCidPathType entry = (IdCidPathType)sortIterator.next();
			if (previousPair != null)
			{
				if (previousPair.id == entry.pair.id)
				{
					continue;
				}
			}
			targetList.add(entry.pair);
			previousPair = entry.pair;
		}

	}

	/**
	 * Copies a delete entry to metaDeletes unless its parent path starts with the path of an entry
	 * already kept or of any entry in the working list. With deletes for "/a", "/a/b" and
	 * "/a/b/c", only "/a" is kept.
	 */
	public static void deduplicateResources(List duplicatedMetaDeletes, List metaDeletes)
	{
		// Don't delete if the parent was previously deleted
		for (Iterator duplicateIterator = duplicatedMetaDeletes.iterator(); duplicateIterator.hasNext();)
		{
			String[] entry = (String[])duplicateIterator.next();
			Path parentPath = new Path(entry[0]).getParentPath();
			boolean found = false;
			// Entries with no parent path, such as the root, are always kept.
			if (parentPath != null)
			{
				for (Iterator deleteIterator = metaDeletes.iterator(); deleteIterator.hasNext();)
				{
					String[] e2 = (String[])deleteIterator.next();
					Path p2 = new Path(e2[0]);
					if (parentPath.startsWith(p2))
					{
						found = true;
						break;
					}
				}
				if (!found)
				{
					// The working list is searched as well as the kept list, so a child listed
					// before its parent is still dropped.
					for (Iterator duplicateIterator2 = duplicatedMetaDeletes.iterator(); duplicateIterator2.hasNext();)
					{
						String[] e2 = (String[])duplicateIterator2.next();
						Path p2 = new Path(e2[0]);
						if (parentPath.startsWith(p2))
						{
							found = true;
							break;
						}
					}
				}

			}
			if (!found)
			{
				metaDeletes.add(entry);
			}
		}
	}

	/**
	 * Like most helpers below, this is true only for a Boolean TRUE value; a missing key or a
	 * value such as the string "true" reads as false.
	 */
	public static boolean includeStatistics(Map settings)
	{
		Object obj = settings.get("includeStatistics");
		if (obj != null && obj instanceof Boolean && ((Boolean)obj).booleanValue())
		{
			return true;
		}

		return false;
	}

	/**
	 * True exactly when the noCaching setting is Boolean TRUE; its result gates cache table
	 * creation and is passed to the schedules coder.
	 */
	public static boolean includeCaching(Map settings)
	{
		// TODO: Remove negative logic after we decide on the user interface!
		Object obj = settings.get("noCaching");
		if (obj != null && obj instanceof Boolean && ((Boolean)obj).booleanValue())
		{
			return true;
		}

		return false;
	}

    /**
     * Both noCaching and createCacheTables must be Boolean TRUE.
     */
    public static boolean isCreateCacheTablesEnabled(Map settings)
    {
        if (!includeCaching(settings))
            return false;
        
        Object obj = settings.get("createCacheTables");
        if (obj != null && obj instanceof Boolean && ((Boolean)obj).booleanValue())
        {
            return true;
        }

        return false;
    }
	
    public static boolean includeCustomJars(Map settings)
	{
		Object obj = settings.get("includeCustomJars");
		if (obj != null && obj instanceof Boolean && ((Boolean)obj).booleanValue())
		{
			return true;
		}

		return false;
	}

    public static boolean includeResourceLocks(Map settings)
    {
        Object obj = settings.get("includeResourceLocks");
        if (obj != null && obj instanceof Boolean && ((Boolean)obj).booleanValue())
        {
            return true;
        }

        return false;
    }

	/**
	 * Uses Boolean.TRUE.equals, which gives the same result as the instanceof checks above: only
	 * Boolean TRUE counts.
	 */
	public static boolean resourceOverwrite(Map settings)
	{
		Object obj = settings.get("resourceOverwrite");
		if (obj != null && Boolean.TRUE.equals(obj))
		{
			return true;
		}

		return false;
	}

	public static boolean securityOverwrite(Map settings)
	{
		Object obj = settings.get("securityOverwrite");
		if (obj != null && Boolean.TRUE.equals(obj))
		{
			return true;
		}

		return false;
	}

	public static boolean includeDependencies(Map settings)
	{
		Object obj = settings.get("includeDependencies");
		if (obj != null && Boolean.TRUE.equals(obj))
		{
			return true;
		}

		return false;
	}

	/**
	 * Reads the key includeDiscoveryIndexAndRelationships, with the singular "Index".
	 */
	public static boolean includeDiscoveryIndexesAndRelationships(Map settings)
	{
		Object obj = settings.get("includeDiscoveryIndexAndRelationships");
		if (obj != null && Boolean.TRUE.equals(obj))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * True when any user, group or domain setting applies; this decides which export and import
	 * permission is checked and whether users.xml is listed.
	 */
	public static boolean includesAnyUsersGroupsOrDomains(Map settings)
	{
		if (includeUsers(settings)
				|| includeUserChanges(settings)
				|| includeRequiredUsers(settings)
				|| includeGroups(settings)
				|| includeDomains(settings)
				|| includeSpecificUsers(settings))
			return true;
		return false;
	}

	public static boolean includeSecurity(Map settings)
	{
		Object obj = settings.get("includeSecurity");
		if (obj != null && obj instanceof Boolean && ((Boolean)obj).booleanValue())
		{
			return true;
		}

		return false;
	}
	
	public static boolean includeUsers(Map settings)
	{
		Object obj = settings.get("includeUsers");
		if (obj != null && obj instanceof Boolean && ((Boolean)obj).booleanValue())
		{
			return true;
		}

		return false;
	}

	public static boolean mergeUsers(Map settings)
	{
		Object obj = settings.get("mergeUsers");
		if (obj != null && obj instanceof Boolean && ((Boolean)obj).booleanValue())
		{
			return true;
		}

		return false;
	}

	public static boolean includeUserChanges(Map settings)
	{
		Object obj = settings.get("includeUserChanges");
		if (obj != null && obj instanceof Boolean && ((Boolean)obj).booleanValue())
		{
			return true;
		}

		return false;
	}

	/**
	 * True only for a non-empty List, the type checkMemberChanges stores under
	 * includeSpecificUser.
	 */
	public static boolean includeSpecificUsers(Map settings)
	{
		Object obj = settings.get("includeSpecificUser");
		if (obj != null && obj instanceof List && !((List)obj).isEmpty())
		{
			return true;
		}

		return false;
	}
	
	public static boolean includeRequiredUsers(Map settings)
	{
		Object obj = settings.get("includeRequiredUsers");
		if (obj != null && obj instanceof Boolean && ((Boolean)obj).booleanValue())
		{
			return true;
		}

		return false;
	}
	
	/**
	 * True only for a non-empty Set, the type checkDomainChanges stores under includeDomain.
	 */
	public static boolean includeDomains(Map settings)
	{
		Object obj = settings.get("includeDomain");
		if (obj != null && obj instanceof Set && !((Set)obj).isEmpty())
		{
			return true;
		}

		return false;
	}
	
	/**
	 * True only for a non-empty List, the type checkMemberChanges stores under includeGroup.
	 */
	public static boolean includeGroups(Map settings)
	{
		Object obj = settings.get("includeGroup");
		if (obj != null && obj instanceof List && !((List)obj).isEmpty())
		{
			return true;
		}

		return false;
	}
	
	public static boolean includeSettings(Map settings)
	{
		Object obj = settings.get("includeSettings");
		if (obj != null && obj instanceof Boolean && ((Boolean)obj).booleanValue())
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Reads the singular key excludeKeystore.
	 */
	public static boolean excludeKeystores(Map settings)
	{
		Object obj = settings.get("excludeKeystore");
		if (obj != null && obj instanceof Boolean && ((Boolean)obj).booleanValue())
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean includeSourceInfo(Map settings)
	{
		Object obj = settings.get("includePhysicalSourceInfo");
		if (obj != null && obj instanceof Boolean && ((Boolean)obj).booleanValue())
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns the user bound to the current thread; a context user id of -1 is refused with an
	 * ApiException before any lookup.
	 */
	public static User getUserInThread(RepositoryConnection repoConn) throws Exception
	{
		// Not allowed when the user id in the context is -1.
		if (IdentityService.Provider.getInstance().getUserIdInContext() == -1)
		{
			throw new ApiException("NotAllowed", 9902080);
		}
		else
		{
			return (User)SessionTlv.getUserInThread(repoConn);
		}
			
	}

	/**
	 * Checks every override row [path, type, attribute, value] and replaces its value in place
	 * with the variable-substituted text. A row is legal when its attribute starts with "raw:" or,
	 * for type 8, is one of the listed names compared without case; the first illegal row throws
	 * and later rows stay unchanged.
	 */
	public static void scanAttributes(ArchiveChangeInfo changeInfo)
	{
		// Only "raw:" attributes and a fixed set of data source attributes may be set.
		if (changeInfo.getAttributeValues() != null)
		{
			for (int i = 0; i < changeInfo.getAttributeValues().size(); i++)
			{
				String[] row = (String[])changeInfo.getAttributeValues().get(i);
				// The type is converted from its string form before the check, so a type string
				// that converts to 8 enables the named attributes.
				short resourceType = ConvertApi.convertTypeStringToMetadataType(row[1]);
				boolean legal = false;
				if (row[2].startsWith("raw:"))
				{
					legal = true;
				}
				// TODO: add support for updating keystore/psw store contents someday.
				else if (resourceType == 8)
				{
					if (row[2].equalsIgnoreCase("password") ||
							row[2].equalsIgnoreCase("database") ||
							row[2].equalsIgnoreCase("host") ||
							row[2].equalsIgnoreCase("port") ||
							row[2].equalsIgnoreCase("user2") ||
							row[2].equalsIgnoreCase("password2") ||
							row[2].equalsIgnoreCase("path") ||
							row[2].equalsIgnoreCase("annotation") ||
							row[2].equalsIgnoreCase("classpath") ||
							row[2].equalsIgnoreCase("user")
					)
					{
						legal = true;
					}
				}
				// Throws on the first illegal row, so rows before it have already had their values
				// substituted.
				if (!legal)
				{
					// TODO: get this working with the right resource keys.
					throw new ApiException("NotAllowed", 9902081, new Object[] { row[1], row[2] });
				}
				// Substitute variables in the value.
				row[3] = performVariableSubstitution(row[3]);
			}
		}

	}
	/**
	 * Replaces placeholders with server configuration values until none remain. Each pass replaces
	 * only the first occurrence of the first placeholder found in the fixed checking order, so
	 * "${DB_HOST}:${DB_PORT}" gets its port replaced in the first pass and its host in the second.
	 */
	public static String performVariableSubstitution(String value)
	{
		while (true)
		{
			int pos1 = value.indexOf("${DB_PORT}");
			// "${INSTALL_DIR}" does not match inside "${INSTALL_DIR_URL}" or
			// "${BASE_INSTALL_DIR}", because the next character or the one before differs, so the
			// three are never confused.
			int pos2 = value.indexOf("${INSTALL_DIR}");
			int pos3 = value.indexOf("${DB_NAME}");
			int pos4 = value.indexOf("${DB_HOST}");
			int pos5 = value.indexOf("${SERVICE_PORT}");
			int pos6 = value.indexOf("${MONITOR_PORT}");
			int pos7 = value.indexOf("${JDBC_PORT}");
			int pos8 = value.indexOf("${SERVER_HOST}");
			int pos9 = value.indexOf("${INSTALL_DIR_URL}");
			int pos10= value.indexOf("${BASE_INSTALL_DIR}");
			int pos11 = value.indexOf("${HOSTNAME}");
			int pos12 = value.indexOf("${BASEURI}");
			// Ports are read as integers and concatenated into the text, so ${DB_PORT} becomes a
			// decimal such as "5432".
			if (pos1 >= 0)
			{
				value = value.substring(0, pos1)
						+ NewConfig.getInteger("/server/config/database/databasePort")
						+ value.substring(pos1 + "${DB_PORT}".length(), value.length());
			}
			else if (pos2 >= 0)
			{
				value = value.substring(0, pos2)
						+ normalizeSlashes(NewConfig.getString("/server/config/files/serverAppsInstallDirectory"))
						+ value.substring(pos2 + "${INSTALL_DIR}".length(), value.length());
			}
			else if (pos3 >= 0)
			{
				value = value.substring(0, pos3)
						+ NewConfig.getString("/server/config/database/databaseName")
						+ value.substring(pos3 + "${DB_NAME}".length(), value.length());
			}
			else if (pos4 >= 0)
			{
				value = value.substring(0, pos4)
					+ NewConfig.getString("/server/config/database/databaseHost")
					+ value.substring(pos4 + "${DB_HOST}".length(), value.length());
			}
			else if (pos5 >= 0)
			{
				value = value.substring(0, pos5)
					+ NewConfig.getInteger("/server/webservices/communications/http/port")
					+ value.substring(pos5 + "${SERVICE_PORT}".length(), value.length());
			}
			else if (pos6 >= 0)
			{
				value = value.substring(0, pos6)
					+ NewConfig.getInteger("/server/config/monitor/port")
					+ value.substring(pos6 + "${MONITOR_PORT}".length(), value.length());
			}
			else if (pos7 >= 0) 
			{
				value = value.substring(0, pos7)
					+ NewConfig.getInteger("/server/jdbc/communications/port")
					+ value.substring(pos7 + "${JDBC_PORT}".length(), value.length());
			}
			else if (pos8 >= 0)
			{
				value = value.substring(0, pos8)
					+ NewConfig.getString("/server/config/info/hostName")
					+ value.substring(pos8 + "${SERVER_HOST}".length(), value.length());
			}
			else if (pos9 >= 0)
			{
				String installDir = normalizeSlashes(
						NewConfig.getString("/server/config/files/serverAppsInstallDirectory"));
				if (installDir != null)
				{
					Path path = new Path(installDir);
					path.setAbsolute(false);
					String installDirUrl = "file:///" + path.toUrlString();
	
					value = value.substring(0,pos9)
						+ installDirUrl
						+ value.substring(pos9 + "${INSTALL_DIR_URL}".length(), value.length());						
				}
			}
			else if (pos10 >= 0)
			{
				value = value.substring(0, pos10)
						+ normalizeSlashes(NewConfig.getString("/server/config/files/serverConfInstallDirectory"))
						+ value.substring(pos10 + "${BASE_INSTALL_DIR}".length(), value.length());
			}
			else if (pos11 >= 0)
			{
				// Falls back to "localhost" when the local host name cannot be resolved, logging
				// the failure.
				String hostname = "localhost";
				try
				{
					hostname = InetAddress.getLocalHost().getCanonicalHostName();
				}
				catch (UnknownHostException e)
				{
					logger.log("Cannot determine hostname. Check tcp/ip configuration.",
							e);
				}

				value = value.substring(0, pos11) + hostname + value.substring(pos11 + "${HOSTNAME}".length(), value.length());
				
			}
			else if (pos12 >= 0)
			{
				String baseURI = null;
				baseURI = NewConfig.getString("/server/webservices/baseURI");
				// an empty baseURI falls back to the local host name
				if ("".equals(baseURI))
				{
					baseURI = "localhost";
					try
					{
						baseURI = InetAddress.getLocalHost().getCanonicalHostName();
					}
					catch (UnknownHostException e)
					{
						logger.log("Cannot determine hostname. Check tcp/ip configuration.",
								e);
					}
					baseURI = "http://" + baseURI;
				}
				value = value.substring(0, pos12) + baseURI + value.substring(pos12 + "${BASEURI}".length(), value.length());
			}
			else
			{
				// Reached only when no placeholder remains, which ends the loop.
				break;
			}
		}
		return value;
	}
	
	/**
	 * Turns backslashes into forward slashes, so "C:\apps\srv" becomes "C:/apps/srv"; null is
	 * returned unchanged.
	 */
	private static String normalizeSlashes(String path)
	{
		if (path == null)
		{
			return null;
		}
		return path.replace('\\', '/');
	}

	/**
	 * Applies one override to a resource of the import. Missing resources, resources outside
	 * importIdList and unknown or unsupported attributes each add a message instead of throwing. A
	 * "raw:" prefix is stripped and the rest set by name; a plain "annotation" sets the
	 * annotation; other names must already exist and are converted to the existing value's type.
	 */
	public static void setAttribute(RepositoryConnection repoConn, List messages, Path p, String resourceType, String attrName, String value, List importIdList, Set dsReintrospectSet) throws Exception
	{
		boolean isRaw = false;
        
        // Attributes prefixed with "raw:" are set directly by name on the resource.
    	
		short type = ConvertApi.convertTypeStringToMetadataType(resourceType);
		// The resource is found by path and converted type; a path of another type does not match.
		Resource resource = repoConn.getResource(p, type);
		if (resource == null)
		{
			if (logger.isDebug())
			{
				logger.debug("No such resource to set attribute on: " + p);
			}
			String message = ApiResources.getBundleMessage(9901136, new Object[] {attrName, p});
			messages.add(new WMessage(2, 211, -1, message));
			return;
		}

		// Only resources imported in this call may be changed; the id is boxed for the Integer
		// list lookup.
		if (!importIdList.contains(resource.getId()))
		{
			if (logger.isDebug())
			{
				logger.debug("The specified resource to set attribute on is not part of the import: " + p);
			}
			String message = ApiResources.getBundleMessage(9901137, new Object[] {attrName, p});
			messages.add(new WMessage(2, 211, -1, message));
			return;
		}

		if (attrName.startsWith("raw:"))
		{
			// "raw:url" becomes "url", which must then already exist on the resource.
			attrName = attrName.substring(4, attrName.length());
			isRaw = true;
		}
    	else if ("annotation".equalsIgnoreCase(attrName))
    	{
    		resource.setAnnotation(value);
    	    return;
    	}

		// Variables such as ${DB_HOST} are resolved by now.
		
		boolean found = false;
		// Scans the resource's attribute names for an exact, case-sensitive match.
		Iterator attrNames = resource.getAttributeNames();
		while (attrNames.hasNext())
		{
			String name = (String)attrNames.next();
			if (name.equals(attrName))
			{
				found = true;
				Object o = resource.getAttribute(attrName);
				if (o instanceof String)
				{
					resource.setAttribute(attrName, value);
				}
				else if (o instanceof Integer)
				{
					// The new value is parsed as the type the attribute already holds; text that
					// is not a number throws, which the caller catches and logs.
					resource.setAttribute(attrName, new Integer(value));
				}
				else if (o instanceof Long)
				{
					resource.setAttribute(attrName, new Long(value));
				}
				else if (o instanceof Boolean)
				{
					// new Boolean(value) is true only for "true" in any case, so "yes" or "1" set
					// false.
					resource.setAttribute(attrName, new Boolean(value));

				}
				else
				{
				    // Values of other types are not set; the raw note goes to the log and a
				    // message to the caller.
				    if (isRaw)
				    {
				        logger.log("Import attempted to set 'raw:' attribute '" + attrName + "' but this attribute does not exist on the resource '" + p +"'");
				    }

					if (logger.isDebug())
					{
						logger.debug("Unsupported attribute type to set attribute on: " + p + " " + attrName + " " + value);
					}
					String message = ApiResources.getBundleMessage(9901138, new Object[] {attrName, p});
					messages.add(new WMessage(2, 211, -1, message));
					return;
				}
				// A changed attribute queues its data source, when the resource belongs to one,
				// for reintrospection after commit.
				Integer dsId = resource.getDatasourceId();
				if (0 != dsId.intValue() && !dsReintrospectSet.contains(dsId))
				{
					dsReintrospectSet.add(dsId);
				}
				break;
			}
		}
		if (!found)
		{
			if (logger.isDebug())
			{
				logger.debug("The specified attribute is not supported: " + p + " " + attrName + " " + value);
			}
			String message = ApiResources.getBundleMessage(9901139, new Object[] {attrName, p});
			messages.add(new WMessage(2, 211, -1, message));
		}
	}

	/**
	 * Applies all override pairs for one data source to a single properties map and saves it with
	 * one update. Generic names are mapped to the source type's property names, the app password
	 * is encrypted first, and the data source is queued for reintrospection.
	 */
	public static void setDataSourceAttributes(RepositoryConnection repoConn, List messages, Path p, List importIdList, Set dsReintrospectSet, List<String[]> list) throws Exception
	{
		// Looked up by path with type 8.
		Resource resource = repoConn.getResource(p, (short) 8);
		if (resource == null)
		{
			if (logger.isDebug())
			{
				logger.debug("No such resource to set attribute on: " + p);
			}
			// Failure messages name only the first attribute of the group, though the whole group
			// is skipped.
			String attrName = list.get(0)[0];
			String message = ApiResources.getBundleMessage(9901136, new Object[] {attrName, p});
			messages.add(new WMessage(2, 211, -1, message));
			return;
		}

		if (!importIdList.contains(resource.getId()))
		{
			if (logger.isDebug())
			{
				logger.debug("The specified resource to set attribute on is not part of the import: " + p);
			}
			String attrName = list.get(0)[0];
			String message = ApiResources.getBundleMessage(9901137, new Object[] {attrName, p});
			messages.add(new WMessage(2, 211, -1, message));
			return;
		}
		
		DataSource csw = DataSourceManager.Provider.getInstance().getDataSource(resource.getId(), repoConn);
		// The properties map is updated in the loop and saved once by the update call after it.
		Map map = csw.getProperties();
		
		for (String[] array : list)
		{
			String attrName = array[0];
			String value = array[1];
	
			boolean isRaw = false;
			// A "raw:" name skips name mapping and is used as the property key directly.
			if (attrName.startsWith("raw:"))
			{
				attrName = attrName.substring(4);
				isRaw = true;
			}
	    	else if ("annotation".equalsIgnoreCase(attrName))
	    	{
	    		resource.setAnnotation(value);
	    		// When the annotation is the only pair, the method returns without saving
	    		// properties or queuing reintrospection; otherwise the loop continues with the
	    		// remaining pairs.
	    		if (list.size() == 1)
	    			return;
	    		continue;
	    	}				
			else
			{
				// A null result means the name is not valid for this source type; the mapper has
				// already added the message.
				attrName = convertDataSourceAttributeName(resource, attrName, messages);
				if (attrName == null)
				{
					continue;
				}
				// Only the mapped appPassword is encrypted here; values for the plain "password"
				// key are stored as given.
				if ("appPassword".equals(attrName))
				{
					value = EncryptionManager.encrypt(value);
				}
			}
			
			// Variables such as ${DB_HOST} are resolved by now.
	
			Object o = map.get(attrName);
			if (o == null)
			{
				// New classpath and root values are stored as strings and a new urlPort as an
				// Integer, so "9400" becomes 9400.
				if ("classpath".equals(attrName) || attrName.equals("root"))
				{
					map.put(attrName, value);
				}
				else if ("urlPort".equals(attrName))
				{
					map.put(attrName, new Integer(value));
				}
			    else if (!isRaw)
				{
			    	// Any other non-raw name absent from the map is added as a string.
			    	map.put(attrName, value);
				}
				else
				{
					// A raw name must already exist in the properties; otherwise it is only
					// reported.
					logger.log("Import attempted to set 'raw:' attribute '" + attrName + "' but this attribute does not exist on the data source '" + p +"'");
					String message = ApiResources.getBundleMessage(9901138, new Object[] {attrName, p});
					messages.add(new WMessage(2, 211, -1, message));
				}
			}
			else
			{
				// An existing property keeps its type: the text is parsed as Integer, Long or
				// Boolean as needed, and a number parse failure throws to the caller's handler.
				if (o instanceof String)
				{
					map.put(attrName, value);
				}
				else if (o instanceof Integer)
				{
					map.put(attrName, new Integer(value));
				}
				else if (o instanceof Long)
				{
					map.put(attrName, new Long(value));
				}
				else if (o instanceof Boolean)
				{
					map.put(attrName, new Boolean(value));
				}
				else
				{
					String message = ApiResources.getBundleMessage(9901138, new Object[] {attrName, p});
					messages.add(new WMessage(2, 211, -1, message));
				}
			}
		}
		
		// One save covers every pair in the group.
		csw.update(map);
		// The data source's own id is queued, unlike setAttribute, which queues the containing
		// data source id.
		Integer dsId = new Integer(resource.getId());
		if (!dsReintrospectSet.contains(dsId))
		{
			dsReintrospectSet.add(dsId);
		}
	}

	// Maps a generic data source attribute name to the property name used by the data source type.
	private static String convertDataSourceAttributeName(Metadata resource, String attrName, List messages)
	{
		// Maps a generic override name to the property used by the resource's type attribute,
		// returning null with a message when the name does not apply to that type. Names it does
		// not handle are returned unchanged.
		Object o;
		Object sourceType = resource.getAttribute("type");
		
		// "user" becomes "username" for SForce, Siebel and Sap2, is refused for CustomProc,
		// MsExcel, XmlFile and File, and is "login" for every other type.
		if (attrName.equalsIgnoreCase("user"))
		{
			if (sourceType.equals("SForce") 
					|| sourceType.equals("Siebel") 
					|| sourceType.equals("Sap2"))
			{
				return "username";
			}
			if (sourceType.equals("CustomProc") 
					|| sourceType.equals("MsExcel") 
					|| sourceType.equals("XmlFile") 
					|| sourceType.equals("File"))
			{
				String message = ApiResources.getBundleMessage(9901138, new Object[] {attrName, resource.getPath()});
				messages.add(new WMessage(2, 211, -1, message));
				return null;
			}
			return "login";							
		}
		// classpath applies only to CustomProc.
		if ("classpath".equalsIgnoreCase(attrName))
		{
			if (sourceType.equals("CustomProc"))
			{
				return "classpath";
			}
			String message = ApiResources.getBundleMessage(9901138, new Object[] {attrName, resource.getPath()});
			messages.add(new WMessage(2, 211, -1, message));
			return null;
		}			
		// user2 and password2 apply only to oracleEBS, mapping to appUsername and appPassword.
		if (attrName.equalsIgnoreCase("user2"))
		{
			if (sourceType.equals("oracleEBS"))
			{
				return "appUsername";
			}
			String message = ApiResources.getBundleMessage(9901138, new Object[] {attrName, resource.getPath()});
			messages.add(new WMessage(2, 211, -1, message));
			return null;
		}			
		if (attrName.equalsIgnoreCase("password2"))
		{
			if (sourceType.equals("oracleEBS"))
			{
				return "appPassword";
			}
			String message = ApiResources.getBundleMessage(9901138, new Object[] {attrName, resource.getPath()});
			messages.add(new WMessage(2, 211, -1, message));
			return null;
		}			
		// password is refused for file and spreadsheet style types and kept as "password" for all
		// others.
		if (attrName.equalsIgnoreCase("password"))
		{
			if (sourceType.equals("CustomProc")
					|| sourceType.equals("MsExcel") 
					|| sourceType.equals("XmlFile") 
					|| sourceType.equals("File"))
			{
				String message = ApiResources.getBundleMessage(9901138, new Object[] {attrName, resource.getPath()});
				messages.add(new WMessage(2, 211, -1, message));
				return null;
			}
			return "password";
		}			
		// host maps to a different property per type, for example "dsn" for MsAccess, "server" for
		// Siebel and "url" for Wsdl, with "urlIP" for any type not listed.
		if (attrName.equalsIgnoreCase("host"))
		{
			if (sourceType.equals("SForce"))
			{
				String message = ApiResources.getBundleMessage(9901138, new Object[] {attrName, resource.getPath()});
				messages.add(new WMessage(2, 211, -1, message));
				return null;
			}
			if (sourceType.equals("MsAccess") || sourceType.equals("MsExcel")) 
			{
				return "dsn";
			}
			if (sourceType.equals("Siebel")) 
			{
				return "server";
			}
			if (sourceType.equals("Sap2")) 
			{
				return "appServer";
			}
			if (sourceType.equals("CustomProc")
					|| sourceType.equals("Wsdl")
					|| sourceType.equals("XmlHttp")
					|| sourceType.equals("Ldap")) 
			{
				return "url";
			}
			// XmlFile and File use "root" when the resource already has a root attribute and "url"
			// otherwise; path does the same.
			if (sourceType.equals("XmlFile") 
					|| sourceType.equals("File"))
			{
				o = resource.getAttribute("root");
				if (o != null)
				{
					return "root";
				}
				else
				{
					return "url";
				}
			}
			return "urlIP";
		}			
		// port is kept as "port" for Siebel, refused for the listed types and mapped to "urlPort"
		// otherwise.
		if (attrName.equalsIgnoreCase("port"))
		{
			if (sourceType.equals("Siebel"))
			{
				return "port";
			}
			if (sourceType.equals("Sap2") 
					|| sourceType.equals("MsAccess") 
					|| sourceType.equals("MsExcel")
					|| sourceType.equals("CustomProc")
					|| sourceType.equals("File")
					|| sourceType.equals("Wsdl")
					|| sourceType.equals("XmlFile")
					|| sourceType.equals("Ldap"))
			{
				String message = ApiResources.getBundleMessage(9901138, new Object[] {attrName, resource.getPath()});
				messages.add(new WMessage(2, 211, -1, message));
				return null;
			}
			return "urlPort";
		}			
		// database maps to "enterprise" for Siebel, "appServer" for Sap2 and "urlDatabaseName" for
		// types not refused.
		if (attrName.equalsIgnoreCase("database"))
		{
			if (sourceType.equals("SForce") 
					|| sourceType.equals("MsAccess") 
					|| sourceType.equals("MsExcel") 
					|| sourceType.equals("CustomProc") 
					|| sourceType.equals("File") 
					|| sourceType.equals("Wsdl") 
					|| sourceType.equals("XmlFile")
					|| sourceType.equals("Ldap"))
			{
				String message = ApiResources.getBundleMessage(9901138, new Object[] {attrName, resource.getPath()});
				messages.add(new WMessage(2, 211, -1, message));
				return null;
			}
			if (sourceType.equals("Siebel")) 
			{
				return "enterprise";
			}
			if (sourceType.equals("Sap2")) 
			{
				return "appServer";
			}
			return "urlDatabaseName";
		}			
		if (attrName.equalsIgnoreCase("path"))
		{
			if (sourceType.equals("XmlFile") 
					|| sourceType.equals("File"))
			{
				o = resource.getAttribute("root");
				if (o != null)
				{
					return "root";
				}
				else
				{
					return "url";
				}
			}
			String message = ApiResources.getBundleMessage(9901138, new Object[] {attrName, resource.getPath()});
			messages.add(new WMessage(2, 211, -1, message));
			return null;
		}	
		// Names such as "annotation" never reach here, since the caller handles them before
		// mapping.
		return attrName;
	}
	
	/**
	 * Copies the file named by a file URI into a new zip entry, one byte at a time; a null
	 * argument writes nothing.
	 */
	private static void copyFileToArchive(ZipOutputStream zos, String entryName, String fileUrl) throws URISyntaxException, IOException
	{
		if (fileUrl == null || zos == null || entryName == null)
		{
			return;
		}
		FileInputStream fis = new FileInputStream(new File(new URI(fileUrl)));
		try
		{
			zos.putNextEntry(new ZipEntry(entryName));
			int c;
			while ((c = fis.read()) >= 0)
			{
				zos.write(c);
			}
		}
		finally
		{
			if (fis != null)
			{
				fis.close();
			}
			// The entry is closed in the finally block, so the next putNextEntry can follow even
			// when reading fails.
			zos.closeEntry();
		}
	}

	/**
	 * Returns the text after the last '/', or the whole name when it has no slash: "a/b/c.jar"
	 * gives "c.jar" and "dir/" gives "".
	 */
	private static String getBasename(String filename)
	{
		if (filename.contains("/"))
		{
			int baseIndex = filename.lastIndexOf('/');
			if (baseIndex >= filename.length())
			{
				return filename;
			}
			return filename.substring(1 + filename.lastIndexOf('/'));
		}
		return filename;
	}
}
