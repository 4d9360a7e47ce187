package com.telrator.cdms.webapi.support;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.logging.Logger;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;

import java.util.List;

public class NamespaceUtil {

    /**
     * A single authorization manager is obtained when the class loads and shared by all calls.
     */
    static AuthorizationManager azm = com.telrator.server.security.AuthorizationManager.Provider.getInstance();

    static Logger logger = Logger.getLogger(NamespaceUtil.class);

    /**
     * Recurse removing this metadata and the children whose paths are based on it.
     *
     * @param repoConn
     *            repository connection
     * @param meta
     *            metadata to delete
     * @param testSecurity
     *            whether to check the delete privilege
     * @return false if some resource could not be deleted
     * @throws Exception
     */
    public static boolean recurseDelete(RepositoryConnection repoConn, Metadata meta, boolean testSecurity) throws Exception {
        // The impact check runs once, after the whole tree is processed, and only when the
        // recursion did not throw.
        boolean result = recurseDeleteInternal(repoConn, meta, null, testSecurity);
        ImpactApi.testImpactOfDirty(repoConn);
        return result;
    }

    private static boolean recurseDeleteInternal(RepositoryConnection repoConn, Metadata meta, Metadata parent, boolean testSecurity) throws Exception {
        // without the delete privilege this resource is skipped
        if (testSecurity && !azm.hasEffectiveResourcePrivilege(repoConn, meta, 2)) {
            return false;
        }

        DataSource dataSource = null;
        DataSourceManager dsm = DataSourceManager.Provider.getInstance();

        // Only types 8 and 1 fall through to recurse into their children. Every other type is
        // handled in the else branch and returns true.
        if (meta.getType() == 8) {
            dataSource = dsm.getDataSource(meta.getId(), repoConn);

            if (meta instanceof CompositeWebService) {
                // clear the binding model of the service
                ((CompositeWebService) meta).setBindingModel(null);
            }
        } else if (meta.getType() != 1) {
            // resources owned by a data source are removed from it as well
            if (meta.getDatasourceId() != 0) {
                DataSource ds = dsm.getDataSource(meta.getDatasourceId(), repoConn);
                // During recursion the parent is passed down. meta.getParent() is used only for
                // the top-level call.
                ds.deleteMetadata(parent == null? meta.getParent(): parent, meta);
            }
            if (meta.getType() == 5 ||
                meta.getType() == 7 ||
                meta.getType() == 6 ||
                meta.getType() == 17) {

                meta.delete();
            } else {

                // resources tied to a project are kept
                String pname = (String) meta.getAttribute("projectName");
                if (pname == null) {
                    meta.delete();
                }
            }
            return true;
        }

        boolean result = true;
        List children = meta.getChildren();
        for (int i = 0; i < children.size(); i++) {
            // Below a type-8 resource, children skip the privilege check. A false from one child
            // is recorded, but the remaining children are still processed.
            if (!recurseDeleteInternal(repoConn, (Metadata)children.get(i), meta, testSecurity && dataSource == null)) {
                result = false;
            }
        }

        // all the children are deleted and has no content so this can also be deleted.
        if (meta.getChildren().size() == 0) {
            meta.getId();
            // first if this is tied to a datasource then clean it up as well.
            if (dataSource != null) {
                dataSource.delete(repoConn);
            } else {
                // if this folder is tied to a project then never delete it
                String pname = (String) meta.getAttribute("projectName");
                if (pname == null) {
                    meta.delete();
                }
            }
        }
        return result;
    }

}
