/*
 * Serves the "cis" URL scheme so that repository definition sets can be read through java.net.URL.
 * newURL normalises a URI or string into a cis URL and attaches a new ServiceRegistry as its
 * handler. Opening that URL goes through openConnection, which returns a CisURLConnection. Its
 * connect does nothing, and the repository is only read when getInputStream is called. That call
 * returns the text of the definition set's first source, encoded as UTF-8.
 */
package com.telrator.server.soa.model.assembly;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.apache.tuscany.sca.assembly.Component;
import org.apache.tuscany.sca.assembly.Service;

public class ServiceRegistry extends URLStreamHandler {

    protected Logger logger = Logger.getLogger(ServiceRegistry.class);

    public static class CisURLConnection extends URLConnection {
        public CisURLConnection(URL u) {
            super(u);
        }

        public void connect() throws IOException {
        }

        public InputStream getInputStream() throws IOException {
            // The URL's file part is the repository path; for a URL built by newURL("defs/a") it
            // is "/defs/a".
            Path P = new Path(url.getFile());
            RepositoryManager.Provider.getInstance().getRepository();
            RepositoryConnection conn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
            DefinitionSet ds;
            
            // The resource must exist and have at least one source; only the first source's text
            // is returned and any others are ignored.
            if ((ds = (DefinitionSet)conn.getResource(P, (short) 10)) != null && ds.getDefinitionSetSources().size()!=0) {
                InputStream io = new ByteArrayInputStream(ds.getDefinitionSetSources().get(0).getSourceText().getBytes("UTF-8"));
                // The returned stream holds an in-memory copy of the bytes, so the connection can
                // be closed before the caller reads it.
                conn.close(false);
                return io;
            }
            // A missing definition set and one with no sources both end here, and both close the
            // connection before throwing.
            conn.close(false);
            throw new IOException("Definition set resource "+url.getFile()+" not found");
        }
    }

    /**
     * URL.openConnection reaches this method because newURL passes this handler to the URL
     * constructor, and each call builds a new connection object.
     */
    protected URLConnection openConnection(URL u) throws IOException {
        return new CisURLConnection(u);
    }

    public Pair<Component, Service> getCompositeContribution(Path path) {
        return null;
    }

    /**
     * Helper method to create a URL for a resource path
     */
    public static URL newURL(URI uri) throws MalformedURLException {
        StringBuffer    path=new StringBuffer();
        // A null scheme is accepted, as is any scheme beginning with "cis". Only the path is kept,
        // so host, query and fragment are dropped; "cis:/defs/a" becomes "cis:/defs/a" and then
        // "/defs/a" in the string overload.
        if (uri.getScheme()!=null && !uri.getScheme().startsWith("cis"))
            throw new MalformedURLException("Invalid cis scheme " + uri.getScheme());

        path.append("cis:");
        path.append(uri.getPath());

        return newURL(path.toString());
    }

    /**
     * Strips an optional "cis:" prefix and forces a leading slash, so "defs/a" and "cis:defs/a"
     * both give the file "/defs/a". A null path is rejected.
     */
    public static URL newURL(String path) throws MalformedURLException {
        if (path==null)
            throw new MalformedURLException("Invalid resource path");
        if (path.startsWith("cis:")) {
            path=path.substring("cis:".length());
        }
        if (!path.startsWith("/"))
            path="/"+path;
        // Supplying the handler explicitly means the "cis" protocol does not need to be registered
        // with the JVM; there is no host and the port is -1.
        return new URL("cis",null,-1,path, new ServiceRegistry());
    }
}
