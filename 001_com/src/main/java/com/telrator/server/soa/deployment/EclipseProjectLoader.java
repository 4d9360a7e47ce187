/*
 * updateProject is the entry point for a new deployment. It takes a fresh ID, builds a
 * DeploymentWork (which reads the manifest on the calling thread) and queues a Deployer on the
 * DeployWorker pool. It returns the ID at once, or null if building or queuing failed. Each
 * Deployer hands its work to the shared BundleStoreManager and only logs what is thrown, so
 * deployment failures never reach the caller. start only sets up the OSGi runtime, and stop only
 * shuts the pool down.
 */
package com.telrator.server.soa.deployment;

import com.telrator.common.logging.Logger;
import com.telrator.common.security.UserInfo;
import com.telrator.common.soa.deployment.DeploymentConstants;
import com.telrator.common.thread.ThreadPool;
import com.telrator.server.soa.deployment.store.BundleStoreManager;
import com.telrator.server.soa.runtime.core.CisSCADomain;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;

import org.apache.tuscany.sca.osgi.runtime.OSGiRuntime;
import org.osgi.framework.Bundle;

/**
 * Submits project deployments to a worker pool, passes undeploy and
 * lookup requests on to the bundle store, and installs the system
 * bundles into the OSGi runtime on start.
 */
public final class EclipseProjectLoader implements DeploymentConstants {

	private static final Logger _log = Logger.getLogger(EclipseProjectLoader.class);

	private static final ThreadPool _workerPool = new ThreadPool("DeployWorker", 3, 1);
	
	private static BundleStoreManager bsm = BundleStoreManager.getInstance();
	
	public static void submitDeployment(DeploymentWork dw) throws InterruptedException {
		_workerPool.runJob(new Deployer(dw));
	}
	
    private static final class Deployer implements Runnable {
        private DeploymentWork _dw;

        private Deployer(DeploymentWork dw) {
            _dw = dw;
        }

        @Override
        public void run() {
            // Start it.
            try {
            	bsm.deployProject(_dw, true);
            } catch (Throwable e) {
                _log.log(e);
            }
        }
    }
    
	public static void start(CisSCADomain domain) {
		// Failures during OSGi setup are logged and swallowed, so startup continues without the
		// extra bundles.
		try {
			setUpFelixOSGi();
		} catch(Exception ex) {
			_log.log(ex);
		}
	}

	public static void stop()  {
		_workerPool.shutdown();
	}

	public static String updateProject(URI archiveFile, UserInfo authenticatedUser) {
		
		String deploymentID = BundleDeploymentHelper.getDeploymentID();

		try {
			submitDeployment(new DeploymentWork(deploymentID, archiveFile, authenticatedUser));
		} catch (Throwable ex) {
			_log.log(ex);
			return null;
		}
		return deploymentID;
	}
	
	public static String undeployProject(String projectRootPath, UserInfo ui, boolean isRedeploy) throws Exception {
		return bsm.undeployProject(projectRootPath, ui, isRedeploy);
	}
	
	public static String[] getProject(String projectRootPath, UserInfo ui) throws Exception {
		return bsm.getProject(projectRootPath, ui);
	}

	private static void setUpFelixOSGi() throws Exception {
		// The framework listener is registered before any bundle is installed. A jar missing from
		// SYSTEM_BUNDLE_DIR is skipped with an info log, and each installed bundle is started at
		// once; an exception from either step stops the remaining installs.
		OSGiRuntime _rt = OSGiRuntime.getRuntime();
		_rt.getBundleContext().addFrameworkListener(new CisFrameworkListenerImpl());

		String[] bundlesToInstall = {"org.apache.felix.configadmin-1.0.4.jar", "org.osgi.compendium-1.0.1.jar"};
		for (String bundleName : bundlesToInstall) {
			File jarFile = new File(SYSTEM_BUNDLE_DIR, bundleName);
			if (!jarFile.exists()) {
				_log.info("Could not install " + bundleName);
				continue;
			}
			Bundle b = _rt.installBundle(jarFile.toURI().toString(), new FileInputStream(jarFile));
			b.start();
		}
	}

}
