/*
 * Builds a group principal from a repository Group's id, name and domain name.
 */
package com.telrator.server.security;

import com.telrator.server.repository.Group;

public class CisGroupPrincipal extends CisMemberPrincipal {
    public CisGroupPrincipal(final Group group) {
        super(group.getId(), group.getName(), group.getDomain().getName());
    }
}
