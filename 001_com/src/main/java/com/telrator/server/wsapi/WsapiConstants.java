/*
 * Shared constants for the web-services layer: path names under the services context, each paired
 * with a Path built from it or from a parent Path, plus the session cookie name and domain,
 * request method codes and request type codes. Classes get these names unqualified by implementing
 * the interface, as the handler base class does.
 */
package com.telrator.server.wsapi;

import com.telrator.common.repository.Path;

public interface WsapiConstants {

	public final static String WEBSERVICES_PATH_NAME = "/services/webservices";
	public final static Path WEBSERVICES_PATH = new Path(WEBSERVICES_PATH_NAME);

	/**
	 * Built from WEBSERVICES_PATH, so it must stay below that field; interface fields are
	 * initialized in textual order, and an earlier position would see null.
	 */
	public final static Path SYSTEM_WEBSERVICES_PATH = new Path(WEBSERVICES_PATH, "system");

	public final static String CONTEXT_PATH_NAME = "/services";
	public final static Path CONTEXT_PATH = new Path(CONTEXT_PATH_NAME);

	public final static String IMAGES_PATH_NAME = "/images";
	public final static Path IMAGES_PATH = new Path(IMAGES_PATH_NAME);

	public final static String SCRIPTS_PATH_NAME = "/scripts";
	public final static Path SCRIPTS_PATH = new Path(SCRIPTS_PATH_NAME);

	public final static String LOGO = "logo.gif";
	/**
	 * Combines the images Path with the file name rather than repeating the string.
	 */
	public final static Path LOGO_PATH = new Path(IMAGES_PATH, LOGO);

	public final static String  SESSION_TOKEN_COOKIE_NAME = "session";
	public final static String  SESSION_TOKEN_COOKIE_DOMAIN = "vendor.example";
	/**
	 * POST and GET use 1 and 2, and so do RT_CGI and RT_HTML, so which set a short belongs to
	 * depends on where it is used.
	 */
	public final static short POST = 1;
	public final static short GET = 2;

	public final static short RT_CGI = 1;
	public final static short RT_HTML = 2;
	public final static short RT_WS = 3;
	public final static short RT_WSDL = 4;
	/**
	 * The request attribute under which servlet containers expose the client certificate chain.
	 */
	public final static String X509_CERTIFICATE_ATTRIBUTE = "javax.servlet.request.X509Certificate";
	public final static short RT_WSDL_IMPORT = 5;
    public final static short RT_XSD = 6;
    public final static short RT_XSD_LOCAL = 7;
}
