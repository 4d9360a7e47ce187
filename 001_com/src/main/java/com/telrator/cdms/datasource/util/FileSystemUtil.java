package com.telrator.cdms.datasource.util;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.file.ExplorerNode;
import com.telrator.common.config.NewConfig;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.Member;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.session.SessionTlv;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Browses and resolves server file system paths. Under root control (a non-empty root name
 * mapping), callers see root names such as "data/sub", which map to real locations such as
 * "/var/repo/sub". Otherwise paths are used as given.
 */
public class FileSystemUtil
{
	// Determine if the current platform is a Windows platform
	static boolean WINDOWS = ( File.separatorChar == '\\' );

	/**
	 * Lists the directories directly under the path. A null path lists the roots the current user
	 * may see, named by root name.
	 */
	public static ExplorerNode[] getSubDirectories( String parentPathName ) throws DataSourceException {
		try {
			if ( parentPathName == null ) {
				return getAuthorizedRootDirectories( false );
			}

			File dir = null;
			String rootName = null;
			Path subPath = null;
			String rootPath = null;

			Map<String, String> namedRoots = (Map) NewConfig.getAttribute( "/server/config/security/filesystem/RootNameMapping" ).getValue();

			if( namedRoots != null && !namedRoots.isEmpty() ) {
				// We are doing root name control

				// Prepare the parent path name by appending the rest (if any)
				// after the root name to the mapped root location
				subPath = new Path( normalizePathSeparators( parentPathName ) );
				// The first segment is the root name. The rest is relative to the mapped location.
				rootName = subPath.remove( 0 );
				rootPath = namedRoots.get( rootName );
				if ( rootPath == null || !isNamedRootAuthorized( rootName ) ) {
					return rootControlError( rootName );
				}
				dir = new File( new Path( new Path( rootPath ), subPath ).toString() );
				// Rejects paths that climb out of the mapped root, such as "data/../..".
				if ( !isUnderRoot( rootPath, dir ) ) {
					return rootControlError( parentPathName );
				}

			} else {
				// Uncontrolled root name mode
				dir = new File( parentPathName );
			}

			File[] subdirs = dir.listFiles( new FileFilter(){
				@Override
				public boolean accept( File f ) {
					return f.isDirectory();
				}
			});
			// listFiles gives null when the path is not a readable directory, and that yields no
			// children rather than an error.
			if ( subdirs == null )
				return new ExplorerNode[0];

			List children = new ArrayList();

			for ( int ndx = 0; ndx < subdirs.length; ndx++ ) {
				ExplorerNode child = new ExplorerNode( subdirs[ndx].getName(), subdirs[ndx].getPath(), true, hasChildren( subdirs[ndx] ) );
				children.add( child );

				// Each child's real path is rewritten to begin with the root name, so the mapped
				// location is not exposed.
				if ( rootName != null ) {
					//handle externalization of actual path
					child.setPath( externalizePath( child.getPath(), rootName, rootPath ) );
				}
			}

			return (ExplorerNode[]) children.toArray( new ExplorerNode[children.size()] );
		}catch( Exception e ) {
			// Every failure, including a root control rejection, is reported as
			// DataSourceException with code -1.
			throw new DataSourceException( -1, e );
		}
	}

	/**
	 * Externalize an actual path "/var/repo/temp/myfile.txt" so it starts with the root name
	 * "/foo/temp/myfile.txt" where "/foo" is the root name representing a <tt>rootPath</tt> of
	 * "/var/repo".
	 */
	public static String externalizePath( String path, String rootName, String rootPath ) {
		// Precondition: path begins with rootPath exactly as written. With rootPath "/var/repo"
		// and path "/var/repo/temp/x" the remainder is "/temp/x". With "/var/repo/" the remainder
		// is "temp/x", so a "/" is inserted.
		return rootName +
			(( !rootPath.endsWith( "\\" ) && !rootPath.endsWith( "/" ) )? "" : "/") +
			normalizePathSeparators( path.substring( rootPath.length() ) );
	}

	/**
	 * DRY utility method for handling a filesystem root control error;
	 */
	private static ExplorerNode[] rootControlError( String fileRoot ) {
		// Always throws. The array return type only lets callers write "return
		// rootControlError(...)".
		throw new IllegalStateException( "Filesystem root control is in effect and the following path is disallowed: \"" + fileRoot + "\"" );
	}

	/**
	 * Verify that the given fullFilePathName is allowed by verifying that it falls under the root
	 * that the given <tt>dsRootPath</tt> is contained in and where both of those roots are
	 * authorized to be used based on the user's group memberships.
	 * <p>
	 * Only works when filesystem root control is enforced.
	 */
	public static void verifyFullPathAllowed( String dsRootPath, String filePathName ) {
		if(!isRootControlEnabled()){
			return;
		}
		ExplorerNode[] authorizedRoots = getAuthorizedRootDirectories( true );
		// The data source root must start with an authorized root name, ignoring case, and the
		// file path, once normalized, must lie under that root's real path. A null dsRootPath
		// checks the file path alone.
		for( ExplorerNode aroot: authorizedRoots )
			if( ( dsRootPath == null
					|| normalizePathSeparators( dsRootPath ).toLowerCase().startsWith( normalizePathSeparators( aroot.getName() ).toLowerCase() ) )
					&& isUnderRoot( aroot.getPath(), new File( filePathName ) ) )
				return;
		rootControlError( filePathName );
	}

	/**
	 * Return the list of authorized roots based on the current thread user's group memberships.
	 * If filesystem root control is not enforced, it simply return all the roots on this platform.
	 */
	public static ExplorerNode[] getAuthorizedRootDirectories( boolean actualPaths ) {
		// actualPaths chooses whether node paths hold the real location or the root name.
		Map<String, String> namedRoots = (Map) NewConfig.getAttribute( "/server/config/security/filesystem/RootNameMapping" ).getValue();
		if ( namedRoots == null || namedRoots.isEmpty() ) {
			return getUncontrolledRoots();
		}
		Set<String> authorizedRoots = null;
		Map<String, String> authorizedRootMapping = (Map) NewConfig.getAttribute( "/server/config/security/filesystem/RootAthzMapping" ).getValue();

		if ( authorizedRootMapping == null || authorizedRootMapping.isEmpty() ) {
			// With no authorization mapping, every named root is allowed.
			authorizedRoots = namedRoots.keySet();
		} else {
			// let's find the roots that the user is authorized to see
			authorizedRoots = new HashSet<String>();

			RepositoryConnection repoConn = null;
			try {
				repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
				Member member = SessionTlv.getUserInThread( repoConn );
				for ( Group group: (List<Group>) member.getMemberGroups() ) {
					if ( group != null ) {
						// Mapping keys are "group@domain". Values are comma-separated root names,
						// which are trimmed, and blanks are dropped.
						String rootMappingValue = authorizedRootMapping.get( group.getName() + "@" + group.getDomain().getName() );
						if ( rootMappingValue == null || rootMappingValue.trim().length() == 0 ) {
							continue;
						}
						String[] rootNames = rootMappingValue.split( "," );

						// Add each non null root name to the set of authorized root names for this user
						for ( String rootName: rootNames ) {
							if ( rootName != null ) {
								rootName = rootName.trim();
								if ( rootName.length() > 0 ) {
									authorizedRoots.add( rootName );
								}
							}
						}
					}
				}

			} finally {
				// The read-only connection is closed even when the lookup fails.
				if ( repoConn != null )
					repoConn.close( false );
			}
		}
		// Now transform the set of authorized roots into ExplorerNodes by looking up the pathName from the namedRoots map of root names to paths and create a node based on the full path.
		ArrayList<ExplorerNode> nodes = new ArrayList<ExplorerNode>();
		if ( authorizedRoots != null ) {
			for ( String rootName: authorizedRoots ) {
				String pathName = namedRoots.get( rootName );
				// Skip root names that have no mapped path
				if ( pathName == null )
					continue;

				// Mapped paths that are missing or are not directories are left out rather than
				// failing.
				File file = new File( pathName );
				if ( file.exists() && file.isDirectory() ) {
					nodes.add( new ExplorerNode( rootName, actualPaths? pathName: rootName, true, hasChildren( file ) ) );
				}
			}
		}
		return nodes.toArray( new ExplorerNode[nodes.size()] );
	}

	/**
	 * True only if at least one subdirectory is listed. A plain file or an unreadable directory
	 * gives false.
	 */
	private static boolean hasChildren( File file ) {
		File[] children = file.listFiles( new FileFilter(){
			@Override
			public boolean accept( File f ) {
				return f.isDirectory();
			}
		});
		return ( children != null && children.length > 0 );
	}

	private static ExplorerNode[] getUncontrolledRoots() {
		if ( WINDOWS ) {
			boolean introspectFloppyDrives = false;
			try {
				// A missing or unreadable setting leaves floppy drives excluded.
				introspectFloppyDrives = NewConfig.getBoolean( "/sources/delimitedFile/introspectFloppyDrives" );
			}catch( Exception e ) {}

			List rootList = new ArrayList();

			// Start at 'A' only when floppy drives are to be introspected
			char c = introspectFloppyDrives ? 'A' : 'C';

			for ( ; c <= 'Z'; c++ ) {
				File drive = new File( c + ":" + File.separatorChar );
				// Letters with no drive are skipped. The result follows drive letter order.
				if ( drive.exists() ) {
					String name = c + ":";
					String path = drive.getPath();
					ExplorerNode driveDir = new ExplorerNode( name, path, true, hasChildren( drive ) );
					rootList.add( driveDir );
				}
			}
			return (ExplorerNode[]) rootList.toArray( new ExplorerNode[rootList.size()] );
		} else {
			// Only the first filesystem root is exposed
			File[] roots = File.listRoots();
			ExplorerNode rootDir = new ExplorerNode( roots[0].getPath(), roots[0].getPath(), true, hasChildren( roots[0] ) );
			return new ExplorerNode[] { rootDir };
		}
	}

	public static boolean exists( String path ) {
		File file = toFile( path );
		return file != null && file.exists();
	}

	/**
	 * Convert the given path into an actual path using root name control
	 */
	public static File toFile( String pathName ) {
		if ( pathName == null )
			return null;

		Map<String, String> namedRoots = (Map) NewConfig.getAttribute( "/server/config/security/filesystem/RootNameMapping" ).getValue();
		if ( namedRoots == null || namedRoots.isEmpty() ) {
			return new File( pathName );
		}

		// Disallow absolute path names if filesystem root control is in effect
		if ( pathName.startsWith( "/" ) || pathName.startsWith( "\\\\" ) || pathName.startsWith( ":\\", 1 ) ) {
			// Rejected forms are a leading "/", a leading double backslash, or a drive letter
			// followed by ":\".
			rootControlError( pathName );
		}

		// We are doing root name control (security mode)

		// Prepare the parent path name by appending the rest (if any)
		// after the root name to the mapped root location
		Path path = new Path( normalizePathSeparators( pathName ) );
		String rootName = path.remove( 0 );

		// If rootName is blank, return null as this path was improperly specified
		if ( rootName == null || rootName.length() == 0 ) {
			// A blank first segment yields null instead of an error.
			return null;
		}

		// The user must be authorized for the root name and the name must be mapped. Either
		// failure throws.
		if ( !isNamedRootAuthorized( rootName ) ) {
			rootControlError( rootName );
		}

		String rootPath = namedRoots.get( rootName );
		if ( rootPath == null ) {
			rootControlError( rootName );
		}
		Path newPath = new Path( normalizePathSeparators( rootPath ) );
		// Append each remaining path part to the new path that begins with the rootPath for the mapped rootName
		while ( path.getNumParts() > 0 ) {
			newPath.append( path.remove( 0 ) );
		}
		File file = new File( newPath.toString() );
		// Joined parts may still hold "..", so results that resolve outside the root are rejected.
		if ( !isUnderRoot( rootPath, file ) ) {
			rootControlError( pathName );
		}
		return file;
	}

	/**
	 * Return true if the given file, once normalized, lies within the given root path.
	 */
	private static boolean isUnderRoot( String rootPath, File file ) {
		// normalize removes "." and "..", and Path.startsWith compares whole name elements. So
		// "/var/repo2" is not under "/var/repo", while "/var/repo/a/../b" is.
		java.nio.file.Path base = new File( rootPath ).toPath().toAbsolutePath().normalize();
		return file.toPath().toAbsolutePath().normalize().startsWith( base );
	}

	/**
	 * Return the given path name with any separator ('/' or '\') characters substituted with a '/' character.
	 */
	public static String normalizePathSeparators( String pathName ) {
		return ( pathName == null )? null : pathName.replace( '\\', '/' );
	}

	/**
	 * Return true if the named root is authorized based on the current thread user's group memberships.
	 */
	private static boolean isNamedRootAuthorized( String rootName ) {
		Map<String, String> authorizedRootMapping = (Map) NewConfig.getAttribute( "/server/config/security/filesystem/RootAthzMapping" ).getValue();
		if ( authorizedRootMapping == null || authorizedRootMapping.isEmpty() ) {
			return true;
		}

		RepositoryConnection repoConn = null;
		try {
			repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
			Member member = SessionTlv.getUserInThread( repoConn );
			for ( Group group: (List<Group>) member.getMemberGroups() ) {
				if ( group != null ) {
					// Authorized only if some group's list holds rootName after trimming. The
					// comparison is case-sensitive.
					String rootMappingValue = authorizedRootMapping.get( group.getName() + "@" + group.getDomain().getName() );
					if ( rootMappingValue == null || rootMappingValue.trim().length() == 0 ) {
						continue;
					}
					String[] athzdNames = rootMappingValue.split( "," );

					for ( String athzdName : athzdNames ) {
						if ( athzdName != null && athzdName.trim().equals(  rootName ) ) {
							return true;
						}
					}
				}
			}
			// A user with no matching group is denied.
			return false;
		} finally {
			if ( repoConn != null ) {
				repoConn.close( false );
			}
		}
	}

	/**
	 * Return true if FileSystem root control is enabled, that is, if the root name mapping
	 * is a non-empty map.
	 */
	public static boolean isRootControlEnabled() {
		Map<String, String> namedRoots = (Map) NewConfig.getAttribute( "/server/config/security/filesystem/RootNameMapping" ).getValue();
		return ( namedRoots != null && !namedRoots.isEmpty() );
	}

}
