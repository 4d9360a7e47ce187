/*
 * Grants the row based security administration permission from group membership alone.
 */
package com.telrator.server.security.permissions;

import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.CisIdentityMember;
import com.telrator.server.security.CisPermission;
import com.telrator.server.session.SessionTlv;

/**
 * Checks if the current user is a member of the group with id 1
 *
 */
public class RowBasedSecurityPermission implements CisPermission
{
  public static final RowBasedSecurityPermission INSTANCE = new RowBasedSecurityPermission();

  @Override
  public String getName()
  {
    return "Security.AdministerRowBasedSecurity";
  }

  @Override
  public boolean check(AuthorizationManager azm, RepositoryConnection repoConn, CisIdentityMember user, Resource... resources)
  {
      // Ignores the authorization manager, user and resources passed in and reads the user bound
      // to the current thread through the connection, so the result depends on that thread state
      // and not on the user argument.
      return SessionTlv.getUserInThread(repoConn).getMemberGroupIds().contains(1);
  }
}
