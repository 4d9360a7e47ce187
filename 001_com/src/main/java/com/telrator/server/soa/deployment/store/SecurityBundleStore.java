package com.telrator.server.soa.deployment.store;

import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.security.UserInfo;
import com.telrator.common.security.api.SecurityRegistrar;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.api.SecurityApi;
import com.telrator.server.security.api.SecurityRegistrarImpl;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.deployment.BundleDeploymentHelper;
import com.telrator.server.soa.deployment.BundleValidator;
import com.telrator.server.soa.deployment.DeployTlv;
import com.telrator.server.soa.deployment.DeploymentWork;
import com.telrator.server.soa.deployment.Message;
import com.telrator.server.soa.deployment.OSGiBundleInfo;
import com.telrator.server.soa.deployment.SoaProject;
import com.telrator.server.soa.runtime.core.CompositeOSGiRuntime;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;

/**
 * Store for security modules; the undeploy path reached from a deploy takes the SecurityApi write
 * lock again while the deploy already holds it.
 */
public class SecurityBundleStore extends BundleStore  {

    final static Logger _log = Logger.getLogger(SecurityBundleStore.class);

    /**
     * Runtime used to install, look up and uninstall bundles; assigned once in the constructor and
     * used by deployToOSGi and undeployFromOSGi.
     */
    private CompositeOSGiRuntime _rt = null;

    /**
     * Published only after init has finished, and read and written under the class monitor so
     * other threads see the finished object.
     */
    private static SecurityBundleStore instance;

    /**
     * The registrar service is registered before init because init starts bundles, and a started
     * bundle's activator registers its login modules through that service. Any exception is logged
     * and swallowed, so if construction fails before the assignment below, getInstance keeps
     * returning null.
     */
    SecurityBundleStore(BundleStoreManager manager) {
        try {
            this.manager = manager;
            _rt = (CompositeOSGiRuntime) (CompositeOSGiRuntime.getInstance());
            // the service through which a security bundle's activator registers its login modules
            _rt.getBundleContext().registerService(SecurityRegistrar.class.getName(), new SecurityRegistrarImpl(), null);
            init();
            synchronized (SecurityBundleStore.class) {
                // Assigned last, so a caller that gets a non-null instance also gets a store whose
                // installed bundles have already been deployed again.
                instance = SecurityBundleStore.this;
            }
        } catch (Exception e) {
            _log.log(e);
        }
    }

    /**
     * Returns null until a constructor has completed init without throwing.
     */
    public static SecurityBundleStore getInstance() {
        synchronized (SecurityBundleStore.class) {
            return instance;
        }
    }

    /*
     * Deploys the installed bundles (Security modules) back to the OSGi framework.
     */
    private void init() {
        // Held for the whole startup pass, so no deploy or undeploy can interleave with the
        // bundles being installed again.
        try {
            SecurityApi.writeLock().lock();

            // Each file is handled on its own: a failure is logged inside the loop and the next
            // bundle is still tried.
            for (File bundleFile : BundleDeploymentHelper.getInstalledBundles (SECURITY_DIR)) {
                try {
                    Manifest manifest = BundleDeploymentHelper.getManifest(bundleFile);
                    // A file the manager does not report as a deployed project is skipped; the
                    // finally block below still runs for it and clears the thread's catalog.
                    if (! BundleStoreManager.getInstance().isDeploiedProject(bundleFile)) {
                        continue;
                    }

                    // The catalog step runs only when the attribute is present and non-empty; a
                    // missing or empty value leaves the thread without a catalog.
                    if (manifest.getMainAttributes().getValue("CompositeCatalogFile")!= null &&
                            !manifest.getMainAttributes().getValue("CompositeCatalogFile").equals("")) {
                        // Load catalog for this bundle in this thread.
                        String catlogRelativePath = manifest.getMainAttributes().
                                getValue("CompositeCatalogFile");
                        URL[] urls = {bundleFile.toURI().toURL()};
                        // The null parent makes the loader look in the bundle jar itself rather
                        // than in the server's application classpath.
                        URLClassLoader catalogLoader = new URLClassLoader(urls, null);
                        URL url = catalogLoader.getResource(catlogRelativePath);
                        // The loader is closed right after the lookup so it does not keep the jar
                        // file open.
                        catalogLoader.close();
                        if (url != null) {
                            // The catalog is attached to the current thread so that deployToOSGi
                            // below can see it. It is cleared after each bundle.
                            DeployTlv.setCatalogInThread(url);
                        }
                    }

                    // The symbolic name is passed to SecurityApi together with the repository path
                    // derived from it.
                    String bundleName = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
                    // Called before deployToOSGi starts the bundle, so SecurityApi knows which
                    // bundle and path the activator's registrations belong to.
                    SecurityApi.deployingBundle(bundleName, DeploymentWork.securityBundlePath(bundleName));

                    // No OSGiBundleInfo is passed at startup, so the new bundle id is not recorded
                    // anywhere.
                    deployToOSGi (bundleFile, null);
                    _log.info ("Deployed " + bundleFile.getCanonicalPath());
                }
                catch (Exception ex) {
                    // The canonical path is only for the log line; if resolving it fails, the
                    // IOException text is logged in its place.
                    String path;
                    try {
                        path = bundleFile.getCanonicalPath();
                    } catch (IOException ioe) {
                        path=ioe.getMessage();
                    }
                    _log.log("Could not deploy installed bundle "+path+" due to: "+ex.getMessage(), ex);
                }
                finally {
                    // Runs for every file, including skipped and failed ones, so a catalog set for
                    // one bundle never leaks into the next.
                    DeployTlv.cleanUpCatalog(Thread.currentThread());
                }
            }
        } finally {
            try {
                // Runs whether or not the loop completed, so SecurityApi is marked started even
                // after a startup failure.
                SecurityApi.setStarted();
            } finally {
                // The lock is released only after SecurityApi is marked started, so no caller holding
                // the lock sees an unstarted API once startup has finished. setStarted runs even if
                // listing the installed bundles throws, and the lock is released even if it throws.
                SecurityApi.writeLock().unlock();
            }
        }
    }


    /*
     * For now assume that DeploymentBundle has been downloaded and saved on the server.
     */
    @Override
    public boolean deploy(DeploymentWork dw, List<Message> messages, OSGiBundleInfo obi) throws Throwable {
        // Each variable stays null until its step has happened. The finally block checks them to
        // decide what to undo: the transaction, the new OSGi bundle, the copied version directory,
        // and the old bundle to install again.
        Session session = null;
        TransactionContext txn = null;
        File thisProjectVersionDir = null;
        File newBundle = null;
        URL newBundleURL = null;
        File projectArchive = null;
        File oldBundle = null;
        
        try {
            // The lock is held until the end of the finally block, so the rollback and the
            // reinstall of a previous bundle also run under it.
            SecurityApi.writeLock().lock();

            _log.info ("Processing the request to deploy bundle " + dw.getDeploymentBundle()+
             " to " + dw.getProjectRootPath() + getThreadID());

            UserInfo userInfo = dw.getUser();

            // Session for the requesting user; it is closed in the finally block if it is still
            // open.
            session = BundleDeploymentHelper.createSession(userInfo);

            // The identity context is set to this session so that user-dependent checks such as
            // isAdministrator see the deploying user. The finally block clears it again.
            IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(session));

            _log.info ("Created session to deploy bundle " + dw.getDeploymentBundle()+
             " to " + dw.getProjectRootPath() + getThreadID());

            _log.info ("Creating a transaction to deploy bundle " + dw.getDeploymentBundle()+
             " to " + dw.getProjectRootPath() + getThreadID());

            // All repository reads and writes below use this transaction. It is committed only
            // after the bundle has started; every other way out leaves it unfinished, and the
            // finally block then rolls it back.
            txn = BundleDeploymentHelper.getTxn(session);

            // Then move the bundle to the file system
            manager.createDesignerDirectories();

            projectArchive = new File(dw.getDeploymentBundle());

            // A missing archive or a directory path throws. The catch logs the error, and the
            // finally rolls back the still-open transaction.
            if(!projectArchive.exists() || !projectArchive.isFile()) {
                throw new Exception("Unable to find project archive " + projectArchive);
            }
            Map<String,String>props = dw.getProps();

            // The resource path comes from the bundle properties under CompositeProjectRoot, while
            // the log lines and the undeploy use dw.getProjectRootPath().
            Path projRootPath = new Path(props.get("CompositeProjectRoot"));

            _log.info("Verifying if the project root resource already exists to deploy bundle " +
             dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());

            // The right is verified before the project root is read or anything is changed.
            azm.verifyEffectiveRight(txn.getRepositoryConnection(), 1);

            // A null result means nothing is at the path, so the deploy is a fresh one and all the
            // checks below are skipped.
            Resource projRoot= txn.getRepositoryConnection().getResource(projRootPath, (short) 1, 0);

            // An existing root is accepted for a redeploy only if it carries the same project
            // name, is marked as a project root, and SecurityApi allows the overwrite. Each failed
            // check adds an ERROR message and returns false before anything has been changed.
            if (projRoot != null) {
                _log.info("Project root resource already exists to deploy bundle " + dw.getDeploymentBundle()+
                 " to " + dw.getProjectRootPath() + getThreadID());

                // A resource without a projectName attribute is not a deployed project, so the
                // path is taken by something else.
                String projNameAttrValue = (String)projRoot.getAttribute("projectName");
                if (projNameAttrValue == null) { 
                    _log.info("A Composite project resource already exists at project root. Bundle: " + dw.getDeploymentBundle() +
                     " project root: " + dw.getProjectRootPath() + getThreadID());

                    messages.add(new Message ("ERROR", "A Studio resource already exists at project root " + projRootPath.toString()));
                    return false;
                }
                String currentProjectName = props.get("CompositeProjectName");   
                // A null CompositeProjectName property also fails this comparison.
                if (! projNameAttrValue.equals(currentProjectName)) {
                    _log.info("Another Composite project "+projNameAttrValue+" is already deployed at project root. Bundle: " + dw.getDeploymentBundle() +
                     " project root: " + dw.getProjectRootPath() + getThreadID());

                    messages.add(new Message("ERROR",
                            "Another Composite project "+projNameAttrValue+" is already deployed at " + projRootPath.toString()));
                    return false;
                }

                // A missing attribute is treated the same as false.
                Boolean isProjectRoot = (Boolean)projRoot.getAttribute("isProjectRoot");
                if (isProjectRoot == null || ! isProjectRoot) {
                    _log.info("The Composite project is already deployed at a different project root. Bundle: " + dw.getDeploymentBundle() +
                     " project root: " + dw.getProjectRootPath() + getThreadID());

                    messages.add(new Message("ERROR",
                            "The security project is already deployed at a different project root. Please undeploy it."));
                    return false;
                }                

                String projectName = dw.getProjectName();
                // Checked last, once the existing root is known to belong to this project.
                if (!SecurityApi.mayOverwriteBundle(projectName)) {
                    messages.add(new Message("ERROR",
                        "The security project "+ projectName +
                        " may not be updated; see your system administrator for assistance."));
                    return false;
                }

                _log.info("Undeploying the project with root: " + dw.getProjectRootPath());

                // isBundleUpdate is true here, so SecurityApi keeps this project's bundle
                // registration while the old resources and bundle are removed. Its directory is
                // kept, so that a deploy that does not commit can install its bundle again. The
                // write lock is already held, so undeployInternal relies on it being reentrant.
                File previousBundle = new File(manager.getExternalFileAttr(projRoot));
                undeployInternal (txn.getWritableRepositoryConnection(), dw.getProjectRootPath(), projRoot, true, true);
                // Assigned only after undeployInternal returns, so if the undeploy throws, the
                // finally block does not install this bundle again.
                oldBundle = previousBundle;

                _log.info("Finished undeploying the project with root: " + dw.getProjectRootPath());
            }

            _log.info("Performing bundle validation. Bundle: " + dw.getDeploymentBundle() +
             " project root: " + dw.getProjectRootPath() + getThreadID());

            // The validator adds its own messages to the caller's list, so a false result needs no
            // further message here.
            BundleValidator bundleValidator = new BundleValidator(projectArchive, messages);
            // When validation fails after an undeploy, the transaction is still open, so the
            // finally block rolls back the repository changes and installs the previous bundle again.
            if (!bundleValidator.validate()) {
                _log.info("Bundle validation failed. Bundle: " + dw.getDeploymentBundle() +
                 " project root: " + dw.getProjectRootPath() + getThreadID());

                //messages are already generated. So just return.
                return false;
            }

            _log.info("Creating the resource tree for the project root path. Bundle: " + dw.getDeploymentBundle() +
             " project root: " + dw.getProjectRootPath() + getThreadID());

            //does underlying path already exist??
            if (! ResourceApi.resourceExists (txn.getRepositoryConnection(), projRootPath, (short) 1)) {
                // That Security project does not exists,. so go ahead and create it.
                projRoot = CreateResourceApi.createResource (
                        txn,
                        NamespaceConstants.PATH_SECURITY_HOME,
                        (short) 1,
                        (short) -10,
                        projRootPath.getName(),
                        "Annotation...",
                        true   // create parents
                        );

                // A null result ends the deploy with an ERROR message. A redeploy's undeploy is
                // then undone by the finally block's rollback and reinstall.
                if (projRoot == null) {
                    _log.info("Project root resource '" + projRootPath +"' could not be created in the server. Bundle: " + dw.getDeploymentBundle() +
                     " project root: " + dw.getProjectRootPath() + getThreadID());

                    messages.add(new Message ("ERROR", "Project root resource '" + projRootPath +"' could not be created in the server" ));
                    return false;
                }

                // These three attributes are set only on a newly created root; projectName is what
                // a later redeploy compares against.
                projRoot.setAttribute("projectName", props.get("CompositeProjectName"));

                projRoot.setAttribute("projectType", props.get("CompositeProjectType"));

                projRoot.setAttribute("bundleCategory", props.get("Bundle-Category"));
            }

            // The copied jar sits inside a version directory whose parent is the project's
            // directory. undeployInternal relies on the same two-level layout.
            File copyTo = BundleDeploymentHelper.copyBundle (projectArchive, BundleStoreManager.SECURITY_DIR, dw);
            // Recorded right away, so any failure from here on deletes this version directory in
            // the finally block.
            thisProjectVersionDir = copyTo.getParentFile();
            assert thisProjectVersionDir.isDirectory();

            // The stored bundle path is what getExternalFileAttr returns to a later undeploy or
            // redeploy when it has to find this jar.
            manager.setExternalFileAttr(projRoot, copyTo);
            projRoot.setAttribute("deploymentID", dw.getDeploymentID());
            projRoot.setAttribute("isProjectRoot", true);

            _log.info("Loading the catalog for deploying. Bundle: " + dw.getDeploymentBundle() +
             " project root: " + dw.getProjectRootPath() + getThreadID());

            BundleDeploymentHelper.loadCatalog (BundleStoreManager.PROJECT_DIR, dw);

            // Changes done - now add to OSGI
            newBundle = copyTo;
            // From this point a failure uninstalls the new bundle; the same URL form is used to
            // install it and to find it again.
            newBundleURL = newBundle.toURI().toURL();
            // The URL stored here is the one the manager maps to the project root on the next
            // line.
            obi.setBundleURL(newBundleURL.toString());

            // The class monitor serializes the URL mapping and the install with every other OSGi
            // install or uninstall in this class.
            synchronized (SecurityBundleStore.class) {
                manager.addBundleURL2ProjectRoot(obi.getBundleURL(), dw.getProjectRootPath());

                _log.info("Deploying the PAM bundle to OSGI. Bundle: " + dw.getDeploymentBundle() +
                 " project root: " + dw.getProjectRootPath() + getThreadID());

                // Called just before the start, so the activator's login module registrations are
                // tied to this project and root path.
                SecurityApi.deployingBundle(dw.getProjectName(), dw.getProjectRootPath());

                deployToOSGi (newBundle, obi);
            }

            _log.info("Committing the transaction. Bundle: " + dw.getDeploymentBundle() +
             " project root: " + dw.getProjectRootPath() + getThreadID());

            // The commit comes after the start, so a bundle that fails to install or start can
            // still be rolled back together with its repository changes.
            txn.commit();

            // After the commit, every other entry in the project's directory is deleted, including
            // older version directories that a redeploy kept. Only the new version is left.
            final File projectVersionDirToKeep = thisProjectVersionDir;
            for (File previousDeploymentFiles : thisProjectVersionDir.getParentFile().listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !projectVersionDirToKeep.equals(pathname);
                }
            })) {
                BundleDeploymentHelper.deleteFile(previousDeploymentFiles);
            }

            return true;
        } catch (Throwable ex) {
            // The exception is rethrown unchanged; all cleanup happens in the finally block.
            _log.log("loadProject() failed with exception. " + getThreadID() +  " txid=" + (txn != null ? txn.getId() : null), ex);
            throw ex;
        } finally {
            // remove the project archive regardless
            if (projectArchive != null && projectArchive.exists()) {
                _log.info("Removing the project archive: '" + projectArchive.getAbsolutePath() + "' Bundle: " +
                 dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());

                projectArchive.delete();
            }

            DeployTlv.cleanUpCatalog(Thread.currentThread());
            // The transaction is unfinished on any exception and on every early "return false".
            // Those paths roll back, drop whatever bundle and version directory this call
            // already created, and install and start a redeploy's previous bundle again.
            if (txn != null && !txn.isFinished()) {
                _log.info("-loadProject(): Failed to deploy: " + dw.getDeploymentBundle() +
                    " path="+dw.getProjectRootPath()+ getThreadID() +
                    " txid="+txn.getId());

                // Rolling back first brings back the repository state, including a redeploy's
                // destroyed root and its old bundle path attribute, before the files and bundles
                // are restored.
                txn.rollback();

                // calling locks so synchronize
                if (newBundle != null) {
                    try {
                        synchronized (SecurityBundleStore.class) {
                            _log.info("-loadProject(): Removing the server contribution: " + newBundleURL + " Bundle: " + dw.getDeploymentBundle() +
                             " project root: " + dw.getProjectRootPath() + getThreadID());

                            undeployFromOSGi (newBundleURL);
                        }
                    } catch (Exception ex){
                        _log.log("Could not undeploy "+ newBundleURL + " due to error.", ex);;
                    }
                }

                if (thisProjectVersionDir != null) {
                    _log.info("-loadProject(): Removing " + thisProjectVersionDir + " Bundle: " + dw.getDeploymentBundle() +
                             " project root: " + dw.getProjectRootPath() + getThreadID());
                    BundleDeploymentHelper.deleteFile(thisProjectVersionDir);
                }

                if (oldBundle != null) {
                    // The reinstall is tried only when a redeploy had removed an old bundle; its
                    // failure is logged, not thrown.
                    installPreviousBundleAgain(oldBundle, dw);
                }
            }

            // Released only after the rollback and reinstall, so the next lock holder sees either
            // the new deployment or the restored old one.
            SecurityApi.writeLock().unlock();

            if (session != null && !session.isClosed()) {
                session.close(Session.REASON_CLOSED);
            }
            // Cleared on every way out, so the deploying user's identity does not stay on this
            // thread.
            IdentityService.Provider.getInstance().clearCurrentContext();
        }
    }


    // Undeploys the security project only if SecurityApi allows it; otherwise records an error message.
    @Override
    public boolean undeploy(String projectRootPath, Resource projectRoot, TransactionContext txn, boolean isRedeploy) throws Exception {
        try {
            SecurityApi.writeLock().lock();

            // The permission check is made under the lock, so no deploy can change the project
            // between the check and the removal.
            if (SecurityApi.mayUndeployProject(projectRootPath)) {
                return undeployInternal(txn.getWritableRepositoryConnection(), projectRootPath, projectRoot, isRedeploy, false);
            }

            String errMsg = "The security project at " + projectRootPath +
                    " may not be undeployed; see your system administrator for assistance.";

            _log.info(errMsg);
            // A refusal is reported through the stored error message and a false result; nothing
            // is removed.
            setErrorMsg(errMsg);
            return false;
        } finally {
            // Released after undeployInternal has taken and released its own hold on the same
            // lock.
            SecurityApi.writeLock().unlock();
        }

    }

    /**
     * Undeploys the project at the given root using the given transaction context,
     * without checking whether the project may be undeployed.
     */
    public boolean undeploy(String projectRootPath, TransactionContext ctx) throws Exception {
        // find the project root
        Resource projRoot = ctx.getRepositoryConnection().getResource(new Path(projectRootPath), (short) 1, 0);

        // Unlike the overload above, there is no mayUndeployProject check here. A null projRoot
        // makes undeployInternal throw "Unable to locate project".
        return undeployInternal(ctx.getWritableRepositoryConnection(), projectRootPath, projRoot, false, false);
    }

    /*
     * Removes the project resources, the OSGi bundle and, unless redeploying, the project directory.
     * The security bundle registration is kept when the bundle is only being updated.
     */
    private boolean undeployInternal (RepositoryConnection repoConn, String projectRootPath, Resource projectRoot, boolean isRedeploy, boolean isBundleUpdate) throws Exception {
        try {
            // Taken again even when the caller already holds it, so this method also works
            // correctly when it is called directly.
            SecurityApi.writeLock().lock();

            // Called before any resource, bundle or file is touched, with the redeploy flag passed
            // through.
            SecurityApi.checkMayUndeploy(projectRootPath, isRedeploy);

            if (projectRoot !=null) {
                // The path must be read before the resource is destroyed, since the attribute goes
                // with it.
                String bundleName = manager.getExternalFileAttr(projectRoot);

                _log.info("Removing resources for undeploying project. project root: " + projectRootPath + " bundle: " + bundleName);

                // The repository removal happens within the caller's connection, so it is undone
                // if that transaction is rolled back.
                ResourceApi.destroyResource (repoConn, projectRoot.getPath(), projectRoot.getType(), true);

                _log.info("Finished removing resources for undeploying project. project root: " + projectRootPath + " bundle: " + bundleName);


                File bundle = new File(bundleName);
                synchronized (SecurityBundleStore.class) {

                    _log.info("Removing contribution for undeploying project. project root: " + projectRootPath);

                    // Uninstalling may throw if the bundle is active and the user is not an
                    // administrator. The resource removal above then stays pending in the caller's
                    // transaction.
                    undeployFromOSGi(bundle.toURI().toURL());

                    // An update keeps the SecurityApi registration so the new version can take it
                    // over; a plain undeploy removes it in the same repository connection.
                    if (!isBundleUpdate) {
                        SecurityApi.removeBundle(repoConn, projectRootPath);
                    }
                }

                // also delete the archive. A redeploy keeps it: it removes the older versions
                // itself once the new one is in place.
                File projDir = bundle.getParentFile().getParentFile();

                // A redeploy keeps the directory, so the old jar is still on disk if the new
                // deployment fails and has to install it again.
                if (!isRedeploy) {
                    _log.info("Removing project directory: " + projDir.getAbsolutePath() + " project root path: " + projectRootPath + " bundle: " + bundleName);

                    BundleDeploymentHelper.deleteFile (projDir);
                }
                // The manager's tracked resources and their status files go only on a full
                // undeploy; a redeploy keeps them.
                if (!isRedeploy) {
                    // clean the resources also..
                    List<SoaProject> project =  manager.removeResources(projectRootPath);
                    if (project != null)
                    {
                        // The list is locked while it is iterated, and one status file is deleted
                        // per deployment id.
                        synchronized (project) {
                           for (SoaProject sr : project) {
                               manager.deleteStatusFile(sr.getDeploymentID());
                           }
                        }
                    }
                }
                return true;

            } else {
                // A missing root throws rather than returning false, so callers see it as a
                // failure.
                throw new Exception ("Unable to locate project " + projectRootPath + " in repository.");
            }
        } finally {
            SecurityApi.writeLock().unlock();
        }
    }

    /**
     * Same steps as the transactional deploy, but it runs inside the caller's connection and never
     * commits or rolls back. A failure is cleaned up in the catch block and then rethrown, so the
     * caller can roll back its transaction.
     */
    @Override
    public boolean deploy(RepositoryConnection repoConn, DeploymentWork dw, List<Message> messages, OSGiBundleInfo obi) throws Throwable {
        // Each variable stays null until its step has happened, so the catch block undoes only
        // what this call did.
        File thisProjectVersionDir = null;
        File newBundle = null;
        URL newBundleURL = null;
        File projectArchive = null;
        File oldBundle = null;
        try {
            SecurityApi.writeLock().lock();

            _log.info ("Processing the request to deploy bundle " + dw.getDeploymentBundle()+
             " to " + dw.getProjectRootPath() + getThreadID());

            // Then move the bundle to the file system
            manager.createDesignerDirectories();

            projectArchive = new File(dw.getDeploymentBundle());

            if(!projectArchive.exists() || !projectArchive.isFile()) {
                throw new Exception("Unable to find project archive " + projectArchive);
            }
            Map<String,String> props = dw.getProps();

            Path projRootPath = new Path(props.get("CompositeProjectRoot"));

            _log.info("Verifying if the project root resource already exists to deploy bundle " +
             dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());

            // The right is checked against the caller's connection before the project root is
            // read.
            azm.verifyEffectiveRight(repoConn, 1);

            Resource projRoot= repoConn.getResource(projRootPath, (short) 1, 0);

            if (projRoot != null) {
                _log.info("Project root resource already exists to deploy bundle " + dw.getDeploymentBundle()+
                 " to " + dw.getProjectRootPath() + getThreadID());

                String projNameAttrValue = (String)projRoot.getAttribute("projectName");
                if (projNameAttrValue == null) { 
                    _log.info("A Composite project resource already exists at project root. Bundle: " + dw.getDeploymentBundle() +
                     " project root: " + dw.getProjectRootPath() + getThreadID());

                    messages.add(new Message ("ERROR", "A Studio resource already exists at project root " + projRootPath.toString()));
                    return false;
                }
                String currentProjectName = props.get("CompositeProjectName");   
                if (! projNameAttrValue.equals(currentProjectName)) {
                    _log.info("Another Composite project "+projNameAttrValue+" is already deployed at project root. Bundle: " + dw.getDeploymentBundle() +
                     " project root: " + dw.getProjectRootPath() + getThreadID());

                    messages.add(new Message("ERROR",
                            "Another Composite project "+projNameAttrValue+" is already deployed at " + projRootPath.toString()));
                    return false;
                }

                Boolean isProjectRoot = (Boolean)projRoot.getAttribute("isProjectRoot");
                if (isProjectRoot == null || ! isProjectRoot) {
                    _log.info("The Composite project is already deployed at a different project root. Bundle: " + dw.getDeploymentBundle() +
                     " project root: " + dw.getProjectRootPath() + getThreadID());

                    messages.add(new Message("ERROR",
                            "The security project is already deployed at a different project root. Please undeploy it."));
                    return false;
                }                

                String projectName = dw.getProjectName();
                if (!SecurityApi.mayOverwriteBundle(projectName)) {
                    messages.add(new Message("ERROR",
                        "The security project "+ projectName +
                        " may not be updated; see your system administrator for assistance."));
                    return false;
                }

                _log.info("Undeploying the project with root: " + dw.getProjectRootPath());

                // This replaces the existing project inside the caller's transaction, keeping the
                // SecurityApi registration and its directory.
                File previousBundle = new File(manager.getExternalFileAttr(projRoot));
                // The undeploy runs in the caller's connection and keeps the registration and the
                // version directory, exactly as in the transactional deploy.
                undeployInternal (repoConn, dw.getProjectRootPath(), projRoot, true, true);
                // Set only after the undeploy succeeds, so the catch block installs the old bundle
                // again only once it has really been removed.
                oldBundle = previousBundle;

                _log.info("Finished undeploying the project with root: " + dw.getProjectRootPath());
            }

            _log.info("Performing bundle validation. Bundle: " + dw.getDeploymentBundle() +
             " project root: " + dw.getProjectRootPath() + getThreadID());

            BundleValidator bundleValidator = new BundleValidator(projectArchive, messages);
            // Returning false here would not undo the undeploy above. Only a thrown exception
            // triggers the cleanup in the catch block, so a redeploy throws: the caller rolls back
            // the previous version's removal, and the catch installs its bundle again.
            if (!bundleValidator.validate()) {
                _log.info("Bundle validation failed. Bundle: " + dw.getDeploymentBundle() +
                 " project root: " + dw.getProjectRootPath() + getThreadID());

                // The exception text is the last message the validator added; for example, a list
                // of three messages gives the third one.
                if (oldBundle != null)
                    throw new Exception(messages.get(messages.size() - 1).getMsgText());
                //messages are already generated. So just return.
                return false;
            }

            _log.info("Creating the resource tree for the project root path. Bundle: " + dw.getDeploymentBundle() +
             " project root: " + dw.getProjectRootPath() + getThreadID());

            //does underlying path already exist??
            if (! ResourceApi.resourceExists (repoConn, projRootPath, (short) 1)) {
                // That Security project does not exists,. so go ahead and create it.
                projRoot = CreateResourceApi.createResource (
                        repoConn,
                        NamespaceConstants.PATH_SECURITY_HOME,
                        (short) 1,
                        (short) -10,
                        projRootPath.getName(),
                        "Annotation...",
                        true   // create parents
                        );

                // A null result after a redeploy returns false without installing the old bundle
                // again.
                if (projRoot == null) {
                    _log.info("Project root resource '" + projRootPath +"' could not be created in the server. Bundle: " + dw.getDeploymentBundle() +
                     " project root: " + dw.getProjectRootPath() + getThreadID());

                    messages.add(new Message ("ERROR", "Project root resource '" + projRootPath +"' could not be created in the server" ));
                    return false;
                }

                projRoot.setAttribute("projectName", props.get("CompositeProjectName"));

                projRoot.setAttribute("projectType", props.get("CompositeProjectType"));

                projRoot.setAttribute("bundleCategory", props.get("Bundle-Category"));
            }

            // The version directory is recorded right after the copy, so the catch block deletes
            // it on any later failure.
            File copyTo = BundleDeploymentHelper.copyBundle (projectArchive, BundleStoreManager.SECURITY_DIR, dw);
            thisProjectVersionDir = copyTo.getParentFile();
            assert thisProjectVersionDir.isDirectory();

            manager.setExternalFileAttr(projRoot, copyTo);
            projRoot.setAttribute("deploymentID", dw.getDeploymentID());
            projRoot.setAttribute("isProjectRoot", true);

            _log.info("Loading the catalog for deploying. Bundle: " + dw.getDeploymentBundle() +
             " project root: " + dw.getProjectRootPath() + getThreadID());

            BundleDeploymentHelper.loadCatalog (BundleStoreManager.PROJECT_DIR, dw);

            // Changes done - now add to OSGI
            newBundle = copyTo;
            // The URL form from the file's URI is the same one undeployFromOSGi looks up, so
            // cleanup can find this bundle.
            newBundleURL = newBundle.toURI().toURL();
            obi.setBundleURL(newBundleURL.toString());

            synchronized (SecurityBundleStore.class) {
                manager.addBundleURL2ProjectRoot(obi.getBundleURL(), dw.getProjectRootPath());

                _log.info("Deploying the PAM bundle to OSGI. Bundle: " + dw.getDeploymentBundle() +
                 " project root: " + dw.getProjectRootPath() + getThreadID());

                // This overload records the bundle through the caller's connection, so the record
                // is committed or rolled back with that transaction.
                SecurityApi.deployingBundle(repoConn, dw.getProjectName(), dw.getProjectRootPath());

                deployToOSGi (newBundle, obi);
            }

            _log.info("Committing the transaction. Bundle: " + dw.getDeploymentBundle() +
             " project root: " + dw.getProjectRootPath() + getThreadID());

            // The other version directories are deleted here, before the caller commits, since
            // this method never sees the commit.
            final File projectVersionDirToKeep = thisProjectVersionDir;
            for (File previousDeploymentFiles : thisProjectVersionDir.getParentFile().listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !projectVersionDirToKeep.equals(pathname);
                }
            })) {
                BundleDeploymentHelper.deleteFile(previousDeploymentFiles);
            }

            return true;
        } catch (Throwable ex) {
            _log.log("loadProject() failed with exception. " + getThreadID(), ex);

            // The full exception text is added to the caller's messages, in addition to the log
            // entry.
            messages.add(new Message ("SERIOUS_ERROR", Logger.toString(ex)));

            // A failure before the copy leaves newBundle null, so no uninstall is tried.
            if (newBundle != null) {
                try {
                    synchronized (SecurityBundleStore.class) {
                        _log.info("-loadProject(): Removing the server contribution: " + newBundleURL + " Bundle: " + dw.getDeploymentBundle() +
                         " project root: " + dw.getProjectRootPath() + getThreadID());

                        undeployFromOSGi (newBundleURL);
                    }
                } catch (Exception e){
                    _log.log("Could not undeploy "+ newBundleURL + " due to error.", e);;
                }
            }

            if (thisProjectVersionDir != null) {
                _log.info("-loadProject(): Removing " + thisProjectVersionDir + " Bundle: " + dw.getDeploymentBundle() +
                 " project root: " + dw.getProjectRootPath() + getThreadID());

                BundleDeploymentHelper.deleteFile(thisProjectVersionDir);
            }

            // The previous bundle is installed and started again so the runtime matches the
            // repository state the caller's rollback brings back.
            if (oldBundle != null) {
                installPreviousBundleAgain(oldBundle, dw);
            }

            // Rethrown so the caller rolls back its transaction; returning here would leave the
            // undeploy's repository changes pending.
            throw ex;
        } finally {
            // remove the project archive regardless
            if (projectArchive != null && projectArchive.exists()) {
                _log.info("Removing the project archive: '" + projectArchive.getAbsolutePath() + "' Bundle: " +
                 dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());

                projectArchive.delete();
            }

            // The catalog and the lock are released on every way out, after the catch block's
            // cleanup has finished.
            DeployTlv.cleanUpCatalog(Thread.currentThread());
            SecurityApi.writeLock().unlock();
        }
    }

    /**
     * Installs a redeploy's previous bundle again, and logs a failure.
     */
    private void installPreviousBundleAgain(File oldBundle, DeploymentWork dw) {
        // Errors are logged and not thrown, so the failure that caused the deploy to be undone
        // stays the one reported.
        try {
            synchronized (SecurityBundleStore.class) {
                _log.info("-loadProject(): Installing the previous bundle again: " + oldBundle +
                 " project root: " + dw.getProjectRootPath() + getThreadID());

                // No OSGiBundleInfo is passed, so the id of the reinstalled bundle is not
                // recorded.
                deployToOSGi (oldBundle, null);
            }
        } catch (Exception ex){
            _log.log("Could not install "+ oldBundle + " again due to error.", ex);
        }
    }


    /**
     * No mayUndeployProject check is made here; only SecurityApi.checkMayUndeploy inside
     * undeployInternal applies.
     */
    @Override
    public boolean undeploy(RepositoryConnection repoConn, String projectRootPath, Resource projectRoot, boolean isRedeploy) throws Exception {
        return undeployInternal(repoConn, projectRootPath, projectRoot, isRedeploy, false);
    }
    
    /*
     * An event on the Contribution Bundle (Security module)
     * is not an event on the bundle that is contributing (Platform Access Module)
     */
    @Override
    public void bundleChanged(BundleEvent event) {
        //stub for event handling
    }


    /*
     * In this case the bundle contents have already been copied over.
     */
    private Bundle deployToOSGi (File bundleFile, OSGiBundleInfo obi) throws Exception {
        // The file's URI string is the bundle location. undeployFromOSGi looks bundles up by the
        // same string, built from the URL's URI.
        Bundle bundle = _rt.installBundle(bundleFile.toURI().toString(), null);
        // started, its activator registers the bundle's login modules
        bundle.start();
        // The bundle id is recorded only when the caller passed an OSGiBundleInfo, which deploy
        // does and init and the reinstall do not.
        if (bundle != null && obi != null) {
            obi.setBundleId(bundle.getBundleId());
        }
        return bundle;
    }

    private void undeployFromOSGi(URL bundleURL) throws Exception {
        // A bundle that is not found is ignored, so undeploying a bundle that is already gone does
        // nothing.
        Bundle bundle = _rt.findBundle(bundleURL.toURI().toString());
        if (bundle != null) {
            // A running bundle must be stopped BEFORE it can be uninstalled.  Only an administrator may do this.
            if (bundle.getState() == Bundle.ACTIVE) {
                // The administrator check applies only to an ACTIVE bundle; an installed or
                // resolved bundle is uninstalled for any user.
                if (! isAdministrator()) {
                    throw new Exception("The module \"" + bundle.getSymbolicName() + "\" may only be undeployed " +
                            "by an administrator.");
                }
                bundle.stop();
            }
            // The state check skips the uninstall call for a bundle that is already uninstalled.
            if (bundle.getState() != Bundle.UNINSTALLED) {
                bundle.uninstall();
            }
        }
    }

    private boolean isAdministrator() throws Exception {
        IdentityService identityService = IdentityService.Provider.getInstance();
        // A context user id equal to this fixed value is treated as an administrator without any
        // repository check.
        if (identityService.getUserIdInContext() == -1973) {
            return true;
        }
        TransactionContext trans = null;
        try {
            Session session = SessionTlv.getSessionInThread();
            // The auto-commit transaction is opened on the thread's session only to ask for the
            // right, and is committed in the finally block after the answer is read.
            trans = TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_AUTO_COMMIT, 0);
            // Right 8 is checked against the current user through this transaction's connection.
            return AuthorizationManager.Provider.getInstance().hasEffectiveRight(trans.getRepositoryConnection(),
                    8);
        } catch (Exception e) {
            // Any failure, such as the thread having no usable session, is logged and the method
            // returns false, which denies the administrator case.
            _log.log(e);
        } finally {
            if (trans != null) {
                trans.commit();
            }
        }
        return false;
    }
}
