/*
 * Checks a project archive before deployment by reading Bundle-SymbolicName and Bundle-Version
 * from its manifest, and rejects it when a bundle with the same pair is already present in the
 * OSGi framework. A failure is reported both as a false result and as an ERROR entry appended to
 * the caller's message list, which the validator writes to but does not create.
 */
package com.telrator.server.soa.deployment;

import com.telrator.common.logging.Logger;

import java.io.File;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.tuscany.sca.osgi.runtime.OSGiRuntime;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class BundleValidator
{
	private final static Logger _log = Logger.getLogger( BundleValidator.class );
	
	File projectArchive = null;
	List<Message> messages = null;

	public BundleValidator(File projectArchive, List<Message> messages) {
		this.projectArchive = projectArchive;
		this.messages = messages;
	}

	/**
	 * The result is that of the symbolic-name and version check alone.
	 */
	public boolean validate(){
		boolean status = true;
		status = status && validateSymbolicNameAndVersion();
		return status;
	}


	private boolean validateSymbolicNameAndVersion(){
		Manifest manifest = null;
		try {
			manifest = BundleDeploymentHelper.getManifest(projectArchive);
		}catch (Exception ex){
			_log.info("Bundle validation for unique symbolic name and version failed: Unable to get the manifest." + ex.getMessage());
		}

		if(manifest != null){
			Attributes attributes = manifest.getMainAttributes();
			String version = attributes.getValue(Constants.BUNDLE_VERSION);
			String symbolicName = attributes.getValue(Constants.BUNDLE_SYMBOLICNAME);

			try{
				OSGiRuntime _rt = OSGiRuntime.getRuntime();
				BundleContext ctx = _rt.getBundleContext();
				//get installed bundles
				Bundle[] bList = ctx.getBundles();
				for (Bundle bundle : bList)
				{
					// Uninstalled bundles are ignored; a clash needs both the symbolic name and
					// the Bundle-Version header to be equal as strings, so 1.0 and 1.0.0 do not
					// clash.
					if (bundle.getState() != Bundle.UNINSTALLED)
					{
						String bundleSymbolicName = bundle.getSymbolicName();
						if (bundleSymbolicName != null && bundleSymbolicName.equals(symbolicName))
						{
							String bundleVersion = (String)bundle.getHeaders().get(Constants.BUNDLE_VERSION);
							
							if (bundleVersion != null && bundleVersion.equals(version))
							{
								_log.info("Bundle validation failed. Bundle " + symbolicName + " version " + version + " already exists.");
								messages.add(new Message( "ERROR", "Bundle " + symbolicName + " version " + version + " already exists."));
								return false;
							}
						}
					}
				}
				return true;
			}catch (Exception ex){
				_log.info("Bundle validation for unique symbolic name and version failed:"+ex.getMessage());
			}
		}
		// Reached when the manifest is missing or unreadable or when the framework lookup threw,
		// so each of these cases is reported with the same message.
		messages.add(new Message( "ERROR", "Bundle Symbolic name and version information not available."));
		return false;
	}
}
