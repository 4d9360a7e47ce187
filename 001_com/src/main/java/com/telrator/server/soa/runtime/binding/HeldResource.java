/*
 * Keeps a resource together with the repository connection it was read through, holding the
 * connection open until release. Release closes it at most once; nulling the field makes repeated
 * release calls, including from finalize, do nothing.
 */
package com.telrator.server.soa.runtime.binding;

import com.telrator.server.repository.RepositoryConnection;

public class HeldResource<T> {

    private T resource;
    private RepositoryConnection conn;

    HeldResource(T resource, RepositoryConnection conn) {
        this.resource=resource;
        this.conn=conn;
    }

    public T getResource() {
        return resource;
    }
    
    public void release() {
        if (conn!=null) {
            conn.close(false);
            conn =null;
        }
    }

    public void finalize() {
        release();
    }
}
