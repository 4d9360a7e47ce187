/*
 * Wraps a tree resource as a ResourceImpl that adds no behaviour beyond that superclass.
 */
package com.telrator.server.repository.internal;

import com.telrator.server.repository.Tree;

public class TreeImpl extends ResourceImpl implements Tree
{
    public TreeImpl(RepositoryConnectionImpl connection, ResourceState state)
    {
        super(connection, state);
    }
}
