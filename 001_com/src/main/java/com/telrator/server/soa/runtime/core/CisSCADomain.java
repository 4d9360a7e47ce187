package com.telrator.server.soa.runtime.core;

import com.telrator.common.logging.Logger;
import com.telrator.server.soa.deployment.BundleImportResolverServlet;
import com.telrator.server.soa.deployment.DeployTlv;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

import org.apache.tuscany.sca.assembly.Composite;
import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.host.embedded.impl.EmbeddedSCADomain;
import org.apache.tuscany.sca.osgi.runtime.OSGiRuntime;
import org.osgi.framework.Bundle;
import org.osoa.sca.ServiceRuntimeException;

/**
 * The server's SCA domain (named in META-INF/services/org.apache.tuscany.sca.host.embedded.SCADomain,
 * so SCADomain.newInstance creates it). It starts empty; each deployed project bundle is added as
 * a contribution, whose deployable composites are included in the domain composite, activated and
 * started, and stopped and taken out again when the bundle is removed. Tuscany's OSGi contribution
 * support installs the bundle in Felix and loads its classes through it, so its Import-Package
 * reaches the packages that shared and global bundles export.
 */
public class CisSCADomain extends EmbeddedSCADomain {

    private static final Logger logger = Logger.getLogger(CisSCADomain.class);

    /** Added contributions by the location of their bundle. */
    private final Map<String, Contribution> contributions = new HashMap<String, Contribution>();

    public CisSCADomain(ClassLoader runtimeClassLoader, ClassLoader applicationClassLoader, String domainURI,
                        String contributionLocation, String... composites) {
        this(runtimeClassLoader, applicationClassLoader, domainURI, contributionLocation, false, composites);
    }

    /**
     * @param loadContribution true to add the folder at contributionLocation as the domain's first
     *                         contribution
     */
    public CisSCADomain(ClassLoader runtimeClassLoader, ClassLoader applicationClassLoader, String domainURI,
                        String contributionLocation, boolean loadContribution, String... composites) {
        super(runtimeClassLoader, domainURI);
        try {
            // EmbeddedSCADomain holds its runtime in a private field; the CIS runtime takes its place
            Field runtime = EmbeddedSCADomain.class.getDeclaredField("runtime");
            runtime.setAccessible(true);
            runtime.set(this, new CisSCARuntime(runtimeClassLoader));
            start();
            if (loadContribution && contributionLocation != null) {
                addContribution(new File(contributionLocation).toURI().toURL(), null);
            }
        } catch (Exception e) {
            throw new ServiceRuntimeException(e);
        }
    }

    /**
     * Adds the bundle at location; its URI is the project name of its manifest, else the location.
     */
    public synchronized void addContribution(URL location, Manifest manifest) throws Exception {
        String uri = manifest == null ? null : manifest.getMainAttributes().getValue("CompositeProjectName");
        DeployTlv.clearPrivateCompositesInThread();
        Contribution contribution = getContributionService().contribute(uri != null ? uri : location.toString(), location, false);
        contributions.put(location.toString(), contribution);
        // the private composites that its binding.cis references built while it was read are deployed with it
        if (DeployTlv.getPrivateCompositesInThread() != null) {
            contribution.getDeployables().addAll(0, DeployTlv.getPrivateCompositesInThread());
            DeployTlv.clearPrivateCompositesInThread();
        }
        for (Composite composite : contribution.getDeployables()) {
            getDomainComposite().getIncludes().add(composite);
            buildComposite(composite);
        }
        // the servlet host reads the project's deploy properties while the bindings are activated
        if (manifest != null) {
            DeployTlv.setPropertiesInThread(contribution, manifest);
        }
        try {
            for (Composite composite : contribution.getDeployables()) {
                getCompositeActivator().activate(composite);
                getCompositeActivator().start(composite);
            }
        } finally {
            DeployTlv.clearDeployProperty();
        }
        if (logger.isDebug()) {
            logger.debug("Contribution " + contribution.getURI() + " added from " + location);
        }
    }

    /** Stops and removes the contribution added from location; nothing when there is none. */
    public synchronized void removeContribution(URL location) throws Exception {
        Contribution contribution = contributions.remove(location.toString());
        if (contribution == null) {
            return;
        }
        for (Composite composite : contribution.getDeployables()) {
            getCompositeActivator().stop(composite);
            getCompositeActivator().deactivate(composite);
            getDomainComposite().getIncludes().remove(composite);
        }
        getContributionService().remove(contribution.getURI());
        // the bundle that Tuscany's OSGi contribution support installed from the location goes with it
        Bundle bundle = OSGiRuntime.findInstalledBundle(location.toString());
        if (bundle != null) {
            bundle.uninstall();
        }
        DeployTlv.contributionRemoved(contribution);
        BundleImportResolverServlet.contributionRemoved(contribution);
    }
}
