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
 * This store validates the project archive and saves it to disk exploding all the files. It then adds main resources for the bundle into repository and
 * deploys the bundle to the OSGi runtime.
 *
 * The add/remove of bundles into/from the OSGi runtime is synchronized on this class.
 */
public class GlobalBundleStore extends BundleStore
{
    static final Logger _log = Logger.getLogger(GlobalBundleStore.class);

    private CompositeOSGiRuntime _rt = null;

    /**
     * A store uses the bundle store manager to track which project is deployed where so that the redeploy / undeploy
     * works in a transactional fashion.
     */
    GlobalBundleStore(BundleStoreManager manager)
    {
        // A failure to get the runtime is only logged. Construction still succeeds, and _rt stays
        // null.
        try
        {
            this.manager = manager;
            // Get the server OSGi runtime.
            _rt = (CompositeOSGiRuntime)CompositeOSGiRuntime.getInstance();
        }
        catch (Exception e)
        {
            _log.log(e);
        }
    }

    /**
     * Deploys the bundle described by the specified deployment work. Use the messages list to report problems and the
     * obi structure to receive information about the deployed bundle.
     */
    @Override
    public boolean deploy(DeploymentWork dw, List<Message> messages, OSGiBundleInfo obi) throws Throwable
    {
        Session session = null;
        TransactionContext txn = null;
        File newBundle = null;
        URL newBundleURL = null;
        File thisProjectVersionDir = null;
        File oldBundle = null;
        try
        {
            _log.info("Processing the request to deploy bundle " + dw.getDeploymentBundle() + " to "
                    + dw.getProjectRootPath() + getThreadID());
            // Set identity service to the project deployer for repository registrations
            UserInfo userInfo = dw.getUser();
            // The session carries the deployer's identity, and the identity context is set from it
            // before any repository call so registrations are made as that user. The session is
            // closed in the finally block.
            session = BundleDeploymentHelper.createSession(userInfo);
            IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(session));

            _log.info("Created session to deploy bundle " + dw.getDeploymentBundle() + " to " + dw.getProjectRootPath()
                    + getThreadID());
            _log.info("Creating a transaction to deploy bundle " + dw.getDeploymentBundle() + " to "
                    + dw.getProjectRootPath() + getThreadID());
            // All repository changes below go through this transaction. The commit near the end is
            // the only point where they become permanent; every other exit rolls back in the
            // finally block.
            txn = BundleDeploymentHelper.getTxn(session);

            // Make sure the designer directories exist.
            manager.createDesignerDirectories();

            // See if we can find the project.
            File projectArchive = new File(dw.getDeploymentBundle());

            // A directory at that path is rejected, as is a missing file.
            if (!projectArchive.exists() || !projectArchive.isFile())
                throw new Exception("Unable to find project archive " + projectArchive);

            Map<String, String> props = dw.getProps();
            // The repository root comes from the bundle's properties, while logging, undeploy and
            // the URL map use dw.getProjectRootPath().
            Path projRootPath = new Path(props.get("CompositeProjectRoot"));

            _log.info("Verifying if the project root resource already exists to deploy bundle "
                    + dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
            // Make sure deployer can create the project root here.
            azm.verifyEffectiveRight(txn.getRepositoryConnection(), 1);

            // Now try get the project root.
            Resource projRoot = txn.getRepositoryConnection().getResource(projRootPath, (short)1, 0);

            if (projRoot != null)
            {
                _log.info("Project root resource already exists to deploy bundle " + dw.getDeploymentBundle() + " to "
                        + dw.getProjectRootPath() + getThreadID());
                // see if the root is a project root.
                String projNameAttrValue = (String)projRoot.getAttribute("projectName");
                // A resource without projectName was not created by a deploy, so the archive is
                // not deployed over it.
                if (projNameAttrValue == null)
                {
                    // Very bad.
                    _log
                            .info("A Composite project resource already exists at project root. Bundle: "
                                    + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath()
                                    + getThreadID());
                    messages.add(new Message("ERROR", "A Studio resource already exists at project root "
                            + projRootPath.toString()));
                    return false;
                }

                String currentProjectName = props.get("CompositeProjectName");
                // The root holds a different project, which must be undeployed first. A missing
                // CompositeProjectName in props never matches.
                if (!projNameAttrValue.equals(currentProjectName))
                {
                    // a  different project exists
                    _log
                            .info("Another Composite project " + projNameAttrValue
                                    + " is already deployed at project root. Bundle: " + dw.getDeploymentBundle()
                                    + " project root: " + dw.getProjectRootPath() + getThreadID());
                    messages.add(new Message("ERROR", "Another Composite project " + projNameAttrValue
                            + " is already deployed at " + projRootPath.toString()));
                    return false;
                }

                // Now self check: make sure the current folder is a project root folder in the repository and not
                // another one.
                Boolean isProjectRoot = (Boolean)projRoot.getAttribute("isProjectRoot");
                // Folders created on the way to a root also get projectName (see the loop below),
                // but only the leaf gets isProjectRoot. For example, deploying at /a/b creates /a
                // and /a/b with the same projectName. A later deploy of that project at /a finds
                // /a without isProjectRoot and stops here.
                if (isProjectRoot == null || !isProjectRoot)
                {
                    _log
                            .info("The Composite project is already deployed at a different project root. Bundle: "
                                    + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath()
                                    + getThreadID());
                    messages
                            .add(new Message(
                                    "ERROR",
                                    "The Composite project is already deployed at a different project root. Please undeploy it."));
                    return false;
                }

                // same project. Undeploy.
                _log.info("Undeploying the project with root: " + dw.getProjectRootPath());
                // The existing deployment of the same project is removed before the new archive is
                // validated. Its repository removal runs in txn, while its OSGi uninstall takes
                // effect at once; its files are kept, so that a deploy that does not commit can
                // install its bundle again.
                File previousBundle = new File(manager.getExternalFileAttr(projRoot));
                undeploy(dw.getProjectRootPath(), projRoot, txn, true);
                oldBundle = previousBundle;
                _log.info("Finished undeploying the project with root: " + dw.getProjectRootPath());
            }
            _log.info("Performing bundle validation. Bundle: " + dw.getDeploymentBundle() + " project root: "
                    + dw.getProjectRootPath() + getThreadID());
            // Validate the bundle.
            BundleValidator bundleValidator = new BundleValidator(projectArchive, messages);
            if (!bundleValidator.validate())
            {
                _log.info("Bundle validation failed. Bundle: " + dw.getDeploymentBundle() + " project root: "
                        + dw.getProjectRootPath() + getThreadID());
                return false;
            }

            // Now create a resource for the project root path.
            _log.info("Creating the resource tree for the project root path. Bundle: " + dw.getDeploymentBundle()
                    + " project root: " + dw.getProjectRootPath() + getThreadID());
            StringBuilder resourceName = new StringBuilder();

            // Each part extends the path by one level; parts "shared" and "proj" give /shared,
            // then /shared/proj. Existing folders are skipped and keep their attributes. projRoot
            // is reassigned to each folder created, so it ends on the leaf.
            for (String path : projRootPath.getParts())
            {
                resourceName.append("/").append(path);

                Path resourcePath = new Path(resourceName.toString());

                if (ResourceApi.resourceExists(txn.getRepositoryConnection(), resourcePath, (short)1) == true)
                    continue; // ok, exists.

                // Create a folder with a blank annotation.
                projRoot =
                        CreateResourceApi.createResource(txn, resourcePath.getParentPath(), (short)1,
                                (short)-10, resourcePath.getName(), "Annotation...", true);
                if (projRoot == null)
                {
                    _log.info("Project root resource '" + resourcePath
                            + "' could not be created in the server. Bundle: " + dw.getDeploymentBundle()
                            + " project root: " + dw.getProjectRootPath() + getThreadID());
                    messages.add(new Message("ERROR", "Project root resource '" + resourcePath
                            + "' could not be created in the server"));
                    // Like every false return in this method, this leaves txn unfinished. The
                    // finally block then rolls back the repository changes made through it,
                    // including folders already created in this loop and the removal done by the
                    // undeploy above.
                    return false;
                }

                // set the project attributes on each created folder.
                projRoot.setAttribute("projectName", props.get("CompositeProjectName"));
                projRoot.setAttribute("projectType", props.get("CompositeProjectType"));
                projRoot.setAttribute("bundleCategory", props.get("Bundle-Category"));
            }

            // copying the bundle
            File copyTo = BundleDeploymentHelper.copyBundle(projectArchive, BundleStoreManager.GLOBAL_DIR, dw);
            // copyBundle places the copy inside a per-version folder under the project folder. The
            // old-version cleanup below and undeployInternal both rely on that layout.
            thisProjectVersionDir = copyTo.getParentFile();
            // This is checked only when assertions are enabled.
            assert (thisProjectVersionDir.isDirectory());

            _log.info("Exploding the archive to '" + copyTo.getAbsolutePath() + "' Bundle: " + dw.getDeploymentBundle()
                    + " project root: " + dw.getProjectRootPath() + getThreadID());

            // All good.
            BundleDeploymentHelper.explodeArchive(copyTo);

            // Save the project archive location on the project root.
            manager.setExternalFileAttr(projRoot, copyTo);
            // Add in deploymentID as property.
            projRoot.setAttribute("deploymentID", dw.getDeploymentID());
            // Mark this as a project root so we can relate to it later.
            projRoot.setAttribute("isProjectRoot", true);

            // create the resources from the exploded archive.
             _log.info("Creating resources for deploying. Bundle: " + dw.getDeploymentBundle() + " project root: "
                        + dw.getProjectRootPath() + getThreadID());

            createResources(projRoot, copyTo.getParentFile(), txn, messages, props);

          _log.info("Loading the catalog for deploying. Bundle: " + dw.getDeploymentBundle() + " project root: "
                       + dw.getProjectRootPath() + getThreadID());
           // The catalog load leaves state for this thread, which DeployTlv.cleanUpCatalog clears
           // in the finally block on every exit.
           BundleDeploymentHelper.loadCatalog(BundleStoreManager.PROJECT_DIR, dw);

            // newBundle is set only after the resources and catalog have loaded. The finally block
            // takes a non-null value as the sign that an OSGi install may have happened and must
            // be undone.
            newBundle = copyTo;
            newBundleURL = newBundle.toURI().toURL();
            obi.setBundleURL(newBundleURL.toString());

            // The URL is mapped to the project root before the install. Both steps run under the
            // class lock that every OSGi install and uninstall in this store takes.
            synchronized (GlobalBundleStore.class)
            {
                // capture the URL for undeploy later
                manager.addBundleURL2ProjectRoot(obi.getBundleURL(), dw.getProjectRootPath());

                _log.info("Deploying the PAM bundle to OSGI. Bundle: " + dw.getDeploymentBundle() + " project root: "
                        + dw.getProjectRootPath() + getThreadID());

                deployToOSGi(newBundle, obi);
            }

            _log.info("Committing the transaction. Bundle: " + dw.getDeploymentBundle() + " project root: "
                    + dw.getProjectRootPath() + getThreadID());

            // The commit comes after the OSGi install. If the install or the commit fails, txn
            // stays unfinished, and the finally block rolls back, uninstalls the new bundle and
            // deletes its version folder.
            txn.commit();

            // The source archive is deleted only after a successful commit. On any earlier failure
            // it is left in place.
            _log.info("Transaction committed. Removing the project archive: '" + projectArchive.getAbsolutePath()
                    + "' Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath()
                    + getThreadID());

            // Now finally delete the zip file.
            projectArchive.delete();

            // Clean up old folders
            {
                // The copy is needed because thisProjectVersionDir is assigned twice and so cannot
                // be captured by the anonymous filter. The filter accepts every sibling of the
                // current version folder, so all earlier version folders of this project are
                // deleted. This runs only after the commit has succeeded.
                File thisProjectVersionDir2 = thisProjectVersionDir;
                for (File previousDeploymentFiles : thisProjectVersionDir.getParentFile().listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept(File pathname)
                    {
                        return !thisProjectVersionDir2.equals(pathname);
                    }
                }))
                    BundleDeploymentHelper.deleteFile(previousDeploymentFiles);
            }
            return true;
        }
        catch (Throwable ex)
        {
            // The exception is rethrown after logging; this overload adds nothing to messages for
            // it.
            _log.log("loadProject() failed with exception. " + getThreadID() + " txid="
                    + (txn != null ? txn.getId() : null), ex);
            throw ex;
        }
        finally
        {
            // an exception might have occurred before the bundle got installed. Clean up anyway.
            DeployTlv.cleanUpCatalog(Thread.currentThread());

            // If transaction was not finished, then the commit didn't happen. Rollback now.
            if (txn != null && !txn.isFinished())
            {
                _log.info("-loadProject(): Failed to deploy: " + dw.getDeploymentBundle() + " path="
                        + dw.getProjectRootPath() + getThreadID() + " txid=" + txn.getId());
                txn.rollback();

                // Try deleting the bundle from OSGi.

                if (newBundle != null)
                {
                    // An uninstall failure is only logged, so the version folder below is still
                    // removed.
                    try
                    {
                        synchronized (GlobalBundleStore.class)
                        {
                            _log.info("-loadProject(): Removing the server contribution: " + newBundleURL + " Bundle: "
                                    + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath()
                                    + getThreadID());
                            undeployFromOSGi(newBundleURL);
                        }
                    }
                    catch (Exception ex)
                    {
                        _log.log("Could not undeploy " + newBundleURL + " due to error.", ex);
                    }
                }

                // Only this attempt's version folder is removed; earlier version folders are left
                // as they were.
                if (thisProjectVersionDir != null)
                {
                    _log.info("-loadProject(): Removing " + thisProjectVersionDir + " Bundle: "
                            + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                    BundleDeploymentHelper.deleteFile(thisProjectVersionDir);
                }

                // A redeploy's previous bundle is installed again.
                if (oldBundle != null)
                    installPreviousBundleAgain(oldBundle, dw);
            }
            // Detach the session.
            if (session != null && !session.isClosed())
                session.close(Session.REASON_CLOSED);
            IdentityService.Provider.getInstance().clearCurrentContext();
        }
    }

    /**
     * Undeploy the specified project. Return true if undeploy succeeded, false otherwise.
     */
    @Override
    public boolean undeploy(String projectRootPath, Resource projectRoot, TransactionContext txn, boolean isRedeploy)
            throws Exception
    {
        // User context must have already been set.
        ServerApi.verifySession(txn);
        RepositoryConnection repoConn = txn.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);
        return undeployInternal(repoConn, projectRootPath, projectRoot, isRedeploy);
    }

    /**
     * Deploys a bundle to the global bundle store using the given repository connection.
     */
    @Override
    public boolean deploy(RepositoryConnection repoConn, DeploymentWork dw, List<Message> messages, OSGiBundleInfo obi)
            throws Throwable
    {
        // This overload neither commits nor rolls back; repoConn belongs to the caller, which
        // settles the repository changes. The OSGi bundle and version folder are cleaned up in the
        // catch block, so only on exceptions. Every false return comes before the archive is
        // copied, so nothing exists on disk or in OSGi to undo then. A redeploy whose bundle fails
        // validation throws instead, so that the caller rolls back the previous version's removal,
        // and the catch installs its bundle again.
        File newBundle = null;
        URL newBundleURL = null;
        File thisProjectVersionDir = null;
        File oldBundle = null;
        try
        {
            _log.info("Processing the request to deploy bundle " + dw.getDeploymentBundle() + " to "
                    + dw.getProjectRootPath() + getThreadID());

            // Make sure the designer directories exist.
            manager.createDesignerDirectories();

            // See if we can find the project.
            File projectArchive = new File(dw.getDeploymentBundle());

            if (!projectArchive.exists() || !projectArchive.isFile())
                throw new Exception("Unable to find project archive " + projectArchive);

            Map<String, String> props = dw.getProps();
            Path projRootPath = new Path(props.get("CompositeProjectRoot"));

            _log.info("Verifying if the project root resource already exists to deploy bundle "
                    + dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
            // Make sure deployer can create the project root here.
            azm.verifyEffectiveRight(repoConn, 1);

            // Now try get the project root.
            Resource projRoot = repoConn.getResource(projRootPath, (short)1, 0);

            if (projRoot != null)
            {
                _log.info("Project root resource already exists to deploy bundle " + dw.getDeploymentBundle() + " to "
                        + dw.getProjectRootPath() + getThreadID());
                // see if the root is a project root.
                String projNameAttrValue = (String)projRoot.getAttribute("projectName");
                if (projNameAttrValue == null)
                {
                    // Very bad.
                    _log
                            .info("A Composite project resource already exists at project root. Bundle: "
                                    + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath()
                                    + getThreadID());
                    messages.add(new Message("ERROR", "A Studio resource already exists at project root "
                            + projRootPath.toString()));
                    return false;
                }

                String currentProjectName = props.get("CompositeProjectName");
                if (!projNameAttrValue.equals(currentProjectName))
                {
                    // a  different project exists
                    _log
                            .info("Another Composite project " + projNameAttrValue
                                    + " is already deployed at project root. Bundle: " + dw.getDeploymentBundle()
                                    + " project root: " + dw.getProjectRootPath() + getThreadID());
                    messages.add(new Message("ERROR", "Another Composite project " + projNameAttrValue
                            + " is already deployed at " + projRootPath.toString()));
                    return false;
                }

                // Now self check: make sure the current folder is a project root folder in the repository and not
                // another one.
                Boolean isProjectRoot = (Boolean)projRoot.getAttribute("isProjectRoot");
                if (isProjectRoot == null || !isProjectRoot)
                {
                    _log
                            .info("The Composite project is already deployed at a different project root. Bundle: "
                                    + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath()
                                    + getThreadID());
                    messages
                            .add(new Message(
                                    "ERROR",
                                    "The Composite project is already deployed at a different project root. Please undeploy it."));
                    return false;
                }

                // same project. Undeploy.
                _log.info("Undeploying the project with root: " + dw.getProjectRootPath());
                // This undeploy variant does no session or rights check of its own; the rights
                // check at the start of this method has already run on repoConn.
                File previousBundle = new File(manager.getExternalFileAttr(projRoot));
                undeploy(repoConn, dw.getProjectRootPath(), projRoot, true);
                oldBundle = previousBundle;
                _log.info("Finished undeploying the project with root: " + dw.getProjectRootPath());
            }

            _log.info("Performing bundle validation. Bundle: " + dw.getDeploymentBundle() + " project root: "
                    + dw.getProjectRootPath() + getThreadID());

            // Validate the bundle.
            BundleValidator bundleValidator = new BundleValidator(projectArchive, messages);
            if (!bundleValidator.validate())
            {
                _log.info("Bundle validation failed. Bundle: " + dw.getDeploymentBundle() + " project root: "
                        + dw.getProjectRootPath() + getThreadID());
                if (oldBundle != null)
                    throw new Exception(messages.get(messages.size() - 1).getMsgText());
                return false;
            }

            // Now create a resource for the project root path.
            _log.info("Creating the resource tree for the project root path. Bundle: " + dw.getDeploymentBundle()
                    + " project root: " + dw.getProjectRootPath() + getThreadID());
            StringBuilder resourceName = new StringBuilder();

            for (String path : projRootPath.getParts())
            {
                resourceName.append("/").append(path);

                Path resourcePath = new Path(resourceName.toString());

                if (ResourceApi.resourceExists(repoConn, resourcePath, (short)1) == true)
                    continue; // ok, exists.

                // Create a folder with a blank annotation.
                projRoot =
                        CreateResourceApi.createResource(repoConn, resourcePath.getParentPath(), (short)1,
                                (short)-10, resourcePath.getName(), "Annotation...", true);
                if (projRoot == null)
                {
                    _log.info("Project root resource '" + resourcePath
                            + "' could not be created in the server. Bundle: " + dw.getDeploymentBundle()
                            + " project root: " + dw.getProjectRootPath() + getThreadID());
                    messages.add(new Message("ERROR", "Project root resource '" + resourcePath
                            + "' could not be created in the server"));
                    return false;
                }

                // set the project attributes on each created folder.
                projRoot.setAttribute("projectName", props.get("CompositeProjectName"));
                projRoot.setAttribute("projectType", props.get("CompositeProjectType"));
                projRoot.setAttribute("bundleCategory", props.get("Bundle-Category"));
            }

            // copying the bundle
            File copyTo = BundleDeploymentHelper.copyBundle(projectArchive, BundleStoreManager.GLOBAL_DIR, dw);
            thisProjectVersionDir = copyTo.getParentFile();
            assert (thisProjectVersionDir.isDirectory());

            _log.info("Exploding the archive to '" + copyTo.getAbsolutePath() + "' Bundle: " + dw.getDeploymentBundle()
                    + " project root: " + dw.getProjectRootPath() + getThreadID());

            // All good.
            BundleDeploymentHelper.explodeArchive(copyTo);

            // Save the project archive location on the project root.
            manager.setExternalFileAttr(projRoot, copyTo);
            // Add in deploymentID as property.
            projRoot.setAttribute("deploymentID", dw.getDeploymentID());
            // Mark this as a project root so we can relate to it later.
            projRoot.setAttribute("isProjectRoot", true);

            // create the resources from the exploded archive.
             _log.info("Creating resources for deploying. Bundle: " + dw.getDeploymentBundle() + " project root: "
                        + dw.getProjectRootPath() + getThreadID());

            createResources(projRoot, copyTo.getParentFile(), repoConn, messages, props);

          _log.info("Loading the catalog for deploying. Bundle: " + dw.getDeploymentBundle() + " project root: "
                       + dw.getProjectRootPath() + getThreadID());
           BundleDeploymentHelper.loadCatalog(BundleStoreManager.PROJECT_DIR, dw);

            newBundle = copyTo;
            newBundleURL = newBundle.toURI().toURL();
            obi.setBundleURL(newBundleURL.toString());

            synchronized (GlobalBundleStore.class)
            {
                // capture the URL for undeploy later
                manager.addBundleURL2ProjectRoot(obi.getBundleURL(), dw.getProjectRootPath());

                _log.info("Deploying the PAM bundle to OSGI. Bundle: " + dw.getDeploymentBundle() + " project root: "
                        + dw.getProjectRootPath() + getThreadID());

                deployToOSGi(newBundle, obi);
            }

            // Now finally delete the zip file.
            projectArchive.delete();

            // Clean up old folders
            {
                // The final copy lets the anonymous filter capture the current version folder,
                // which is then kept while its siblings are deleted.
                final File currentVersionDir = thisProjectVersionDir;
                for (File previousDeploymentFiles : thisProjectVersionDir.getParentFile().listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept(File pathname)
                    {
                        return !currentVersionDir.equals(pathname);
                    }
                }))
                    BundleDeploymentHelper.deleteFile(previousDeploymentFiles);
            }
            return true;
        }
        catch (Throwable ex)
        {
            _log.log("loadProject() failed with exception. " + getThreadID(), ex);
            // Unlike the transactional overload, the failure is also reported in messages as
            // SERIOUS_ERROR before being rethrown.
            messages.add(new Message("SERIOUS_ERROR", Logger.toString(ex)));

            if (newBundle != null)
            {
                // An uninstall failure is only logged, so the version folder is still removed and
                // the original exception is rethrown.
                try
                {
                    synchronized (GlobalBundleStore.class)
                    {
                        _log.info("-loadProject(): Removing the server contribution: " + newBundleURL + " Bundle: "
                                + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath()
                                + getThreadID());
                        undeployFromOSGi(newBundleURL);
                    }
                }
                catch (Exception e)
                {
                    _log.log("Could not undeploy " + newBundleURL + " due to error.", e);
                }
            }

            if (thisProjectVersionDir != null)
            {
                _log.info("-loadProject(): Removing " + thisProjectVersionDir + " Bundle: "
                        + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                BundleDeploymentHelper.deleteFile(thisProjectVersionDir);
            }

            if (oldBundle != null)
                installPreviousBundleAgain(oldBundle, dw);
            throw ex;
        }
        finally
        {
            // an exception might have occurred before the bundle got installed. Clean up anyway.
            DeployTlv.cleanUpCatalog(Thread.currentThread());
        }
    }

    /**
     * Installs a redeploy's previous bundle again, and logs a failure.
     */
    private void installPreviousBundleAgain(File oldBundle, DeploymentWork dw)
    {
        try
        {
            synchronized (GlobalBundleStore.class)
            {
                _log.info("-loadProject(): Installing the previous bundle again: " + oldBundle
                        + " project root: " + dw.getProjectRootPath() + getThreadID());
                deployToOSGi(oldBundle, null);
            }
        }
        catch (Exception ex)
        {
            _log.log("Could not install " + oldBundle + " again due to error.", ex);
        }
    }

    /**
     * Undeploy the specified project. Return true if undeploy succeeded, false otherwise.
     */
    @Override
    public boolean undeploy(RepositoryConnection repoConn, String projectRootPath, Resource projectRoot,
            boolean isRedeploy) throws Exception
    {
        // User context must have already been set.
        return undeployInternal(repoConn, projectRootPath, projectRoot, isRedeploy);
    }

    private boolean undeployInternal(RepositoryConnection repoConn, String projectRootPath, Resource projectRoot,
            boolean isRedeploy) throws Exception
    {
        // The resources for the project are gone by the time this method returns.
        // remove it from the server
        String bundleName = manager.getExternalFileAttr(projectRoot);

            _log.info("Removing resources for undeploying project. project root: " + projectRootPath + " bundle: "
                    + bundleName);
            // Repository resources are removed first. The OSGi uninstall and, unless redeploying,
            // the disk deletion below take effect immediately, whatever later happens to the
            // repository changes.
            ResourceApi.destroyResource(repoConn, projectRoot.getPath(), projectRoot.getType(), true);
            _log.info("Finished removing resources for undeploying project. project root: " + projectRootPath
                    + " bundle: " + bundleName);

        // undeploy from OSGI
        File bundle = new File(bundleName);

        synchronized (GlobalBundleStore.class)
        {
            _log.info("Removing contribution for undeploying project. project root: " + projectRootPath);
            undeployFromOSGi(bundle.toURI().toURL());
        }

        // delete the bundle from disk (delete the project folder holding the 'version' folders). A redeploy keeps
        // it: it removes the older versions itself once the new one is in place.
        File projDir = bundle.getParentFile().getParentFile();
        if (!isRedeploy)
        {
            _log.info("Removing project directory: " + projDir.getAbsolutePath() + " project root path: " + projectRootPath
                    + " bundle: " + bundleName);
            BundleDeploymentHelper.deleteFile(projDir);
        }

        // On redeploy, the manager's records and status files are kept, because the caller goes on
        // to deploy the same project at the same root.
        if (!isRedeploy)
        {
            // remove all the resources related to the project root path. In other
            // words remove the references into the BundleStoreManager.
            List<SoaProject> project = manager.removeResources(projectRootPath);
            if (project != null)
            {
                // The loop holds the list's monitor, so code that locks the same list cannot
                // change it while status files are deleted.
                synchronized (project)
                {
                    // delete deployment status files
                    for (SoaProject sr : project)
                    {
                        manager.deleteStatusFile(sr.getDeploymentID());
                    }
                }
            }
        }

        return true;
    }

    /**
     * Bundle events are ignored by this store.
     */
    @Override
    public void bundleChanged(BundleEvent event)
    {

    }
    /**
     * Deploy the bundle provided.
     *
     * @param bundleFile bundleFile to deploy.
     * @param obi receives the id of the installed bundle.
     * @throws Exception exception thrown while installing the bundle.
     */
    private void deployToOSGi(File bundleFile, OSGiBundleInfo obi) throws Exception
    {
        // The location string is the file URI. undeployFromOSGi looks the bundle up by the same
        // form (URL.toURI().toString()), so both sides must derive it from the same archive path
        // or the lookup finds nothing.
        final Bundle bundle = _rt.installBundle(bundleFile.toURI().toString(), null);

        // obi receives the id only when both obi and bundle are non-null; otherwise its bundle id
        // is left unchanged.
        if (obi != null && bundle != null)
            obi.setBundleId(bundle.getBundleId());

    }

    /**
     * Undeploy the bundle provided.
     *
     * @param bundleURL URL of the bundle to undeploy.
     * @throws Exception exception thrown while undeploying the bundle.
     */
    private void undeployFromOSGi(URL bundleURL) throws Exception
    {
        // A bundle that is not found is ignored, so undeploying twice, or undeploying a bundle
        // that was never installed, does nothing. The bundle is stopped before it is uninstalled.
        final Bundle bundle = this._rt.findBundle(bundleURL.toURI().toString());
        if (bundle != null)
        {
            bundle.stop();
            bundle.uninstall();
        }
    }
}
