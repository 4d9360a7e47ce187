/*
 * Deploys and undeploys project bundles. It checks the target root in the repository, builds the
 * root's resource tree, copies and unpacks the archive into a new version folder, adds it as a
 * contribution to the SCA domain, and deletes older version folders. Two deploy paths exist: one
 * opens its own session and transaction and undoes a failed deploy in its finally block, the other
 * works on a caller's repository connection and undoes in its catch block before rethrowing. Both
 * share the domain field and the inherited manager, and take the class lock around every domain
 * change. A redeploy first undeploys the old version with its folders kept, so that a failure can
 * add the old contribution back.
 */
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
import com.telrator.server.session.SessionTlv;
import com.telrator.server.soa.deployment.BundleDeploymentHelper;
import com.telrator.server.soa.deployment.BundleValidator;
import com.telrator.server.soa.deployment.DeployTlv;
import com.telrator.server.soa.deployment.DeploymentWork;
import com.telrator.server.soa.deployment.Message;
import com.telrator.server.soa.deployment.OSGiBundleInfo;
import com.telrator.server.soa.deployment.SOAContainerService;
import com.telrator.server.soa.deployment.SoaProject;
import com.telrator.server.soa.runtime.core.CisSCADomain;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.tuscany.sca.osgi.runtime.OSGiRuntime;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;

public class ProjectBundleStore extends BundleStore{      
    private static final Logger  _log = Logger.getLogger(ProjectBundleStore.class);
    /**
     * Domain that receives every contribution add and removal in this class. Contributions are
     * keyed by the bundle file's URL, so add and remove must build that URL the same way from the
     * same file.
     */
    private CisSCADomain        _domain = null;
    
    /**
     * The domain is read once here. The cast throws ClassCastException if SOAContainerService
     * returns a domain of another type.
     */
    ProjectBundleStore(BundleStoreManager manager){
        this.manager = manager;
        _domain = (CisSCADomain)SOAContainerService.getSCADomain();
    }
    
    /**
     * Adds the bundle as a contribution keyed by its file URL, with the manifest read from the
     * bundle. Callers already hold the class lock, so this instance lock is taken inside it.
     */
    private synchronized void deployAppToTuscany(final File bundle) throws Exception{        
       _domain.addContribution(bundle.toURI().toURL(), BundleDeploymentHelper.getManifest(bundle));                   
    }

    /**
     * Removes the contribution under the given URL. That URL must equal the bundle file's
     * toURI().toURL() used when the contribution was added.
     */
    private synchronized void undeployAppFromTuscany(final URL newBundleURL) throws Exception{
       _domain.removeContribution(newBundleURL);
    }    
    
    /**
     * Transactional deploy. It returns false with an ERROR message when the root is taken or
     * validation fails, returns true after commit, and throws when the archive is missing or any
     * step fails. If the work carries a user, a session is created and bound to this thread for
     * the call. Otherwise the session already in the thread is used.
     */
    @Override 
    public boolean deploy(DeploymentWork dw, List<Message> messages, OSGiBundleInfo obi) throws Throwable{
        // These are set as the deploy advances. The finally block checks which are non-null to
        // tell how far it got and what to undo.
        Session session = null;
        boolean newSession = false;
        TransactionContext txn = null;      
        File thisProjectVersionDir = null;
        File newBundle = null;
        URL newBundleURL = null;
        File oldBundle = null;
        
        try {            
            _log.info("Processing the request to deploy bundle " + dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
           
            UserInfo userInfo = dw.getUser();
            if (userInfo != null){
            	session = BundleDeploymentHelper.createSession(userInfo);
            	newSession = true;

            	//set the session in this thread
                IdentityService.Provider.getInstance().setContext(new ServerSecurityContext(session));
                _log.info("Created session to deploy bundle " + dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
            } else {
                session = SessionTlv.getSessionInThread();
            }
            
            _log.info("Creating a transaction to deploy bundle " + dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
            // All repository work below goes through this transaction and is committed only at the
            // end. Every earlier return or exception leaves it unfinished for the finally block to
            // roll back.
            txn = BundleDeploymentHelper.getTxn(session);
            manager.createDesignerDirectories();                                    
                                    
            File projectArchive = new File(dw.getDeploymentBundle());
            // Only an existing regular file is deployed. A missing path or a directory throws from
            // the else branch below.
            if (projectArchive.exists() == true && projectArchive.isFile()){
                Map<String,String> props = dw.getProps();                                      
                // The root is taken from the props, while the log lines use
                // dw.getProjectRootPath().
                Path projRootPath = new Path(props.get("CompositeProjectRoot"));
                Resource existingResource = null;
                  
                // The right check runs on the same connection that the lookup below uses.
                azm.verifyEffectiveRight(txn.getRepositoryConnection(), 1);
                _log.info("Verifying if the project root resource already exists to deploy bundle " + dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
                existingResource = txn.getRepositoryConnection().getResource(projRootPath, (short) 1, 0);
                if (existingResource != null){
                    _log.info("Project root resource already exists to deploy bundle " + dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
                    // The three checks below decide whether the existing resource is an earlier
                    // version of this same project. Example: a resource with projectName "A" fails
                    // the second check when the props name "B". A resource with no projectName
                    // fails the first.
                    String projNameAttrValue = (String)existingResource.getAttribute("projectName");
                    if (projNameAttrValue == null){
                        _log.info("A Composite project resource already exists at project root. Bundle: " + dw.getDeploymentBundle()
                            + " project root: " + dw.getProjectRootPath()+ getThreadID());
                        
                        messages.add(new Message("ERROR", "A Studio resource already exists at project root " + projRootPath.toString()));
                        return false;
                    }
                    
                    String currentProjectName = props.get("CompositeProjectName");
                    if (!projNameAttrValue.equals(currentProjectName)){
                        _log.info("Another Composite project " + projNameAttrValue + " is already deployed at project root. Bundle: " + dw.getDeploymentBundle()
                            + " project root: " + dw.getProjectRootPath()+ getThreadID());

                        messages.add(new Message("ERROR", "Another Composite project " + projNameAttrValue + " is already deployed at " + projRootPath.toString()));
                        return false;
                    }
                    
                    Boolean isProjectRoot = (Boolean)existingResource.getAttribute("isProjectRoot");
                    // Null counts as not a root. Tree creation gives every created level the
                    // project name but marks only the final level as root. So deploying a project
                    // at "/x" when it already lives at "/x/y" finds "/x" with a matching name and
                    // no root flag, and stops here.
                    if (isProjectRoot == null || isProjectRoot == false){
                        _log.info("The Composite project is already deployed at a different project root. Bundle: " + dw.getDeploymentBundle()
                            + " project root: " + dw.getProjectRootPath()+ getThreadID());
                        
                        messages.add(new Message("ERROR", "The Composite project is already deployed at a different project root. Please undeploy it."));
                        return false;
                    }
                    
                    _log.info("Undeploying the project with root: " + dw.getProjectRootPath());
                    // Passing isRedeploy=true keeps the manager's project records and status
                    // files, since the same project is about to be deployed again. Once it is
                    // undeployed, its bundle is kept so that a deploy that does not commit can put
                    // it back.
                    File previousBundle = new File(manager.getExternalFileAttr(existingResource));
                    undeploy(dw.getProjectRootPath(), existingResource, txn, true);
                    // oldBundle is set only after undeploy returns. If undeploy throws, the
                    // finally block does not add back a contribution that was never removed.
                    oldBundle = previousBundle;
                    _log.info("Finished undeploying the project with root: " + dw.getProjectRootPath());
                }
                
                // Validation runs after the previous version has been undeployed. If validation
                // fails, the rollback restores the resources and the finally block adds the
                // previous version's contribution again.
                _log.info("Performing bundle validation. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                // The validator writes its findings into messages. A false result returns with
                // those messages and an unfinished transaction.
                BundleValidator bundleValidator = new BundleValidator(projectArchive, messages);
                if (!bundleValidator.validate()){
                    _log.info("Bundle validation failed. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                    return false;
                }                
                // Walks the root path one level at a time and creates each missing level. Example:
                // for "/a/b/c" it checks "/a", then "/a/b", then "/a/b/c". Levels that already
                // exist are left untouched.
                StringBuilder resourceName = new StringBuilder();
                _log.info("Creating the resource tree for the project root path. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                for(String path : projRootPath.getParts() ){
                    resourceName.append("/").append(path);                    
                    Path resourcePath = new Path(resourceName.toString());
                    if (!ResourceApi.resourceExists(txn.getRepositoryConnection(), new Path(resourceName.toString()), (short) 1)){
                        // When the root was absent or was removed by the undeploy, the last pass
                        // creates it. existingResource then ends as the project root that the
                        // steps below annotate.
                        existingResource = CreateResourceApi.createResource(txn, resourcePath.getParentPath(), (short) 1, (short) -10, resourcePath.getName(), "Annotation...", true);
                        if (existingResource == null){
                            _log.info("Project root resource '" + resourcePath + "' could not be created in the server. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                            messages.add(new Message("ERROR", "Project root resource '" + resourcePath + "' could not be created in the server"));
                            return false;
                        }
                        existingResource.setAttribute("projectName", props.get("CompositeProjectName"));
                        existingResource.setAttribute("projectType", props.get("CompositeProjectType"));
                        existingResource.setAttribute("bundleCategory", props.get("Bundle-Category"));            		
                    }
                }
                
                // copyBundle returns the copied archive inside a new version folder. That folder's
                // parent is the project folder that holds every version of this project.
                File copyTo = BundleDeploymentHelper.copyBundle(projectArchive, BundleStoreManager.PROJECT_DIR, dw);
                thisProjectVersionDir = copyTo.getParentFile();
                assert(thisProjectVersionDir.isDirectory());
                _log.info("Exploding the archive to '" + copyTo.getAbsolutePath() + "' Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                BundleDeploymentHelper.explodeArchive(copyTo);
                // The copy's path is stored on the root so that undeploy can later find the
                // bundle, its contribution key and its folders.
                manager.setExternalFileAttr(existingResource, copyTo);
                existingResource.setAttribute("deploymentID", dw.getDeploymentID());
                // This flag marks the resource as a root that a later redeploy accepts.
                existingResource.setAttribute("isProjectRoot", true);
                
                _log.info("Creating resources for deploying. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                // Resources are built from the version folder, the parent of the copied archive,
                // not from the archive file itself.
                createResources(existingResource, copyTo.getParentFile(), txn, messages, props);
                    
                _log.info("Loading the catalog for deploying. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                // Catalog data loaded here is cleaned up in the finally block on every exit.
                BundleDeploymentHelper.loadCatalog(BundleStoreManager.PROJECT_DIR, dw);
                // From here on, a failure must also remove the contribution and the OSGi bundle.
                // The finally block does that only when newBundle is non-null.
                newBundle = copyTo;

                
                //bundle is exploded. Deploy it to Tuscany                                                                    
                newBundleURL = newBundle.toURI().toURL();
                obi.setBundleURL(newBundleURL.toString());

                // The class lock spans both the URL-to-root mapping and the contribution add. No
                // other domain change in this class can run between them.
                synchronized(ProjectBundleStore.class){
                	manager.addBundleURL2ProjectRoot(obi.getBundleURL(), dw.getProjectRootPath());
                	_log.info("Deploying the application to Tuscany. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());   
                	this.deployAppToTuscany(copyTo);
                }
                

                _log.info("Committing the transaction. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                // After commit the transaction counts as finished, so the finally block skips its
                // undo path.
                txn.commit();
                _log.info("Transaction committed. Removing the project archive: '" + projectArchive.getAbsolutePath() + "' Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                // The incoming archive is deleted only after commit. A failed deploy leaves it in
                // place.
                projectArchive.delete();
                
                //delete any previous deployment files for the project from the data store.
                final File thisProjectVersionDir2 = thisProjectVersionDir; 
                // Deletes every entry in the project folder except the new version folder.
                // Example: with folders v1 and v2 under the project folder and the new copy in v2,
                // v1 is deleted along with any loose files.
                for (File previousDeploymentFiles : thisProjectVersionDir
                    .getParentFile().listFiles(new FileFilter() {
                        @Override                        
                        public boolean accept(File pathname) { 
                            return !thisProjectVersionDir2.equals(pathname);}} )){
                    BundleDeploymentHelper.deleteFile(previousDeploymentFiles);    
                }
                return true;
            }
            else {
                // Thrown inside the try, so the catch logs it and the finally block rolls back the
                // already open transaction.
                throw new Exception("Unable to find project archive " + projectArchive);
            }
        } 
        catch (Throwable ex) {
            // The exception is only logged and rethrown. All undo work happens in the finally
            // block.
            _log.log("loadProject() failed with exception. " + getThreadID() + " txid=" + (txn != null ? txn.getId() : null), ex);
            throw ex;            
        }
        finally {
            // Runs DeployTlv's catalog cleanup for the current thread on every exit, success or
            // failure.
            DeployTlv.cleanUpCatalog (Thread.currentThread());
            Bundle bnd = null;
            // The bundle is looked up before the rollback check so that the same Bundle object can
            // be uninstalled below. A successful deploy also reports its id through obi this way.
            if (newBundle != null){
                OSGiRuntime _rt = OSGiRuntime.getRuntime();
                bnd = _rt.findBundle(newBundleURL.toString());
                if (bnd!= null){
                    obi.setBundleId(bnd.getBundleId());
                }
            }
            // An unfinished transaction here means the deploy did not reach the commit. Repository
            // changes are rolled back, the contribution and OSGi bundle are removed, the new
            // version folder is deleted, and a redeploy's previous version is added again. Early
            // returns before the copy leave thisProjectVersionDir null, so no files are touched.
            if (txn != null && !txn.isFinished()) {
                _log.info("-loadProject(): Failed to deploy: " + dw.getDeploymentBundle() + " path=" + dw.getProjectRootPath() + getThreadID() + " txid=" + txn.getId());
                // Rollback first restores the repository, including a redeploy's destroyed
                // resource tree. The domain and file steps follow.
                txn.rollback();
                // Failures to remove the contribution or uninstall are logged and swallowed. The
                // version folder is still deleted and the old bundle still added again.
                if (newBundle != null){
                    try{
                        synchronized(ProjectBundleStore.class){
                            _log.info("-loadProject(): Removing the contribution: " + newBundleURL + " Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());                   
                            this.undeployAppFromTuscany(newBundleURL);
                        }
                        // Uninstall is skipped when the runtime did not find the bundle or it is
                        // already uninstalled.
                        if (bnd != null && bnd.getState() != Bundle.UNINSTALLED){
                        	bnd.uninstall();                            
                        }
                    }catch(Exception ex){
                        _log.log("Could not undeploy " + newBundleURL + " due to error.", ex);                    	
                    }
                    
                }
                if (thisProjectVersionDir != null){
                    _log.info("-loadProject(): Removing " + thisProjectVersionDir + " Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                    BundleDeploymentHelper.deleteFile(thisProjectVersionDir);
                }
                // installPreviousBundleAgain catches its own errors, so any exception in flight
                // still propagates afterwards.
                if (oldBundle != null){
                    installPreviousBundleAgain(oldBundle, dw);
                }
            }

            // Only a session created by this call is closed and its identity context cleared. A
            // session taken from the thread is left to its owner.
            if (newSession && session != null && !session.isClosed()) {
                session.close(Session.REASON_CLOSED);
            }
            if (newSession) {
                IdentityService.Provider.getInstance().clearCurrentContext();
            }
        }
    }       
    
    /**
     * Checks the session, and the right on a writable connection of the transaction, then runs the
     * shared steps. Nothing is committed here, so the caller's commit or rollback decides the
     * outcome.
     */
    @Override
    public boolean undeploy(String projectRootPath, Resource projectRoot, TransactionContext txn, boolean isRedeploy) throws Exception{
        ServerApi.verifySession(txn);
        RepositoryConnection repoConn = txn.getWritableRepositoryConnection();
        azm.verifyEffectiveRight(repoConn, 1);     
        
        return undeployInternal(repoConn, projectRootPath, projectRoot, isRedeploy);
    }

    /**
     * Deploy on a caller's connection: it opens no session or transaction and commits nothing.
     * Failures after the undeploy step are undone in the catch block, which adds a SERIOUS_ERROR
     * message and rethrows. Early false returns happen before anything is copied or contributed.
     */
    @Override 
    public boolean deploy(RepositoryConnection repoConn, DeploymentWork dw, List<Message> messages, OSGiBundleInfo obi) throws Throwable{
        // Same progress markers as the transactional deploy, plus bnd, which the catch block
        // reuses if it was already found.
        File thisProjectVersionDir = null;
        File newBundle = null;
        URL newBundleURL = null;
        Bundle bnd = null;
        File oldBundle = null;
        
        try {            
            _log.info("Processing the request to deploy bundle " + dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
            manager.createDesignerDirectories();                                    
                                    
            File projectArchive = new File(dw.getDeploymentBundle());
            if (projectArchive.exists() == true && projectArchive.isFile()){
                Map<String,String> props = dw.getProps();                                      
                Path projRootPath = new Path(props.get("CompositeProjectRoot"));
                Resource existingResource = null;
                  
                _log.info("Verifying if the project root resource already exists to deploy bundle " + dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
                // This variant runs no right check of its own before the lookup.
                existingResource = repoConn.getResource(projRootPath, (short) 1, 0);
                if (existingResource != null){
                    _log.info("Project root resource already exists to deploy bundle " + dw.getDeploymentBundle() + " to " + dw.getProjectRootPath() + getThreadID());
                    String projNameAttrValue = (String)existingResource.getAttribute("projectName");
                    if (projNameAttrValue == null){
                        _log.info("A Composite project resource already exists at project root. Bundle: " + dw.getDeploymentBundle()
                            + " project root: " + dw.getProjectRootPath()+ getThreadID());
                        
                        messages.add(new Message("ERROR", "A Studio resource already exists at project root " + projRootPath.toString()));
                        return false;
                    }
                    
                    String currentProjectName = props.get("CompositeProjectName");
                    if (!projNameAttrValue.equals(currentProjectName)){
                        _log.info("Another Composite project " + projNameAttrValue + " is already deployed at project root. Bundle: " + dw.getDeploymentBundle()
                            + " project root: " + dw.getProjectRootPath()+ getThreadID());

                        messages.add(new Message("ERROR", "Another Composite project " + projNameAttrValue + " is already deployed at " + projRootPath.toString()));
                        return false;
                    }
                    
                    Boolean isProjectRoot = (Boolean)existingResource.getAttribute("isProjectRoot");
                    if (isProjectRoot == null || isProjectRoot == false){
                        _log.info("The Composite project is already deployed at a different project root. Bundle: " + dw.getDeploymentBundle()
                            + " project root: " + dw.getProjectRootPath()+ getThreadID());
                        
                        messages.add(new Message("ERROR", "The Composite project is already deployed at a different project root. Please undeploy it."));
                        return false;
                    }
                    
                    _log.info("Undeploying the project with root: " + dw.getProjectRootPath());
                    // Same redeploy rule as the transactional variant: the manager's project
                    // records and its bundle are kept.
                    File previousBundle = new File(manager.getExternalFileAttr(existingResource));
                    // Undeploys through the caller's connection directly, without session or right
                    // checks.
                    undeploy(repoConn, dw.getProjectRootPath(), existingResource, true);
                    oldBundle = previousBundle;
                    _log.info("Finished undeploying the project with root: " + dw.getProjectRootPath());
                }
                
                _log.info("Performing bundle validation. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                BundleValidator bundleValidator = new BundleValidator(projectArchive, messages);
                if (!bundleValidator.validate()){
                    _log.info("Bundle validation failed. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                    // A redeploy throws, so that the caller rolls back the previous version's
                    // removal, and the catch adds its contribution again.
                    if (oldBundle != null)
                        throw new Exception(messages.get(messages.size() - 1).getMsgText());
                    // Without a previous version nothing has changed on disk or in the domain yet,
                    // so a plain false is enough.
                    return false;
                }                
                _log.info("Creating the resource tree for the project root path. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                StringBuilder resourceName = new StringBuilder();
                for(String path : projRootPath.getParts() ){
                    resourceName.append("/").append(path);                    
                    Path resourcePath = new Path(resourceName.toString());
                    if (!ResourceApi.resourceExists(repoConn, resourcePath, (short) 1)){
                        // Same level-by-level creation as the transactional deploy, but
                        // createResource takes the connection instead of a transaction.
                        existingResource = CreateResourceApi.createResource(repoConn, resourcePath.getParentPath(), (short) 1, (short) -10, resourcePath.getName(), "Annotation...", true);
                        if (existingResource == null){
                            _log.info("Project root resource '" + resourcePath + "' could not be created in the server. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                            messages.add(new Message("ERROR", "Project root resource '" + resourcePath + "' could not be created in the server"));
                            return false;
                        }
                        existingResource.setAttribute("projectName", props.get("CompositeProjectName"));
                        existingResource.setAttribute("projectType", props.get("CompositeProjectType"));
                        existingResource.setAttribute("bundleCategory", props.get("Bundle-Category"));            		
                    }
                }
                
                // The version folder layout is the same as in the transactional deploy. The catch
                // block deletes this version folder on failure.
                File copyTo = BundleDeploymentHelper.copyBundle(projectArchive, BundleStoreManager.PROJECT_DIR, dw);
                thisProjectVersionDir = copyTo.getParentFile();
                assert(thisProjectVersionDir.isDirectory());
                _log.info("Exploding the archive to '" + copyTo.getAbsolutePath() + "' Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                BundleDeploymentHelper.explodeArchive(copyTo);
                manager.setExternalFileAttr(existingResource, copyTo);
                existingResource.setAttribute("deploymentID", dw.getDeploymentID());
                existingResource.setAttribute("isProjectRoot", true);
                
                _log.info("Creating resources for deploying. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                createResources(existingResource, copyTo.getParentFile(), repoConn, messages, props);
                    
                _log.info("Loading the catalog for deploying. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                BundleDeploymentHelper.loadCatalog(BundleStoreManager.PROJECT_DIR, dw);
                newBundle = copyTo;

                //bundle is exploded. Deploy it to Tuscany                                                                    
                newBundleURL = newBundle.toURI().toURL();
                obi.setBundleURL(newBundleURL.toString());

                synchronized(ProjectBundleStore.class){
                	manager.addBundleURL2ProjectRoot(obi.getBundleURL(), dw.getProjectRootPath());
                	_log.info("Deploying the application to Tuscany. Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());   
                	this.deployAppToTuscany(copyTo);
                }

                // The archive is deleted once the contribution is added. This variant waits for no
                // commit.
                projectArchive.delete();
                
                //delete any previous deployment files for the project from the data store.
                final File thisProjectVersionDir2 = thisProjectVersionDir; 
                // Same removal of older version folders as the transactional deploy.
                for (File previousDeploymentFiles : thisProjectVersionDir
                    .getParentFile().listFiles(new FileFilter() {
                        @Override                        
                        public boolean accept(File pathname) { 
                            return !thisProjectVersionDir2.equals(pathname);}} )){
                    BundleDeploymentHelper.deleteFile(previousDeploymentFiles);    
                }

                // Here the bundle id is looked up only on success. The catch block repeats the
                // lookup when bnd is still null.
                OSGiRuntime _rt = OSGiRuntime.getRuntime();
                bnd = _rt.findBundle(newBundleURL.toString());
                if (bnd != null){
                    obi.setBundleId(bnd.getBundleId());
                }
                return true;
            }
            else {
                throw new Exception("Unable to find project archive " + projectArchive);
            }
        } 
        catch (Throwable ex) {
            _log.log("loadProject() failed with exception. " + getThreadID(), ex);
            // The exception text is added to the messages for the caller, and the exception is
            // also rethrown.
            messages.add(new Message("SERIOUS_ERROR", Logger.toString(ex)));
            // newBundle is set only after the catalog load. Failures before that skip contribution
            // removal and uninstall.
            if (newBundle != null){
                try{
                    if (bnd == null){
                        bnd = OSGiRuntime.getRuntime().findBundle(newBundleURL.toString());
                    }
                    synchronized(ProjectBundleStore.class){
                        _log.info("-loadProject(): Removing the contribution: " + newBundleURL + " Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());                   
                        this.undeployAppFromTuscany(newBundleURL);
                    }
                    if (bnd != null && bnd.getState() != Bundle.UNINSTALLED){
                    	bnd.uninstall();                            
                    }
                }catch(Exception e){
                    _log.log("Could not undeploy " + newBundleURL + " due to error.", e);                    	
                }
            }
            // Set once the copy exists. Deleting it removes the new version and its unpacked
            // files.
            if (thisProjectVersionDir != null){
                _log.info("-loadProject(): Removing " + thisProjectVersionDir + " Bundle: " + dw.getDeploymentBundle() + " project root: " + dw.getProjectRootPath() + getThreadID());
                BundleDeploymentHelper.deleteFile(thisProjectVersionDir);
            }
            // Only a redeploy sets oldBundle, and only after its undeploy returned.
            if (oldBundle != null){
                installPreviousBundleAgain(oldBundle, dw);
            }
            // Rethrown after cleanup so the caller can roll back its connection's changes,
            // including a redeploy's destroyed resources.
            throw ex;            
        }
        finally {
            // Catalog cleanup for this thread runs on every exit, as in the transactional deploy.
            DeployTlv.cleanUpCatalog (Thread.currentThread());
        }
    }

    /**
     * Installs a redeploy's previous bundle again, and logs a failure.
     */
    private void installPreviousBundleAgain(File oldBundle, DeploymentWork dw){
        // Called only from undo paths. Errors are logged, not thrown, so they neither replace an
        // exception in flight nor stop the remaining cleanup.
        try{
            // Takes the class lock like every other domain change in this class.
            synchronized(ProjectBundleStore.class){
                _log.info("-loadProject(): Adding the previous contribution again: " + oldBundle + " project root: " + dw.getProjectRootPath() + getThreadID());
                this.deployAppToTuscany(oldBundle);
            }
        }catch(Exception ex){
            _log.log("Could not deploy " + oldBundle + " again due to error.", ex);
        }
    }

    /**
     * Connection-based undeploy: no session or right check, straight to the shared steps.
     */
    @Override
    public boolean undeploy(RepositoryConnection repoConn, String projectRootPath, Resource projectRoot, boolean isRedeploy) throws Exception{
        return undeployInternal(repoConn, projectRootPath, projectRoot, isRedeploy);
    }
    
    /**
     * Shared undeploy steps, in this order: destroy the resource tree, remove the contribution,
     * and, unless redeploying, delete the project folder that holds every version.
     */
    private boolean undeployInternal(RepositoryConnection repoConn, String projectRootPath, Resource projectRoot, boolean isRedeploy) throws Exception{
        // The bundle path stored at deploy time drives both the contribution key and the folders
        // to delete. Example: a stored path P/v2/app.jar yields that file's URL as the key and P
        // as the project folder.
        String bundleName = manager.getExternalFileAttr(projectRoot);
        _log.info("Removing resources for undeploying project. project root: " + projectRootPath + " bundle: " + bundleName);
        // Destroys the project root and everything under it first. When called during a deploy,
        // this happens inside that deploy's transaction or connection work, so its rollback
        // restores it.
        ResourceApi.destroyResource(repoConn, projectRoot.getPath(), projectRoot.getType(), true);
        _log.info("Finished removing resources for undeploying project. project root: " + projectRootPath + " bundle: " + bundleName);
        File bundle = new File(bundleName);
        synchronized(ProjectBundleStore.class){
            _log.info("Removing contribution for undeploying project. project root: " + projectRootPath);            
            // The URL is built from the stored path the same way deploy built it, so it matches
            // the key the contribution was added under.
            _domain.removeContribution(bundle.toURI().toURL());
        }
        // The bundle sits in a version folder under the project folder. Going up two levels
        // removes all versions of the project, not only the current one. A redeploy keeps them:
        // it removes the older versions itself once the new one is in place.
        File projDir = bundle.getParentFile().getParentFile();
        if (isRedeploy == false){
            _log.info("Removing project directory: " + projDir.getAbsolutePath() + " project root path: " + projectRootPath + " bundle: " + bundleName);
            BundleDeploymentHelper.deleteFile(projDir);
        }
        
        // Manager records and status files are kept on a redeploy, because the same project is
        // deployed again right after.
        if (isRedeploy == false){
            // A null result means there are no records, so no status file is deleted.
            List<SoaProject> project = manager.removeResources(projectRootPath);
            //remove the status file from server
            if (project != null){
                // The loop holds the list's lock while it iterates, so other code that locks the
                // same list cannot change it mid-loop.
                synchronized(project){
                    for (SoaProject sr : project){
                        // Each recorded deployment id names one status file to delete.
                        manager.deleteStatusFile(sr.getDeploymentID());
                    }
                }
            }
        }
        // Always true. Failures surface as exceptions.
        return true;
    }

    /**
     * Bundle events are ignored by this store.
     */
    @Override
    public void bundleChanged(BundleEvent event) {
    } 
    
}
