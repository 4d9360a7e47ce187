/*
 * Callback handed a dn string and a directory SearchResult, and may throw NamingException.
 */
package com.telrator.server.security;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

public interface SearchResultCallback {
	public void onSearchResult(String dn, SearchResult s1)
			throws NamingException;
}
