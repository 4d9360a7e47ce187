/*
 * Resolves URIs met during a transform by first treating the href as a repository path. When a
 * resource is found, its url attribute is used, or, for a resource under a local file source, a
 * file URL built from that source's root and the resource's own path. The chosen URL then goes
 * through Saxon's standard resolution. A read-only repository connection is opened per call and
 * closed in the finally block. Any exception along the way is logged, and the plain href is
 * resolved instead.
 */
package com.telrator.server.xslt;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;

import java.io.File;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.trans.XPathException;

/**
 * 
 * CisResourceResolver extends StandardURIResolver to resolve file/url source.
 *
 */
public class CisResourceResolver extends StandardURIResolver {

    /**
     * Get logger
     */
    protected static final Logger logger = Logger.getLogger(CisResourceResolver.class);

    /**
     * True when the platform file separator is a backslash.
     */
    protected static final boolean WINDOWS = File.separatorChar == '\\';

    /**
     * Creates a new instance of CisResourceResolver
     */
    public CisResourceResolver(Configuration config) {
        super(config);
    }

    @Override
    public Source resolve(String href, String base) throws XPathException {

        RepositoryManager rm = RepositoryManager.Provider.getInstance();
        RepositoryConnection repoConn = rm.getReadOnlyConnection();
        try {
            Path uriPath = new Path(href);
            // A null result means the href is not a repository path, and control falls through to
            // resolving the href as given.
            Resource resource = repoConn.getResource(uriPath, (short) 4);
            if (resource != null) {
                String urlStrResource = (String) resource.getAttribute("url");
                Resource parent = resource;
                // Walk up to the enclosing xml file data source.
                do {
                    // The do-while skips the resource itself, so the search starts at its parent.
                    // A null parent ends the walk; the XPathException thrown next is caught below
                    // and logged, and the plain href is used.
                    parent = parent.getParent();
                } while (parent != null && parent.getSubType() != -3906);
                if (parent == null) {
                    throw new XPathException("There is no xml file data source.");
                }
                Boolean local = (Boolean) parent.getAttribute("local");
                // When local is false, the url attribute read above is passed on unchanged.
                if (local) {
                    File rootFile = null;
                    String root = (String) parent.getAttribute("root");
                    if (root != null && !root.trim().equals("")) {
                        rootFile = new File(root);
                    }
                    String path = (String) resource.getAttribute("path");
                    if (!WINDOWS && path != null && path.indexOf("\\") != -1) {
                        path = path.replaceAll("\\\\", "/");
                    }
                    File childFile = null;
                    // With root /data and path sub/a.xml this gives /data/sub/a.xml. With no root
                    // the path stands alone, and with no path the root itself is used.
                    if (rootFile == null) {
                        childFile = new File(path);
                    } else if (path == null) {
                        childFile = rootFile;
                    } else {
                        childFile = new File(rootFile, path);
                    }
                    urlStrResource = childFile.toURL().toString();
                }

                return super.resolve(urlStrResource, base);
            }
        }
        catch(Exception e) {
            logger.log(e);
        }
        finally {
            if (repoConn != null && !repoConn.isClosed()) {
                repoConn.close(true);
            }
        }
        return super.resolve(href, base);
    }
}
