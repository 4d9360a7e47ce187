/*
 * Gives repository errors about concurrent modification their own exception type while passing
 * every constructor form straight to RepositoryException, so callers can catch this case
 * separately.
 */
package com.telrator.server.repository.internal;

import com.telrator.server.repository.RepositoryException;

public class RepositoryConcurrentModificationException extends RepositoryException {

	/**
	 * Takes only an error code, with no message arguments or cause.
	 */
	public RepositoryConcurrentModificationException( final int code ) {
		super( code );
	}
	public RepositoryConcurrentModificationException( final int code, final Object arg1 ) {
		super( code, arg1 );
	}
	public RepositoryConcurrentModificationException( final int code, final Object arg1, final Object arg2 ) {
		super( code, arg1, arg2 );
	}
	public RepositoryConcurrentModificationException( final int code, final Object arg1, final Object arg2, final Object arg3 ) {
		super( code, arg1, arg2, arg3 );
	}
	/**
	 * These forms also carry the underlying throwable as the cause.
	 */
	public RepositoryConcurrentModificationException( final Throwable cause, final int code ) {
		super( cause, code );
	}
	public RepositoryConcurrentModificationException( final Throwable cause, final int code, final Object arg1 ) {
		super( cause, code, arg1 );
	}
	public RepositoryConcurrentModificationException( final Throwable cause, final int code, final Object arg1, final Object arg2 ) {
		super( cause, code, arg1, arg2 );
	}
	public RepositoryConcurrentModificationException( final Throwable cause, final int code, final Object arg1, final Object arg2, final Object arg3 ) {
		super( cause, code, arg1, arg2, arg3 );
	}
	/**
	 * Passes message arguments as an array, for more than three of them.
	 */
	public RepositoryConcurrentModificationException( final Throwable cause, final int code, final Object[] args ) {
		super( cause, code, args );
	}
	/**
	 * Takes only a cause, with no error code.
	 */
	public RepositoryConcurrentModificationException( final Throwable cause ) {
		super( cause );
	}

}
