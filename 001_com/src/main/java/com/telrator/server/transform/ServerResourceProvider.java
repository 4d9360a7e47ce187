package com.telrator.server.transform;

import com.telrator.common.repository.Path;
import com.telrator.common.transform.codegen.resource.CommonResourceProvider;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;

public class ServerResourceProvider implements CommonResourceProvider {

    /**
     * Helper method to retrieve the subtype from the repository for a resource within a
     * transformation model. Returns 0 if the subtype cannot be determined.
     */
    public short getResourceSubType(Path path, short type) {
        if (path == null) return 0;

        // Held outside the try so the finally block can close it on every exit, including the
        // early returns.
        RepositoryConnection repoConn = null;
        try {
            RepositoryManager manager = RepositoryManager.Provider.getInstance();
            repoConn = manager.getReadOnlyConnection();
            if (repoConn == null) return 0;
            
            Resource resource = repoConn.getResource(path, type);
            if (resource == null) return 0;
            return resource.getSubType();
        } catch (Throwable ex) {
            // any failure means the subtype cannot be determined
        } finally {
            // make sure to close the connection !!!
            if (repoConn != null) {
                repoConn.close(false);
            }
        }
        // Reached only after the catch swallows a failure, including Errors, since every normal
        // path returns inside the try.
        return 0; // cant determine subType
    }
}
