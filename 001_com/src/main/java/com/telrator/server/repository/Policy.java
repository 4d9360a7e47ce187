/*
 * Declares a Resource holding policy text and an implicit dependency map from integer keys to sets
 * of integers.
 */
package com.telrator.server.repository;

import java.util.Map;
import java.util.Set;

public interface Policy extends Resource {
	public String getText();

	public void setText( String text );

	public void setImplicitDependencyMap(Map<Integer, Set<Integer>> depMap);

	public Map getImplicitDependencyMap();
}
