/*
 * Describes one project deployment: the bundle archive's URI, the authenticated user, the bundle
 * manifest and a property map derived from that manifest. Both constructors end in init, which
 * requires the archive to be an existing regular file. init then copies the project root, name,
 * category, type, version, resource options and an optional catalog file out of the manifest. For
 * security bundles the root and name come from the bundle symbolic name instead. The deployment ID
 * is either given up front or drawn lazily from BundleDeploymentHelper on first request.
 */
package com.telrator.server.soa.deployment;

import com.telrator.common.logging.Logger;
import com.telrator.common.security.UserInfo;
import com.telrator.common.soa.deployment.DeploymentConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

public final class DeploymentWork implements DeploymentConstants {
	private static final String TMPDIR = System.getProperty("java.io.tmpdir");
	
	private static final Logger _log = Logger.getLogger(DeploymentWork.class);

	private String _deploymentID;
    private final URI _deploymentBundle;
    private final Map<String, String> _props = new HashMap<String, String>();
    private UserInfo _authUser;
    private Manifest _mf;
   
    /**
     * For an archive already on disk; init throws a RuntimeException if it is missing or is not a
     * regular file.
     */
    public DeploymentWork(String deploymentID, URI deploymentBundle, UserInfo authenticatedUser) throws IOException {
        assert deploymentID != null && deploymentBundle != null;
        _deploymentID = deploymentID;
        _deploymentBundle = deploymentBundle;
        assert authenticatedUser != null : "User can't be null.";
		_authUser = authenticatedUser;
        init();
    }

    // writes the bundle from the stream into the temp directory.
    public DeploymentWork(String filename, InputStream is) throws IOException {
    	assert is != null;
    	// The name is resolved against the temp directory and rejected if its canonical path
    	// leaves it, as with "../x.jar", before anything is written; an existing file with the
    	// same name is overwritten.
    	File bundle = new File(TMPDIR, filename);
    	if (!isInsideDirectory(new File(TMPDIR), bundle)) {
    		throw new IOException("Invalid bundle file name: " + filename);
    	}
    	// This path sets no deployment ID or user, so getDeploymentID generates the ID on its
    	// first call and getUser returns null.
    	_deploymentBundle = bundle.toURI();
    	FileOutputStream fos = null;
    	try {
    		fos = new FileOutputStream(bundle);
    		// Copies one byte per read until end of stream; the input stream is left open for the
    		// caller to close.
    		for (int c = is.read(); c != -1; c = is.read()) {
    			fos.write(c);
    		}
    	} finally {
    		if (fos != null) {
    			fos.flush();
    			fos.close();
    		}
    	}
    	init();
    }
    
    private void init() throws IOException {
  	   	File projectArchieve = new File(_deploymentBundle);
        if (!projectArchieve.exists() || !projectArchieve.isFile()) {
            throw new RuntimeException("Unable to find project archive " + projectArchieve);
        }
        Manifest manifest = BundleDeploymentHelper.getManifest(projectArchieve);
        _mf = manifest;
        // Without a manifest the property map stays empty, so getProjectRootPath and
        // getProjectName return null.
        if (_mf != null) {
        	// For security bundles we use the bundle symbolic name as the root path
        	// and stripping the parameters.
        	if ("security".equalsIgnoreCase(manifest.getMainAttributes().getValue("Bundle-Category"))) {
        		// For example, "com.x.sec;singleton:=true" gives the name "com.x.sec" and the root
        		// "/security/com.x.sec".
        		String bundleName = stripParms(manifest.getMainAttributes().getValue("Bundle-SymbolicName"));
        		_props.put("CompositeProjectRoot", securityBundlePath(bundleName));
            	_props.put("CompositeProjectName", bundleName);
        	} else {
        		_props.put("CompositeProjectRoot", manifest.getMainAttributes().getValue("CompositeProjectRoot"));
            	_props.put("CompositeProjectName", manifest.getMainAttributes().getValue("CompositeProjectName"));
        	}
        	_props.put("Bundle-Category", manifest.getMainAttributes().getValue("Bundle-Category"));
        	_props.put("CompositeProjectType", manifest.getMainAttributes().getValue("CompositeProjectType"));
        	_props.put("CompositeProjectVersion", manifest.getMainAttributes().getValue("CompositeProjectVersion"));
        	_props.put("CompositeResourceOptions", manifest.getMainAttributes().getValue("CompositeResourceOptions"));
           }else {
        	  _log.info("Manifest file not found in: " + _deploymentBundle);
           }
         // The catalog file is recorded only when the attribute is present and non-empty.
         if (manifest != null && manifest.getMainAttributes() != null &&  manifest.getMainAttributes().getValue("CompositeCatalogFile")!=null &&
        		 !manifest.getMainAttributes().getValue("CompositeCatalogFile").equals("")) 
        	  _props.put("CompositeCatalogFile", manifest.getMainAttributes().getValue("CompositeCatalogFile"));  		 
    }
    
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
    	// Canonical paths resolve "..", "." and symbolic links; the trailing separator keeps a
    	// sibling such as "/tmpx" from passing as inside "/tmp".
    	String dirPath = dir.getCanonicalPath();
    	if (!dirPath.endsWith(File.separator)) {
    		dirPath = dirPath + File.separator;
    	}
    	return file.getCanonicalPath().startsWith(dirPath);
    }

    private String stripParms(String s) {
    	int parmStart = s.indexOf(";");
    	// A semicolon at index 0 does not count as a parameter start, so such a name is returned
    	// whole.
    	if (parmStart > 0) {
    		return s.substring(0, parmStart);
    	}
    	return s;
    }
   
    public Manifest getManifest() {
	   return _mf;
    }
    
    /**
     * Synchronized so that concurrent first calls generate and keep a single ID.
     */
    public synchronized String getDeploymentID() {
        String s;
        if (_deploymentID != null) {
           s = _deploymentID;
        } else {
            _deploymentID = s = BundleDeploymentHelper.getDeploymentID();
        }
        return s;
    }

    public URI getDeploymentBundle() {
        return _deploymentBundle;
    }

    public Map<String, String> getProps() {
        // Returns the live map, so changes made by callers are seen by this object.
        return _props;
    }

    public String getProjectRootPath() { return _props.get("CompositeProjectRoot"); }
    public String getProjectName() { return _props.get("CompositeProjectName"); }
    public UserInfo getUser() { return _authUser; }

    public static String securityBundlePath(String bundleName) {
    	return "/security/" + bundleName;
    }
}
