/*
 * Decides which repository resources take part in an export. EXPORT combines three checks and
 * requires all of them to accept: a path-prefix filter, a deployable check and an authorization
 * check, evaluated in that order. The exporter applies it to the root, to each ancestor of the
 * root and to each descendant it reaches. Only the authorization filter keeps state: the
 * AuthorizationManager instance it fetched when it was constructed.
 */
package com.telrator.server.vcs.primitives;

import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.server.api.core.ArchiveMetadataCoder;
import com.telrator.server.repository.Resource;
import com.telrator.server.security.AuthorizationManager;

/**
 * Filters resources; the export filter excludes system policies, deployables, resources lacking the required
 * privileges and, in general, anything underneath system except system connectors.
 * <p></p>
 */
public interface ResourceFilter {

    /**
     * Order matters here: the default filter rejects null resources and null paths first. Since
     * the conjunction short-circuits, the authorization filter, which dereferences the path, never
     * sees them.
     */
    ResourceFilter EXPORT = new ConjunctiveResourceFilter(new ResourceFilter[]{
            new DefaultResourceFilter(), new DeployableProjectFilter(), new ExportAuthorizationResourceFilter()
    });


    boolean accept(final Resource resource);


    class DefaultResourceFilter implements ResourceFilter {

        private DefaultResourceFilter() {
        }


        @Override
        public boolean accept(final Resource resource) {
            if (resource == null) {
                return false;
            }
            final Path resourcePath = resource.getPath();
            if (resourcePath == null) {
                return false;
            }
            // ignore data services under system
            if (resourcePath.startsWith(NamespaceConstants.PATH_SYSTEM_DATASERVICE)) {
                return false;
            }
            // ignore system web services
            if (resourcePath.startsWith(NamespaceConstants.PATH_WEBSERVICES_SYSTEM)) {
                return false;
            }
            // ignore lib
            if (resourcePath.startsWith(NamespaceConstants.PATH_LIB)) {
                return false;
            }
            // ignore all system, except system connectors
            if (resourcePath.startsWith(NamespaceConstants.PATH_SYSTEM)
                    && resourcePath.getNumParts() > NamespaceConstants.PATH_SYSTEM.getNumParts()) {
                // allow any path under connector folder
                if (resourcePath.startsWith(NamespaceConstants.PATH_SYSTEM_CONNECTOR)) {
                    // noop - accepted
                } else {
                    // The part-count test spares PATH_SYSTEM itself: a path equal to it has the
                    // same count and is accepted, while anything deeper must lie under
                    // PATH_SYSTEM_CONNECTOR.
                    return false;
                }
            }
            // ignore all policies, except user policies under system policy/security
            if (resourcePath.startsWith(NamespaceConstants.PATH_POLICY_HOME)
                    && resourcePath.getNumParts() > NamespaceConstants.PATH_POLICY_SECURITY.getNumParts()) {
                // allow any path under system policy/security/user
                if (resourcePath.startsWith(NamespaceConstants.PATH_POLICY_SECURITY_USER)) {
                    // noop - accepted
                } else {
                    // Depth is compared with PATH_POLICY_SECURITY rather than PATH_POLICY_HOME, so
                    // paths under the policy home no deeper than PATH_POLICY_SECURITY pass; deeper
                    // ones must lie under PATH_POLICY_SECURITY_USER.
                    return false;
                }
            }
            return true;
        }

    }

    class DeployableProjectFilter implements ResourceFilter {

        private DeployableProjectFilter() {
        }


        @Override
        public boolean accept(final Resource resource) {
            return !ArchiveMetadataCoder.isIgnorableDeployable(resource);
        }

    }

    class ExportAuthorizationResourceFilter implements ResourceFilter {

        /**
         * Looked up once, when the filter is constructed; the EXPORT instance is built when
         * ResourceFilter is initialized, so that is when this lookup happens for it.
         */
        private final AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

        private ExportAuthorizationResourceFilter() {
        }


        @Override
        public boolean accept(final Resource resource) {
            final Path resourcePath = resource.getPath();
            if (resourcePath.startsWith(NamespaceConstants.PATH_SYSTEM_CONNECTOR)) {
                // Connector resources are checked against an effective right on the resource's
                // connection instead of a privilege on the resource itself.
                return this.azm.hasEffectiveRight(resource.getConnection(), 64);
            }
            return this.azm.hasEffectiveResourcePrivilege(resource.getConnection(), resource, 1);
        }

    }

    class ConjunctiveResourceFilter implements ResourceFilter {

        private final ResourceFilter[] filters;

        private ConjunctiveResourceFilter(final ResourceFilter[] filters) {
            if (filters == null) {
                throw new IllegalArgumentException();
            }
            this.filters = filters;
        }

        @Override
        public boolean accept(final Resource resource) {
            // The first filter sets the starting value, and && stops calling later filters once
            // the result is false.
            boolean result = this.filters[0].accept(resource);
            for (int index = 1; index < this.filters.length; index++) {
                result = result && this.filters[index].accept(resource);
            }
            return result;
        }

    }

}
