/*
 * Holds one rebinding rule: the old path and metadata type to look for, and the new path and type
 * to use in their place. It provides a matching test and a field-by-field equality check.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.repository.Path;

/**
 * Used by the rebindResources API.
 */
public class RebindRule {

	public Path oldPath;
	public short oldType;
	public Path newPath;
	public short newType;

	/**
	 * Matches only on an equal type. The paths then match when both are null or both are equal.
	 * Example: with oldType 3 and a null oldPath, only a null path with type 3 matches.
	 */
	public boolean needRebind(Path path, short type) {

		if (type != oldType)
			return false;

		if (oldPath == null && path != null || oldPath != null && path == null )
			return false;

		return oldPath == null || oldPath.equals(path);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(obj instanceof RebindRule)) return false;
		RebindRule other = (RebindRule) obj;

		// All four fields are compared, and two null paths count as equal.
		if (oldType != other.oldType)
			return false;
		if (oldPath == null && other.oldPath != null || oldPath != null && other.oldPath == null )
			return false;
		if (oldPath != null && !oldPath.equals(other.oldPath) )
			return false;

		if (newType != other.newType)
			return false;
		if (newPath == null && other.newPath != null || newPath != null && other.newPath == null )
			return false;
		if (newPath != null && !newPath.equals(other.newPath) )
			return false;

		return true;
	}
}
