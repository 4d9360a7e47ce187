/*
 * Holds a snapshot of a repository Resource as path, type, id and whether it has children, taken
 * once in the constructor. Equality, hashing and ordering use only path and type.
 */
package com.telrator.server.api.core;

import com.telrator.common.repository.Path;
import com.telrator.server.repository.Resource;

import java.util.List;

public class ApiResourceRef implements Comparable<ApiResourceRef> {
	
	private Path path;
	
	private short type;
	
	private boolean hasChildren;
	
	private long id;

    /**
     * Values are copied now, so later changes to the Resource are not seen. hasChildren is true
     * only for a non-null, non-empty child list.
     */
    public ApiResourceRef(Resource mdr) {
        this.path = mdr.getPath();
        this.type = mdr.getType();
        this.id = mdr.getId();
        List children = mdr.getChildren();
        this.hasChildren = children != null && !children.isEmpty();
    }

    public Path getPath() {
        return path;
    }

    public short getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ApiResourceRef))
            return false;

        ApiResourceRef mdr = (ApiResourceRef) other;
        if (this.type != mdr.type) {
            return false;
        }

        return this.path.equals(mdr.path);
    }

    @Override
    public int hashCode() {
        // Combines the path hash with the type by XOR, matching equals, which also compares only
        // type and path.
        return path.hashCode() ^ this.type;
    }

    /** {@inheritDoc} */
    public int compareTo (ApiResourceRef other) {
    	// Compares path parts in order, then puts the shorter path first, then the lower type. For
    	// example, a/b against a/b/c gives -1, because all shared parts match and the other path
    	// has more parts.
    	Path otherPath = other.getPath();
    	
        for (int i = 0; i < otherPath.getNumParts() && i < path.getNumParts(); i++) {
        	int result =  path.getPart(i).compareTo(otherPath.getPart(i));
            if (result != 0) {
                return result;
            }
        }
        
        if (other.getPath().getNumParts() > path.getNumParts()) {
            return -1;
        } else if (other.getPath().getNumParts() < path.getNumParts()) {
            return 1;
        }
        
        if (other.getType() > this.type) {
        	return -1;
        } else if (other.getType() < this.type) {
        	return 1;
        }
        return 0;
    }

    public String toString() {
    	return path.toString() + ":" + type;
    }
}
