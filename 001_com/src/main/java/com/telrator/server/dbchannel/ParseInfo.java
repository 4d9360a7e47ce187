/*
 * Holds a parsed procedure reference: its name parts, argument values and whether a return value
 * is expected. Constructors fill a single name, schema plus procedure, catalog plus schema plus
 * procedure, or a full name array. getPath turns whichever parts are set into a repository path
 * under the root.
 */
package com.telrator.server.dbchannel;

import com.telrator.common.repository.Path;
import com.telrator.data.Value;

public class ParseInfo {
    private String catalog;
	private String schema;
	private String procedure;
	/**
	 * When set, this array alone decides the path.
	 */
	private String[] fullName;
	private String name;
	private Value[] args;
	private boolean hasReturn;

	/**
	 * Sets both name and procedure; the other constructors leave name null.
	 */
	public ParseInfo(String name, Value[] args, boolean hasReturn) {
		this.name = name;
		this.args = args;
		this.procedure = name;
		this.hasReturn = hasReturn;
	}

	public ParseInfo(String schema, String resource, Value[] args, boolean hasReturn) {
		this.schema = schema;
		this.args = args;
		this.procedure = resource;
		this.hasReturn = hasReturn;
	}

	public ParseInfo(String catalog, String schema, String resource, Value[] args, boolean hasReturn) {
		this.catalog = catalog;
		this.schema = schema;
		this.procedure = resource;
		this.args = args;
		this.procedure = resource;
		this.hasReturn = hasReturn;
	}
	

	/**
	 * Leaves procedure null, so getProcedure returns null for this form.
	 */
	public ParseInfo(String[] fullName, Value[] args, boolean hasReturn) {
		this.fullName = fullName;
		this.args = args;
		this.hasReturn = hasReturn;
	}

	public String getName() {
		return name;
	}

	public Value[] getArgs() {
		return args;
	}

	public boolean hasReturn() {
		return hasReturn;
	}

	public boolean hasFullName() {
		return fullName != null;
	}

	public boolean hasSchema() {
		return schema != null;
	}

    public boolean hasCatalog() {
        return catalog != null;
    }

    /**
     * True only when both parts are non-null.
     */
    public boolean hasCatalogAndSchema() {
        return hasCatalog() && hasSchema();
    }

	public String getCatalog() {
        return catalog;
    }

	public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

	public void setSchema(String schema) {
        this.schema = schema;
    }

	public String getSchema() {
        return schema;
    }

	public String getProcedure() {
		return procedure;
	}

	public String[] getFullName() {
		return fullName;
	}

	/**
	 * Without a full name, the set parts are appended in order. For example, catalog "c", schema
	 * "s" and procedure "p" give root, then c, s, p.
	 */
	public Path getPath()
	{
		if(hasFullName())
			return new Path(Path.ROOT, fullName);

		Path p = new Path(Path.ROOT);
		if(hasCatalog())
			p.append(getCatalog());
		if(hasSchema())
			p.append(getSchema());
		p.append(getProcedure());
		return p;
	}
}
