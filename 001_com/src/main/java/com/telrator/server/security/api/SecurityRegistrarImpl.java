/*
 * Lets bundles register JAAS LoginModule classes by passing the bundle from their context to
 * SecurityApi. A registration failure is printed and swallowed instead of thrown to the caller.
 */
package com.telrator.server.security.api;

import com.telrator.common.logging.Logger;
import com.telrator.common.security.api.SecurityRegistrar;

import java.util.Properties;

import javax.security.auth.spi.LoginModule;

import org.osgi.framework.BundleContext;

/**
 * Implementation of a services bean that facilitates loading supported classes
 * into a running container.
 */
public
class SecurityRegistrarImpl
implements
    SecurityRegistrar
{
    static final Logger _log = Logger.getLogger(SecurityRegistrarImpl.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public
    void registerLoginModule( BundleContext ctx, Class<? extends LoginModule> clazz, Properties defaultProperties ) {
        try {
            // A failure is caught here, so the calling bundle is not stopped by it.
            SecurityApi.registerLoginModule( ctx.getBundle(), clazz, defaultProperties );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public
    void registerLoginModule( BundleContext ctx, Class<? extends LoginModule> clazz ) {
        // The two-argument form passes null for the default properties.
        registerLoginModule( ctx, clazz, null );
    }
}
