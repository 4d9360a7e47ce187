/*
 * Static helpers for deploying project archives: they copy an archive into a per-deployment
 * directory under the projects root, read its manifest, unpack it, prune older deployment
 * directories and list the jar files left to deploy. copyBundle and loadCatalog both resolve that
 * directory as projectsDir/<project name property>/<deployment id>, so a catalog can only be found
 * after the archive has been copied there. getDeploymentID produces ids in the same form, and
 * cleanUpOldDeployments keeps only the lexicographically last version directory of each project.
 * The session, transaction and OSGi bundle lookups are thin wrappers over the server's managers.
 */
package com.telrator.server.soa.deployment;

import com.telrator.common.FileUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.UserInfo;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.User;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.AuthenticationManager;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tuscany.sca.osgi.runtime.OSGiRuntime;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class BundleDeploymentHelper
{
	private final static Logger    _log = Logger.getLogger (BundleDeploymentHelper.class);

	/**
	 * Chunk size in bytes used when explodeArchive copies each archive entry to disk.
	 */
	private final static       int BUFFER = 2048;

	/**
	 * Shared across threads; getAndIncrement gives each getDeploymentID call a distinct suffix,
	 * even when two calls fall in the same millisecond.
	 */
	private final static AtomicInteger _counter = new AtomicInteger(0);

	public static void loadCatalog(File projectsDir, DeploymentWork dw)
	{
		// Uses the same directory layout as copyBundle, so the catalog location is resolved
		// relative to the copied archive's deployment folder.
		File dir = new File(projectsDir, dw.getProps().get(DeploymentProperties.CompositeProjectName.name()) + '/' + dw.getDeploymentID());
		Map<String, String> props = dw.getProps();
		String catalogLoc = props.get(DeploymentProperties.CompositeCatalogFile.name());

		// A missing directory, a missing or empty catalog property, or a missing catalog file all
		// leave the thread's catalog unchanged and raise no error.
		if (dir.exists() && catalogLoc != null && !catalogLoc.equals(""))
		{
			File catalogFile = new File(dir, catalogLoc);
			if (catalogFile.exists())
			{
				URL catalogURL = null;
				try
				{
					// Builds a file: URL from the absolute path; since the method declares no
					// checked exceptions, a malformed URL is rethrown as an unchecked one.
					catalogURL = new URL("file", null, -1, catalogFile.getAbsolutePath());
				}
				catch (MalformedURLException e)
				{
					throw new RuntimeException("Loading catalog file failed.", e);
				}
				DeployTlv.setCatalogInThread(catalogURL);
			}
		}
	}

	/**
	 * Scans entries in order and parses the first one named META-INF/Manifest.mf, matched
	 * case-insensitively and with either slash, so meta-inf/MANIFEST.MF also qualifies; returns
	 * null when no entry matches.
	 */
	public static Manifest getManifest(File projectArchive) throws IOException
	{
		ZipInputStream zis = null;

		try
		{
			zis = new ZipInputStream (new BufferedInputStream (new FileInputStream (projectArchive)));

			ZipEntry entry;
			while ((entry = zis.getNextEntry ()) != null)
			{
				// The Manifest constructor reads from the zip stream while it is positioned at
				// this entry, which is why it must be built before the finally block closes the
				// stream.
				if ("META-INF/Manifest.mf".equalsIgnoreCase(entry.getName()) ||
				    "META-INF\\Manifest.mf".equalsIgnoreCase(entry.getName()))
					return new Manifest(zis);
			}
		}
		catch (IOException ex)
		{
			// Read failures are logged here and still passed on to the caller.
			_log.log(ex);
			throw ex;
		}
		finally
		{
			FileUtil.close(zis);
		}

		_log.info("Could not find META-INF/Manifest.mf in " + projectArchive.getCanonicalPath());
		return null;
	}

	public static Bundle[] getInstalledOSGiBundles() throws Exception{
		OSGiRuntime _rt;
		BundleContext ctx;
		Bundle[] bList;
		// Lists every bundle known to the running OSGi framework and prints each id and symbolic
		// name to standard output before returning the array.
		_rt = OSGiRuntime.getRuntime();
		ctx = _rt.getBundleContext();
		//get installed bundles
		bList = ctx.getBundles();
		for (Bundle b : bList){
			System.out.println("ID=" 
					+ b.getBundleId() +" SymName: "+
					b.getSymbolicName());
		}
		
		return bList;
	}
	
	/**
	 * 
	 * @param _projectDir is root directory
	 * @return a list of files to be deployed.
	 * Old deployments are cleaned up first; then, for each project
	 * directory inside _projectDir, the jar files of every
	 * version sub-directory are collected.
	 */
	public static List<File> getInstalledBundles(File _projectDir) {
		File[] bundles;
		// Pruning runs first, so only the newest version directory of each project contributes
		// jars.
		cleanUpOldDeployments(_projectDir);
		List<File> bundlesToDeploy = new ArrayList<File>();
		
		//getting proj dirs
		File[] projDirs = _projectDir.listFiles();
		//Loop through proj dirs
		if (projDirs != null){
		for (File projDir: projDirs){
			//getting project versions
			if (!projDir.isDirectory()) continue;
			File[] versions = projDir.listFiles();
			//loop through project versions
			for (File projVer: versions){
				if (!projVer.isDirectory()) continue;
				// Only files ending in .jar directly inside a version directory are picked; nested
				// folders are not searched, and the suffix match is case-sensitive.
				bundles = projVer.listFiles(new FilenameFilter(){
					public boolean accept(File dir, String name){
						return name.endsWith(".jar");
					}
				});
				//loop through the bundle dir and add
				//all the bundles for deployment
				for (File f : bundles){
					bundlesToDeploy.add(f);
				}
			}//end for loop looping through versions
		} //end for loop looping through proj dirs
		}// if statement
		
		return bundlesToDeploy;	
	}
	
	// delete all old (not the latest) versions (directories) of a project
	public static void cleanUpOldDeployments(File _projectDir)
	{
		// One list is reused for every project and cleared after each one, so version names never
		// carry over between projects.
		List<String> oldProjectsToDelete = new ArrayList<String>(10);
		// getting proj dirs
		File[] projDirs = _projectDir.listFiles();

		// Loop through proj dirs
		if (projDirs != null) 
		{
			for (File projDir : projDirs) 
			{
				if (!projDir.isDirectory()) { continue; }
				// getting project versions for each proj dir
				for (File projVer : projDir.listFiles())
					if (projVer.isDirectory())
						// adding versions to list; the latest deploy version
						// is assumed to be ordered lexicographically last in
						// this list
						oldProjectsToDelete.add(projVer.getName());

				// if list has at most one item, there is only one (the
				// latest) deploy version of the project; none are deleted.
				// otherwise, the list is sorted and all but the last item
				// are deleted.
				if (oldProjectsToDelete.size() <= 1)
					oldProjectsToDelete.clear();
				else
				{
					// Plain string sort: for versions named 100.0, 200.0 and 300.0 the loop
					// deletes 100.0 and 200.0 and keeps 300.0.
					Collections.sort(oldProjectsToDelete);
					for (int i = 0; i < oldProjectsToDelete.size() - 1; i++)
						deleteFile(new File(projDir, oldProjectsToDelete.get(i)));
					oldProjectsToDelete.clear();
				}
			}
		}
	}
	
	public static boolean deleteFile(File file)
	{
		// On a failed delete it returns false and logs at debug level; the message prefers the
		// canonical path and falls back to the absolute path if resolving the canonical one
		// throws.
		if (!FileUtil.deleteFileNoMsg(file))
		{
			String msg = "Could not delete ";
			try { msg += file.getCanonicalPath(); }
			  catch (IOException ex) { msg += "? (" + file.getAbsolutePath() + ")"; }
			_log.debug(msg);
			return false;
		}
		return true;
	}
	
	public static String getDeploymentID()
	{
		StringBuilder sb = new StringBuilder ();
		// The id is the current time in milliseconds, a dot, then the counter value, so ids issued
		// within the same millisecond still differ by their suffix.
		sb.append (System.currentTimeMillis ());
		sb.append ('.');
		sb.append (_counter.getAndIncrement ());
		return sb.toString ();
	}

	public static StringBuilder indent (int depth, int tab)
	{
		// Returns depth*tab spaces; for example, depth 2 and tab 4 give 8 spaces, and a product of
		// zero gives an empty builder.
		StringBuilder sb = new StringBuilder (depth * tab);
		for (int i = 0; i < depth * tab; i++) sb.append (' ');
		return sb;
	}


	public static String getNameNoExt( File f )
	{
		String nameExt = f.getName();

		// Cuts at the last dot: lib.tar.gz becomes lib.tar, .profile becomes an empty string, and
		// a name with no dot is returned unchanged.
		int idxDot = nameExt.lastIndexOf('.');
		if ( idxDot >= 0 )
			return nameExt.substring(0,idxDot);
		else
			return nameExt;
	}

	/**
	 * Reads the file line by line; with includeNewLine, every line including the last is followed
	 * by '\n', otherwise lines are joined with no separator. An IOException ends reading, and the
	 * text gathered so far is returned.
	 */
	public static StringBuilder getText( File f, List<Message> messages, boolean includeNewLine )
	{
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;

		try
		{
			br = new BufferedReader( new FileReader( f ) );
			while ( (line = br.readLine()) != null )
			{
				sb.append( line );
				if ( includeNewLine )
					sb.append( '\n' );
			}
		}
		catch( IOException e )
		{
			// return what has been read so far
		}
		finally
		{
			if ( br != null )
				FileUtil.close( br );
		}
		return sb;
	}

	/**
	 * Unpacks every entry into the archive's own parent directory, creating directories as needed
	 * and overwriting existing files of the same name.
	 */
	public  static void explodeArchive(File archiveFile) throws IOException
	{
		int count;
		byte data[] = new byte[BUFFER];

		FileInputStream fis = new FileInputStream(archiveFile);
		ZipInputStream zis = new ZipInputStream(
				new BufferedInputStream(fis));

		ZipEntry entry;
		File rootDir = archiveFile.getParentFile();

		try {
		while ((entry = zis.getNextEntry()) != null) {
			String name = entry.getName();
			File f = new File(rootDir, name);
			// Each entry's resolved path is checked before anything is written for it, so a name
			// such as ../x stops extraction with an IOException; entries already written stay on
			// disk.
			if (!isInsideDir(rootDir, f)) {
				FileUtil.close(zis);
				FileUtil.close(fis);
				throw new IOException("Archive entry " + name + " is outside of " + (rootDir != null ? rootDir.getAbsolutePath() : "."));
			}
			if (entry.isDirectory()) {
				f.mkdirs();
			} else {
				// Zip entry names use '/', so everything before the last '/' is the parent folder,
				// which must exist before the output file can be opened.
				int endOfPath = name.lastIndexOf('/');
				if (endOfPath >= 0) {
					File parentDir = new File(rootDir, name.substring(0,
							endOfPath));
					parentDir.mkdirs();
				}
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(f));
				try {
				while ((count = zis.read(data, 0, BUFFER)) != -1) {
					bos.write(data, 0, count);
				}
				} finally {
					FileUtil.close(bos);
				}
			}
		}
		} finally {
			FileUtil.close(zis);
			FileUtil.close(fis);
		}
	}

	private static boolean isInsideDir(File baseDir, File f) throws IOException
	{
		// A null base, as for an archive with no parent, means the current working directory;
		// canonical paths resolve '..' and symbolic links before the comparison.
		String basePath = (baseDir != null ? baseDir : new File(".")).getCanonicalPath();
		String path = f.getCanonicalPath();
		// Appending the separator keeps sibling paths out: with base /data/app, /data/app2/x fails
		// the prefix test while /data/app/x passes.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	public static File copyBundle(File projectArchive, File projectsDir, DeploymentWork dw) throws IOException
	{
		//Copy the bundle into the deployment folder
		File dir = new File(projectsDir, dw.getProps().get(DeploymentProperties.CompositeProjectName.name()) + '/' + dw.getDeploymentID());
		if (!dir.exists())
		{
			if ( ! dir.mkdirs() )
				throw new RuntimeException("Could not create " + dir.toString() );
		}

		// strip trailing digits from the archive name
		StringBuilder sb = new StringBuilder();
		sb.append(projectArchive.getName());
		// Trailing digits are removed from the copied file's name, so orders.jar42 is stored as
		// orders.jar.
		while (Character.isDigit(sb.charAt(sb.length()-1)))
			sb.setLength(sb.length()-1);

		File copyTo = new File(dir, sb.toString());
		FileUtil.copyFile(projectArchive, copyTo);

		return copyTo;

	}

	public static TransactionContext getTxn(Session sess)
	{
		return TransactionManager.createTransaction(sess, TransactionContext.TXN_MODE_EXPLICIT_COMMIT, 0);
	}

	public static String getFileExtension(File entry)
	{
		int pos = entry.getName().lastIndexOf (".");
		// The pos > 0 test makes a name whose only dot is its first character, such as .profile,
		// return null, as does a name with no dot; a.b.xsd gives xsd.
		return pos > 0 ? entry.getName().substring (pos + 1) : null;
	}

	public static Session createSession( UserInfo ui ) throws CompositeSecurityException
	{
		RepositoryManager  rm = null;
		RepositoryConnection repoConn = null;

		try
		{
			// The read-only connection is only needed for authentication; the finally block closes
			// it whether authenticate or startSession succeeds or throws, and the started session
			// is returned.
			rm = RepositoryManager.Provider.getInstance();

			repoConn = rm.getReadOnlyConnection();

			User user = AuthenticationManager.Provider.getInstance().authenticate( repoConn,
			                                                                                                ui.getUserName(),
			                                                                                                ui.getDomainName(),
			                                                                                                ui.getPassword() );

			SessionManager sm = SessionManager.Provider.getInstance();
			return sm.startSession( user, 4, -1, "localhost", -1, null, ui.getPassword() );
		}
		finally
		{
			if ( repoConn != null && ! repoConn.isClosed() )
				repoConn.close( true );
		}

	}
	
}
