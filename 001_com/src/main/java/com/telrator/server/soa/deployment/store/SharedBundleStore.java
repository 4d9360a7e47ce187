package com.telrator.server.soa.deployment.store;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.security.UserInfo;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.services.ServerSecurityContext;
import com.telrator.server.session.Session;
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
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;

/**
 * shared bundle store.
 */
public class SharedBundleStore extends BundleStore
{
    final static Logger _log = Logger.getLogger (SharedBundleStore.class);

    private CompositeOSGiRuntime _rt = null;

    /**
     * If getInstance fails, the error is only logged. The store is still built, with _rt left
     * null.
     */
    SharedBundleStore (final BundleStoreManager manager)
    {
        try
        {
            this.manager = manager;
            _rt = (CompositeOSGiRuntime)CompositeOSGiRuntime.getInstance();
        }
        catch (final Exception e)
        {
            _log.log (e);
        }
    }

    /**
     * Deploys with its own session and transaction. Steps: check the existing project root,
     * validate, build the resource tree, copy and explode the archive, load the catalog, install
     * into OSGi, then commit. Expected refusals return false and add an ERROR message. Other
     * failures are rethrown after cleanup.
     */
    @Override
    public boolean deploy (final DeploymentWork dw, final List<Message> messages,
        OSGiBundleInfo obi) throws Throwable
    {
        Session session = null;
        TransactionContext txn = null;
        File thisProjectVersionDir = null;
        File newBundle = null;
        URL newBundleURL = null;
        File oldBundle = null;

        try
        {
            _log.info("Processing the request to deploy bundle " + dw.getDeploymentBundle() +
                      " to " + dw.getProjectRootPath() + getThreadID());

            final UserInfo userInfo = dw.getUser();

            //create a session for the deploying user.
            session = BundleDeploymentHelper.createSession(userInfo);

            //generate an internal security context with user info.
            IdentityService idService = IdentityService.Provider.getInstance();
            idService.setContext(new ServerSecurityContext(session));

            _log.info("Created session to deploy bundle " + dw.getDeploymentBundle() +
                      " to " + dw.getProjectRootPath() + getThreadID());

            _log.info("Creating a transaction to deploy bundle " + dw.getDeploymentBundle() +
                      " to " + dw.getProjectRootPath() + getThreadID());

            txn = BundleDeploymentHelper.getTxn(session);

            manager.createDesignerDirectories();

            final File projectArchive = new File(dw.getDeploymentBundle());

            // The archive must be an existing regular file. Otherwise the deployment fails with an
            // exception, not a false result.
            if (!projectArchive.exists() || !projectArchive.isFile())
               throw new Exception("Unable to find project archive " + projectArchive);

            final Map<String, String> props = dw.getProps();
            final Path projRootPath = new Path(props.get("CompositeProjectRoot"));
            _log.info("Verifying if the project root resource already exists to deploy bundle " +
                      dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
            // Checked before the repository is read. A failure throws and ends the deployment.
            azm.verifyEffectiveRight(txn.getRepositoryConnection(), 1);
            //check if the resource already deployed at the project root
            Resource projRoot = txn.getRepositoryConnection().getResource(projRootPath, (short) 1, 0);
            // The existing project is replaced only when three things hold: the resource carries a
            // projectName, that name matches the one being deployed, and isProjectRoot is true.
            // Any other case ends with an ERROR message and nothing is changed.
            if (projRoot != null)
            {
                _log.info("Project root resource already exists to deploy bundle " +
                          dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
                String projNameAttrValue = (String)projRoot.getAttribute("projectName");
                if (projNameAttrValue == null)
                {
                    //a studio resource at that path.
                    //cannot force the deployment.
                    _log.info("A Composite project resource already exists at project root." +
                              " Bundle: " + dw.getDeploymentBundle() + " project root: " +
                              dw.getProjectRootPath() + getThreadID());
                    messages.add(new Message("ERROR", "A Studio resource already exists at project root " + projRootPath.toString()));
                    return false;
                }

                final String currentProjectName = props.get("CompositeProjectName");
                if (!projNameAttrValue.equals(currentProjectName))
                {
                    //a different composite project is deployed at the same path.
                    //cannot force the deployment.
                    _log.info("Another Composite project " + projNameAttrValue + " is already deployed at" +
                              " project root. Bundle: " + dw.getDeploymentBundle() + " project root: " +
                              dw.getProjectRootPath() + getThreadID());
                    messages.add(new Message("ERROR", "Another Composite project " + projNameAttrValue +
                                                      " is already deployed at " + projRootPath.toString()));
                    return false;
                }

                //check if the resource is a project root for the same composite project.
                final Boolean isProjectRoot = (Boolean)projRoot.getAttribute("isProjectRoot");
                if (isProjectRoot == null || !isProjectRoot)
                {
                    //the project is already deployed at a different project root.
                    //cannot force the deployment.
                    _log.info("The Composite project is already deployed at a different project root." +
                              " Bundle: " + dw.getDeploymentBundle() + " project root: " +
                              dw.getProjectRootPath() + getThreadID());
                    messages.add(new Message("ERROR", "The Composite project is already deployed at a different " +
                                                      "project root. Please undeploy it."));
                    return false;
                }
                // isRedeploy true keeps the SoaProject entries and status files of the earlier
                // deployment, and its files, so that a deploy that does not commit can install its
                // bundle again.
                _log.info("Undeploying the project with root: " + dw.getProjectRootPath());
                //undeploy the existing project
                //don't want to alter status
                final File previousBundle = new File(manager.getExternalFileAttr(projRoot));
                undeploy(dw.getProjectRootPath(), projRoot, txn, true);
                oldBundle = previousBundle;
                _log.info("Finished undeploying the project with root: " + dw.getProjectRootPath());
            }

            _log.info("Performing bundle validation. Bundle: " + dw.getDeploymentBundle() +
                      " project root: " + dw.getProjectRootPath() + getThreadID());
            final BundleValidator bundleValidator = new BundleValidator(projectArchive, messages);
            // Validation runs only after any existing project was undeployed. On a false result
            // the details are left in messages.
            if (!bundleValidator.validate())
            {
                _log.info("Bundle validation failed. Bundle: " + dw.getDeploymentBundle() +
                          " project root: " + dw.getProjectRootPath() + getThreadID());
                return false;
            }

            _log.info("Creating the resource tree for the project root path." +
                      " Bundle: " + dw.getDeploymentBundle() +
                      " project root: " + dw.getProjectRootPath() + getThreadID());
            //create the resource tree for the project root path.
            final StringBuilder resourceName = new StringBuilder();
            // Walks the path one level at a time and creates each missing level. For example,
            // parts [a, b, c] give "/a", then "/a/b", then "/a/b/c". Every created level gets the
            // project attributes, not only the leaf. projRoot ends as the last level created here.
            for (final String path : projRootPath.getParts())
            {
                resourceName.append("/").append(path);

                final Path resourcePath = new Path(resourceName.toString());
                // Levels that already exist are left untouched, including their attributes.
                if (!ResourceApi.resourceExists(txn.getRepositoryConnection(),
                                resourcePath, (short) 1))
                {
                    projRoot = CreateResourceApi.createResource(txn, resourcePath.getParentPath(),
                                    (short) 1,
                                    (short) -10,
                                    resourcePath.getName(),
                                    "Annotation...", true);
                    if (projRoot == null)
                    {
                        _log.info("Project root resource '" + resourcePath +
                                  "' could not be created in the server." +
                                  " Bundle: " + dw.getDeploymentBundle() +
                                  " project root: " + dw.getProjectRootPath() + getThreadID());
                        messages.add(new Message("ERROR", "Project root resource '" +
                                      resourcePath + "' could not be created in the server"));
                        return false;
                    }

                    projRoot.setAttribute("projectName", props.get("CompositeProjectName"));
                    projRoot.setAttribute("projectType", props.get("CompositeProjectType"));
                    projRoot.setAttribute("bundleCategory", props.get("Bundle-Category"));
                }
            }

            //copy the project archive from temp loc to deploy store.
            final File copyTo = BundleDeploymentHelper.copyBundle(projectArchive, BundleStoreManager.SHARED_DIR, dw);
            //will clean up the version dir, if deployment is failed.
            thisProjectVersionDir = copyTo.getParentFile();
            // copyTo sits inside its own version directory. The parent of that directory holds all
            // versions of the project.
            assert thisProjectVersionDir.isDirectory();

            _log.info("Exploding the archive to '" + copyTo.getAbsolutePath() + "'" +
                      " Bundle: " + dw.getDeploymentBundle() +
                      " project root: " + dw.getProjectRootPath() + getThreadID());
            BundleDeploymentHelper.explodeArchive(copyTo);
            manager.setExternalFileAttr(projRoot, copyTo);
            projRoot.setAttribute("deploymentID", dw.getDeploymentID());
            // A later redeploy at this path is accepted only if this flag is true.
            projRoot.setAttribute("isProjectRoot", true);

            _log.info("Creating resources for deploying." +
                      " Bundle: " + dw.getDeploymentBundle() +
                      " project root: " + dw.getProjectRootPath() + getThreadID());
            //create resources from the bundle
            createResources(projRoot, copyTo.getParentFile(), txn, messages, props);

            _log.info("Loading the catalog for deploying." +
                      " Bundle: " + dw.getDeploymentBundle() +
                      " project root: " + dw.getProjectRootPath() + getThreadID());
            //load catalog objects in the catalog service.
            BundleDeploymentHelper.loadCatalog(BundleStoreManager.PROJECT_DIR, dw);

            //everything so far looks good and we should be able to contribute the bundle.
            newBundle = copyTo;
            //bundle copied to server location; modify the bundleURL to point to the new location
            newBundleURL = newBundle.toURI().toURL();
            //set the bundle's URL in obi.
            obi.setBundleURL(newBundleURL.toString());

            // This one class-wide lock serializes every OSGi install and uninstall done by this
            // store. That covers both deploy methods, the failure cleanup and undeployInternal.
            synchronized (SharedBundleStore.class)
            {
                //bind the bundle to the corresponding project root resource
                manager.addBundleURL2ProjectRoot(obi.getBundleURL(), dw.getProjectRootPath());

                _log.info("Deploying the PAM bundle to OSGI." +
                          " Bundle: " + dw.getDeploymentBundle() +
                          " project root: " + dw.getProjectRootPath() + getThreadID());
                //contribute the bundle.
                deployToOSGi(newBundle, obi);
            }

            _log.info("Committing the transaction." +
                      " Bundle: " + dw.getDeploymentBundle() +
                      " project root: " + dw.getProjectRootPath() + getThreadID());
            // The bundle is already installed in OSGi before commit, so a failing commit leads the
            // finally block to remove it again.
            txn.commit(); // commit the resources and their metadata in the repository

            // The temporary archive is removed only after commit, so a failed deployment leaves it
            // in place.
            _log.info("Transaction committed." +
                      " Removing the project archive: '" + projectArchive.getAbsolutePath() + "'" +
                      " Bundle: " + dw.getDeploymentBundle() +
                      " project root: " + dw.getProjectRootPath() + getThreadID());
            //project bundle deployed. delete the temp archive.
            projectArchive.delete();

            //cleanup the version dir only on success.
            //deletes all earlier versions in this project root directory
            final File projectVersionDir = thisProjectVersionDir;
            // Runs after commit and deletes everything in the parent directory except the version
            // directory just written. An exception from here is rethrown, but the transaction is
            // already finished, so nothing is rolled back or uninstalled.
            for (final File previousDeploymentFiles : thisProjectVersionDir
                .getParentFile().listFiles(new FileFilter()
            {
                @Override
                public boolean accept (File pathname)
                {
                    //if true, should be deleted.
                    return !projectVersionDir.equals(pathname);
                }
            }))
            {
                BundleDeploymentHelper.deleteFile(previousDeploymentFiles);
            }

            return true;
        }
        catch (final Throwable ex)
        {
            // Logs and rethrows. Rollback and file cleanup are left to the finally block.
            _log.log("loadProject() failed with exception. " + getThreadID() + " txid=" +
                     (txn != null ? txn.getId() : null), ex);
            throw ex;
        }
        finally
        {
            // Runs on every exit, including the early returns.
            DeployTlv.cleanUpCatalog(Thread.currentThread());

            // A transaction still open here means commit was never reached. That happens after an
            // exception or after one of the early "return false" paths, and both roll back the
            // repository changes made so far and install a redeploy's previous bundle again.
            if (txn != null && !txn.isFinished())
            {
                _log.info("-loadProject(): Failed to deploy: " + dw.getDeploymentBundle() +
                          " path=" + dw.getProjectRootPath() + getThreadID() + " txid=" + txn.getId());
                txn.rollback();

                //cleanup bundle.
                if  (newBundle != null)
                {
                    // An uninstall failure is only logged, so the version directory below is still
                    // removed.
                    try
                    {
                        synchronized (SharedBundleStore.class)
                        {
                            _log.info("-loadProject(): Removing the server contribution: " + newBundleURL +
                                      " Bundle: " + dw.getDeploymentBundle() +
                                      " project root: " + dw.getProjectRootPath() + getThreadID());
                            undeployFromOSGi(newBundleURL);
                        }
                    }
                    catch (final Exception ex)
                    {
                        _log.log("Could not undeploy " + newBundleURL + " due to error.", ex);
                    }
                }

                if (thisProjectVersionDir != null)
                {
                    _log.info("-loadProject(): Removing " + thisProjectVersionDir +
                              " Bundle: " + dw.getDeploymentBundle() +
                              " project root: " + dw.getProjectRootPath() + getThreadID());
                    BundleDeploymentHelper.deleteFile(thisProjectVersionDir);
                }

                if (oldBundle != null)
                    installPreviousBundleAgain(oldBundle, dw);
            }
            // The session opened for this deployment is closed on every exit.
            if (session != null && !session.isClosed())
            {
                session.close(Session.REASON_CLOSED);
            }
            IdentityService.Provider.getInstance().clearCurrentContext();
        }
    }

    /**
     * Verifies the session and the effective right on the writable connection before anything is
     * removed.
     */
    @Override
    public boolean undeploy (final String projectRootPath, final Resource projectRoot,
                             final TransactionContext txn, final boolean isRedeploy) throws Exception
    {
        //verify the session
        ServerApi.verifySession(txn);
        final RepositoryConnection repoConn = txn.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);
        return undeployInternal(repoConn, projectRootPath, projectRoot, isRedeploy);
    }

    /**
     * Same steps as the transaction-based deploy, but on the caller's connection. No commit or
     * rollback happens here, so the caller owns the transaction. File and OSGi cleanup run in the
     * catch, so only exceptions trigger them. At every "return false" nothing has been copied or
     * installed yet. A redeploy whose bundle fails validation throws instead, so that the caller
     * rolls back the previous version's removal, and the catch installs its bundle again.
     */
    @Override
    public boolean deploy (final RepositoryConnection repoConn,
        final DeploymentWork dw, final List<Message> messages, OSGiBundleInfo obi) throws Throwable
    {
        File thisProjectVersionDir = null;
        File newBundle = null;
        URL newBundleURL = null;
        File oldBundle = null;

        try
        {
            manager.createDesignerDirectories();

            final File projectArchive = new File(dw.getDeploymentBundle());

            if (!projectArchive.exists() || !projectArchive.isFile())
               throw new Exception("Unable to find project archive " + projectArchive);

            final Map<String, String> props = dw.getProps();
            final Path projRootPath = new Path(props.get("CompositeProjectRoot"));
            _log.info("Verifying if the project root resource already exists to deploy bundle " +
                      dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
            azm.verifyEffectiveRight(repoConn, 1);
            //check if the resource already deployed at the project root
            Resource projRoot = repoConn.getResource(projRootPath, (short) 1, 0);
            if (projRoot != null)
            {
                _log.info("Project root resource already exists to deploy bundle " +
                          dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
                String projNameAttrValue = (String)projRoot.getAttribute("projectName");
                if (projNameAttrValue == null)
                {
                    //a studio resource at that path.
                    //cannot force the deployment.
                    _log.info("A Composite project resource already exists at project root." +
                              " Bundle: " + dw.getDeploymentBundle() + " project root: " +
                              dw.getProjectRootPath() + getThreadID());
                    messages.add(new Message("ERROR", "A Studio resource already exists at project root " + projRootPath.toString()));
                    return false;
                }

                final String currentProjectName = props.get("CompositeProjectName");
                if (!projNameAttrValue.equals(currentProjectName))
                {
                    //a different composite project is deployed at the same path.
                    //cannot force the deployment.
                    _log.info("Another Composite project " + projNameAttrValue + " is already deployed at" +
                              " project root. Bundle: " + dw.getDeploymentBundle() + " project root: " +
                              dw.getProjectRootPath() + getThreadID());
                    messages.add(new Message("ERROR", "Another Composite project " + projNameAttrValue +
                                                      " is already deployed at " + projRootPath.toString()));
                    return false;
                }

                //check if the resource is a project root for the same composite project.
                final Boolean isProjectRoot = (Boolean)projRoot.getAttribute("isProjectRoot");
                if (isProjectRoot == null || !isProjectRoot)
                {
                    //the project is already deployed at a different project root.
                    //cannot force the deployment.
                    _log.info("The Composite project is already deployed at a different project root." +
                              " Bundle: " + dw.getDeploymentBundle() + " project root: " +
                              dw.getProjectRootPath() + getThreadID());
                    messages.add(new Message("ERROR", "The Composite project is already deployed at a different " +
                                                      "project root. Please undeploy it."));
                    return false;
                }
                _log.info("Undeploying the project with root: " + dw.getProjectRootPath());
                //undeploy the existing project
                //don't want to alter status
                final File previousBundle = new File(manager.getExternalFileAttr(projRoot));
                undeploy(repoConn, dw.getProjectRootPath(), projRoot, true);
                oldBundle = previousBundle;
                _log.info("Finished undeploying the project with root: " + dw.getProjectRootPath());
            }

            _log.info("Performing bundle validation. Bundle: " + dw.getDeploymentBundle() +
                      " project root: " + dw.getProjectRootPath() + getThreadID());
            final BundleValidator bundleValidator = new BundleValidator(projectArchive, messages);
            if (!bundleValidator.validate())
            {
                _log.info("Bundle validation failed. Bundle: " + dw.getDeploymentBundle() +
                          " project root: " + dw.getProjectRootPath() + getThreadID());
                if (oldBundle != null)
                    throw new Exception(messages.get(messages.size() - 1).getMsgText());
                return false;
            }

            _log.info("Creating the resource tree for the project root path." +
                      " Bundle: " + dw.getDeploymentBundle() +
                      " project root: " + dw.getProjectRootPath() + getThreadID());
            //create the resource tree for the project root path.
            final StringBuilder resourceName = new StringBuilder();
            for (final String path : projRootPath.getParts())
            {
                resourceName.append("/").append(path);

                final Path resourcePath = new Path(resourceName.toString());
                if (!ResourceApi.resourceExists(repoConn, resourcePath,
                                                (short) 1))
                {
                    projRoot = CreateResourceApi.createResource(repoConn, resourcePath.getParentPath(),
                                    (short) 1,
                                    (short) -10,
                                    resourcePath.getName(),
                                    "Annotation...", true);
                    if (projRoot == null)
                    {
                        _log.info("Project root resource '" + resourcePath +
                                  "' could not be created in the server." +
                                  " Bundle: " + dw.getDeploymentBundle() +
                                  " project root: " + dw.getProjectRootPath() + getThreadID());
                        messages.add(new Message("ERROR", "Project root resource '" +
                                      resourcePath + "' could not be created in the server"));
                        return false;
                    }

                    projRoot.setAttribute("projectName", props.get("CompositeProjectName"));
                    projRoot.setAttribute("projectType", props.get("CompositeProjectType"));
                    projRoot.setAttribute("bundleCategory", props.get("Bundle-Category"));
                }
            }

            //copy the project archive from temp loc to deploy store.
            final File copyTo = BundleDeploymentHelper.copyBundle(projectArchive, BundleStoreManager.SHARED_DIR, dw);
            //will clean up the version dir, if deployment is failed.
            thisProjectVersionDir = copyTo.getParentFile();
            assert thisProjectVersionDir.isDirectory();

            _log.info("Exploding the archive to '" + copyTo.getAbsolutePath() + "'" +
                      " Bundle: " + dw.getDeploymentBundle() +
                      " project root: " + dw.getProjectRootPath() + getThreadID());
            BundleDeploymentHelper.explodeArchive(copyTo);
            manager.setExternalFileAttr(projRoot, copyTo);
            projRoot.setAttribute("deploymentID", dw.getDeploymentID());
            projRoot.setAttribute("isProjectRoot", true);

            _log.info("Creating resources for deploying." +
                      " Bundle: " + dw.getDeploymentBundle() +
                      " project root: " + dw.getProjectRootPath() + getThreadID());
            //create resources from the bundle
            createResources(projRoot, copyTo.getParentFile(), repoConn, messages, props);

            _log.info("Loading the catalog for deploying." +
                      " Bundle: " + dw.getDeploymentBundle() +
                      " project root: " + dw.getProjectRootPath() + getThreadID());
            //load catalog objects in the catalog service.
            BundleDeploymentHelper.loadCatalog(BundleStoreManager.PROJECT_DIR, dw);

            //everything so far looks good and we should be able to contribute the bundle.
            newBundle = copyTo;
            //bundle copied to server location; modify the bundleURL to point to the new location
            newBundleURL = newBundle.toURI().toURL();
            //set the bundle's URL in obi.
            obi.setBundleURL(newBundleURL.toString());

            // Same class-wide lock as the other deploy method, so installs from both paths never
            // overlap.
            synchronized (SharedBundleStore.class)
            {
                //bind the bundle to the corresponding project root resource
                manager.addBundleURL2ProjectRoot(obi.getBundleURL(), dw.getProjectRootPath());

                _log.info("Deploying the PAM bundle to OSGI." +
                          " Bundle: " + dw.getDeploymentBundle() +
                          " project root: " + dw.getProjectRootPath() + getThreadID());
                //contribute the bundle.
                deployToOSGi(newBundle, obi);
            }

            //project bundle deployed. delete the temp archive.
            projectArchive.delete();

            //cleanup the version dir only on success.
            //deletes all earlier versions in this project root directory
            final File projectVersionDir = thisProjectVersionDir;
            for (final File previousDeploymentFiles : thisProjectVersionDir
                .getParentFile().listFiles(new FileFilter()
            {
                @Override
                public boolean accept (File pathname)
                {
                    //if true, should be deleted.
                    return !projectVersionDir.equals(pathname);
                }
            }))
            {
                BundleDeploymentHelper.deleteFile(previousDeploymentFiles);
            }

            return true;
        }
        catch (final Throwable ex)
        {
            _log.log("loadProject() failed with exception. " + getThreadID(), ex);
            // The exception is also reported in messages before it is rethrown.
            messages.add(new Message("SERIOUS_ERROR", Logger.toString(ex)));

            //cleanup bundle.
            if  (newBundle != null)
            {
                try
                {
                    synchronized (SharedBundleStore.class)
                    {
                        _log.info("-loadProject(): Removing the server contribution: " + newBundleURL +
                                  " Bundle: " + dw.getDeploymentBundle() +
                                  " project root: " + dw.getProjectRootPath() + getThreadID());
                        undeployFromOSGi(newBundleURL);
                    }
                }
                catch (final Exception e)
                {
                    _log.log("Could not undeploy " + newBundleURL + " due to error.", e);
                }
            }

            if (thisProjectVersionDir != null)
            {
                _log.info("-loadProject(): Removing " + thisProjectVersionDir +
                          " Bundle: " + dw.getDeploymentBundle() +
                          " project root: " + dw.getProjectRootPath() + getThreadID());
                BundleDeploymentHelper.deleteFile(thisProjectVersionDir);
            }

            if (oldBundle != null)
                installPreviousBundleAgain(oldBundle, dw);

            throw ex;
        }
        finally
        {
            // Runs on every exit, including the early returns.
            DeployTlv.cleanUpCatalog(Thread.currentThread());
        }
    }

    /**
     * Installs a redeploy's previous bundle again, and logs a failure.
     */
    private void installPreviousBundleAgain (final File oldBundle, final DeploymentWork dw)
    {
        try
        {
            synchronized (SharedBundleStore.class)
            {
                _log.info("-loadProject(): Installing the previous bundle again: " + oldBundle +
                          " project root: " + dw.getProjectRootPath() + getThreadID());
                deployToOSGi(oldBundle, null);
            }
        }
        catch (final Exception ex)
        {
            _log.log("Could not install " + oldBundle + " again due to error.", ex);
        }
    }

    /**
     * Delegates directly, without the session and right checks of the transaction-based undeploy.
     */
    @Override
    public boolean undeploy (final RepositoryConnection repoConn, final String projectRootPath,
                             final Resource projectRoot, final boolean isRedeploy) throws Exception
    {
        return undeployInternal(repoConn, projectRootPath, projectRoot, isRedeploy);
    }

    /**
     * Order: repository resources first, then the OSGi bundle, then the files. bundleName is the
     * path stored by setExternalFileAttr at deploy time.
     */
    private boolean undeployInternal (final RepositoryConnection repoConn, final String projectRootPath,
        final Resource projectRoot, final boolean isRedeploy) throws Exception
    {
        final String bundleName = manager.getExternalFileAttr(projectRoot);
        _log.info("Removing resources for undeploying project. project root: " + projectRootPath
                  + " bundle: " + bundleName);
        ResourceApi.destroyResource(repoConn, projectRoot.getPath(), projectRoot.getType(),
                                    true);
        _log.info("Finished removing resources for undeploying project. project root: " + projectRootPath
                  + " bundle: " + bundleName);

        final File bundle = new File(bundleName);
        synchronized (SharedBundleStore.class)
        {
            _log.info("Removing contribution for undeploying project. project root: " + projectRootPath);
            // The location is rebuilt from the stored file path. It has to match the URI used at
            // install for the bundle to be found.
            undeployFromOSGi(bundle.toURI().toURL());
        }
        // The bundle's grandparent is the project directory holding every version. For example,
        // ".../proj/v2/proj.jar" leads to deleting ".../proj". A redeploy keeps it: it removes the
        // older versions itself once the new one is in place.
        final File projDir = bundle.getParentFile().getParentFile();
        if (!isRedeploy)
        {
            _log.info("Removing project directory: " + projDir.getAbsolutePath()
                  + " project root path: " + projectRootPath + " bundle: " + bundleName);
            BundleDeploymentHelper.deleteFile(projDir);
        }

        // On redeploy the SoaProject entries and their status files are kept. Otherwise each
        // entry's status file is deleted by deployment ID.
        if (!isRedeploy)
        {
            final List<SoaProject> project = manager.removeResources(projectRootPath);
            if (project != null)
            {
                synchronized (project)
                {
                    for (final SoaProject sr : project)
                        manager.deleteStatusFile(sr.getDeploymentID());
                }
            }
        }

        return true;
    }

    @Override
    public void bundleChanged (BundleEvent event)
    {
       //none for now.
    }

    /**
     * The bundle location is the file URI. undeployFromOSGi looks bundles up by the same URI
     * string, so both must be built from the same file path. The id is recorded only when both obi
     * and the installed bundle are non-null.
     */
    private void deployToOSGi (File bundleFile, OSGiBundleInfo obi) throws Exception
    {
        //contribute the bundle.
        final Bundle b = _rt.installBundle(bundleFile.toURI().toString(), null);
        //record the installed bundle's id in obi.
        if (obi != null && b != null)
        {
            obi.setBundleId(b.getBundleId());
        }
    }

    /**
     * A URL with no installed bundle is ignored. The bundle is stopped before it is uninstalled.
     */
    private void undeployFromOSGi (final URL bundleURL) throws Exception
    {
        final Bundle bundle = _rt.findBundle(bundleURL.toURI().toString());
        if (bundle != null)
        {
            bundle.stop();
            bundle.uninstall();
        }
    }
}
