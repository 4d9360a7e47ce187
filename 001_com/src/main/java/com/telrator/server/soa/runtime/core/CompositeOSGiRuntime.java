package com.telrator.server.soa.runtime.core;

import org.apache.tuscany.sca.osgi.runtime.OSGiRuntime;
import org.osgi.framework.BundleContext;

/**
 * The server's one OSGi runtime, in which the bundle stores install their bundles: it runs on the
 * OSGi framework that Tuscany finds on the class path, and finds and installs bundles there.
 */
public class CompositeOSGiRuntime extends OSGiRuntime {

    private static CompositeOSGiRuntime instance;

    private final OSGiRuntime runtime;

    private CompositeOSGiRuntime(OSGiRuntime runtime) {
        this.runtime = runtime;
    }

    /** The runtime, started on first use. */
    public static synchronized OSGiRuntime getInstance() throws Exception {
        if (instance == null) {
            CompositeOSGiRuntime created = new CompositeOSGiRuntime(OSGiRuntime.getRuntime());
            // the base class installs and finds bundles through the framework's context
            created.initialize();
            instance = created;
        }
        return instance;
    }

    /** The framework is started by the runtime this one runs on. */
    @Override
    protected BundleContext startRuntime(boolean tuscanyRunningInOSGiContainer) {
        return runtime.getBundleContext();
    }

    @Override
    public BundleContext getBundleContext() {
        return runtime.getBundleContext();
    }

    @Override
    public boolean supportsBundleFragments() {
        return runtime.supportsBundleFragments();
    }

    @Override
    public void shutdown() throws Exception {
        synchronized (CompositeOSGiRuntime.class) {
            instance = null;
        }
        runtime.shutdown();
    }
}
