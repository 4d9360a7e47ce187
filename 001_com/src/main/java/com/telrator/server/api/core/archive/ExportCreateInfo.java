/*
 * Records who exported an archive, from where and when. The no-argument constructor leaves every
 * field null so setters can fill them later. The context constructor fills them from the
 * transaction's session, the current archive version, the current time, the local host and
 * configured HTTP port, and two JVM system properties. After that, each value is read or
 * overwritten through a plain getter and setter.
 */
package com.telrator.server.api.core.archive;

import com.telrator.common.config.NewConfig;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * This gets populated when an archive is created. It's mainly informational
 * support for a user.
 */
public class ExportCreateInfo
{
	String exportDomain;
	String exportUser;
	String exportVersion;
	Date exportDate;
	String exportServer;
	String exportJvm;
	String exportOperatingSystem;

	public ExportCreateInfo()
	{
	}

	/**
	 * The context's session is read without a null check, so it must be present.
	 */
	public ExportCreateInfo(TransactionContext context)
	{
        Session session = context.getSession();
		exportDomain = session.getDomainName();
		exportUser = session.getUserName();
		exportVersion = ArchiveApi.getCurrentVersion();
		// Taken when this object is built, so it marks construction time rather than when archive
		// writing ends.
		exportDate = new Date();
		InetAddress addr = null;
        try {
            addr = InetAddress.getLocalHost();
            // Produces "host:port", for example "srv01:8080" when the local host name is srv01 and
            // the configured port value is 8080.
            exportServer = addr.getHostName() +":"+ NewConfig.getValue("/server/webservices/communications/http/port");
        }
        catch(UnknownHostException ex)
        {
        	// the server name cannot be determined; exportServer stays unset
        }
        // These two properties are read even when the host lookup failed, so they are set
        // independently of exportServer.
        exportJvm = System.getProperty("java.vm.version");
        exportOperatingSystem = System.getProperty("os.name");
	}

	public String getExportDomain()
	{
		return exportDomain;
	}

	public void setExportDomain(String exportDomain)
	{
		this.exportDomain = exportDomain;
	}

	public String getExportUser()
	{
		return exportUser;
	}

	public void setExportUser(String exportUser)
	{
		this.exportUser = exportUser;
	}

	public String getExportVersion()
	{
		return exportVersion;
	}

	public void setExportVersion(String exportVersion)
	{
		this.exportVersion = exportVersion;
	}

	public Date getExportDate()
	{
		return exportDate;
	}

	public void setExportDate(Date exportDate)
	{
		this.exportDate = exportDate;
	}

	public String getExportServer()
	{
		return exportServer;
	}

	public void setExportServer(String exportServer)
	{
		this.exportServer = exportServer;
	}

	public String getExportJvm()
	{
		return exportJvm;
	}

	public void setExportJvm(String exportJvm)
	{
		this.exportJvm = exportJvm;
	}

	public String getExportOperatingSystem()
	{
		return exportOperatingSystem;
	}

	public void setExportOperatingSystem(String exportOperatingSystem)
	{
		this.exportOperatingSystem = exportOperatingSystem;
	}
}
