package com.telrator.cdms.datasource.util;

import com.telrator.cdms.datasource.DataSourceCodes;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.common.logging.Logger;

import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses an LDAP URL string into its protocol, host, port, base DN,
 * attributes, scope and filter.
 */
public class LdapUrl
implements DataSourceCodes
{

	private static Logger logger = Logger.getLogger("com.telrator.cdms.datasource.util.LdapUrl");

	/**
	 * Defaults for any part the URL leaves out. DEFAULT_SCOPE equals the value chosen for "sub".
	 */
	public static int    DEFAULT_PORT     = 389; // port no
	public static int    DEFAULT_SCOPE    = 2; // search scope
	public static String DEFAULT_PROTOCOL = "ldap";
	public static String LDAPS_PROTOCOL = "ldaps";
	public static String DEFAULT_FILTER   = "(objectclass=*)";

	private String  urlStr;
	private String  protocol;
	private String  host;
	private String  baseDN;
	private String  filter;
	private int     port;
	private int     scope;
	private Vector  attributes;

   /**
    * Constructs an instance of LdapUrl based on a url string
    * @param url LDAP URL string
    * @exception DataSourceException if un unknown protocol (e.g. different from ldap or ldaps) is specified
    * in the parameter URL string.
    */
	public LdapUrl(String url) throws DataSourceException
	{
    	// parseUrl overwrites only the parts present in the URL, so these defaults must be set
    	// first.
    	urlStr     = url;
		host       = null;
		port       = DEFAULT_PORT;
		baseDN     = "";
		protocol   = DEFAULT_PROTOCOL;
		scope      = DEFAULT_SCOPE;
		filter     = DEFAULT_FILTER;
		attributes = new Vector();
		parseUrl(url);
	}

	/**
    * Constructs an instance of LdapUrl based on server host, port and base dn
    * @param host LDAP server host
    * @param port LDAP server port
    * @param dn   LDAP base DN
	 * @throws MalformedURLException
    */
	public LdapUrl(String host, int port, String dn) throws MalformedURLException
	{
		this.host      = host;
		this.port      = port;
		this.baseDN    = dn;
		// protocol must be set before getUrl builds urlStr from it.
		this.protocol  = DEFAULT_PROTOCOL;
		this.urlStr    = getUrl();
		this.filter    = DEFAULT_FILTER;
		this.scope     = DEFAULT_SCOPE;
		this.attributes = new Vector();
	}

   /**
    * @return the array of searched attributes.
    */
	public String[] getAttributeArray()
	{
		// Returns null, not an empty array, when the URL named no attributes.
		String[] result = null;
		if ((attributes != null) && (attributes.size() > 0))
		{
			int size = attributes.size();
			result = new String[size];
			for (int ndx = 0; ndx < size; ndx++)
				result[ndx] = (String) attributes.elementAt(ndx);
		}
		return result;
	}

	/**
	 * @return the enumeration of LDAP result attributes.
	 */
	public Enumeration getAttributes()
	{
		return attributes.elements();
	}

	/**
	 * @return LDAP base DN.
	 */
	public String getDN()
	{
		return baseDN;
	}

	/**
	 * @return LDAP filter.
	 */
	public String getFilter() {
		return filter;
	}

   /**
    * @return ldap server host
    */
	public String getHost()
	{
		return host;
	}

	   /**
	    * @return ldap server port
	    */
	public int getPort()
	{
		return port;
	}

	   /**
	    * @return ldap search scope
	    */
	public int getScope()
	{
		return scope;
	}

	/**
	 * @return Ldap server URL.
	 */
	public String getUrl()
	{
		return protocol + "://" + host + ":" + port;
	}

	/**
	 * @return Ldap protocol.
	 * Returns: "ldap" or "ldaps".
	 */
	public String getProtocol()
	{
		return protocol;
	}

	@Override
	public String toString()
	{
		return urlStr;
	}

   /**
    * Decodes an URL
    *
    * @param input The URL to decode
    * @return The decoded URL.
    */
	public String decode(String input)
	{
		return URLDecoder.decode(input);
	}

   /**
    * Encodes an URL
    *
    * @param input The URL to encode
    * @return The encoded URL.
    */
	public String encode(String input)
	{
		return URLEncoder.encode(input);
	}

	private void parseUrl(String url) throws DataSourceException
	{
	   	String nextToken = url;

		// parse protocol
		int delimNdx = nextToken.indexOf("://");
		// Without "://" the protocol stays "ldap". Otherwise only "ldap" or "ldaps" are accepted,
		// case-sensitive.
		if (delimNdx >= 0) {
			protocol = nextToken.substring(0,delimNdx);
			nextToken = nextToken.substring(delimNdx+3,nextToken.length());
			if (!(protocol.equals(DEFAULT_PROTOCOL) || protocol.equals(LDAPS_PROTOCOL))) {
				String errMsg = "Incorrect protocol '"+protocol+"' in LDAP URL '"+url+"'";
				throw new DataSourceException(3960300, new Object[] {urlStr, protocol});
			}
		}

		// parse server and port
		delimNdx = nextToken.indexOf(":");
		// Host and port split at the first ':'. A port that is not a number throws.
		if (delimNdx >= 0) {
			host = nextToken.substring(0,delimNdx);
			nextToken = nextToken.substring(delimNdx+1,nextToken.length());
		}
		delimNdx = nextToken.indexOf("/");
		if (delimNdx >= 0) {
			if (host == null) {
				host = nextToken.substring(0,delimNdx);
				nextToken = nextToken.substring(delimNdx+1,nextToken.length());
			} else {
				String portStr = nextToken.substring(0,delimNdx);
				nextToken = nextToken.substring(delimNdx+1,nextToken.length());
				try {
					port = Integer.parseInt(portStr);
				} catch (NumberFormatException e) {
					String errMsg = "Invalid port number '"+portStr+"' in LDAP URL '"+urlStr+"'";
					throw new DataSourceException(3960305, new Object[] {urlStr, portStr});
				}
			}
		} else {
			if (host == null) {
				host = nextToken;
			} else {
				String portStr = nextToken;
				try {
					port = Integer.parseInt(portStr);
				} catch (NumberFormatException e) {
					String errMsg = "Invalid port number '"+portStr+"' in LDAP URL '"+urlStr+"'";
					throw new DataSourceException(3960305, new Object[] {urlStr, portStr});
				}
			}
			// With no '/', the URL ends at host or port and the base DN stays empty.
			return;
		}

		// parse baseDN
		delimNdx = nextToken.indexOf("?");
		if (delimNdx >= 0) {
			baseDN = nextToken.substring(0,delimNdx);
			nextToken = nextToken.substring(delimNdx+1,nextToken.length());
		} else {
			baseDN = nextToken;
			return;
		}

		// parse attributes
		String attrStr = null;
		delimNdx = nextToken.indexOf("?");
		if (delimNdx >= 0) {
			attrStr = nextToken.substring(0,delimNdx);
			nextToken = nextToken.substring(delimNdx+1,nextToken.length());
		} else {
			attrStr = nextToken;
		}
		// StringTokenizer skips empty entries, so "cn,,mail" gives two attributes.
		StringTokenizer tokenizer = new StringTokenizer(attrStr,",");
		while (tokenizer.hasMoreTokens()) {
			attributes.add(tokenizer.nextToken());
		}
		if (delimNdx < 0) {
			return;
		}

		// parse scope
		delimNdx = nextToken.indexOf("?");
		String scopeStr = null;
		if (delimNdx >= 0) {
			scopeStr = nextToken.substring(0,delimNdx);
			nextToken = nextToken.substring(delimNdx+1,nextToken.length());
			// The filter is everything after the third '?', so it may itself contain '?'. An empty
			// filter keeps the default.
			if (!nextToken.equals(""))
				filter = nextToken;
		} else {
			scopeStr = nextToken;
		}
		if (scopeStr.equalsIgnoreCase("base")) {
			scope = javax.naming.directory.SearchControls.OBJECT_SCOPE;
		} else if (scopeStr.equalsIgnoreCase("one")) {
			scope = javax.naming.directory.SearchControls.ONELEVEL_SCOPE;
		} else if (scopeStr.equalsIgnoreCase("sub")) {
			scope = javax.naming.directory.SearchControls.SUBTREE_SCOPE;
		} else if (!scopeStr.equals("")) {
			String errMsg = "Invalid scope value '"+scopeStr+"' in LDAP URL '"+urlStr+"'";
			throw new DataSourceException(3960310, new Object[] {urlStr, scopeStr});
		}
	}
}
