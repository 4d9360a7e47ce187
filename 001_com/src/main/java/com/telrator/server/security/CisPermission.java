/*
 * A named permission whose check uses the authorization manager and connection to decide whether
 * an identity member may act on the given resources.
 */
package com.telrator.server.security;

import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;

public interface CisPermission {
    String getName();

    boolean check(final AuthorizationManager azm,
                  final RepositoryConnection repoConn,
                  final CisIdentityMember identity,
                  final Resource... resources);
}
