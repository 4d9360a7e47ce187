/*
 * Message bundle for the wsapi module. CONTENTS maps the two numeric error ids, as decimal
 * strings, to message patterns with quoted {n} placeholders, and maps HTTP_ keys to standard
 * reason phrases for 4xx and 5xx status codes. One static params object ties this class, its class
 * loader and the module name together, and both WsapiException and getBundle use it.
 */
package com.telrator.server.wsapi;

import com.telrator.common.CompositeResourceBundle;
import com.telrator.common.ResourceBundleParams;

public class WsapiResources extends CompositeResourceBundle {

	public static final String MODULE = "wsapi";
	public static final String REALM = "cdms";

	private static final ResourceBundleParams bundleParams = new ResourceBundleParams( WsapiResources.class.getName(), WsapiResources.class.getClassLoader(), MODULE);

	public static final int ERROR_AUTHENTICATION = 1900001;
	public static final int ERROR_WRONG_NUM_PIPELINE_ARGS = 1900002;

	/**
	 * Error keys are Integer.toString of the constant, so 1900001 becomes "1900001", and a lookup
	 * by id must use that same string form.
	 */
	public static final Object[][] CONTENTS = {
		{Integer.toString( ERROR_AUTHENTICATION), "Authentication failed for user \"{0}\"."}

		, {Integer.toString( ERROR_WRONG_NUM_PIPELINE_ARGS), "The pipeline procedure \"{0}\" expects \"{1}\" values but only \"{2}\" were supplied."}

		, {"HTTP_400","Bad Request"}
		, {"HTTP_401","Unauthorized"}
		, {"HTTP_402","Payment Required"}
		, {"HTTP_403","Forbidden"}
		, {"HTTP_404","Not Found"}
		, {"HTTP_405","Method Not Allowed"}
		, {"HTTP_406","Not Acceptable"}
		, {"HTTP_407","Proxy Authentication Required"}
		, {"HTTP_408","Request Time-out"}
		, {"HTTP_409","Conflict"}
		, {"HTTP_410","Gone"}
		, {"HTTP_411","Length Required"}
		, {"HTTP_412","Precondition Failed"}
		, {"HTTP_413","Request Entity Too Large"}
		, {"HTTP_414","Request-URI Too Large"}
		, {"HTTP_415","Unsupported Media Type"}
		, {"HTTP_416","Requested range not satisfiable"}
		, {"HTTP_417","Expectation Failed"}

		, {"HTTP_500","Internal Server Error"}
		, {"HTTP_501","Not Implemented"}
		, {"HTTP_502","Bad Gateway"}
		, {"HTTP_503","Service Unavailable"}
		, {"HTTP_504","Gateway Time-out"}
		, {"HTTP_505","HTTP Version not supported"}
	};

	@Override
	public Object[][] getContents() {
		return CONTENTS;
	}

	/**
	 * Returns the same instance on every call; WsapiException hands it out as its bundle factory.
	 */
	public static ResourceBundleParams getBundleParams() {
		return bundleParams;
	}

	/** Get the bundle. */
	public static CompositeResourceBundle getBundle() {
		return bundleParams.getBundle( null);
	}

}
