package com.telrator.server.security.permissions;

import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.CisIdentityMember;
import com.telrator.server.security.CisPermission;

/**
 * Specifies all the permissions on various archive operations
 * <p>
 * The permissions values are:
 * <ul>
 * <li>ApplyBackupArchive:<br/> The user can apply a backup archive</li>
 * <li>BuildBackupArchive:<br/> The user can create a backup</li>
 * <li>ExportArchive:<br/> The user can build a standard archive</li>
 * <li>ExportArchiveInclSecurity:<br/> The user can build an archive including security</li>
 * <li>ImportArchive:<br/> The user can import a standard archive</li>
 * <li>ImportArchiveInclSecurity:<br/> The user can import an archive including security</li>
 * <li>ImportSecurityArchive:<br/> The user can import a security configuration</li>
 * <li>ArchiveOperations:<br/> The user can perform archive operations</li>
 * <li>IncludeCustomJars:<br/> The user can include CustomJars information in the archive</li>
 * <li>IncludeSecurity:<br/> The user can include Security information in the archive</li>
 * <li>IncludeSourceInfo:<br/> The user can include the physical source information in the archive</li>
 * </ul>
 * </p>
 * <p>
 * The names of the permissions are prefixed by <tt>Archive.</tt><br/>
 * For example: <br/>
 * The {@link #ApplyBackupArchive} permission is named <tt>Archive.ImportBackup</tt>.
 * </p>
 */
public enum ArchivePermissions implements CisPermission
{
  /** allows a user to import a backup archive */
  ApplyBackupArchive
  {
    @Override
    int getRequiredRights()
    {
      // Adds bits 4 through 0x80 to the base 1: 1|4|8|0x10|0x20|0x40|0x80 = 0xFD (253). The user
      // needs every one of these bits.
      return super.getRequiredRights() | 4 | 8 | 0x10
          | 0x20 | 0x40 | 0x80;
    }

    @Override
    public String getName()
    {
      return "Archive.ImportBackup";
    }
  },
  /** allows a user to perform a backup */
  BuildBackupArchive
  {
    @Override
    int getRequiredRights()
    {
      // 1|4|0x10|0x40 = 0x55 (85).
      return super.getRequiredRights() | 4 | 0x10 | 0x40;
    }

    @Override
    public String getName()
    {
      return "Archive.ExportBackup";
    }
  },
  /** allows to export objects excluding security objects */
  ExportArchive
  {
    @Override
    public String getName()
    {
      return "Archive.Export";
    }
  },
  /** allows to export all objects including security objects */
  ExportArchiveInclSecurity
  {
    @Override
    int getRequiredRights()
    {
      // Built on ExportArchive, which keeps the base 1, so this is 1|0x10 = 0x11 (17). Changing
      // ExportArchive changes this value too.
      return ExportArchive.getRequiredRights() | 0x10;
    }

    @Override
    public String getName()
    {
      return "Archive.ExportSecurityObjects";
    }
  },
  /** allows to import objects */
  ImportArchive
  {
    @Override
    public String getName()
    {
      return "Archive.Import";
    }
  },
  /** allows to import all objects including security objects */
  ImportArchiveInclSecurity
  {
    @Override
    int getRequiredRights()
    {
      // Built on ImportArchive, which keeps the base 1: 1|0x10|0x20 = 0x31 (49).
      return ImportArchive.getRequiredRights() | 0x10 | 0x20;
    }

    @Override
    public String getName()
    {
      return "Archive.ImportSecurityObjects";
    }
  },
  /** allows to import a security configuration */
  ImportSecurityArchive
  {
    @Override
    int getRequiredRights()
    {
      // 1|0x20|8 = 0x29 (41). Built on ImportArchive like the constant above.
      return ImportArchive.getRequiredRights() | 0x20 | 8;
    }

    @Override
    public String getName()
    {
      return "Archive.ImportSecurityConfiguration";
    }
  },
  /** allows archive operations */
  ArchiveOperations
  {
    @Override
    public String getName()
    {
      return "Archive.Operations";
    }
  },
  /** whether the user can include CustomJars information in the archive */
  IncludeCustomJars
  {
    @Override
    int getRequiredRights()
    {
      // Replaces the base value rather than adding to it, so bit 1 is not required here.
      return 8;
    }

    @Override
    public String getName()
    {
      return "Archive.IncludeCustomJars";
    }
  },
  /** whether the user can include Security information in the archive */
  IncludeSecurity
  {
    @Override
    int getRequiredRights()
    {
      // Decimal 40, which is 0x28 = 0x20|8. Like IncludeCustomJars, it does not include the base
      // 1.
      return 40;
    }

    @Override
    public String getName()
    {
      return "Archive.IncludeSecurity";
    }
  },
  /** whether the user can include the physical source information in the archive */
  IncludeSourceInfo
  {
    @Override
    int getRequiredRights()
    {
      return 40;
    }

    @Override
    public String getName()
    {
      return "Archive.IncludePysicalSourceInfo";
    }
  };

  /**
   * Base rights mask used by every constant that does not override this method. Several constants
   * combine it with more bits.
   */
  int getRequiredRights()
  {
    return 1;
  }

  @Override
  public boolean check(AuthorizationManager azm, RepositoryConnection repoConn, CisIdentityMember user, Resource... resources)
  {
    // fails with an exception if the rights are missing
    azm.verifyEffectiveRight(repoConn, getRequiredRights());
    // Reached only when verifyEffectiveRight did not throw. The user and resources arguments play
    // no part in this check.
    return true;
  }
}
