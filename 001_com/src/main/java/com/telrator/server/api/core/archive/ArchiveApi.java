/*
 * Keeps archive jobs in memory, keyed by an integer id, and covers both directions: export builds
 * package bytes from settings and hands them out in chunks, while import parses the header of
 * uploaded bytes, gathers relocate, rebind, exclude, user and attribute changes, and then applies
 * them. Each live job is an ArchiveInfo in `archives`, owned by the transaction context that
 * created it, and most operations answer NotFound when a different context asks. Cancelling, fully
 * downloading or importing a job moves it through putFinishedArchives into `finishedArchives`,
 * where later status calls read its final status and messages. Most public entry points call
 * clearDeadArchive in a finally block, which drops live jobs whose transaction is no longer
 * active. The usual order is create, optionally inspect or update settings and contents, then
 * download or import, and finally closeArchive.
 */
package com.telrator.server.api.core.archive;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.cdms.webapi.support.WResourceEntry;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.api.core.Archive;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.ws.resource.PathTypePair;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.ServerProfile;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.permissions.ArchivePermissions;
import com.telrator.server.session.Session;
import com.telrator.xml.XmlReader;
import com.telrator.xml.stream.StreamReader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * MODE_EXPORT and MODE_IMPORT are used here without qualification, so they come from the
 * implemented ArchiveApiConstants interface.
 */
public class ArchiveApi implements ArchiveApiConstants {

	/**
	 * Passed as the message argument of IllegalState 9902112 errors when an archive is used in the
	 * wrong direction.
	 */
	final static String exportDirection = "EXPORT";
	final static String importDirection = "IMPORT";

	/**
	 * Incremented only inside the synchronized create methods, so the first archive gets id 1. The
	 * counter lives only in memory and starts again at 0 whenever this class is loaded.
	 */
	static int nextArchiveId = 0;
	/**
	 * Holds live jobs as Integer id to ArchiveInfo. The synchronized wrapper guards single calls
	 * only, so iterating over it needs an explicit lock on the map, as clearDeadArchive does.
	 */
	static Map archives = Collections.synchronizedMap(new HashMap());

	/**
	 * Holds Integer id to FinishedArchive snapshots. Entries stay until closeArchive removes them;
	 * clearDeadArchive never touches this map.
	 */
	static Map finishedArchives = Collections.synchronizedMap(new HashMap());

	static AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

	static Logger logger = Logger.getLogger(ArchiveApi.class);

    /**
     * Mutable state of one live archive job. `mode` selects export or import, `tcontextId` records
     * the owning transaction, and the change lists are filled by relocate, rebind, mapAttribute,
     * exclude and reuser. decodeImportArchive and scanArchive read those lists later.
     */
    static class ArchiveInfo {
		int id;
		int mode;
		Session session;
		long tcontextId;
		/**
		 * Set to "CREATED" on creation. getArchiveExportData changes it to "INCOMPLETE" or
		 * "SUCCESS", and updateExportSettings refuses to run while it is "INCOMPLETE".
		 */
		String status;
		/**
		 * Set by decodeImportArchive to "SUCCESS" or "FAIL". It stays null until an import has
		 * run.
		 */
		String detailStatus;
		Boolean isClosed;
		ExportSettings exportSettings;
		ImportSettings importSettings;
		Map settings;                   // Archive settings map
		ArchiveContents contents;		// Archive conents
        /**
         * The whole archive as bytes. scanUsersFile and scanSettingsFile read it as a zip stream.
         */
        byte[] archiveData;
		/**
		 * Read cursor into archiveData. It advances by the size of each chunk that
		 * getArchiveExportData returns.
		 */
		int pos;
        WResourceEntry[] entries;
		/**
		 * decodeImportArchive replaces this list on each run that completes, so it only ever holds
		 * the messages of the latest import or dry run.
		 */
		List<MessageEntry> reportMessages = new ArrayList<MessageEntry>();
		boolean ready;					// Import archive information has been parsed?
		Map header;						// The root header information
		/**
		 * relocate() appends these pairs and both paths are non-null; rebind() appends to
		 * rebindList, where the second path may be null.
		 */
		List relocateList;				// List<Path[2]>
		List rebindList;				// List<Path[2]>
		/**
		 * Each entry holds path, type, attribute and value. mapAttribute overwrites the value when
		 * the first three already match an entry.
		 */
		List changeList;				// List<String[4]>
		List excludeList;				// List<String[2]>
		List reuserList;				// List<String[4]>
	}

	/**
	 * Snapshot of a job after it ends. putFinishedArchives always sets `status` to "CLOSED";
	 * `detailStatus` carries the real outcome, such as "SUCCESS", "CANCELED" or "FAIL".
	 */
	static class FinishedArchive {
		int id;
		int mode;
		long tcontextId;
		String status;
		String detailStatus;
		List<MessageEntry> reportMessages;
	}

	/**
	 * Chunk size that downloadStream asks for on each call to getArchiveExportData.
	 */
	private final static int BUFFER_SIZE = 100000;

	// Archive header information currently supported
	final static String[] HEADER_KEYS =
		{"creationDate", "sourceServer", "sourceOpSystem", "sourceJavaVersion",
		"userDomain", "userName", "packageName", "packageDescription",
		"userFiles", "metadataFiles", "scheduleFiles",
        "settingsFiles", "clusterFiles", "binaryFiles",
        "resourceLockFiles", "overrideResourceLocks", "rebindPaths",
		"noCaching", "includeStatistics", "includePhysicalSourceInfo", "includeCustomJars", "includeSecurity",
        "archiveType", "archiveVersion", "licenseLock", "licenseLockVersion",
		"reintrospectAll", "reintrospectNone", "createCacheTables", "includeDomain", "includeSpecificUser",
		"includeRequiredUsers", "includeGroup", "includeDependencies",
		"resourceOverwrite", "securityOverwrite", "excludeKeystore",
        "serverVersion", "resourceAttrsEncode",
	};

	// Archive header information supported by info
	final static String[] INFO_KEYS =
		{"creationDate", "sourceServer", "sourceOpSystem", "sourceJavaVersion",
		"userDomain", "userName", "packageName", "packageDescription",
		"archiveType", "rebindPaths",
		"noCaching", "includeStatistics", "includePhysicalSourceInfo",
		"includeRequiredUsers", "includeDependencies",
		"includeSecurity", "includeCustomJars",
	};

	// Archive option settings
	final static String[] OPTIONS_KEYS =
		{"noCaching", "includeStatistics", "includePhysicalSourceInfo", "includeCustomJars",
		"includeDependencies", "includeSecurity",
		"includeRequiredUsers",
	};


	/**
	 * Builds a complete export archive right away and registers it. It is synchronized on the
	 * class, as createImportArchive and clearDeadArchive are, so the id increment and the return
	 * of `nextArchiveId` happen inside one lock and the returned string equals the new id.
	 * Failures other than ApiException become RuntimeError 9902118 carrying the cause's message.
	 */
	public static synchronized String createExportArchive(TransactionContext tcontext,
			final ExportSettings settings) {

		tcontext.getRepositoryConnection();
		final Session sess = tcontext.getSession();
		try {

			Boolean wholeServer = false;
	    	HashMap mapsettings = new HashMap();
			ArchiveInfo info = new ArchiveInfo();
			// A type of 1 takes the whole-server path. The "wholeServer" flag is put into the
			// settings map before conversion so that the converter and later readers of
			// `info.settings` can see it.
			if (settings.getType() == 1) {
				wholeServer = true;
				mapsettings.put("wholeServer", Boolean.TRUE);
			}

        	// Fills `mapsettings` from the typed settings and returns the resource entries that
        	// the archive builders consume.
        	WResourceEntry[] entries =
        		ArchiveAdapter.convertExportSettingsToMapSettings(tcontext, settings, mapsettings);

			// The id is used up before the build runs, so a build that throws leaves a gap in the
			// numbering and stores no archive.
			int id = ++nextArchiveId;
			info.id = id;
			info.mode = MODE_EXPORT.shortValue();
			info.exportSettings = settings;
			info.entries = entries;
			info.settings = mapsettings;
			info.session = sess;
			info.status = "CREATED";
	    	info.tcontextId = tcontext.getId();

    		// The whole archive is built in memory here, so its full size is held in `archiveData`
    		// until the job finishes or is dropped.
    		if ( wholeServer ) {
    			info.archiveData = Archive.buildBackupArchive(mapsettings, entries);
	    	} else {
	    	    info.archiveData = Archive.buildExportArchive(mapsettings, entries);
	    	    }
    		// Parsing the header of the freshly built bytes sets `ready`, which performExport and
    		// getArchiveContents require for export archives too. A parse failure surfaces as
    		// IllegalArgument 9902113.
    		parseImportArchive( info );

			// The archive is stored only after building and parsing have both succeeded.
			archives.put(new Integer(id), info);

		}
		catch (ApiException ae) {
			throw ae;
		}
		catch (IOException ex) {
			throw new ApiException("RuntimeError", 9902118,
					new Object[] { ex.getMessage() });
		}
		catch (Exception ex) {
			throw new ApiException("RuntimeError", 9902118,
					new Object[] { ex.getMessage() });
		} finally {
			// This runs after the put, so the new archive survives only if its own transaction is
			// among the session's active transactions.
			clearDeadArchive(sess);
		}
		return Integer.toString(nextArchiveId);
	}


	/**
	 * Returns the INFO_KEYS subset of an import archive's header. It does no permission or
	 * ownership check, returns null for an archive that is not in import mode, and throws
	 * IllegalState 9902121 if the header has not been parsed.
	 */
	public static Map fetchInfo(int archiveId) throws ApiException {
		try {
			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
        	if (info == null) {
        		throw new ApiException("NotFound", 9902110,
        				new Object[] {archiveId});
        	}

			if (info.mode != MODE_IMPORT.shortValue()) {
				return null;
			}

			if (!info.ready) {
        		throw new ApiException("IllegalState", 9902121,
        				new Object[] {archiveId});
        	}

			Map result = new HashMap();
			Archive.copyMapEntries( info.header, result, INFO_KEYS );
			return result;
		}
		catch (ApiException ae) {
			throw ae;
		}
	}


	/**
	 * Registers uploaded archive bytes for import. In order, it checks the permission, parses the
	 * header, verifies that the archive version is supported, stores the job, and then derives
	 * default import settings from the header and converts them into the settings map that
	 * decodeImportArchive uses.
	 */
	public static synchronized String createImportArchive(TransactionContext tcontext,
			byte[] archiveData ) {

		// The id is taken before the permission check, so a refused or unparseable upload still
		// uses up an id.
		int id = ++nextArchiveId;

	    final Session sess = tcontext.getSession();
	    ModuleManager mgr = sess.getModuleManager();
    	RepositoryConnection repoConn = tcontext.getRepositoryConnection();

    	azm.verifyPermission(repoConn, ArchivePermissions.ArchiveOperations);

	    ArchiveInfo info = new ArchiveInfo();
    	info.id = id;
    	info.mode = MODE_IMPORT.shortValue();
    	info.ready = false;
		info.archiveData = archiveData;

		info.status = "CREATED";
    	info.tcontextId = tcontext.getId();

        try {
            parseImportArchive( info );
		}
		catch (ApiException ae) {
			throw ae;
		}

		try {
	    	// Any non-API failure inside the version check is reported as NotFound 9902110 without
	    	// arguments.
	    	if ( !Archive.isSupportedArchiveVersion(mgr,info.header) ) {
	    		throw new ApiException("NotSupported", 9902114);
	    	}
		} catch (ApiException ae) {
			throw ae;
		} catch (java.lang.Throwable e) {
    		throw new ApiException("NotFound", 9902110);
		}

    	// Must come before the next call, because getArchiveImportSettings looks the archive up in
    	// `archives` and checks its owning context.
    	archives.put( new Integer(id), info );

    	// importSettings is still null at this point, so this call builds the settings from the
    	// header through getImportSettingsFromArchiveData and also caches them on `info`.
    	ImportSettings importsettings = getArchiveImportSettings(tcontext, String.valueOf(id) );
		Map mapSettings = new HashMap();
		ArchiveAdapter.convertImportSettingsToMapSettings(tcontext, id, importsettings, mapSettings );

 	    info.importSettings = importsettings;
		info.settings = mapSettings;
    	return Integer.toString( nextArchiveId );
  	}


	/**
	 * Ends a live job of either mode as "CANCELED" once the caller is confirmed as its owner; the
	 * caller's `reportEntries` list object itself becomes the finished record's messages. For an
	 * id that is already finished, it appends the stored messages and returns the stored detail
	 * status. An id that was already cancelled answers NotFound, so cancelling a second time
	 * fails.
	 */
	public static String cancelArchive(TransactionContext tcontext, String archiveId, List reportEntries) {

		final Session sess = tcontext.getSession();
		try {

			RepositoryConnection repoConn = tcontext.getRepositoryConnection();
			azm.verifyPermission(repoConn, ArchivePermissions.ArchiveOperations);

			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));

			if (info == null) {

    			// The finished-archive branch does not compare transaction contexts, so any caller
    			// with the archive permission can read another owner's finished result.
    			if (finishedArchives.containsKey(new Integer(archiveId))) {
    				FinishedArchive arch = (FinishedArchive) finishedArchives.get(new Integer(archiveId));

    				if (arch.detailStatus.equals("CANCELED" )) {
                        throw new ApiException("NotFound", 9902110,
                                new Object[] {archiveId});
    				}
    				else {
    					reportEntries.addAll(arch.reportMessages);
    					return arch.detailStatus;
    				}
        			}
				else {
					throw new ApiException("NotFound", 9902110,
							new Object[] {archiveId});
				}
			}
                                 
			if (info.tcontextId != tcontext.getId()) {
				throw new ApiException("NotFound", 9902110,
						new Object[] {archiveId});
			}

			String status = "CANCELED";
			putFinishedArchives(archiveId, reportEntries, "CANCELED");
			return status;
		}
		catch (ApiException ae) {
			throw ae;
		}
		finally {
			clearDeadArchive(sess);
		}
	}


	/**
	 * Drops archives without any permission or ownership check and reports through messages rather
	 * than exceptions, except that an id that is not numeric makes `new Integer` throw
	 * NumberFormatException. With `all` set, both maps are emptied and one message lists the ids
	 * of each. Otherwise each id is removed from the live map (9902123), or else from the finished
	 * map (9902124), or else reported as NotFound 9902110.
	 */
	public static List closeArchive(boolean all, List archiveIdList) {

		String message;
		List reportEntries = new ArrayList();

		if (all) {

			String archiveIds = "";
			String finishedArchiveIds = "";
			Iterator archiveIter = archives.keySet().iterator();

			while (archiveIter.hasNext()) {
				Integer archiveId = (Integer) archiveIter.next();
				// Each id is prefixed with a comma, so live ids 3 and 5 produce ",3,5", in
				// whatever order the HashMap yields them.
				archiveIds = archiveIds + "," + String.valueOf(archiveId);
			}
			archives.clear();

			Object[] msgArgs = new Object[] { new String(archiveIds) };
			message = ApiResources.getBundleMessage( 9902123, msgArgs );
			MessageEntry entry = new MessageEntry( "9902123", "Information", message, null );
			reportEntries.add(entry);

			Iterator finishedArchiveIter = finishedArchives.keySet().iterator();

			while (finishedArchiveIter.hasNext()) {
				Integer archiveId = (Integer) finishedArchiveIter.next();
				finishedArchiveIds = finishedArchiveIds + "," + String.valueOf(archiveId);
			}
			finishedArchives.clear();

			Object[] finishedMsgArgs = new Object[] { new String(finishedArchiveIds) };
			String finishedMessage = ApiResources.getBundleMessage( 9902124, finishedMsgArgs );

			MessageEntry finishedEntry = new MessageEntry(
					"9902124", "Information", finishedMessage, null );
			reportEntries.add(finishedEntry);
		}
		else {

			for (int j=0; j < archiveIdList.size(); j++) {

				String archiveId = (String) archiveIdList.get(j);
				// Removal doubles as the existence test, so a live id is closed and reported in
				// one step.
				ArchiveInfo info = (ArchiveInfo) archives.remove(new Integer(archiveId));

				if (info == null) {

	    			if (finishedArchives.containsKey(new Integer(archiveId))) {
	    				FinishedArchive finishedInfo = (FinishedArchive) finishedArchives.remove(new Integer(archiveId));

	    				Object[] msgArgs = new Object[] { new String(archiveId) };
	    				message = ApiResources.getBundleMessage( 9902124, msgArgs );
	    				MessageEntry entry = new MessageEntry(
	    						"9902124", "Information", message, null );
	    				reportEntries.add(entry);
	    			}
					else {

						Object[] msgArgs = new Object[] { new String(archiveId) };
						message = ApiResources.getBundleMessage( 9902110, msgArgs );
						MessageEntry entry = new MessageEntry(
								"9902110", "NotFound", message, null );
						reportEntries.add(entry);
					}
				}
				else {
					Object[] msgArgs = new Object[] { new String(archiveId) };
					message = ApiResources.getBundleMessage( 9902123, msgArgs );
					MessageEntry entry = new MessageEntry( "9902123", "Information", message, null );
					reportEntries.add(entry);
				}
			}
		}

		return reportEntries;
	}


	/**
	 * Collects the ids of the session's active transactions and removes every live archive whose
	 * owning context is not among them. Archives owned by other sessions are removed too unless
	 * their context appears in this session's list. Finished archives are kept.
	 */
	public static synchronized void clearDeadArchive(Session sess) {

    	List tcontexts = TransactionManager.getActiveTransactionsBySession( sess );
    	List contextIds = new ArrayList();
    	List deadArchiveList = new ArrayList();

    	for (Iterator it = tcontexts.iterator(); it.hasNext();) {
    		TransactionContext tc = (TransactionContext)it.next();
    		contextIds.add( Long.valueOf(tc.getId()) );
    	}

    	// Iterating a synchronized map requires holding the map's own lock; without it, concurrent
    	// puts could break the iteration.
    	synchronized (archives) {
    	Iterator archiveIter = archives.keySet().iterator();
    	while ( archiveIter.hasNext() ) {
    		Integer archiveId = (Integer) archiveIter.next();
    		ArchiveInfo arch = (ArchiveInfo) archives.get(archiveId);
    		// `arch.tcontextId` is autoboxed to a Long, so `contains` compares it by value against
    		// the Long entries collected above.
    		if ( !contextIds.contains(arch.tcontextId) ) {
    			deadArchiveList.add( archiveId );
    		}
    	}
    	}
    	// Removal is deferred until after the scan, because removing during the keySet iteration
    	// would throw ConcurrentModificationException.
    	for (int i=0; i<deadArchiveList.size(); i++) {
    		archives.remove( deadArchiveList.get(i) );
    	}
    }


	/**
	 * Returns the live shared map itself, so any change a caller makes affects every archive
	 * operation.
	 */
	public static Map getArchives() {
		return archives;
	}


	/**
	 * Hands out the next chunk of an export archive and advances `pos`. For example, with 250000
	 * bytes and maxBytes 100000, successive calls return 100000, 100000 and 50000 bytes with
	 * statuses INCOMPLETE, INCOMPLETE and SUCCESS. At SUCCESS the job moves to the finished map,
	 * so the next call finds it finished and returns null, which is how downloadStream knows to
	 * stop.
	 */
	public static byte[] getArchiveExportData(TransactionContext tcontext, String archiveId, int maxBytes,
			List archiveStatus, List reportEntries) {

    	final Session sess = tcontext.getSession();

		try {

	    	RepositoryConnection repoConn = tcontext.getRepositoryConnection();
	    	azm.verifyPermission(repoConn, ArchivePermissions.ArchiveOperations);

			if (maxBytes < 0) {
	    		throw new ApiException("IllegalArgument", 9902111,
	    				new Object[] { maxBytes });
			}

			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));

			if (info == null) {

    			// A finished archive yields null, with "CANCELED" added to the status list only
    			// when it was cancelled; a completed download adds nothing here.
    			if (finishedArchives.containsKey(new Integer(archiveId))) {
    				FinishedArchive arch = (FinishedArchive) finishedArchives.get(new Integer(archiveId));

        			if (arch.detailStatus.equals("CANCELED" )) {

        				archiveStatus.add("CANCELED");
        			}
    			    return null;
    			}
				else {
					throw new ApiException("NotFound", 9902110,
							new Object[] {archiveId});
				}
			}

			if (info.tcontextId != tcontext.getId()) {
				throw new ApiException("NotFound", 9902110,
						new Object[] {archiveId});
			}

			if (info.mode != MODE_EXPORT.shortValue()) {
	    		throw new ApiException("IllegalState", 9902112,
	    				new Object[] { ArchiveApi.exportDirection });
			}

	    	// An archive with no data, or one already fully read, returns null and leaves the
	    	// status unchanged.
	    	if (info.pos >= info.archiveData.length) {
	    		return null;
	    	}

    		// How much to copy
	    	int size;
	    	// A maxBytes of 0 means no limit, so the whole remainder comes back in one chunk.
	    	if (info.archiveData.length - info.pos > maxBytes && maxBytes > 0) {
	    		size = maxBytes;
	    	}
	    	else {
	    		size = info.archiveData.length - info.pos;
	    	}

	    	// Copy to buffer
	    	byte[] result = new byte[size];
	    	System.arraycopy(info.archiveData, info.pos, result, 0, size);

	    	// Update buffer pointer
	    	info.pos += size;

	    	// Check for end of file
	    	if (info.pos >= info.archiveData.length) {
	    		info.status = "SUCCESS";
	    	}
	    	else {
	    		info.status = "INCOMPLETE";
	    	}

			// The caller's status list gains one entry per chunk.
			archiveStatus.add(info.status);

	    	Object[] msgArgs = new Object[] { size };
	    	String message = ApiResources.getBundleMessage( 9902115, msgArgs );
			MessageEntry entry = new MessageEntry(
					"9902115", "Information", message, null );
			reportEntries.add(entry);

			if (info.status.equals("SUCCESS")) {
				// The finished record keeps the caller's message list, which includes the 9902115
				// chunk-size message added just above.
				putFinishedArchives(archiveId, reportEntries, "SUCCESS");
			}

			return result;

		}
		catch (ApiException ae) {
			throw ae;
		}
		finally {
			clearDeadArchive(sess);
		}

	}


	/**
	 * Moves a job from the live map to the finished map under the given status, using "SUCCESS"
	 * when the status is null, and replaces any finished entry with the same id. If no live job
	 * exists, `tcontextId` stays 0, so getArchiveImportReport matches it only for a context whose
	 * id is 0.
	 */
	public static void putFinishedArchives(String archiveId, List reportEntries, String status) {

		ArchiveInfo info = (ArchiveInfo) archives.remove(new Integer(archiveId));
		FinishedArchive finishedArchiveInfo = new FinishedArchive();

		finishedArchiveInfo.status = "CLOSED";

		if (status == null) {
			finishedArchiveInfo.detailStatus = "SUCCESS";
		}
		else {
			finishedArchiveInfo.detailStatus = status;
		}
		// The id is parsed from the string, so an id that is not numeric throws
		// NumberFormatException.
		finishedArchiveInfo.id = new Integer(archiveId).intValue();

		finishedArchiveInfo.reportMessages = reportEntries;

		if(info != null) {
		finishedArchiveInfo.tcontextId = info.tcontextId;
		}
		finishedArchives.put(new Integer(archiveId), finishedArchiveInfo);
	}


	/**
	 * Returns the stored ExportSettings object after checking the permission, that the archive
	 * exists, that the caller owns it, and that it is in export mode.
	 */
	public static ExportSettings getArchiveExportSettings(TransactionContext tcontext, String archiveId) {

   	 	final Session sess = tcontext.getSession();
		try {

		    RepositoryConnection repoConn = tcontext.getRepositoryConnection();
		    azm.verifyPermission(repoConn,ArchivePermissions.ArchiveOperations);

			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
        	if (info == null) {
	    		throw new ApiException("NotFound", 9902110,
	    				new Object[] { archiveId });
        	}

			if (tcontext.getId() != info.tcontextId) {
	    		throw new ApiException("NotFound", 9902110,
	    				new Object[] { archiveId });
			}

			if (info.mode != MODE_EXPORT.shortValue()) {
	    		throw new ApiException("IllegalState", 9902112,
	    				new Object[] { ArchiveApi.exportDirection });
			}

			return info.exportSettings;
		}
		catch (ApiException ae) {
			throw ae;
		}
		finally {
			clearDeadArchive(sess);
		}
	}


	/**
	 * Parses only the header, for both modes. Any Throwable becomes IllegalArgument 9902113, and
	 * `ready` becomes true only when parsing succeeds.
	 */
	private static void parseImportArchive(ArchiveInfo info) {

	   	try {
		   	info.header = Archive.parseHeaderFile( info.archiveData );
		   	info.ready = true;							// parse header success.
      		if (logger.isDebug() ) {
         		logger.debug("Parsed header file");
      		}
		}
		catch (java.lang.Throwable e) {
			throw new ApiException("IllegalArgument", 9902113);
		}
    }


	/**
	 * Returns the import settings, building them from the header on the first call and caching
	 * them on the archive afterwards.
	 */
	public static ImportSettings getArchiveImportSettings(TransactionContext tcontext, String archiveId) {

		final Session sess = tcontext.getSession();
		try {

		    RepositoryConnection repoConn = tcontext.getRepositoryConnection();
		    azm.verifyPermission(repoConn,ArchivePermissions.ArchiveOperations);

			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
        	if (info == null) {
        		throw new ApiException("NotFound", 9902110,
        				new Object[] {archiveId});
        	}

			if (tcontext.getId() != info.tcontextId) {
        		throw new ApiException("NotFound", 9902110,
        				new Object[] {archiveId});
			}

			if (info.mode != MODE_IMPORT.shortValue()) {
	    		throw new ApiException("IllegalState", 9902112,
	    				new Object[] { ArchiveApi.importDirection });
			}

			if (info.importSettings == null) {
				info.importSettings = ArchiveApi.getImportSettingsFromArchiveData( info );
			}

			return info.importSettings;
		} catch (ApiException ae) {
			throw ae;
		}
		finally {
			clearDeadArchive(sess);
		}
	}


	/**
	 * Turns the header's rebindPaths, rebindUsers and remapAttributes lists into an ImportSettings
	 * object whose targets are all null, and sums the enabled option flags into an int. Each
	 * header entry becomes its own single-entry map added to the settings.
	 */
	public static ImportSettings getImportSettingsFromArchiveData (ArchiveInfo info) {

		if (info.header == null) {
			// If this parse fails it throws IllegalArgument 9902113, which ends the conversion.
			parseImportArchive(info);
		}
		ImportSettings importSettings = new ImportSettings();
		// rebindPaths
		if( null != info.header ) {
			ArrayList pathList = (ArrayList)info.header.get("rebindPaths");
			if( null != pathList ) {
				for( int i=0; i<pathList.size(); i++ ) {
					List entry = new ArrayList(2);
					entry = (List)pathList.get(i);
					// Each rebindPaths entry is a two-element list of path and type, with the type
					// stored as a numeric string.
					String pathString = (String) entry.get(0);
					Path path = new Path(pathString);
					String typeString = (String)entry.get(1);
					// A type string that is not numeric throws NumberFormatException.
					Short type = Short.parseShort(typeString);
					PathTypePair from = new PathTypePair(path, type );
					PathTypePair to = null;
					HashMap pathTypeMap = new HashMap(2);
					// A null target means no rebind destination has been chosen yet; the caller
					// fills it in through updateImportSettings.
					pathTypeMap.put(from, to);
					importSettings.addRebindResource(pathTypeMap);
					}
				}
			}
		// rebindUsers
	 	if( null != info.header ) {
			ArrayList userList = (ArrayList)info.header.get("rebindUsers");
			if( null != userList ) {
				for( int i=0; i<userList.size(); i++ ) {
					List entry = new ArrayList(2);
					entry = (List)userList.get(i);
					String domainName = (String) entry.get(0);
					String userName = (String)entry.get(1);
					DomainUserPair from = new DomainUserPair( domainName, userName );
					DomainUserPair to = null;
					HashMap DomainUserMap = new HashMap(2);
					DomainUserMap.put( from, to );
					importSettings.addRebindUsers(DomainUserMap);
					}
				}
			}

	 	 //remapAttributes
	  	 if( null != info.header ) {
			ArrayList attrList = (ArrayList)info.header.get("remapAttributes");
			if( attrList != null) {
				for( int i=0; i<attrList.size(); i++ ) {
	  				List entry = new ArrayList(3);
	  				entry = (List)attrList.get(i);
	  				// Each remapAttributes entry is path, type and attribute name. The Attribute
	  				// created below carries only the name.
	  				String pathString = (String) entry.get(0);
					String descName = (String) entry.get(1);
					String attrName = (String)entry.get(2);
					PathTypePair resource = new PathTypePair( new Path(pathString),
							Short.valueOf(Short.parseShort(descName)));
					Attribute attribute = new Attribute();
					attribute.setName(attrName);
					HashMap AttributesMap = new HashMap(2);
					AttributesMap.put(resource, attribute );
					importSettings.addRemapAttribute(AttributesMap);
					}
	  			}
			}

		// importOptions
	  	 if( null != info.header ) {
		 	List importOptionsList = new ArrayList();
		 	int importOptions = 0;

		 	// The header key "noCaching" feeds the option INCLUDE_CACHING. A value that is missing
		 	// or not a Boolean counts as false.
		 	Object includeCaching = info.header.get("noCaching");
		    Object includeDataSourceInfo = info.header.get("includePhysicalSourceInfo");
		    Object includeCustomJars = info.header.get("includeCustomJars");
		    Object includeAccess = info.header.get("includeSecurity");
		    Object includeStatistics = info.header.get("includeStatistics");
		    Object includeRequiredUsers = info.header.get("includeRequiredUsers");
		    Object includeDependency = info.header.get("includeDependencies");

		    if( null != includeCaching  && (includeCaching  instanceof Boolean) && ((Boolean)includeCaching).booleanValue() ) {
		    	importOptionsList.add("INCLUDE_CACHING");
		    	}
		    if( null != includeDataSourceInfo && (includeDataSourceInfo instanceof Boolean) && ((Boolean)includeDataSourceInfo).booleanValue() ) {
		    	importOptionsList.add("INCLUDE_PHYSICAL_SOURCE_INFO");
		    	}
		    if( null != includeCustomJars && (includeCustomJars instanceof Boolean) && ((Boolean)includeCustomJars).booleanValue() ) {
		    	importOptionsList.add("INCLUDE_CUSTOM_JAVA_JARS");
		    	}
		    if( null != includeAccess && (includeAccess instanceof Boolean) && ((Boolean)includeAccess).booleanValue() ) {
		    	importOptionsList.add("INCLUDE_SECURITY");
		    	}

		    if( null != includeStatistics && (includeStatistics instanceof Boolean) && ((Boolean)includeStatistics).booleanValue() ) {
		    	importOptionsList.add("INCLUDE_STATISTICS");
		    	}

		    if ( null != includeRequiredUsers && (includeRequiredUsers instanceof Boolean) && ((Boolean)includeRequiredUsers).booleanValue() ) {
		    	importOptionsList.add("INCLUDE_REQUIRED_USERS");
		    }

		    if (null != includeDependency && (includeDependency instanceof Boolean) && ((Boolean)includeDependency).booleanValue()) {
		    	importOptionsList.add("INCLUDE_DEPENDENCY");
		    	}

		    if (importOptionsList != null) {
		    	for( Iterator it = importOptionsList.iterator(); it.hasNext();) {
		    	    // Each option name is added at most once, so summing the converted values
		    	    // equals OR-ing them when those values are distinct bits.
		    	    importOptions += ConvertApi.convertTypeStringToArchiveOptionsType
		       	((String)it.next());
		        	}
		    	}

		    importSettings.setImportOptions(importOptions);
	  	 }
	    return importSettings;
	}



	/**
	 * Copies the export options into import options and expands the export import-hints into
	 * rebind and remap entries with null targets. Rebind resources are added one map per pair,
	 * while all users go into one map and all remapped attributes into another, and each of those
	 * two maps is added once. Null settings or missing hints yield settings that carry only what
	 * was copied.
	 */
	public static ImportSettings getImportSettingsFromExportSettings ( ExportSettings exportSettings) {

		ImportSettings importSettings = new ImportSettings();
		ImportHints importHints = null;
		if (exportSettings != null) {
			importSettings.setImportOptions(exportSettings.getExportOptions());
			importHints = exportSettings.getImportHints();
		}
		if (importHints == null ){
		   	return importSettings;
		}
	   	HashMap pathTypeMap ;
		PathTypePair from;
		PathTypePair to;
		for( Iterator it = importHints.getRebindResourcesIterator(); it.hasNext();) {
		        from = (PathTypePair)it.next();
		        to = null;
		        pathTypeMap = new HashMap();
		        pathTypeMap.put(from, to);
		        importSettings.addRebindResource(pathTypeMap);
		}

		HashMap userMap = new HashMap();
		DomainUserPair from2;
		DomainUserPair to2;
		for( Iterator it = importHints.getRebindUsersIterator(); it.hasNext();) {
			ArchiveNamedUserList userList  = (ArchiveNamedUserList)it.next();
			String domainName = userList.getName();
			for( Iterator ii = userList.getUserNames(); ii.hasNext();) {
				String userName = (String)ii.next();
				from2 = new DomainUserPair(domainName, userName);
				to2  =  null;
				// Pairs from every named user list go into the same map, so a duplicate domain and
				// user pair, by DomainUserPair equality, keeps a single entry.
				userMap.put(from2,to2);
			}
		}
		importSettings.addRebindUsers(userMap);


		HashMap resourceAttributeMap  = new HashMap();
		for( Iterator it = importHints.getRemapAttributesIterator(); it.hasNext();) {
			ResourceAttributeNames resourceList = (ResourceAttributeNames) it.next();
			Path path = resourceList.getPath();
			Short type = resourceList.getType();
			for(Iterator ii = resourceList.getAttributeNameIterator(); ii.hasNext();) {
				String attributeName = (String)ii.next();
				PathTypePair resource = new PathTypePair(path, type);
				Attribute attribute = new Attribute();
				attribute.setName(attributeName);
				resourceAttributeMap.put(resource, attribute);
				}
			}
		importSettings.addRemapAttribute( resourceAttributeMap );
		return importSettings;
	}

	/**
	 * Reports the outcome of an import. For a finished archive, the stored messages and status are
	 * returned only to the owning context. For a live archive, a non-blocking call answers
	 * "INCOMPLETE" at once, while a blocking call performs a dry run with messagesOnly set and
	 * returns its messages and status without finishing the job.
	 */
	public static String getArchiveImportReport(TransactionContext tcontext,String archiveId, boolean isBlocking, List reportEntries) {

		final Session sess = tcontext.getSession();
		try {

			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
			if (info == null) {
				if (finishedArchives.containsKey(new Integer(archiveId))) {
					FinishedArchive finishedInfo = (FinishedArchive) finishedArchives.get(new Integer(archiveId));
					if (finishedInfo.tcontextId == tcontext.getId()) {
						reportEntries.addAll(finishedInfo.reportMessages);
						return finishedInfo.detailStatus;
					}
				}
				throw new ApiException("NotFound", 9902110,
						new Object[] {archiveId});
			}

			if (info.mode != MODE_IMPORT.shortValue()) {
	    		throw new ApiException("IllegalState", 9902112,
	    				new Object[] { ArchiveApi.importDirection });
			}

			if (!info.ready) {
        		throw new ApiException("IllegalState", 9902121,
        				new Object[] {archiveId});
        	}

        	if (tcontext.getId() != info.tcontextId) {
        		throw new ApiException("NotFound", 9902110,
        				new Object[] {archiveId});
        	}

			// An id can be live and finished at once, because performImport's background job
			// records the finished entry while the live one may still exist; the finished result
			// wins.
			if (finishedArchives.containsKey(new Integer(archiveId))) {
				FinishedArchive finishedInfo = (FinishedArchive) finishedArchives.get(new Integer(archiveId));
				reportEntries.addAll(finishedInfo.reportMessages);
				return finishedInfo.detailStatus;
			}

			if (!isBlocking) {
				// Only the local parameter is cleared; the caller's list is left unchanged and
				// empty of new entries.
				reportEntries = null;		// Not done yet
				return "INCOMPLETE";
			}

			// With messagesOnly set, the apply call runs in reporting mode, so this path can be
			// repeated before the real import.
			decodeImportArchive( tcontext, archiveId, info, true );

			reportEntries.addAll(info.reportMessages);
            return info.detailStatus;
		}
		catch (ApiException ae) {
			throw ae;
		}
		finally {
			clearDeadArchive(sess);
		}
	}


	/**
	 * Runs the real import for the owning context. An archive that is not in import mode returns
	 * "CANCELED" rather than failing. A blocking call decodes, copies the messages into the
	 * caller's list and records the finished result. A non-blocking call queues a low-priority job
	 * that does the same and returns "INCOMPLETE", and callers then poll getArchiveImportReport.
	 */
	public static String performImport( final TransactionContext tcontext, final String archiveId
			, Boolean isBlocking, List reportEntries ) {

    	final Session sess = tcontext.getSession();
		// Final copies are needed because the anonymous Runnable below captures them.
		final TransactionContext ftcontext = tcontext;
		final String fArchiveId = archiveId;
		try {

			final ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
	    	if (info == null)
	    		throw new ApiException("NotFound", 9902110,
	    				new Object[] {archiveId});

	    	if (info.mode != MODE_IMPORT.shortValue()) {
                return "CANCELED";
	    	}

	    	if (!info.ready) {
        		throw new ApiException("IllegalState", 9902121,
        				new Object[] {archiveId});
	    	}

        	if (tcontext.getId() != info.tcontextId) {
        		throw new ApiException("NotFound", 9902110,
        				new Object[] {archiveId});
        	}

		    // `isBlocking` is a Boolean, so passing null throws NullPointerException when it is
		    // unboxed here.
		    if (!isBlocking) {
				// Fire off a job to do the import
				Runnable job = new CompositeRunnable("perform-import") {
					public void run() {
						// Do the actual import here
						decodeImportArchive(ftcontext, fArchiveId, info, false );
						// If decode throws an ApiException, this line is skipped and no finished
						// entry is recorded for the background run.
						putFinishedArchives(fArchiveId, info.reportMessages, info.detailStatus);
					}};
		        ThreadPool.runMinimalPriorityJob(job);
		        return "INCOMPLETE";	// nothing done yet
				}

			// The blocking path runs in the caller's thread, so the caller waits for the full
			// apply.
			decodeImportArchive(tcontext, archiveId, info, false );
			
        	reportEntries.addAll(info.reportMessages);
			putFinishedArchives( archiveId, reportEntries, info.detailStatus );
			return info.detailStatus;
		}

		catch (ApiException ae) {
			throw ae;
		}
		finally {
			clearDeadArchive(sess);
		}
    }


	// Export the archive to the file.
	public static void performExport( TransactionContext tcontext, String archiveId, String pkgfile ) {

    	// Writes the whole export archive to the file path `pkgfile` after checking the
    	// permission, that the archive exists, that the caller owns it, that it is in export mode,
    	// and that it is ready. On success the archive has moved to the finished map. An I/O
    	// failure becomes RuntimeError 9902118 without detail.
    	final Session sess = tcontext.getSession();
		try {
	    	RepositoryConnection repoConn = tcontext.getRepositoryConnection();
	    	azm.verifyPermission(repoConn, ArchivePermissions.ArchiveOperations);

			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));

	    	if (info==null) {
	    		throw new ApiException("NotFound", 9902110,
	    				new Object[] { archiveId });
	    	}
	    	
	    	if (tcontext.getId() != info.tcontextId) {
        		throw new ApiException("NotFound", 9902110,
        				new Object[] {archiveId});
        	}

	    	if (tcontext.getId() != info.tcontextId) {
        		throw new ApiException("NotFound", 9902110,
        				new Object[] {archiveId});
	    	}

	    	if (info.mode != MODE_EXPORT.shortValue()) {
	    		throw new ApiException("IllegalState", 9902112,
	    				new Object[] { ArchiveApi.exportDirection });
	    	}

			if (!info.ready) {
        		throw new ApiException("IllegalState", 9902121,
        				new Object[] {archiveId});
        	}
			// FileOutputStream creates or truncates the file. Opening it before the inner try
			// means a failure to open goes straight to the IOException handler.
			OutputStream outFile = new BufferedOutputStream(new FileOutputStream(pkgfile));
	    	try {
	    		// copy the archive data into 'outFile'
				downloadStream(tcontext, archiveId, outFile);
	    	} finally {
	    		// Closing in finally flushes the buffered bytes and releases the file even when
	    		// the download throws.
	    		outFile.close();
	    	}
		}
		catch (ApiException ae) {
			throw ae;
		}
		catch (IOException ex) {
			throw new ApiException("RuntimeError", 9902118);
		}
		finally {
			clearDeadArchive(sess);
		}
	}


	/**
	 * Pulls chunks of up to BUFFER_SIZE bytes and writes them until getArchiveExportData returns
	 * null. The statuses and messages it gathers stay in local lists, so only the bytes reach the
	 * caller.
	 */
	public static void downloadStream(TransactionContext tcontext, String archiveId,
			OutputStream outStream) throws IOException {

		List statusMap = new ArrayList();
		List messages = new ArrayList();
		byte[] data;

		while ((data = getArchiveExportData(tcontext, archiveId, BUFFER_SIZE,
				statusMap, messages)) != null) {
			outStream.write(data);
		}
	}


	// worker method to decode archive file into informational data.
	private static void decodeImportArchive(
			TransactionContext tcontext, String archiveId, ArchiveInfo info, boolean messagesOnly) {

		// Applies an import archive, or with `messagesOnly` reports what applying it would do. It
		// selects backup or regular apply from the "wholeServer" setting, builds an
		// ArchiveChangeInfo from license limits and the collected change lists, and converts the
		// returned messages into MessageEntry items. A non-API exception sets "FAIL" and leaves
		// the earlier messages in place.
		final Session sess = tcontext.getSession();
		ModuleManager mgr = sess.getModuleManager();
    	tcontext.getRepositoryConnection();

		List messages;
		try {

	    	long start = System.currentTimeMillis();
			boolean wholeServer = false;
			Object backup = null;

			if (info.settings != null) {
				backup = info.settings.get("wholeServer");
			}

			// A missing or non-Boolean flag means a regular import.
			if (backup != null && backup instanceof Boolean) {
		    	if((Boolean) backup) {
		    		wholeServer = true;
		    	}
	    	}

	    	// The version is checked again because the header was already checked at creation, but
	    	// this method can also run from a background job long afterwards.
	    	if (!Archive.isSupportedArchiveVersion(mgr, info.header)) {
	    		throw new ApiException("NotSupported", 9902114);
	    	}

	    	ArchiveChangeInfo changeInfo = new ArchiveChangeInfo();			
	    	LicenseManager licMgr = (LicenseManager) LicenseManager.Provider.getInstance();
	    	// Types, subtypes and data source types that the license does not support are passed
	    	// in so that the apply step can skip them.
	    	Set noImportSubtypes = licMgr.getUnsupportedSubTypes();
	    	Set noImportTypes = licMgr.getUnsupportedTypes();
            Set noImportDatasoruceTypes = licMgr.getUnsupportedDatasoruceTypes();
	    	changeInfo.setNoImportTypes( noImportTypes, noImportSubtypes, noImportDatasoruceTypes );
			changeInfo.setRelocates( info.relocateList );
			changeInfo.setRebinds( info.rebindList );

	    	changeInfo.setAttributeValues( info.changeList );
	    	changeInfo.setExcludes( info.excludeList );	    	
	    	changeInfo.setReusers( info.reuserList );

    		if (wholeServer ) {
		    	messages = Archive.applyBackupArchive(
		    		sess, info.header, info.settings
		    		, changeInfo, info.archiveData, messagesOnly
		    		);
		    }
		    else {
		    	messages = Archive.applyImportArchive(
		    		sess, info.header, info.settings
		    		, changeInfo, info.archiveData, messagesOnly
		    		);
		    }
    		
    		info.reportMessages = new ArrayList();
        	for (int i=0; i<messages.size(); i++) {
        		WMessage message = (WMessage) messages.get(i);

        		// Level 3 becomes an Information entry, levels 1 and 2 become RuntimeError
        		// entries, and any other level is dropped.
        		if (message.getLevel() == 3) {
        			info.reportMessages.add(
							new MessageEntry( String.valueOf(message.getCode()), "Information"
									, message.getMessage(), null )
						);
        		} else if (message.getLevel() == 1 || message.getLevel() == 2) {
        			info.reportMessages.add(
							new MessageEntry( String.valueOf(message.getCode()), "RuntimeError"
									, message.getMessage(), null )
						);
        		}
        	}
        	info.detailStatus = "SUCCESS";
			if (logger.isDebug() ) {
				logger.debug("Import Time = " + (System.currentTimeMillis() - start));
			}
			return;
		}
		catch (ApiException ae) {
			throw ae;
		}
		catch (Exception e) {
			// Only the status changes here; no message records the cause of the failure.
			info.detailStatus = "FAIL";
		}
	}


	// Returns the contents of the archive, or null if the archive is neither an import nor an export archive.
	public static ArchiveContents getArchiveContents(TransactionContext tcontext, String archiveId) {

    	// Returns the archive's contents listing, scanning the archive bytes when no listing is
    	// cached or the cached one is empty. The mode check comes before the ownership check, and
    	// a header that has not been parsed raises IllegalState 9902121.
    	final Session sess = tcontext.getSession();

        try {

    		ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
			if (info == null ) {
        		throw new ApiException("NotFound", 9902110,
        				new Object[] {archiveId});
    		}

			if (info.mode != MODE_IMPORT.shortValue() && info.mode != MODE_EXPORT.shortValue()) {
				return null;
    		}

			if (tcontext.getId() != info.tcontextId) {
				throw new ApiException("NotFound", 9902110,
						new Object[] {archiveId});
			}

			if (!info.ready) {
        		throw new ApiException("IllegalState", 9902121,
        				new Object[] {archiveId});
        	}

    		if (info.contents == null || info.contents.isEmpty()) {
    			scanArchive( info );
    		}

    		return info.contents;
        }
        catch (ApiException ae) {
            throw ae;
        }
        finally {
        	clearDeadArchive(sess);
        }
    }


	/**
	 * Builds `info.contents` from three sources: the enabled options, taken from the export option
	 * bits or from the import header flags; the resources found by scanMetadataArchive; and the
	 * users and settings files inside the zip. Failures other than ApiException become
	 * RuntimeError 9902117 without detail.
	 */
	private static void scanArchive( ArchiveInfo info ) {

		Set roots = new TreeSet();
		Set contents = new TreeSet();
		Set externalReferences = new TreeSet();
		Set users = new TreeSet();
    	ArchiveChangeInfo changeInfo = new ArchiveChangeInfo();

    	changeInfo.setRelocates( info.relocateList );
		changeInfo.setRebinds( info.rebindList );
    	changeInfo.setAttributeValues( info.changeList );

		// A fresh contents object replaces any earlier one before scanning starts.
		info.contents = new ArchiveContents();

		try {
			Boolean includeaccess = false;
			Boolean includecaching = false;
			Boolean includesourceinfo = false;
			Boolean includejars = false;
			Boolean includeDependency = false;
			Boolean includeStatistics = false;
			Boolean includeRequiredUsers = false;
			if (info.mode == MODE_EXPORT.shortValue()) {
				int exportOptions = ((ExportSettings)info.exportSettings).getExportOptions();
				// The bits map to options as 1 caching, 2 source info, 4 security, 8 jars, 0x10
				// dependency, 0x20 statistics and 0x40 required users. For example, options 0x05
				// give INCLUDE_SECURITY followed by INCLUDE_CACHING.
				includeaccess = (exportOptions & 4) != 0;
				includecaching = (exportOptions & 1) != 0;
				includesourceinfo = (exportOptions & 2) != 0;
				includejars = (exportOptions & 8) != 0;
				includeDependency = (exportOptions & 0x10) != 0;
				includeStatistics = (exportOptions & 0x20) != 0;
				includeRequiredUsers = (exportOptions & 0x40) != 0;
			} else {
				// Header keys that are missing come back as null, and the null checks below treat
				// them as false.
				Map options = fetchOptionsInfo(info.id);
				includeaccess = (Boolean) options.get("includeSecurity");
				includecaching = (Boolean) options.get("noCaching");
				includesourceinfo = (Boolean) options.get("includePhysicalSourceInfo");
				includejars = (Boolean) options.get("includeCustomJars");
				includeDependency = (Boolean) options.get("includeDependencies");
				includeStatistics = (Boolean) options.get("includeStatistics");
				includeRequiredUsers = (Boolean) options.get("includeRequiredUsers");
			}

			List<String> attrList = new ArrayList<String>();

			if (includeaccess != null && includeaccess) {
				attrList.add("INCLUDE_SECURITY");
			}
			if (includecaching != null && includecaching) {
				attrList.add("INCLUDE_CACHING");
			}
			if (includesourceinfo != null && includesourceinfo) {
				attrList.add("INCLUDE_PHYSICAL_SOURCE_INFO");
			}
			if (includejars != null && includejars) {
				attrList.add("INCLUDE_CUSTOM_JAVA_JARS");
			}
			if (includeDependency != null && includeDependency) {
				attrList.add("INCLUDE_DEPENDENCY");
			}
			if (includeStatistics != null && includeStatistics) {
				attrList.add("INCLUDE_STATISTICS");
			}
			if (includeRequiredUsers != null && includeRequiredUsers) {
				attrList.add("INCLUDE_REQUIRED_USERS");
			}

			info.contents.setExportOptions(attrList);
		
			int i = 0;
			Iterator ii;
			List<PathTypePair> pathTypePairList = new ArrayList<PathTypePair>();
			// `contents` is a TreeSet, so the resource list below comes out in that set's sort
			// order.
			Archive.scanMetadataArchive( info.header, changeInfo
					, info.archiveData, roots, contents, externalReferences, users );
			ii = contents.iterator();

			while (ii.hasNext()) {
				ResourceRef ref = (ResourceRef) ii.next();
				PathTypePair pair = new PathTypePair(ref.getPath(), Short.valueOf((short)ref.getType()));
				pathTypePairList.add(pair);

				i++;
			}

			info.contents.setResources(pathTypePairList);
			// Both scanners look the archive up by id, so it must still be in the live map, and
			// they write into the `info.contents` created above.
			scanUsersFile(info.id);
			scanSettingsFile(info.id);
		}
		catch (ApiException ae) {
			throw ae;
		}
		catch(Exception ex) {
			throw new ApiException("RuntimeError", 9902117);
		}
	}


	/**
	 * Same lookup and checks as fetchInfo, but the result holds only the OPTIONS_KEYS entries of
	 * the header.
	 */
	public static Map fetchOptionsInfo(int archiveId) throws ApiException {

		try {
			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));

        	if (info == null) {
        		throw new ApiException("NotFound", 9902110,
        				new Object[] {archiveId});
        	}

			if (info.mode != MODE_IMPORT.shortValue()) {
				return null;
			}

			if (!info.ready) {
        		throw new ApiException("IllegalState", 9902121,
        				new Object[] {archiveId});
        	}

			Map result = new HashMap();
			Archive.copyMapEntries( info.header, result, OPTIONS_KEYS );
			return result;
		}
		catch (ApiException ae) {
			throw ae;
		}
	}


	/**
	 * Replaces the export settings and rebuilds the archive bytes. The option-specific permissions
	 * are checked before the archive lookup, and the general archive permission is not checked. It
	 * is refused while a download is "INCOMPLETE"; a fully downloaded archive is finished and
	 * answers NotFound.
	 */
	public static void updateExportSettings( final TransactionContext tcontext, final String archiveId,
			ExportSettings settings ) {

	   	 final Session sess = tcontext.getSession();

		try {

		     RepositoryConnection repoConn = tcontext.getRepositoryConnection();

		     int exportOptions = settings.getExportOptions();
		     // For example, options 0x0C set the jars and security bits, so IncludeCustomJars and
		     // IncludeSecurity are both checked.
		     Boolean includeAccess = (exportOptions & 4) != 0;
		     Boolean includeSourceinfo = (exportOptions & 2) != 0;
		     Boolean includeJars = (exportOptions & 8) != 0;

		     if( includeJars ) {
		        azm.verifyPermission(repoConn, ArchivePermissions.IncludeCustomJars );
		        }
		     if( includeAccess ) {
		        azm.verifyPermission(repoConn, ArchivePermissions.IncludeSecurity );
		        }
		     if( includeSourceinfo ) {
		        azm.verifyPermission(repoConn, ArchivePermissions.IncludeSourceInfo );
		        }

			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
        	if (info == null) {
        		throw new ApiException("NotFound", 9902110,
        				new Object[] {archiveId});
        	}

			if (info.mode != MODE_EXPORT.shortValue()) {
	    		throw new ApiException("IllegalState", 9902112,
	    				new Object[] { ArchiveApi.exportDirection });
			}

			if (info.tcontextId != tcontext.getId() ) {
	    		throw new ApiException("NotFound", 9902110,
	    				new Object[] { archiveId });
			}

            if ( info.status.equals("INCOMPLETE") ) {
	    		throw new ApiException("IllegalState", 9902116);
            }

	    	Boolean wholeServer = false;
	    	final HashMap mapsettings = new HashMap();
        	WResourceEntry[] entries =
        		ArchiveAdapter.convertExportSettingsToMapSettings(tcontext, settings, mapsettings);

	    	// Type 1 again selects the backup builder.
	    	if (settings.getType() == 1) {
	    		wholeServer = true;
				mapsettings.put("wholeServer", Boolean.TRUE);
	    	} 

			info.exportSettings = settings;
	    	info.settings = mapsettings;

					if ( wholeServer) {
			    		info.archiveData = Archive.buildBackupArchive(mapsettings, entries);
			    	} else {
			    		info.archiveData = Archive.buildExportArchive(mapsettings, entries);
			    	}
			    	return;
		}
		catch (ApiException ae) {
			throw ae;
		}
		catch (Exception ex) {
			throw new ApiException("RuntimeError", 9902118,
					new Object[] { ex.getMessage() });
		}
		finally {
            clearDeadArchive(sess);

        }
    }


	/**
	 * Validates and stores new import settings for the owning context and rebuilds the settings
	 * map from them. BACKUP and ROOT archives reject relocateResources, and BACKUP archives also
	 * reject exclude, rebind, user-rebind and attribute-remap settings. For example, a BACKUP
	 * archive with only rebindUsers and remapAttributes set raises NotAllowed 9902126 naming
	 * "BACKUP" and "rebindUsers", the first of those set in the checking order.
	 */
	@SuppressWarnings("null")
	public static void updateImportSettings(final TransactionContext tcontext,
    		final String archiveId, ImportSettings settings) {

		final Session sess = tcontext.getSession();

		try {

			RepositoryConnection repoConn = tcontext.getRepositoryConnection();

			int importOptions = settings.getImportOptions();
			Boolean includeAccess = (importOptions & 4) != 0;
			Boolean includeSourceinfo = (importOptions & 2) != 0;
			Boolean includeJars = (importOptions & 8) != 0;

			if (includeJars) {
				azm.verifyPermission(repoConn, ArchivePermissions.IncludeCustomJars);
			}
			if (includeAccess) {
				azm.verifyPermission(repoConn, ArchivePermissions.IncludeSecurity);
			}
			if (includeSourceinfo) {
				azm.verifyPermission(repoConn, ArchivePermissions.IncludeSourceInfo);
			}

			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
			if (info == null) {
				throw new ApiException("NotFound", 9902110,
						new Object[] { archiveId });
			}

			if (info.tcontextId != tcontext.getId()) {
				throw new ApiException("NotFound", 9902110,
						new Object[] { archiveId });
			}

			if (info.mode != MODE_IMPORT.shortValue()) {
				throw new ApiException("IllegalState", 9902112,
						new Object[] { ArchiveApi.importDirection });
			}

            String archiveType = "BACKUP or ROOT";
            String setElement = "relocateResources";
            // The header must contain "archiveType"; without it this line throws
            // NullPointerException.
            Boolean isBackup = info.header.get("archiveType").equals("BACKUP");
            Boolean isRoot = info.header.get("archiveType").equals("ROOT");
            Boolean relocateResources = settings.getRelocateResources() != null;
            Boolean excludeResources = settings.getExcludeResources() != null;
            Boolean rebindResources = settings.getRebindResources() != null;
            Boolean rebindUsers = settings.getRebindUsers() != null;
            Boolean remapAttributes = settings.getRemapAttributes() != null;

            if (relocateResources && (isBackup || isRoot)) {
            	throw new ApiException("NotAllowed", 9902126,
            			new Object[] { archiveType, setElement });
            }
            if (isBackup && (excludeResources || rebindResources || rebindUsers || remapAttributes)) {
            	archiveType = "BACKUP";
            	setElement = null;

            	if (excludeResources) {
            		setElement = "excludeResources";
            	}
            	else if (rebindResources) {
            		setElement = "rebindResources";
            	}
            	else if (rebindUsers) {
            		setElement = "rebindUsers";
            	}
            	else if (remapAttributes) {
            		setElement = "remapAttributes";
            	}

            	throw new ApiException("NotAllowed", 9902126,
            			new Object[] { archiveType, setElement });
            }

        	// Only the settings map and the settings object change; the change lists filled by
        	// relocate, rebind and the other methods are left as they are.
        	Map mapSettings = new HashMap();
			ArchiveAdapter.convertImportSettingsToMapSettings(
					tcontext, Integer.parseInt(archiveId), settings, mapSettings );
			info.importSettings = settings;
			info.settings = mapSettings;
		}
		catch (ApiException ae) {
			throw ae;
		}
		finally {
			clearDeadArchive(sess);
		}
	}


	/**
	 * Reads each zip entry named in the header's "userFiles" list and decodes it into the
	 * contents' user listing, so a later matching file replaces an earlier one. It returns null
	 * when the header has no such list, requires `info.contents` to exist as scanArchive ensures,
	 * and records the elapsed time under a profile key.
	 */
	public static List scanUsersFile( int archiveId ) throws Exception {

		List files;
		List messages;
		long startImport;
		long endImport;
		ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
    	if (info == null) {
    		throw new ApiException("NotFound", 9902110,
    				new Object[] {archiveId});
    	}

		files = (List) info.header.get("userFiles");
		if (files == null) {
			return null;
		}

    	messages = new ArrayList();
    	startImport = System.currentTimeMillis();
    	ByteArrayInputStream bis = new ByteArrayInputStream( info.archiveData );
        ZipInputStream zis = new ZipInputStream(bis);
        ZipEntry entry = zis.getNextEntry();

        // Zip entries are read in sequence, and each match is decoded from the stream positioned
        // at that entry.
        while (entry != null) {
            String name = entry.getName();
            if (files.contains(name)) {
            	if (logger.isDebug() ) {
            		logger.debug("Reading users file '" + name + "'");
            	}
            	info.contents.setArchiveUsers(decodeUsers(zis));
            }
            entry = zis.getNextEntry();
        }
        zis.close();
        endImport = System.currentTimeMillis();
        ServerProfile.setTime("components.archive.import.users", (endImport - startImport));
        return messages;

    }


	/**
	 * Works like scanUsersFile but reads the files listed under "settingsFiles" and stores the
	 * decoded attribute names as the contents' server attributes.
	 */
	public static List scanSettingsFile( int archiveId ) throws Exception {

		List files;
		List messages;
		long startImport;
		long endImport;

        ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
    	if (info == null) {
    		throw new ApiException("NotFound", 9902110,
    				new Object[] {archiveId});
    	}

		files = (List) info.header.get("settingsFiles");
		if (files == null) {
			return null;
		}

    	messages = new ArrayList();
    	startImport = System.currentTimeMillis();
    	ByteArrayInputStream bis = new ByteArrayInputStream( info.archiveData );
        ZipInputStream zis = new ZipInputStream(bis);
        ZipEntry entry = zis.getNextEntry();

        while (entry != null) {
            String name = entry.getName();
            if (files.contains(name)) {
            	if (logger.isDebug() ) {
            		logger.debug("Reading server settings file '" + name + "'");
            	}
            	info.contents.setServerAttributes(decodeSettings(zis));
            }
            entry = zis.getNextEntry();
        }
        zis.close();
        endImport = System.currentTimeMillis();
        ServerProfile.setTime("components.archive.import.settings", (endImport - startImport));
        return messages;

    }


	/**
	 * Decodes an "archiveUsers" XML document into domains, users and groups. Any unknown child
	 * element, a missing root or a different root name yields null. Users and groups are grouped
	 * under the declared domains by case-insensitive domain name, so a user whose domain has no
	 * "domain" element is left out; for example, domain "A" with user ("a", "bob") lists bob under
	 * A.
	 */
	public static ArchiveUsers decodeUsers( InputStream is ) throws Exception {

		List entries = new ArrayList();

        XmlReader reader = new StreamReader( null, null, new UnclosableInputStream(is) );
        // The first call moves to the root element, and the loop below calls it again to descend
        // into the root's children.
        if ( !reader.firstChildElement() ) {
        	return null;
        }
        if ( !"archiveUsers".equals( reader.getName() ) ) {
        	return null;
        }
        String name;

        List<String> domains = new ArrayList<String>();
        List<DomainUserPair> users = new ArrayList<DomainUserPair>();
        List<DomainUserPair> groups = new ArrayList<DomainUserPair>();

        String domainName = null;
        String groupName = null;
        String userName = null;

		for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
			name = reader.getName();
        	if (name.equals("domain")) {
        		domainName = (String) reader.getAttributeValue("domainName");
        		domains.add(domainName);
        	} else if (name.equals("user")) {
        		userName = (String) reader.getAttributeValue("name");
        		domainName = (String) reader.getAttributeValue("domainName");

        		users.add(new DomainUserPair(domainName, userName));
        	} else if (name.equals("group")) {
        		groupName = (String) reader.getAttributeValue("name");
        		domainName = (String) reader.getAttributeValue("domainName");

        		groups.add(new DomainUserPair(domainName, groupName));
        	} else if (name.equals("packageFormatVersion")) {

        	} else {
        		return null;
        	}
		}

		ArchiveUsers archiveUsers = new ArchiveUsers();
		archiveUsers.setAll(false);

		ArchiveDomainList domainList = new ArchiveDomainList();
		domainList.setAll(false);

        // fill domain list
        for (int j = 0; j < domains.size(); j++) {
        	domainName = domains.get(j);
        	domainList.addDomainName(domainName);
        }
        archiveUsers.setDomains(domainList);

        ArchiveDomainUserList domainUserList = new ArchiveDomainUserList();

        // fill users list
        for (int j = 0; j < domains.size(); j++) {

        	domainName = domains.get(j);

    		ArchiveNamedUserList namedUserList = new ArchiveNamedUserList();
    		namedUserList.setAll(false);
    		namedUserList.setName(domainName);

        	for (int i = 0; i < users.size(); i++) {

        		DomainUserPair pair = users.get(i);
        		if (pair.getDomainName().equalsIgnoreCase(domainName)) {
        			namedUserList.addUserName(pair.getUserName());
        		}
        	}
        	domainUserList.add(namedUserList);
        }
        archiveUsers.setUsers(domainUserList);

        ArchiveDomainGroupList domainGroupList = new ArchiveDomainGroupList();

        // fill groups list
        for (int j = 0; j < domains.size(); j++) {
        	domainName = domains.get(j);

    		ArchiveNamedGroupList namedGroupList = new ArchiveNamedGroupList();
    		namedGroupList.setAll(false);
    		namedGroupList.setName(domainName);

        	for (int i = 0; i < groups.size(); i++) {

        		DomainUserPair pair = groups.get(i);
        		if (pair.getDomainName().equalsIgnoreCase(domainName)) {

        			// Each group is represented as a named list holding only the group name, with
        			// no members.
        			ArchiveNamedUserList user = new ArchiveNamedUserList();
        			user.setAll(false);
    				user.setName(pair.getUserName());

        			namedGroupList.addGroupUserList(user);
        		}
        	}
        	domainGroupList.add(namedGroupList);
        }
        archiveUsers.setGroups(domainGroupList);

        return archiveUsers;
    }


	/**
	 * Decodes an "archiveSettings" XML document into the names, not the values, of the attributes
	 * under "attributes" and "defaultAttributes", keeping duplicates. "packageFormatVersion" and
	 * "driver" elements are skipped, and any other element yields null.
	 */
	public static List decodeSettings( InputStream is ) throws Exception {

		List entries = new ArrayList();

        XmlReader reader = new StreamReader( null, null, new UnclosableInputStream(is) );
        if ( !reader.firstChildElement() ) {
        	return null;
        }
        if ( !"archiveSettings".equals( reader.getName() ) ) {
        	return null;
        }

        List<String> serverAttributes = new ArrayList<String>();

        String name;
		for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
			name = reader.getName();
        	if (name.equals("attributes")) {
        		AttributeList attrs = ApiAttributeCoder.readAttributeList(reader);

        		Iterator ii = attrs.iterator();
				while (ii.hasNext()) {
					Attribute attr = (Attribute) ii.next();
					serverAttributes.add(attr.getName());
				}
        	} else if (name.equals("defaultAttributes")) {
        		AttributeList attrs = ApiAttributeCoder.readAttributeList(reader);

        		Iterator ii = attrs.iterator();
				while (ii.hasNext()) {
					Attribute attr = (Attribute) ii.next();
					serverAttributes.add(attr.getName());
				}
        	} else if (name.equals("packageFormatVersion")) {
        	} else if (name.equals("driver")) {
        	} else {
        		return null;
        	}
		}
        return serverAttributes;
    }


	/**
	 * Appends a path and type exclusion for an import archive without checking readiness or
	 * duplicates; for an export archive the call does nothing.
	 */
	public static void exclude(int archiveId, String path, String type) throws ApiException {
		try {

			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
        	if (info == null) {
        		throw new ApiException("NotFound", 9902110,
        				new Object[] {archiveId});
        	}

			if (info.mode != MODE_IMPORT.shortValue()) {
				return;
			}

			if (info.excludeList == null) {
				info.excludeList = new ArrayList();
			}
			info.excludeList.add(new String[] { path, type });

		}
		catch (ApiException ae) {
			throw ae;
		}
	}


	/**
	 * Records a user mapping for an import archive. Export archives and mappings whose source and
	 * target are the same are ignored; a null fromDomin or fromUser throws NullPointerException at
	 * the comparison.
	 */
	public static void reuser(int archiveId, String fromDomin, String fromUser,
			String toDomain, String toUser	) throws ApiException {

		try {

			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
        	if (info == null)
        		throw new ApiException("NotFound", 9902110,
        				new Object[] {archiveId});

        	if (info.mode != MODE_IMPORT.shortValue())
				return;

			if (fromDomin.equals(toDomain) && fromUser.equals(toUser)) {
				return; //ignore.
			}

			if (info.reuserList == null) {
				info.reuserList = new ArrayList();
			}
			info.reuserList.add(new String[] { fromDomin, fromUser, toDomain, toUser });

		}
		catch (ApiException ae) {
			throw ae;
		}
	}


	/**
	 * Records a rebind for a ready import archive; a null newPath is allowed and stored as a null
	 * target. A null oldPath throws NullPointerException at the comparison, and a path equal to
	 * itself is ignored.
	 */
	public static void rebind(int archiveId, String oldPath, String newPath) throws ApiException {

		try {

			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
	    	if (info == null) {
	    		throw new ApiException("NotFound", 9902110,
	    				new Object[] {archiveId});
	    	}

			if (info.mode != MODE_IMPORT.shortValue()) {
				return;
			}

			if (!info.ready) {
        		throw new ApiException("IllegalState", 9902121,
        				new Object[] {archiveId});
	    	}

			if (oldPath.equals(newPath)) {
				return;			// useless
			}

			if (info.rebindList == null) {
				info.rebindList = new ArrayList();
			}

			Path p1 = new Path(oldPath);
			Path p2 = null;
			if (newPath != null) {
				p2 = new Path(newPath);
			}

			info.rebindList.add( new Path[] { p1, p2 } );
		}
		catch (ApiException ae) {
			throw ae;
		}
	}


	/**
	 * Records a relocation for an import archive without checking readiness. Moving "/" is refused
	 * for BACKUP and ROOT archives with NotSupported 9902122, and both paths must be non-null.
	 */
	public static void relocate(int archiveId, String oldPath, String newPath) throws ApiException {

		try {

			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
	    	if (info == null) {
	    		throw new ApiException("NotFound", 9902110,
	    				new Object[] {archiveId} );
	    	}

			if (info.mode != MODE_IMPORT.shortValue()) {
				return;
			}

			if (logger.isDebug() ) {
				logger.debug("Import relocate from " + oldPath + " to " + newPath);
	    	}

			if (oldPath.equals(newPath)) {
				return;			// useless
			}

			if (oldPath.equals("/")) {
				String archiveType = (String) info.header.get("archiveType");
				if (archiveType != null && (archiveType.equals("BACKUP") || archiveType.equals("ROOT"))) {
					throw new ApiException("NotSupported",
							9902122, new Object[] {archiveType} );
				}
			}

			if (info.relocateList == null) {
				info.relocateList = new ArrayList();
			}

			Path p1 = new Path(oldPath);
			Path p2 = new Path(newPath);

			info.relocateList.add( new Path[] { p1, p2 } );

		}
		catch (ApiException ae) {
			throw ae;
		}
	}


	/**
	 * Adds or updates an attribute value override for a ready import archive. An entry with the
	 * same path, type and attribute has its value replaced rather than duplicated; for example,
	 * mapping ("/a", "1", "x") to "v1" and then to "v2" leaves one entry holding "v2".
	 */
	public static void mapAttribute(int archiveId, String path, String type,
			String attribute, String value) throws ApiException {
		try {

			ArchiveInfo info = (ArchiveInfo) archives.get(new Integer(archiveId));
        	if (info == null) {
        		throw new ApiException("NotFound", 9902110,
        				new Object[] {archiveId});
        	}

			if (info.mode != MODE_IMPORT.shortValue()) {
				return;
			}

        	if (!info.ready) {
        		throw new ApiException("IllegalState", 9902121,
        				new Object[] {archiveId});
        	}

			boolean found = false;
			if (info.changeList != null) {
				for (int j=0; j<info.changeList.size(); j++) {
					String[] change = (String[]) info.changeList.get(j);
					if (change[0].equals(path)
							&& change[1].equals(type)
							&& change[2].equals(attribute)) {
						change[3] = value;		// override
						found = true;
						break;
					}
				}
			}
			else {
				info.changeList = new ArrayList();
			}

			if (!found) {
				info.changeList.add(
						new String[] { path, type, attribute, value } );
			}

		}
		catch (ApiException ae) {
			throw ae;
		}

	}


	/**
	 * Returns a fixed version string.
	 */
	public static String getCurrentVersion() {
		return "5";
	}
}
