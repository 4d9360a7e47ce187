package com.telrator.server.services;

import java.io.File;

/**
 * Starts the server: <code>java -Dconf.install.dir=DIR [-Dapps.install.dir=DIR] ServerMain [run|debug]</code>.
 * Both folders default to the working directory; the conf folder holds conf/server, the apps
 * folder apps/server. With no argument the server runs; "start", "stop" or "restart" followed by
 * -user, -password [-server, -port] ask the monitor process instead (see CompositeServer).
 */
public class ServerMain
{
	public static void main(String[] args) throws Exception
	{
		String confInstallDir = installDir("conf.install.dir");
		String appsInstallDir = installDir("apps.install.dir");
		// Saxon's XPathFactory service file has a syntax that Java 9+ rejects; name its factory here.
		String xpathProperty = "javax.xml.xpath.XPathFactory:" + javax.xml.xpath.XPathConstants.DOM_OBJECT_MODEL;
		if (System.getProperty(xpathProperty) == null) {
			System.setProperty(xpathProperty, "net.sf.saxon.xpath.XPathFactoryImpl");
		}
		if (args.length == 0) {
			args = new String[] { "run" };
		}
		CompositeServer.startServer(confInstallDir, appsInstallDir, args);
	}

	/** The folder the property names, else the working directory; the property is set to it. */
	private static String installDir(String property)
	{
		String dir = System.getProperty(property);
		if (dir == null || dir.length() == 0) {
			dir = System.getProperty("user.dir");
		}
		dir = new File(dir).getAbsolutePath();
		System.setProperty(property, dir);
		return dir;
	}
}
