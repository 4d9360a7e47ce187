package com.telrator.server.repository.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores configuration attributes for a repository.
 *
 */
public class RepositoryConfiguration {

	/**
	 * Package-private, so classes in this package can read and set these fields directly,
	 * bypassing the accessors.
	 */
	String name;
	String jdbcDriverClass;
	String jdbcDriverClasspath;
	String jdbcConnectionURL;
	/**
	 * Starts as an empty map, so the getter never returns null unless
	 * setJdbcDriverProperties(null) was called.
	 */
	Map jdbcDriverProperties = new HashMap();
	String compositeDriverType;
	
	public RepositoryConfiguration() {
	}
	
	
	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName( final String name ) {
		this.name = name;
	}

	/**
	 * @return the jdbcDriverClass
	 */
	public String getJdbcDriverClass() {
		return this.jdbcDriverClass;
	}

	/**
	 * @param value the jdbcDriverClass to set
	 */
	public void setJdbcDriverClass( final String value ) {
		this.jdbcDriverClass = value;
	}

	/**
	 * @return the jdbcDriverClasspath
	 */
	public String getJdbcDriverClasspath() {
		return this.jdbcDriverClasspath;
	}

	/**
	 * @param value the jdbcDriverClasspath to set
	 */
	public void setJdbcDriverClasspath( final String value ) {
		this.jdbcDriverClasspath = value;
	}

	/**
	 * @return the jdbcConnectionURL
	 */
	public String getJdbcConnectionURL() {
		return this.jdbcConnectionURL;
	}


	/**
	 * @param value the jdbcConnectionURL to set
	 */
	public void setJdbcConnectionURL( final String value ) {
		this.jdbcConnectionURL = value;
	}


	/**
	 * @return the properties
	 */
	public Map getJdbcDriverProperties() {
		// Returns the live map itself, so changes made through it alter this configuration.
		return this.jdbcDriverProperties;
	}


	/**
	 * @param value the properties to set
	 */
	public void setJdbcDriverProperties( final Map value ) {
		// Keeps the given map by reference without copying; null is accepted.
		this.jdbcDriverProperties = value;
	}


	/**
	 * @return the compositeDriverType
	 */
	public String getCompositeDriverType() {
		return this.compositeDriverType;
	}

	/**
	 * @param value the compositeDriverType to set
	 */
	public void setCompositeDriverType( final String value ) {
		this.compositeDriverType = value;
	}
}
