package com.telrator.server.soa.deployment.store;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.security.UserInfo;
import com.telrator.common.services.security.IdentityService;
import com.telrator.common.soa.deployment.DeploymentConstants;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.deployment.BundleDeploymentHelper;
import com.telrator.server.soa.deployment.DeploymentWork;
import com.telrator.server.soa.deployment.Message;
import com.telrator.server.soa.deployment.NoSuchProjectException;
import com.telrator.server.soa.deployment.OSGiBundleInfo;
import com.telrator.server.soa.deployment.SOAContainerService;
import com.telrator.server.soa.deployment.SoaProject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;

public class BundleStoreManager implements DeploymentConstants {

    private static final Logger _log = Logger.getLogger(BundleStoreManager.class);

    /**
     * Access is guarded by the synchronized getInstance.
     */
    private static BundleStoreManager instance = null;

    private AuthorizationManager authorizationManager = AuthorizationManager.Provider.getInstance();
    /**
     * This object serves only as the monitor for creating status lists.
     */
    private Object projectStatusCreateLock = new Integer(0);
    private GlobalBundleStore      globalStore   = null;
    private SharedBundleStore      sharedStore   = null;
    private ProjectBundleStore     projectStore  = null;
    private SecurityBundleStore    securityStore = null;
    //
    // Deployment status history, keyed by project root path
    //
    private ConcurrentHashMap<String, LinkedList<SoaProject>> _deploymentStatus  = new ConcurrentHashMap<String, LinkedList<SoaProject>>();
    //
    // Maps bundleURL to the corresponding project root path
    //
    private ConcurrentHashMap<String, String> _bundleURLtoProject = new ConcurrentHashMap<String, String>();

    private BundleStoreManager()
    {
        // Directories, including STATUS_DIR, must exist before loadStatus lists STATUS_DIR. The
        // reaper then starts once, since the constructor runs only once from the synchronized
        // getInstance.
        createDirectories();
        loadStatus();
        ThreadPool.runMinimalPriorityJob(new StatusReaper());
    }

    /**
     * Getting the Singleton instance shared among all the class instances
     */
    public synchronized static BundleStoreManager getInstance()
    {
        if (instance == null) {
            instance = new BundleStoreManager();
        }
        return instance;
    }
    
    /**
     * Initialize the instance of all specific bundle stores
     */
    public void init() 
    {
        // The stores are created here and not in the constructor. Until init runs, getBundleStore
        // returns null.
        globalStore   = new GlobalBundleStore(this);
        sharedStore   = new SharedBundleStore(this);
        projectStore  = new ProjectBundleStore(this);
        securityStore = new SecurityBundleStore(this);
    }

    /**
     * The OSGi bundle has changed state. This method will dispatch to the various specific
     * bundle stores according to the bundle category (project, global, shared, security).
     * 
     * @param bundleEvent
     */
    public void bundleChanged(BundleEvent bundleEvent) 
    {
        Bundle bundle = bundleEvent.getBundle();
        String type = (String) bundle.getHeaders().get("Bundle-Category");

        BundleStore store = getBundleStore(type);
        // The store is null before init, and events arriving then are dropped.
        if (store != null)
            store.bundleChanged(bundleEvent);
    }

    /**
     * Gets the bundle store corresponding to the bundle category: Project (default),
     * Global, Shared, or Security.
     * 
     * @param type - the bundle store type to get
     * @return - the bundle store
     */
    public BundleStore getBundleStore(String type) 
    {
        // Matching is case-insensitive. A null, missing or unknown category selects the project
        // store.
        if ("shared".equalsIgnoreCase(type))
            return sharedStore;
        if ("global".equalsIgnoreCase(type))
            return globalStore;
        if ("security".equalsIgnoreCase(type))
            return securityStore;

        return projectStore;
    }

    public SecurityBundleStore getSecurityBundleStore()
    {
        return securityStore;
    }

    
	/**
	 * getProject() - looks up the project root resource and returns the bundle file path
	 * and the deployment ID of the project.
	 * 
	 * @param projectRootPath - the project root associated with the project
	 * @param ui - the user
	 * @return - an array holding the bundle file path and the deployment ID
	 */
	public String[] getProject(final String projectRootPath, final UserInfo ui) throws Exception {
		// createEmpty true gives even an unknown project a lock object. A lookup therefore creates
		// an empty status list as a side effect.
		final Object lock = getProjectStatusList(projectRootPath, true);
		synchronized(lock) {
			Session session = null;
			TransactionContext txn = null;
			try {
				session = BundleDeploymentHelper.createSession(ui);
				IdentityService is = IdentityService.Provider.getInstance();
				is.setContext(new ServerSecurityContext(session));
				txn = BundleDeploymentHelper.getTxn(session);
                    Path projRootPath = new Path(projectRootPath);
                    final Resource projRoot = txn.getRepositoryConnection().getResource(projRootPath, (short) 1);
				if (projRoot == null)
					throw new NoSuchProjectException("Project root '" + projectRootPath + "' not found in the server(getProject)");

                // Get the deployment ID and bundle file path from the project root
                String deploymentID = (String) projRoot.getAttribute("deploymentID");
                String bundle = getExternalFileAttr(projRoot);

				txn.commit();
				return new String[] {bundle, deploymentID};
			}
			finally {
				// The transaction is still open here only if commit was not reached, so any
				// failure rolls back. The session is closed in every case.
				if ((txn != null) && (!txn.isFinished())) {
					txn.rollback();
				}
				if ((session != null) && (!session.isClosed())) {
					session.close(Session.REASON_CLOSED);
				}
			}
		}
	}
    
    /**
     * Deploy the SOA project from the jar file received in the deployment work.
     * 
     * @param dw - the deployment work
     * @param deferMessages - true to write messages to file, false to keep in memory
     * @return - the list of messages
     * @throws Exception
     */
    public List<Message> deployProject(final DeploymentWork dw, boolean deferMessages) throws Exception 
    {
        List<Message> msgs = new ArrayList<Message>();
        boolean isSuccess = false;
        OSGiBundleInfo obi = new OSGiBundleInfo();

        // Verify manifest file before continuing. If manifest file is missing or invalid
        // the calling method will send back the error message.
        if (dw.getManifest() == null) {
            File status = getStatusReportFile(dw.getDeploymentID());
            // Status entries expire 10 minutes after creation: now + 600000 ms.
            long expireAt = System.currentTimeMillis() + 10 * 60 * 1000;
            msgs.add(new Message("ERROR", "Could not find manifest file."));
            SoaProject sp = new SoaProject("", dw.getProjectRootPath(), dw.getDeploymentID(), "", dw
                    .getUser().getUserName(), dw.getUser().getUserId(), "project", "failure", expireAt, -1, "");
            sp.setMessages(msgs);
            try {
                saveStatusFile(sp, status);
            }
            catch (Exception ex) {
                // A failed save is fatal only when messages are not deferred. Otherwise it is
                // logged and the messages are still returned.
                if (!deferMessages)
                    throw ex;

                _log.info("Could not save status file: " + status.getAbsolutePath());
            }
            // Without deferral, the caller gets the manifest error as an exception carrying the
            // first message's text. With deferral, it reads the status file or the returned list.
            if ((msgs.size() > 0) && (!deferMessages))
                throw new Exception(msgs.get(0).toString());

            return msgs;
        }

        SOAContainerService.getModule().waitForAcceptRequests();
        BundleStore store = getBundleStore(dw.getManifest().getMainAttributes().getValue("Bundle-Category"));
        String projectRootPath = dw.getProjectRootPath();
        // A null or blank root is rejected before a status list or lock is created for it.
        if ((projectRootPath == null) || (projectRootPath.trim().length() < 1)) {
            throw new Exception("Could not deploy project due to invalid manifest: no project root specified");
        }

        List<SoaProject> projectStatus = getProjectStatusList(projectRootPath, true);
        synchronized(projectStatus) {
            try {
                // Any Throwable from the store becomes a message instead of propagating. With
                // deferMessages, the status report is then still written, marked as failure.
                isSuccess = store.deploy(dw, msgs, obi);
            }
            catch (Throwable ex) {
                msgs.add(new Message(ex));
            }
            finally {
                if (deferMessages) {
                    createStatusReport(msgs, dw, isSuccess, obi);
                }
            }
        }

        return msgs;
    }

    /**
     * Deploy the SOA project from the jar file received in the deployment work.
     * 
     * @param repoConn - the repository connection
     * @param dw - the deployment work
     * @param deferMessages - true to write messages to file, false to keep in memory
     * @return - the list of messages
     * @throws Exception
     */
    public List<Message> deployProject(RepositoryConnection repoConn, final DeploymentWork dw, boolean deferMessages) throws Exception
    {
        List<Message> msgs = new ArrayList<Message>();
        boolean isSuccess = false;
        OSGiBundleInfo obi = new OSGiBundleInfo();

        // Verify manifest file before continuing. If manifest file is missing or invalid
        // the calling method will send back the error message.
        if (dw.getManifest() == null) {
            File status = getStatusReportFile(dw.getDeploymentID());
            long expireAt = System.currentTimeMillis() + 10 * 60 * 1000;
            msgs.add(new Message("ERROR", "Could not find manifest file."));
            SoaProject sp = new SoaProject("", dw.getProjectRootPath(), dw.getDeploymentID(), "", dw
                    .getUser().getUserName(), dw.getUser().getUserId(), "project", "failure", expireAt, -1, "");
            sp.setMessages(msgs);
            try {
                saveStatusFile(sp, status);
            }
            catch (Exception ex) {
                if (!deferMessages)
                    throw ex;

                _log.info("Could not save status file: " + status.getAbsolutePath());
            }
            if ((msgs.size() > 0) && (!deferMessages))
                throw new Exception(msgs.get(0).toString());

            return msgs;
        }

        SOAContainerService.getModule().waitForAcceptRequests();
        BundleStore store = getBundleStore(dw.getManifest().getMainAttributes().getValue("Bundle-Category"));

        String projectRootPath = dw.getProjectRootPath();
        if ((projectRootPath == null) || (projectRootPath.trim().length() < 1)) {
            throw new Exception("Could not deploy project due to invalid manifest: no project root specified");
        }

        List<SoaProject> projectStatus = getProjectStatusList(projectRootPath, true);
        synchronized(projectStatus) {
            try {
                isSuccess = store.deploy(repoConn, dw, msgs, obi);
            }
            catch (Throwable ex) {
                msgs.add(new Message(ex));
            }
            finally {
                if (deferMessages) {
                    createStatusReport(msgs, dw, isSuccess, obi);
                }
            }
        }

        return msgs;
    }

    
    /**
     * Undeploys a SOA project with the specified project root path.
     * 
     * @param projectRootPath - the project root
     * @param ui - the user info to use to create an internal session
     * @param isRedeploy - true if in redeploy mode, false for normal undeploy
     * @return - an error message, or empty string if successful
     * @throws Exception - thrown only if an unrecoverable error occurs
     */
    public String undeployProject(final String projectRootPath, final UserInfo ui, boolean isRedeploy) throws Exception {
        // createEmpty false means a root with no status history is reported as a message. No lock,
        // session or repository access happens.
        final Object lock = getProjectStatusList(projectRootPath, false);
        if (lock == null) {
            String errMsg = "Nothing to undeploy. project status list has no project with project root: " + projectRootPath;
            _log.info(errMsg);
            return errMsg;
        }
        synchronized(lock) {
            Session session = null;
            TransactionContext txn = null;
            boolean newSession = false;
            try {
            	// Create a new session (and get a new txn)
            	session = BundleDeploymentHelper.createSession(ui);
            	IdentityService is = IdentityService.Provider.getInstance();
            	is.setContext(new ServerSecurityContext(session));
            	newSession = true;
            	txn = BundleDeploymentHelper.getTxn(session);
            	String msg = undeployProjectInternal(projectRootPath, txn, isRedeploy);
            	txn.commit();
            	return msg;
            } finally {
            	if ((txn != null) && (!txn.isFinished())) {
            		txn.rollback();
            	}
            	// Only a session created in this method is closed here.
            	if ( newSession && (session != null) && (!session.isClosed()) ) {
            		session.close(Session.REASON_CLOSED);
            	}
            }
        }
    }

    /**
     * Undeploys a SOA project with the specified project root path.
     * 
     * @param projectRootPath - the project root
     * @param txn - the transaction context to use
     * @param isRedeploy - true if in redeploy mode, false for normal undeploy
     * @return - an error message, or empty string if successful
     * @throws Exception - thrown only if an unrecoverable error occurs
     */
    private String undeployProjectInternal(final String projectRootPath, TransactionContext txn, boolean isRedeploy) throws Exception 
    {
    	// verify they can remove the resource (path doesn't matter)
        authorizationManager.verifyEffectiveRight(txn.getRepositoryConnection(), 1);
        
        _log.info("Checking if the composite project root resource exists. project root: " + projectRootPath);
        Path projRootPath = new Path(projectRootPath);
        final Resource projRoot = txn.getRepositoryConnection().getResource(projRootPath, (short) 1);

        if (projRoot != null) {
            _log.info("The project root resource exists. Checking if the resource is a composite project resource. project root: " + projectRootPath);
            String projNameAttrValue = (String) projRoot.getAttribute("projectName");
            if (projNameAttrValue != null) {
                Boolean isProjectRoot = (Boolean) projRoot.getAttribute("isProjectRoot");
                if (isProjectRoot != null && isProjectRoot) {
                    _log.info("The composite project resource can be removed. project root: " + projectRootPath);
                    BundleStore store = getBundleStore((String) projRoot.getAttribute("bundleCategory"));

                    // A false result returns the store's own error text. An empty string means
                    // success.
                    if ( !store.undeploy(projectRootPath, projRoot, txn, isRedeploy) )
                    	return store.getErrorMsg();
                    return "";
                } else {
                    String errMsg = "The project root resource is not a composite project root of a deployed project. project root: " + projectRootPath;
                    _log.info(errMsg);
                    return errMsg;
                }
            } else {
                String errMsg = "The project root resource is not a composite project resource for undeploy. project root: " + projectRootPath;
                _log.info(errMsg);
                return errMsg;
            }
        } else {
            String errMsg = "The project root resource does not exist for undeploy. project root: " + projectRootPath;
            _log.info(errMsg);
            return errMsg;
        }
    }
    
    
    /**
     * Undeploys a SOA project with the specified project root path.
     * 
     * @param repoConn - the repository connection to use
     * @param projectRootPath - the project root
     * @return - an error message, or empty string if successful
     * @throws Exception - thrown only if an unrecoverable error occurs
     */
    public String undeployProject(RepositoryConnection repoConn, String projectRootPath) throws Exception
    {
        final Object lock = getProjectStatusList(projectRootPath, false);
        if (lock == null) {
            String errMsg = "Nothing to undeploy. project status list has no project with project root: " + projectRootPath;
            _log.info(errMsg);
            return errMsg;
        }
        synchronized(lock) {
            _log.info("Checking if the composite project root resource exists. project root: " + projectRootPath);
            Path projRootPath = new Path(projectRootPath);
            final Resource projRoot = repoConn.getResource(projRootPath, (short) 1);

            if (projRoot == null) {
                String errMsg = "The project root resource does not exist for undeploy. project root: " + projectRootPath;
                _log.info(errMsg);
                return errMsg;
            }

            _log.info("The project root resource exists. Checking if the resource is a composite project resource. project root: " + projectRootPath);
            String projNameAttrValue = (String) projRoot.getAttribute("projectName");
            if (projNameAttrValue == null) {
                String errMsg = "The project root resource is not a composite project resource for undeploy. project root: " + projectRootPath;
                _log.info(errMsg);
                return errMsg;
            }

            Boolean isProjectRoot = (Boolean) projRoot.getAttribute("isProjectRoot");
            // The null check comes first because the comparison unboxes isProjectRoot.
            if (isProjectRoot == null || isProjectRoot != true) {
                String errMsg = "The project root resource is not a composite project root of a deployed project. project root: " + projectRootPath;
                _log.info(errMsg);
                return errMsg;
            }

            _log.info("The composite project resource can be removed. project root: " + projectRootPath);
            BundleStore store = getBundleStore((String) projRoot.getAttribute("bundleCategory"));

            if ( !store.undeploy(repoConn, projectRootPath, projRoot, false) )
                return store.getErrorMsg();
            return "";
        }
    }

    /**
     * Creates the required OSGi bundle and working directories.
     * This method deletes the bundle directory on each invocation.
     */
    public void createDirectories() 
    {
        // The delete happens before createDesignerDirectories recreates BUNDLE_DIR. Each call,
        // including the one at startup, starts from an empty bundle directory.
        BundleDeploymentHelper.deleteFile(BUNDLE_DIR);
        String msg = "Unable to create necessary directory: ";
        // A missing system bundle directory is only logged and never created.
        if (!SYSTEM_BUNDLE_DIR.exists()) {
            _log.log("System bundle dir not found: " + SYSTEM_BUNDLE_DIR.getAbsolutePath());
        } if (!USER_BUNDLE_DIR.exists() && !USER_BUNDLE_DIR.mkdirs()) {
            _log.log(msg + USER_BUNDLE_DIR.getAbsolutePath());
        }
        createDesignerDirectories();
    }

    /**
     * Creates the required bundle store and status directories.
     * This method will not delete the bundle directory on each invocation.
     */
    public void createDesignerDirectories() 
    {
        String msg = "Unable to create necessary directory: ";
        if (!BUNDLE_DIR.exists() && !BUNDLE_DIR.mkdirs()) {
            _log.log(msg + BUNDLE_DIR.getAbsolutePath());
        }
        if (!PROJECT_DIR.exists() && !PROJECT_DIR.mkdirs()) {
            _log.log(msg + PROJECT_DIR.getAbsolutePath());
        }
        if (!SHARED_DIR.exists() && !SHARED_DIR.mkdirs()) {
            _log.log(msg + SHARED_DIR.getAbsolutePath());
        }
        if (!GLOBAL_DIR.exists() && !GLOBAL_DIR.mkdirs()) {
            _log.log(msg + GLOBAL_DIR.getAbsolutePath());
        }
        if (!SECURITY_DIR.exists() && !SECURITY_DIR.mkdirs()) {
            _log.log(msg + SECURITY_DIR.getAbsolutePath());
        }
        if (!STATUS_DIR.exists() && !STATUS_DIR.mkdirs()) {
            _log.log(msg + STATUS_DIR.getAbsolutePath());
        }
    }

    public File getStatusReportFile(String deploymentID) 
    {
        // The status file name is the deployment ID plus ".xml" in STATUS_DIR, the same name
        // deleteStatusFile and the reaper remove.
        return new File(STATUS_DIR, deploymentID + ".xml");
    }

    public void saveStatusFile(SoaProject soaProject, File statusFile) throws Exception 
    {
    	soaProject.writeToFile(statusFile);
    }

    public void deleteStatusFile(String deploymentID) 
    {
        File f = new File(STATUS_DIR, deploymentID + ".xml");
        // If deletion fails now, the file is queued for deletion when the JVM exits.
        if (!f.delete()) {
            f.deleteOnExit();
            _log.info("Could not delete " + f.getAbsolutePath());
        }
    }

    /**
     * Returns the full path to the external file attribute stored on the project root resource,
     * prepending the bundle store location of the resource's bundle category.
     * 
     * @param resource - the project root resource
     * @return - the complete file path
     */
    public String getExternalFileAttr(Resource resource) 
    {
        String projectType = (String) resource.getAttribute("bundleCategory");
        String bundleStoreLocation = getBundleStoreLocation(projectType);
        // externalFile holds a path relative to the store directory, as written by
        // setExternalFileAttr. Here it is joined back onto the location for the resource's
        // category.
        File fl = new File(bundleStoreLocation, (String) resource.getAttribute("externalFile"));

        return fl.toString();
    }

    /**
     * Sets the external file attribute stored on the project root resource to the specified
     * file, formatted to start after the bundle store location.
     * 
     * @param resource - the project root resource
     * @param f - the file
     * @throws IOException - thrown if canonical path name cannot be determined
     */
    public void setExternalFileAttr(Resource resource, File f) throws IOException 
    {
        String projectType = (String) resource.getAttribute("bundleCategory");
        String dir = getBundleStoreLocation(projectType);
        String projDir = new File(dir).getCanonicalPath();
        String file = f.getCanonicalPath();

        // Both paths are canonical, so the prefix lengths line up. The + 1 skips the separator.
        // For example, a store of /a/store and a file of /a/store/p/x.jar give "p/x.jar". The file
        // must lie inside that store directory.
        String relativePath = file.substring(projDir.length() + 1);

        resource.setAttribute("externalFile", relativePath);
    }

    /**
     * The returned list is both the status history and the monitor that serializes getProject,
     * deploy, undeploy and status writes for one project root. With createEmpty false the result
     * is null for an unknown root.
     */
    public List<SoaProject> getProjectStatusList(String projectRootPath, boolean createEmpty) 
    {
        LinkedList<SoaProject> projStatusList = _deploymentStatus.get(projectRootPath);
        if ((projStatusList == null) && (createEmpty)) {
            synchronized(projectStatusCreateLock) {
                if (projStatusList == null) {
                    projStatusList = new LinkedList<SoaProject>();
                    // putIfAbsent followed by get makes every caller for one project root end up
                    // with the same list object, even when two threads race past the null check.
                    // This matters because that list is also the per-project lock.
                    _deploymentStatus.putIfAbsent(projectRootPath, projStatusList);
                    // get it back
                    projStatusList = _deploymentStatus.get(projectRootPath);
                }
            }
        }

        return projStatusList;
    }

    /**
     * Determines if the project associated with the specified bundle file is deployed or not.
     * The file is the bundle jar file associated with the project.
     * 
     * @param jar - the jar file containing the project bundle
     * @return - true if located the bundle is already deployed, false if not deployed or error
     */
    public boolean isDeploiedProject(File jar) 
    {
        try {
            String deploymentID = BundleDeploymentHelper.getDeploymentID();
            // The placeholder UserInfo only lets DeploymentWork derive the project root from the
            // jar.
            DeploymentWork dw = new DeploymentWork(deploymentID, jar.toURI(), new UserInfo("", "", "", -1));
            String projectRootPath = dw.getProjectRootPath();
            LinkedList<SoaProject> projStatusList = _deploymentStatus.get(projectRootPath);
            if (projStatusList == null) {
                return false;
            }
            // An empty list makes getLast throw, which is caught below and reported as not
            // deployed.
            SoaProject soaProject = projStatusList.getLast();
            String status = soaProject.getStauts();
            return "deployed".equals(status);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Create the status report and save it in the deployment cache directory.
     * This method creates a new SoaProject deployment instance and saves it in the cache
     * using its deployment Id. It sets the deployment 'status' as 'deployed' or 'failure'
     * as determined by the initial deployment using 'isSuccess'.
     * 
     * @param msgs - the list of Message objects associated with errors and warnings
     * @param dw - the deployment work
     * @param isSuccess - set to true if deployment was successful, false if not
     * @param obi - the OSGiBundleInfo bundle information object
     */
    public void createStatusReport(List<Message> msgs, DeploymentWork dw, boolean isSuccess, OSGiBundleInfo obi) 
    {
        SoaProject sp;
        File status = getStatusReportFile(dw.getDeploymentID());

        try {
            long expireAt = System.currentTimeMillis() + 10 * 60 * 1000;
            // createEmpty false is enough because the deployProject methods create the list before
            // calling in and hold its lock here.
            List<SoaProject> projectStatus = getProjectStatusList(dw.getProjectRootPath(), false);
            String username = null;
            int userid;
            if (dw.getUser() != null) {
            	username = dw.getUser().getUserName();
            	userid = dw.getUser().getUserId();
            }
            else {
            	// With no user on the work item, the name and id come from the session bound to
            	// the current thread.
            	Session session = SessionTlv.getSessionInThread();
            	username = session.getUserName();
            	userid = session.getUserId();
            }

            // Create the new SOA project deployment instance
            sp = new SoaProject(dw.getManifest().getMainAttributes().getValue("CompositeProjectName"), 
            					dw.getProjectRootPath(),
            					dw.getDeploymentID(), 
            					dw.getManifest().getMainAttributes().getValue("Bundle-SymbolicName"), 
            					username,
            					userid, 
            					dw.getManifest().getMainAttributes().getValue("Bundle-Category"),
            					isSuccess ? "deployed" : "failure", 
            					expireAt, 
            					obi.getBundleId(), 
            					obi.getBundleURL());
            sp.setMessages(msgs);

            // The list entry and the file are written under the project lock, so the reaper never
            // sees one without the other. This lock is reentrant when deployProject already holds
            // it.
            synchronized(projectStatus) {
                projectStatus.add(sp);
                saveStatusFile(sp, status);
            }
        }
        catch (Exception ex) {
            _log.log("Could not save status info for project at '" + dw.getProjectRootPath() + "' due to: ", ex);
        }
    }

    /**
     * Gets the most recently deployed project stored in the cache using its path.
     * This method returns null if there are no SOA projects in the cache, or the
     * specified project is not deployed in the cache.
     * 
     * @param projectPath - the SOA project path to search for
     * @return - the most recent deployment instance of the SOA project, null if not found
     */
    public SoaProject getResource(String projectPath) 
    {
        SoaProject project;

        List<SoaProject> listPerProject = _deploymentStatus.get(projectPath);
        if (listPerProject != null) {
            synchronized(listPerProject) {
                if (listPerProject.size() <= 0) {
                    return null;
                }
                // The last element is taken as the most recent, because new reports are appended
                // at the end.
                project = listPerProject.get(listPerProject.size() - 1);
            }

            return project;
        }

        return null;
    }

    /**
     * Gets the most recent deployment instance of each SOA project known to the server.
     * 
     * @return - a list of all most recently deployed SOA projects
     */
    public List<SoaProject> getResources() 
    {
        List<SoaProject> _list = new ArrayList<SoaProject>();
        // The map iterator is weakly consistent, so projects added during the loop may or may not
        // appear.
        for (Iterator iterator = _deploymentStatus.values().iterator(); iterator.hasNext();) {
            List<SoaProject> listPerProject = (LinkedList) iterator.next();
            if ((listPerProject != null) && (listPerProject.size() > 0)) {
                synchronized(listPerProject) {
                    _list.add(listPerProject.get(listPerProject.size() - 1));
                }
            }
        }

        return _list;
    }

    /**
     * Removes the deployment status entries of the project with the specified project root path.
     * 
     * @param projectRootPath - the project root
     * @return - the removed list of SoaProject deployment instances, or null if none
     */
    public List<SoaProject> removeResources(String projectRootPath) 
    {
        // Only the status history is dropped. Bundle URL mappings for the project stay in place.
        return _deploymentStatus.remove(projectRootPath);
    }

    public String getProjectRootByBundleURL(String bundleURL) 
    {
        return _bundleURLtoProject.get(bundleURL);
    }

    public void addBundleURL2ProjectRoot(String bundleURL, String projectRoot) 
    {
        _bundleURLtoProject.put(bundleURL, projectRoot);
    }

    
    /**
     * Gets the bundle store location using the bundle category. The bundle category is
     * either 'project', 'shared', 'global', or 'security'; anything else maps to 'project'.
     * 
     * @param bundleCategory - the bundle category
     * @return - the complete path to the bundle store location
     */
    private String getBundleStoreLocation(String bundleCategory)
    {
        String dir = null;
        
        // These matches are case-sensitive, unlike getBundleStore. A null or unrecognised category
        // falls through to PROJECT_STORE_DIR.
        if ("shared".equals(bundleCategory)) {
            dir = SHARED_STORE_DIR;
        }
        else if ("global".equals(bundleCategory)) {
            dir = GLOBAL_STORE_DIR;
        }
        else if ("security".equals(bundleCategory)) {
            dir = SECURITY_STORE_DIR;
        }
        else {
            dir = PROJECT_STORE_DIR;
        }
        
        return dir;
    }

    
    private void loadStatus() 
    {
        // Each file is loaded on its own. A file that fails is logged and skipped, and entries
        // with a null or empty path are ignored.
        for (File statusFile : STATUS_DIR.listFiles()) {
            try {
                SoaProject sp = SoaProject.loadFromFile(statusFile);
                if ((sp.getPath() != null) && (sp.getPath().length() > 0)) {
                    List<SoaProject> projStatusList = getProjectStatusList(sp.getPath(), true);
                    projStatusList.add(sp);
                }
            }
            catch (Exception ex) {
                _log.log("Failed to load SOA resource status due to: ", ex);
            }
        }

        // Now that all of the deployment status has been restored in memory, sort the project
        // status list (since it is sortable).
        for (Iterator iterator = _deploymentStatus.values().iterator(); iterator.hasNext();) {
            List<SoaProject> projStatusList = (LinkedList) iterator.next();
            // Lists are sorted after all files are read, because files load in directory order.
            // SoaProject must be Comparable.
            Collections.sort(projStatusList);
        }
    }

    
    class StatusReaper implements Runnable 
    {
        /**
         * Wake up every two minutes and clean up the expired status, always keeping
         * the latest entry of each project.
         */
        @Override
        public void run() {
            // The name identifies this background loop in thread dumps.
            Thread.currentThread().setName("Deployment Status Reaper");

            while (true) {
                try {
                    // An interrupt is swallowed, so the loop runs for the life of the process.
                    Thread.sleep(2 * 60 * 1000);
                }
                catch (InterruptedException ex) {
                    // ignore
                }
                long currentTime = System.currentTimeMillis();
                for (Iterator iterator = _deploymentStatus.values().iterator(); iterator.hasNext();) {
                    List<SoaProject> projectStatus = (LinkedList) iterator.next();
                    synchronized(projectStatus) {
                        // The bound size() - 1 means the last entry, the most recent one, is never
                        // reaped, so every project keeps at least one status.
                        for (int i = 0; i < projectStatus.size() - 1; i++) {
                            SoaProject sr = projectStatus.get(i);
                            // expireAt is creation time plus 600000 ms and the check runs every
                            // 120000 ms. An entry is therefore dropped between 10 and about 12
                            // minutes after it was written.
                            if (currentTime > sr.getExpireAt()) {
                                projectStatus.remove(i);
                                i--;
                                // The status file is removed along with the memory entry, so a
                                // later loadStatus does not bring it back.
                                deleteStatusFile(sr.getDeploymentID());
                            }
                        }
                    }
                }
            }
        }
    }
}
