/*
 * Finds classpath resources by name through a class loader held only by weak reference, so the
 * discoverer does not keep that loader alive. Lookups run inside doPrivileged, so they are checked
 * against this code's own permissions rather than its callers'.
 */
package com.telrator.server.ws.policy;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ClassLoaderServiceDiscoverer {
    private WeakReference<ClassLoader> classLoaderReference;


    /**
     * Captures the thread's context loader at construction, not at lookup time.
     */
    public ClassLoaderServiceDiscoverer() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        classLoaderReference = new WeakReference<ClassLoader>(classLoader);
    }
    /**
     * A null loader falls back to the current thread's context loader.
     */
    public ClassLoaderServiceDiscoverer(ClassLoader classLoader) {
        if (classLoader == null) {
            classLoader = Thread.currentThread().getContextClassLoader();
        }
        classLoaderReference = new WeakReference<ClassLoader>(classLoader);
    }
    
      /**
       * With firstOnly, the result holds at most the first URL the loader finds; otherwise it
       * holds every match in the loader's order. When nothing is found, the result is an empty
       * list.
       */
      public List<URL> getResources(final String name, final boolean firstOnly) throws IOException {
        try{
             // run declares only IOException, so the cause of any PrivilegedActionException is one
             // and the cast in the catch holds.
             return AccessController.doPrivileged(
                new PrivilegedExceptionAction<List<URL>>() {
                    public List<URL> run() throws IOException{
                        if (firstOnly) {
                            URL url =  classLoaderReference.get().getResource(name);
                            if (url != null) {
                                return Arrays.asList(new URL[] {url});
                            } else {
                                return Collections.emptyList();
                            }
                        } else {
                            return Collections.list(classLoaderReference.get().getResources(name));
                        }
                    };
                  }
                );
        }catch (PrivilegedActionException e) { throw (IOException) e.getException(); }
        
    }
    
     
    
    
}
