/*
 * Records OSGi framework errors against the deployment that caused them. Events other than ERROR,
 * and events with no bundle, are ignored. Otherwise the bundle's location is mapped to a project
 * root, the newest entry in that project's status list is marked as failed and given a message,
 * and its status report file is rewritten.
 */
package com.telrator.server.soa.deployment;

import com.telrator.common.logging.Logger;
import com.telrator.common.soa.deployment.DeploymentConstants;
import com.telrator.server.soa.deployment.store.BundleStoreManager;

import java.io.File;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

public class CisFrameworkListenerImpl implements FrameworkListener, DeploymentConstants
{
	private final static Logger _log = Logger.getLogger (CisFrameworkListenerImpl.class);

	@Override
	public void frameworkEvent (FrameworkEvent frameworkEvent)
	{
		if (frameworkEvent.getType () != FrameworkEvent.ERROR)
			return;

		Throwable t = frameworkEvent.getThrowable();
		if (frameworkEvent.getBundle () != null)
		{
			Bundle bnd = frameworkEvent.getBundle();
			String projectRootPath = BundleStoreManager.getInstance().getProjectRootByBundleURL(bnd.getLocation());
			if (projectRootPath == null)
				_log.log("Cannot find root path for bundle id=" + bnd.getBundleId());
			else
			{

				List<SoaProject> projectStatus = BundleStoreManager.getInstance().getProjectStatusList(projectRootPath, false);
				assert projectStatus != null : "Project status list not found";
				// Locking the status list serializes this update with other code that locks the
				// same list; the last element is taken as the current deployment.
				synchronized (projectStatus)
				{
					SoaProject current = projectStatus.get(projectStatus.size()-1);
					String msg = "OSGi error for bundle id=" + bnd.getBundleId () +
							"\nProjectRoot=" + projectRootPath +
							"\nBundle Symbolic Name=" + bnd.getSymbolicName ();
					// When a throwable is present it is kept in the message; otherwise the message
					// carries a plain ERROR level.
					if (t != null)
						current.addMessage(new Message(t, msg));
					else
						current.addMessage(new Message("ERROR", msg));
					current.setStatus("failure");
					File statusFile = BundleStoreManager.getInstance().getStatusReportFile(current.getDeploymentID());
					try
					{
						BundleStoreManager.getInstance().saveStatusFile(current, statusFile);
					}
					catch (Exception ex)
					{
						_log.log("Could not update status file: " + statusFile.getAbsolutePath());
					}
				}
			}
		}
	}
}
