/*
 * Gathers the request for creating an archive: a required name, a description and a type code.
 * Optional parts are attached later: resources, users and server attributes to export, an
 * export-options int, import hints and creation info. The constructor sets only the first three.
 * Every other reference stays null until its setter is called, so readers must check for null
 * before use.
 */
package com.telrator.server.api.core.archive;

/**
 * This class is used to create the archive. It holds name and type
 * of the archive, the export options and the contents of the archive (what to export)
 */
public class ExportSettings
{
	String name;
	String description;
	short type;     // TYPE_BACKUP, TYPE_ROOT, or TYPE_PACKAGE
	ArchiveResources resources;
	ArchiveUsers users;
	ExportServerAttributes serverAttributes;
	/**
	 * Defaults to 0 when no setter call is made.
	 */
	int exportOptions;

	ImportHints importHints;

	ExportCreateInfo createInfo;

	public ExportSettings(String name, String description, short type)
	{
		// A null or empty name is rejected with NullPointerException. setName performs no such
		// check, so the name can still be changed to null or empty afterwards.
		if (name == null || name.equals(""))
		{
			throw new NullPointerException();
		}
		this.name = name;
		this.description = description;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public short getType()
	{
		return type;
	}

	public void setType(short type)
	{
		this.type = type;
	}

	public ArchiveResources getResources()
	{
		return resources;
	}

	public void setResources(ArchiveResources catalogs)
	{
		this.resources = catalogs;
	}

	public ArchiveUsers getUsers()
	{
		return users;
	}

	public void setUsers(ArchiveUsers users)
	{
		this.users = users;
	}

	public ExportServerAttributes getServerAttributes()
	{
		return serverAttributes;
	}

	public void setServerAttributes(ExportServerAttributes serverAttributes)
	{
		this.serverAttributes = serverAttributes;
	}

	public int getExportOptions()
	{
		return exportOptions;
	}

	public void setExportOptions(int exportOptions)
	{
		this.exportOptions = exportOptions;
	}

	public ImportHints getImportHints()
	{
		return importHints;
	}

	public void setImportHints(ImportHints importHints)
	{
		this.importHints = importHints;
	}

	public ExportCreateInfo getCreateInfo()
	{
		return createInfo;
	}

	public void setExportCreateInfo( ExportCreateInfo createInfo )
	{
		this.createInfo = createInfo;
	}

}
