package com.telrator.server.soa.deployment;

import com.telrator.server.module.SOAModule;
import com.telrator.server.soa.deployment.store.BundleStoreManager;
import com.telrator.server.soa.runtime.core.CisSCADomain;
import com.telrator.server.soa.runtime.core.CisServiceDeployer;

import org.apache.tuscany.sca.host.embedded.SCADomain;

public class SOAContainerService {

    private static SOAModule module;

    /** shared SCA Runtime and Domain objects for deployed bundles. */
    private static CisSCADomain soaEngine;

    /** shared SCA Deployer reference */
    private static CisServiceDeployer soaDeployer;

    public static void init(final SOAModule mod) {
        module = mod;
    }

    /**
     * Order matters: the bundle store manager exists before the SCA domain is created, the Eclipse
     * loader is given that domain, and stored bundles are deployed only after the domain exists.
     */
    public static void start() {
        // init BSM
        BundleStoreManager.getInstance();
        // instantiate the SCA Runtime
        soaEngine = (CisSCADomain) SCADomain.newInstance("CIS");
        // start the Eclipse project loader integration
        EclipseProjectLoader.start(soaEngine);
        // deploy and start any bundles from the BSM
        BundleStoreManager.getInstance().init();
    }

    /**
     * Can run before start(): a null domain is skipped, but the Eclipse loader is stopped in every
     * case.
     */
    public static void stop() {
        if (soaEngine != null) {
            soaEngine.close();
        }
        EclipseProjectLoader.stop();
    }

    public static SOAModule getModule() {
        return module;
    }

    /**
     * Null until start() has run.
     */
    public static SCADomain getSCADomain() {
        return soaEngine;
    }
}
