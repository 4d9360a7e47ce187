/*
 * Looks up users and groups in an LDAP directory through JNDI and checks passwords by binding.
 * Most operations first read settings for the domain's subtype from ldap_base.properties and
 * ldap.properties. They then open a connection bound as the domain admin and search each
 * '|'-separated search context in turn. The shared search helpers read the server's advertised
 * controls and page with paged-result cookies, with a virtual list view, or not at all. Each entry
 * goes to a callback that fills a flat string array. User authentication first resolves the user's
 * full dn with an admin search and then binds as that dn, and failures in the user, group and
 * authentication operations surface as CompositeSecurityException.
 */
package com.telrator.server.security;

import com.telrator.base.FileFinder;
import com.telrator.cdms.datasource.util.LdapUrl;
import com.telrator.common.api.AttributeList;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptedString;
import com.sun.jndi.ldap.ctl.VirtualListViewControl;
import com.sun.jndi.ldap.ctl.VirtualListViewResponseControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.SortControl;

/**
 * Holds only static members, so no state is carried between calls beyond the logger and two
 * constants; each operation opens and closes its own connections.
 */
public class LdapUtils {

    private static Logger logger = Logger.getLogger(LdapUtils.class);
    /**
     * This is a regular expression for String.split, so the pipe is escaped. 'ou=a|ou=b' then
     * splits into two search contexts, whereas a bare '|' is an empty alternation and would split
     * between every character.
     */
    private static final String  SEARCH_CONTEXT_SEPERATOR = "\\|";
    /**
     * Page size used when the subtype's max.page.size property is missing or not an integer. It is
     * passed on as the paged-results page size or as the virtual list view after-count.
     */
    private static final int MAX_PAGE_SIZE = 1000;

    /**
     * Builds a search filter from a template by putting the escaped dn in place of each USERDN. It
     * is used with a user dn for the user-groups filter and with a group dn for the parent-group
     * filter, and it rejects an empty template with IllegalStateException.
     */
    private static String escapeFilter(String filter, String userDn) throws Exception {

        String newFilter = new String(filter);
        if (filter == null || "".equals(filter) ) {
            throw new java.lang.IllegalStateException("Error: empty filter not allowed");
        }

        if (logger.isDebug() ) {
            logger.debug("filter before escape processing \"" + newFilter + "\"");
        }

        // The dn is escaped before insertion because '*' or parentheses in it would otherwise
        // change the filter's structure; for example cn=x(1) is inserted as cn=x\281\29.
        String newUserDn = escapeFilterValue(userDn);
        // The dn is escaped as an assertion value and quoted, since replaceAll reads a backslash
        // in its replacement as an escape character. Backslashes in the template text are doubled
        // first. The net effect is that a dn of cn=a\,b appears in the returned filter as
        // cn=a\5c,b.
        newFilter = newFilter.replaceAll("\\\\", "\\\\\\\\");
        newFilter = newFilter.replaceAll("USERDN", Matcher.quoteReplacement(newUserDn));

        if (logger.isDebug() ) {
            logger.debug("escaped filter \"" + newFilter + "\"");
        }

        return(newFilter);

    }

    // escapes the LDAP filter special characters of an assertion value (RFC 4515)
    private static String escapeFilterValue(String value) {
        // Each of the five special characters becomes a backslash plus two hex digits and every
        // other character passes through unchanged, so 'a*b' yields 'a\2ab' and an empty value
        // yields an empty string.
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Rebuilds a domain url with its base dn percent-encoded and returns protocol, host and port
     * followed by '/' and the encoded dn; getAdminContext, authenticateAdmin and authenticateUser
     * all pass their urls through here.
     */
    private static String encodeUrl(String url) throws Exception {

        // encode the basedn with UTF-8, re-add the protocol, ipaddr, and port of the URL
        LdapUrl ldapUrl = new LdapUrl(url);

        // Example: the base dn 'ou=My Org,dc=corp' encodes to 'ou%3DMy+Org%2Cdc%3Dcorp', and the
        // next step turns the plus into %20, giving 'ou%3DMy%20Org%2Cdc%3Dcorp'.
        String encodedBaseDN = URLEncoder.encode(ldapUrl.getDN(),"UTF-8");

        // fix spaces that are encoded as +
        encodedBaseDN = encodedBaseDN.replaceAll("\\+", "%20");

        // set the ldap url as protocol://host:port/UTF-8 encoded basedn
        String encodedUrl = ldapUrl.getUrl() + "/" + encodedBaseDN;
        if (logger.isDebug() ) {
            logger.debug("orig url '" + url + "'");
            logger.debug("encoded url '" + encodedUrl + "'");
        }

        return encodedUrl;

    }


    /**
     * Loads the optional base file and then ldap.properties into one Properties object, so a key
     * present in both takes the ldap.properties value. It then copies the keys of the given
     * subtype into a map. Both files are read again on every call. Every listed key is put even
     * when the property is missing, so callers get null from the map rather than a missing entry.
     */
    private static Map getLdapProperties(String domainSubtype ,String domainName) throws Exception {

        // get ldap properties
        Properties p = new Properties();
        // The two configured paths are joined by plain string concatenation; no separator is
        // inserted between them.
        File serverConfigDir =
            new File(NewConfig.getString("/server/config/files/serverConfInstallDirectory")
                + NewConfig.getString("/server/config/files/configDirectory"));

        // If the base file can not be found then fall back to the default location
        FileInputStream fis = null;
        // FileFinder is asked first; when it returns null the fixed name in the config directory
        // is used instead, and that file may still not exist.
        File baseLdapPropertyFile = FileFinder.findFile(serverConfigDir.getPath(), "ldap_base", "properties");
        if (baseLdapPropertyFile == null) {
            baseLdapPropertyFile = new File(serverConfigDir, "ldap_base.properties");
        }
        if (logger.isDebug()) {
            logger.debug("Reading ldap base properties from " + baseLdapPropertyFile.getPath());
        }

        // The base file is optional.
        boolean fileExists = true;
        // A base file that cannot be opened only clears fileExists, and reading continues with
        // ldap.properties alone.
        try {
            fis = new FileInputStream(baseLdapPropertyFile);
        } catch (Exception e) {
            if (logger.isDebug()) {
                logger.debug(baseLdapPropertyFile.getPath() + " does not exist.");
            }
            fileExists = false;
        }
        try {
            if (fileExists) {
                p.load(fis);
                fis.close();
                // fis is set to null after a successful close so the finally block does not close
                // the stream a second time.
                fis = null;
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    // ignore any close errors
                }
            }
        }

        File ldapPropertyFile = new File(serverConfigDir, "ldap.properties");
        if (logger.isDebug()) {
            logger.debug("Reading ldap properties from " + ldapPropertyFile.getPath());
        }
        try {
            // Unlike the base file, ldap.properties is required. An absent file is first written
            // from the default beside this class.
            if (!ldapPropertyFile.exists()) {
                // The config directory is created if needed so the default file can be copied into
                // it.
                ldapPropertyFile.getParentFile().mkdirs();
                try (InputStream in = LdapUtils.class.getResourceAsStream("ldap.properties")) {
                    Files.copy(in, ldapPropertyFile.toPath());
                }
            }
            fis = new FileInputStream(ldapPropertyFile);
            // Loading into the same Properties after the base file replaces any duplicate keys
            // with the values from ldap.properties.
            p.load(fis);
            fis.close();
            fis = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                    fis = null;
                } catch (Exception e) {
                    // ignore any close errors
                }
            }
        }


        // validate domain type
        if (! ( (domainSubtype != null) &&
                  ( ( !"".equals(domainSubtype) ) &&
                     ( "iplanet".equals(domainSubtype) ||
                       "activedirectory".equals(domainSubtype) ) ) )) {

            // This check runs after both files are read. It rejects a null or empty subtype and
            // any value other than the two normalized names. A raw 'Active Directory' only passes
            // once normalizeDomainSubtype has turned it into 'activedirectory'.
            Object[] obj = new Object[] { domainName };
            throw new CompositeSecurityException(
                1900204, obj,
                new java.lang.IllegalStateException(
                "Invalid domain subtype '" + domainSubtype +
                "' specified for domain '" + domainName + "'"));

        }

        // Keys keep the subtype prefix, for example 'iplanet.user.filter', so callers must look
        // them up with the same prefix they passed in.
        Map map = new HashMap();

        String name = null;
        String  prop = null;

        // =======================================
        name = domainSubtype + "." + "max.page.size";
        prop = p.getProperty(name);
        map.put(name, prop);

        // =======================================
        name = domainSubtype + "." + "all.users.search.context";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "all.users.filter";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "all.users.username.attribute";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "all.users.search.timeout";
        prop = p.getProperty(name);
        map.put(name, prop);


        // =======================================
        name = domainSubtype + "." + "all.groups.search.context";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "all.groups.filter";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "all.groups.groupname.attribute";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "all.groups.search.timeout";
        prop = p.getProperty(name);
        map.put(name, prop);


        // =======================================
        name = domainSubtype + "." + "user.username.comparison.is.case.sensitive";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "user.search.context";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "user.filter";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "user.username.attribute";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "user.search.timeout";
        prop = p.getProperty(name);
        map.put(name, prop);


        // =======================================
        name = domainSubtype + "." + "user.groups.search.context";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "user.groups.filter";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "user.groups.groupname.attribute";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "user.groups.search.timeout";
        prop = p.getProperty(name);
        map.put(name, prop);

        // =======================================
        name = domainSubtype + "." + "user.parentgroups.attribute";
        prop = p.getProperty(name);
        map.put(name, prop);

        name = domainSubtype + "." + "user.parentgroups.filter";
        prop = p.getProperty(name);
        map.put(name, prop);

        return map;

    }


    /**
     * Opens a connection bound as the domain's admin user, and the caller owns the returned
     * context and must close it. The stored password may be an EncryptedString or its encrypted
     * text, and it is decrypted only to fill in the bind credentials.
     */
    private static LdapContext getAdminContext(String domainName, AttributeList domainAttributes)
       throws Exception {

        String userName = (String)domainAttributes.getValue("a_domain_admin_name");
        Object password = domainAttributes.getValue("a_domain_admin_password");

        EncryptedString adminPassword;
        if (password instanceof EncryptedString) {
            adminPassword = (EncryptedString)password;
        } else {
            // A String value is taken as already encrypted text and wrapped before use.
            adminPassword = EncryptedString.createFromEncryptedText((String)password);
        }

        String url = (String)domainAttributes.getValue("a_domain_url");
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // The provider url carries the encoded base dn, so names searched through this context are
        // relative to that base dn, which is why findUserPattern appends the base dn to found
        // names.
        env.put(Context.PROVIDER_URL, encodeUrl(url));
        // Add support for SASL security
        String authentication = (String)domainAttributes.getValue("a_domain_authentication");
        if ("SASL".equals(authentication)) {
           // SASL domains bind with DIGEST-MD5; any other value of the authentication attribute
           // leaves the JNDI default mechanism in place.
           env.put("java.naming.security.authentication", "DIGEST-MD5");
        }
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, adminPassword.getClearText());
        // Referrals returned by the server are followed by the provider instead of being raised to
        // the caller.
        env.put(Context.REFERRAL, "follow");

        return (LdapContext)
                new InitialLdapContext(env, new Control[0]);

    }


    /**
     * Lists every group name across all configured group search contexts with the admin
     * connection, the same way retrieveAllGroupNames does. authenticateAdmin uses the result to
     * confirm that the url, admin credentials and group settings work together.
     */
    private static String[] adminCheck(String domainName, AttributeList domainAttributes)
       throws CompositeSecurityException {

        String[] groups = new String[] {};
        LdapContext dirContext = null;

        try {
            dirContext = getAdminContext(domainName, domainAttributes);

            String domainSubtype = (String)domainAttributes.getValue("a_domain_subtype");
            // Normalizing before getLdapProperties turns values such as 'Active Directory' into
            // the 'activedirectory' prefix that the property keys use.
            domainSubtype = normalizeDomainSubtype(domainSubtype);

            Map ldapProps = getLdapProperties(domainSubtype, domainName);

            String searchContext = (String)ldapProps.get(domainSubtype + "." + "all.groups.search.context");
            String filter = (String)ldapProps.get(domainSubtype + "." + "all.groups.filter");
            String attribute = (String)ldapProps.get(domainSubtype + "." + "all.groups.groupname.attribute");
            int maxPageSize = MAX_PAGE_SIZE;
            try {
                // A missing key hands parseInt a null and an unparsable value throws, and in both
                // cases the page size stays at the 1000 default.
                maxPageSize = Integer.parseInt((String)ldapProps.get(domainSubtype + "." + "max.page.size"));
            }
            catch (Exception e) {
                if (logger.isDebug() ) {
                    logger.debug("max page size must be a valid number > 0.", e);
                    logger.debug("defaulting to max page size of " + maxPageSize);
                }
            }

            int limit = 0;
            try {
                // The value is a SearchControls time limit in milliseconds, where 0 means wait
                // without limit, and any parse failure falls back to 0.
                limit = Integer.parseInt((String)ldapProps.get(domainSubtype + "." + "all.groups.search.timeout"));
            }
            catch (Exception e) {
                if (logger.isDebug() ) {
                    logger.debug("All groups search timeout must be a valid number > 0.", e);
                    logger.debug("defaulting to infinite timeout value of 0.");
                }
                limit = 0;
            }

            if (logger.isDebug() ) {
                logger.debug(domainSubtype + "." + "max.page.size" + " '" + maxPageSize + "'");
                logger.debug(domainSubtype + "." + "all.groups.filter" + " '" + filter + "'");
                logger.debug(domainSubtype + "." + "all.groups.groupname.attribute" + " '" + attribute + "'");
                logger.debug(domainSubtype + "." + "all.groups.search.timeout" + " '" + limit + "'");
            }

            // searchContext should be a list, seperated by ( | )
            String[] searchContexts = searchContext.split(SEARCH_CONTEXT_SEPERATOR);
            List list = new ArrayList();
            String[] contextResults = null;
            // Results are appended in search context order, and a group found under two contexts
            // appears twice in the returned array.
            for (int i = 0; i < searchContexts.length; i++) {
                if (logger.isDebug() ) {
                    logger.debug("searching for groups under search context '" + searchContexts[i] +
                        "' for domain '" + domainName + "'");
                }
                // Each get call also opens and closes a separate connection to read the server's
                // supported controls before searching.
                contextResults = get(dirContext, searchContexts[i], filter, attribute, limit, domainAttributes, maxPageSize);
                if (contextResults != null) {
                    for (int j = 0; j < contextResults.length; j++) {
                        list.add(contextResults[j]);
                    }
                }
            }

            groups =
                    (String[]) list.toArray(
                    new String[list.size()]);

        }
        catch (Exception e) {
            if (logger.isDebug() ) {
                logger.log("Error retrieving all group names for domain '" + domainName + "'.", e);
            }
            // The cause is wrapped so callers only see CompositeSecurityException, while the
            // finally block still closes the admin context.
            throw new CompositeSecurityException(e);
        }
        finally {
            closeJndiResources(dirContext);
        }

        return groups;
    }

    /**
     * Closes each Context or NamingEnumeration passed in, and skips nulls and other objects
     * because instanceof is false for them. Close errors are swallowed so cleanup in a finally
     * block never replaces the exception already in flight.
     */
    private static void closeJndiResources(Object... resources) {
        for (Object resource : resources) {
            try {
                if (resource instanceof Context) {
                    ((Context) resource).close();
                } else if (resource instanceof NamingEnumeration) {
                    ((NamingEnumeration) resource).close();
                }
            } catch (Exception e) {
                // IGNORE
            }
        }
    }

    /**
     * Performs the search using Paged Results Controls
     */
    private static void searchWithPagedResultsControl(final LdapContext ldapContext,
                                                      final String searchContextName,
                                                      final String filter,
                                                      final SearchControls controls,
                                                      final int pageSize,
                                                      final SearchResultCallback callback,
                                                      final boolean supportsSort) throws NamingException {
        // A null cookie asks for the first page, and each later request sends back the cookie from
        // the previous response. The loop ends when the response cookie is null. Example: page
        // size 1000 over 2500 entries takes three requests returning 1000, 1000 and 500 entries,
        // and every entry reaches the callback.
        byte[] cookie = null;
        do {
            NamingEnumeration results;
            // Create PagedResultsControl object
            PagedResultsControl pagedResultsControl = null;
            SortControl sortControl = null;
            try {
                // The paged control is marked critical, so a server that cannot honour it must
                // fail the search rather than return the result unpaged.
                pagedResultsControl = new PagedResultsControl(pageSize, cookie, true);
                // Entries are sorted ascending by cn. The sort control is built on every pass but
                // only sent when the caller reports sort support.
                sortControl = new SortControl("cn", false);
            } catch (IOException e) {
                throw (NamingException) new NamingException("Error configuring request controls.").initCause(e);
            }
            // Set up LDAP request controls
            if (supportsSort) {
                // Request controls are set on the context and apply to the next search, so they
                // are set again on every pass to carry the new cookie.
                ldapContext.setRequestControls(new Control[]{pagedResultsControl, sortControl});
            } else {
                ldapContext.setRequestControls(new Control[]{pagedResultsControl});
            }
            // Run the query
            results = ldapContext.search(searchContextName, filter, controls);
            try {
                while ((results != null) && (results.hasMore())) {
                    SearchResult searchResult = (SearchResult) results.next();
                    callback.onSearchResult(searchContextName, searchResult);
                }
            } finally {
                // Close the enumeration
                closeJndiResources(results);
            }

            // Process the controls returned from LDAP request
            Control[] responseControls = ldapContext.getResponseControls();
            // NOTE: responseControls may be null
            if (responseControls != null) {
                // Response controls are read only after the enumeration has been consumed and
                // closed, which is when JNDI makes them available. The paged response control
                // found there supplies the cookie for the next pass.
                for (int i = 0; i < responseControls.length; i++) {
                    if (responseControls[i] instanceof PagedResultsResponseControl) {
                        PagedResultsResponseControl pagedResultsResponseControl =
                                (PagedResultsResponseControl) responseControls[i];
                        cookie = pagedResultsResponseControl.getCookie();
                    }
                }
            }
        } while (cookie != null);
    }

    /**
     * Performs the search using Vritual List View Controls
     */
    private static void searchWithVirtualListViewControl(final LdapContext ldapContext,
                                                         final String searchContextName,
                                                         final String filter,
                                                         final SearchControls searchControls,
                                                         final int pageSize,
                                                         final SearchResultCallback callback) throws NamingException {
        // Walks the sorted result by offset. Each request targets targetOffset with 0 entries
        // before and pageSize entries after, and targetOffset advances by one for every entry
        // delivered. listSize starts at 9999 and is replaced by the size reported in each response
        // control. The loop stops when the offset reaches that size or a request returns nothing.
        int targetOffset = 0;
        int listSize = 9999;
        int beforeCount = 0;
        int afterCount = pageSize;
        while (targetOffset < listSize) {
            // Create VirtualListViewControl object
            VirtualListViewControl listViewControl;
            SortControl sortControl;
            try {
                // The arguments are the current offset, the current list size and the before and
                // after counts set above.
                listViewControl = new VirtualListViewControl(targetOffset, listSize, beforeCount, afterCount, true);
                sortControl = new SortControl(new String[]{"cn"}, false);
            } catch (IOException e) {
                throw (NamingException) new NamingException("Error configuring request controls.").initCause(e);
            }
            // Set up LDAP request controls
            ldapContext.setRequestControls(new Control[]{listViewControl, sortControl});
            // Run the query
            NamingEnumeration results = ldapContext.search(searchContextName, filter, searchControls);
            try {
                // An empty or null result ends the walk at once even if the reported size is
                // larger, and the finally block still closes the enumeration on this break.
                if (results == null || !results.hasMore()) {
                    break;
                }
                while (results.hasMore()) {
                    SearchResult searchResult = (SearchResult) results.next();
                    callback.onSearchResult(searchContextName, searchResult);
                    targetOffset++;
                }
            } finally {
                // Close the enumeration
                closeJndiResources(results);
            }

            // Process the controls returned from LDAP request
            Control[] responseControls = ldapContext.getResponseControls();
            if (responseControls != null) {
                for (int i = 0; i < responseControls.length; i++) {
                    if (responseControls[i] instanceof VirtualListViewResponseControl) {
                        VirtualListViewResponseControl listViewResponseControl =
                                (VirtualListViewResponseControl) responseControls[i];
                        // The reported size becomes the bound that the while condition checks
                        // before the next request.
                        listSize = listViewResponseControl.getListSize();
                    }
                }
            }
        }
    }

    /**
     * Performs the search with no paging
     */
    private static void searchWithNoPaging(final LdapContext context,
                                           final String searchContext,
                                           final String filter,
                                           final SearchControls controls,
                                           final int pageSize,
                                           final SearchResultCallback callback) throws NamingException {
        // Runs a single search and hands every entry to the callback in the order the server
        // returns it, without paging or sorting.
        NamingEnumeration results = context.search(searchContext, filter, controls);
        // Go through each item in enumeration, adding info about it
        while (results.hasMoreElements()) {
            SearchResult sr = (SearchResult) results.nextElement();
            callback.onSearchResult(searchContext, sr);
        }
    }

    /**
     * Returns paged controls support. The possible values are:
     * 0 - neither paged search nor sorting supported
     * 1 - paged search and sort supported
     * 2 - only paged support supported
     * 3 - virtual list view and sort supported.
     */
    private static int determineServerSupportForControls(AttributeList domainAttributes) {
        // Opens its own admin connection, reads the supportedcontrol attribute and maps the
        // advertised OIDs to the codes in the javadoc. Any failure, including a failed bind, is
        // logged at debug level only and yields 0, so the searches then run unpaged. get and
        // multiGet call this once per call.
        Attributes  attrs = null;
        LdapContext ctx     = null;
        int supportedControls = 0;

        try {
           String userName = (String)domainAttributes.getValue("a_domain_admin_name");
           Object password = domainAttributes.getValue("a_domain_admin_password");
           EncryptedString adminPassword;
           if (password instanceof EncryptedString) {
               adminPassword = (EncryptedString)password;
           } else {
               adminPassword = EncryptedString.createFromEncryptedText((String)password);
           }

           String url = (String)domainAttributes.getValue("a_domain_url");
           LdapUrl ldapUrl = new LdapUrl(url);
           // Set up environment for creating initial context
           Hashtable env = new Hashtable(11);
           env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
           env.put(Context.PROVIDER_URL, encodeUrl(ldapUrl.getUrl()));
           // Add support for SASL security
           String authentication = (String)domainAttributes.getValue("a_domain_authentication");
           if ("SASL".equals(authentication)) {
              env.put("java.naming.security.authentication", "DIGEST-MD5");
           }
           env.put(Context.SECURITY_PRINCIPAL, userName);
           env.put(Context.SECURITY_CREDENTIALS, adminPassword.getClearText());
           env.put(Context.REFERRAL, "follow");

           ctx = new InitialLdapContext(env, new Control[0]);

           // The empty name addresses the server's root DSE, where the supportedcontrol attribute
           // lists the OIDs of the controls the server offers.
           attrs = ctx.getAttributes("", new String[]{ "supportedcontrol" });
           if (attrs != null) {
              Attribute attr = attrs.get("supportedcontrol");
              if (attr != null) {
                 // The first OID decides between codes 1 and 2, depending on whether the second is
                 // also present. Only when the first OID is absent can the other pair give code 3,
                 // and a server with none of these combinations keeps 0.
                 if (attr.contains("1.2.840.113556.1.4.319")) {
                    if (attr.contains("1.2.840.113556.1.4.473")) {
                       supportedControls = 1;
                    } else {
                       supportedControls = 2;
                    }
                 } else if (attr.contains("2.16.840.1.113730.3.4.9") && attr.contains("1.2.840.113556.1.4.473")) {
                    supportedControls = 3;
                 } 
              }
           }
        } catch (Exception e) {
           if (logger.isDebug()) {
              logger.log(e);
           }
        } finally {
           closeJndiResources(ctx);
        }
    
        return supportedControls;
    } 

    // optionally allow this method to return the user dn
    public static String findUserPattern(AttributeList domainAttributes, String userName, String domainName, boolean alwaysReturnUserDn)
            throws CompositeSecurityException {

        // Searches each user search context for userName with the admin connection and collects
        // matching dns per context. IllegalStateException is thrown for two matches in one
        // context, for matches in more than one context and for no match at all; the outer catch
        // wraps it. With exactly one match it returns the full dn when alwaysReturnUserDn is true,
        // which authenticateUser uses, and otherwise a user name.
        String dnPattern = null;
        String result = null;
        LdapContext context = null;
        try {

            String domainSubtype = (String)domainAttributes.getValue("a_domain_subtype");
            domainSubtype = normalizeDomainSubtype(domainSubtype);
            String baseDN = null;
            String url = (String)domainAttributes.getValue("a_domain_url");
            LdapUrl ldapUrl = new LdapUrl(url);
            // The base dn from the domain url is appended to each relative name found below to
            // build the full dn.
            baseDN = ldapUrl.getDN();

            Map ldapProps = getLdapProperties(domainSubtype, domainName);

            String userAttribute = (String)ldapProps.get(domainSubtype + "." + "user.username.attribute");

            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // only request the user name attribute
            constraints.setReturningAttributes(new String[] { userAttribute });

            int limit = 0;
            try {
                limit = Integer.parseInt((String)ldapProps.get(domainSubtype + "." + "user.search.timeout"));
            }
            catch (Exception e) {
                if (logger.isDebug() ) {
                    logger.debug("user search timeout must be a valid number > 0.", e);
                    logger.debug("defaulting to a 1 second value");
                }
                // A missing or bad timeout falls back to 1000 ms here, while the group and
                // all-users lookups fall back to 0.
                limit = 1000;
            }
            constraints.setTimeLimit(limit);

            boolean userNameComparisonIsCaseSensitive = true; // default is case sensitive
            String userNameComparisonProperty = (String)ldapProps.get(domainSubtype + "." + "user.username.comparison.is.case.sensitive");

            // Only the value 'false', in any letter case, makes the comparison case insensitive; a
            // missing or any other value keeps it case sensitive.
            if ("false".equalsIgnoreCase(userNameComparisonProperty)) {
                userNameComparisonIsCaseSensitive = false;
            }

            String searchContext = (String)ldapProps.get(domainSubtype + "." + "user.search.context");
            // The user.filter template receives the escaped user name in place of USERNAME.
            // quoteReplacement keeps replaceAll from reading the backslashes of the escaping as
            // special, so the name 'a*' is inserted as 'a\2a'.
            String userFilter = (String)ldapProps.get(domainSubtype + "." + "user.filter");

            // replace and provide instances of [USERNAME] with the passed in username, escaping any chars that
            // should be escaped

            userFilter = userFilter.replaceAll("USERNAME", Matcher.quoteReplacement(escapeFilterValue(userName)));

            // The admin connection is opened only after the filter is built, and it is closed in
            // the outer finally block.
            context = getAdminContext(domainName, domainAttributes);

            // searchContext should be a list, seperated by ( | )
            String[] searchContexts = searchContext.split(SEARCH_CONTEXT_SEPERATOR);
            // There is one list per search context, indexed like searchContexts, so matches are
            // counted within each context first and across contexts afterwards.
            ArrayList[] searchContextLists = new ArrayList[searchContexts.length];

            for (int i = 0; i < searchContexts.length; i++) {
                searchContextLists[i] = new ArrayList();
                if (logger.isDebug() ) {
                    logger.debug("searching for user '" + userName + "' in domain '" + domainName +
                        "' under search context '" + searchContexts[i] + "'");
                }
                NamingEnumeration results = null;
                try {
                    // A context whose search fails is logged and skipped, and its list stays
                    // empty, so the user can still be found under another context.
                    results = context.search(searchContexts[i], userFilter, constraints);
                } catch (Exception e) {
                    // log the failure and skip this search context
                    StringWriter swr = new StringWriter();
                    PrintWriter wr = new PrintWriter(swr);
                    e.printStackTrace(wr);
                    wr.flush();
                    String s1 = swr.toString();
                    wr.close();
                    if (logger.isDebug() ) {
                        logger.debug("Error locating search context '" + searchContexts[i] + "'");
                        logger.debug(s1);
                    }
                    continue;
                }

                try {
                    // Go through each item in enumeration, print info about it
                     while ((results != null) && (results.hasMore())) {
                         SearchResult sr = (SearchResult) results.next();
                         // getName is relative to the searched context, so the context and the
                         // base dn are appended. For example, name 'cn=ab', context 'ou=staff' and
                         // base dn 'dc=corp' give 'cn=ab,ou=staff,dc=corp'.
                         dnPattern = sr.getName();
                         if (searchContexts[i] != null && !"".equals(searchContexts[i]) ) {
                             dnPattern += ("," + searchContexts[i]);
                         }
                         if (baseDN != null && baseDN.length() > 0) {
                             dnPattern += ("," + baseDN);
                         }
                         if (logger.isDebug() ) {
                            logger.debug("dn '" + dnPattern + "'");
                         }
                         Attributes attrs = sr.getAttributes();
                         // Only the user name attribute was requested, and its value is compared
                         // with the typed name, so a filter hit alone does not count as a match.
                         Attribute attr = attrs.get(userAttribute);
                         if (logger.isDebug() ) {
                            logger.debug("attr '" + attr + "'");
                         }
                         if (attr != null) {
                            // get the attribute user value and compare it with the passed in user name
                            // if it matches, continue, otherwise, break
                            String attrUserName = (String)attr.get();
                            if (logger.isDebug() ) {
                               logger.debug("comparing attrUsername '" + attrUserName + "' with userName '" + userName + "'");
                            }
                            if (attrUserName != null) {

                                if (userNameComparisonIsCaseSensitive) {
                                    // In case-sensitive mode 'JDoe' and 'jdoe' differ, so an entry
                                    // that the filter matched but whose stored name differs in
                                    // case is skipped and not counted.
                                    if (!attrUserName.equals(userName)) {
                                        if (logger.isDebug() ) {
                                            logger.debug("Case sensitive user name comparison is enabled.");
                                            logger.debug("AttrUserName '" + attrUserName + "' does not match the user specified userName '" + userName +
                                                "'. Ignoring userName '" + userName + "' found in dn '" + dnPattern + "'");
                                        }
                                        continue;
                                    }
                                    else {
                                        // The contains check keeps a dn returned twice within one
                                        // context from counting as two users.
                                        if (!searchContextLists[i].contains(dnPattern)) {
                                            searchContextLists[i].add(dnPattern);
                                        }
                                        // else, a duplicate entry within the same search context is ignored
                                    }
                                }
                                else {
                                    if (!attrUserName.equalsIgnoreCase(userName)) {
                                        if (logger.isDebug() ) {
                                            logger.debug("Case sensitive user name comparison is disabled.");
                                            logger.debug("AttrUserName '" + attrUserName + "' does not match the user specified userName '" + userName +
                                                "'. Ignoring userName '" + userName + "' found in dn '" + dnPattern + "'");
                                        }
                                        continue;
                                    }
                                    else {
                                        if (!searchContextLists[i].contains(dnPattern)) {
                                            searchContextLists[i].add(dnPattern);
                                        }
                                        // else, a duplicate entry within the same search context is ignored
                                    }
                                }
                            }
                         }
                         else {
                             // An entry without the user name attribute ends the walk of this
                             // context, and later entries of the same result are not examined.
                             break;
                         }
                  }
                }
                catch (PartialResultException prx) {
                    // ignore partial results, e.g. from referrals
                    if (logger.isDebug() ) {
                        // The stack trace text is built only when debug logging is on, and dns
                        // collected before the exception are kept.
                        StringWriter swr = new StringWriter();
                        PrintWriter wr = new PrintWriter(swr);
                        prx.printStackTrace(wr);
                        wr.flush();
                        String s1 = swr.toString();
                        wr.close();
                        if (logger.isDebug() ) {
                            logger.debug("Warning: partial results exception: " + s1);
                        }
                    }
                }
                finally {
                    // The enumeration is closed here whether the walk finished, broke out or
                    // threw.
                    closeJndiResources(results);
                }

                int count = 0;
                if (searchContextLists[i] != null && !searchContextLists[i].isEmpty()) {
                    count = searchContextLists[i].size();
                }
                // Zero or one match in a context only logs, while two or more distinct dns in the
                // same context abort the whole lookup at once.
                switch (count) {
                    case 0:
                        if (logger.isDebug() ) {
                            logger.debug("Could not find dn for user '" + userName + "' in search context '" +
                                searchContexts[i] + "'");
                        }
                        break;
                    case 1:
                        if (logger.isDebug() ) {
                            logger.debug("Found dn '" + dnPattern + "' for user '" + userName +
                            "' in search context '" + searchContexts[i] + "'");
                        }
                        break;
                    default:
                        // more than one user with this name in the same search context
                        throw new java.lang.IllegalStateException("Multiple users found with user name '" +
                            userName + "' in search context '" + searchContexts[i] + "'. The following users were found '" + searchContextLists[i] + "'");
                }
            }

            // Need to check to see if we have user name duplicates across multiple search contexts
            int totalCount = 0;

            // Each list holds at most one dn here, because larger lists have already thrown, so
            // totalCount is the number of contexts that matched.
            for (int i = 0; i < searchContextLists.length; i++) {
                totalCount += searchContextLists[i].size();
            }

            // A user name found in more than one search context is rejected. Unless the user dn is requested,
            // the returned name is lower-cased when the comparison is case insensitive and returned as typed
            // otherwise.

            switch (totalCount) {
                case 0:
                {
                    List l = new ArrayList();
                    for (int i = 0; i < searchContexts.length; i++) {
                        l.add(searchContexts[i]);
                    }
                    // Thrown when no context gives a match, including the case where every context
                    // search failed.
                    throw new java.lang.IllegalStateException("Could not find dn for user '" +
                        userName + "' in search context(s) '" + l + "'");
                }
                case 1:
                {
                    // Locates the one context whose list holds the match.
                    int idx = 0;
                    for (int i = 0; i < searchContextLists.length; i++) {
                        if (searchContextLists[i].size() == 1) {
                            idx = i;
                            break;
                        }
                     }
                    if (logger.isDebug() ) {
                        logger.debug("Found user '" +  userName + "' in search context '" + searchContextLists[idx] + "'");
                    }
                    String userDn = (String)searchContextLists[idx].get(0);
                    
                    // authenticateUser takes this path to get the full dn it binds with.
                    if (true == alwaysReturnUserDn) {
                        // early return
                        return userDn;
                    }
                    
                    // The name is read from the first attribute value of the dn, between the first
                    // '=' and the first ','; for example 'cn=JDoe,ou=staff,dc=corp' gives 'JDoe'.
                    int startIdx = userDn.indexOf("=");

                    int endIdx = userDn.indexOf(",");
                    String userDnUserName = userDn.substring(startIdx+1, endIdx);
                    userDnUserName = userDnUserName.trim();

                    // Example in case-insensitive mode: typed 'jdoe' against dn name 'JDoe'
                    // differs only by case, so the first branch returns 'jdoe'.
                    if (!userNameComparisonIsCaseSensitive && !userName.equals(userDnUserName)) {

                        if (userName.equalsIgnoreCase(userDnUserName)) {
                            if (logger.isDebug() ) {
                                logger.debug("Username \"" + userName + "\" differs by case only with username in user dn \"" + userDnUserName + "\"");
                            }
                            result = userDnUserName.toLowerCase();
                            return result;
                        }
                        else {
                            if (logger.isDebug() ) {
                                logger.debug("Username \"" + userName + "\" differs by more than just case with username in user dn \"" + userDnUserName + "\"");
                                logger.debug("Returning Username \"" + (userName.toLowerCase()) + "\" since case sensitive user name comparison option is false");
                            }
                            // Reached when the dn is keyed by something other than the typed name,
                            // for example 'cn=Full Name' with the user name held in another
                            // attribute; the typed name is then returned lower-cased.
                            result = userName.toLowerCase();
                            return result;
                        }

                    }
                    else {
                        if (!userNameComparisonIsCaseSensitive) {
                            result =  userName.toLowerCase();
                            return result;
                        }
                        else {
                            // the search already required an exact match, so return the user name as provided
                            result =  userName;
                            return result;
                        }
                    }
                }
                // Two or more contexts matched, and the dns from all of them are listed in the
                // message.
                default:
                {
                    List dnList = new ArrayList();
                    for (int i = 0; i < searchContextLists.length; i++) {
                        if (!searchContextLists[i].isEmpty()) {
                            dnList.addAll(searchContextLists[i]);
                        }
                     }
                    throw new java.lang.IllegalStateException("User name '" + userName +
                    "' found across multiple search contexts. The following users were found '" + dnList + "'");
        }

            }
        }
        catch (Exception e) {
            // IllegalStateException from the checks above, naming errors and property errors all
            // leave as CompositeSecurityException.
            throw new CompositeSecurityException(e);
        }
        finally {
            try {
                if (context != null) {
                    context.close();
                }
            }
            catch (Exception e) {
                // ignore any close errors
            }
        }

    }

    /**
     * Runs one subtree search in one context and returns the first value of the named attribute
     * for each entry, skipping entries that lack it or hold an empty value, so the result can be
     * shorter than the number of entries. The paging strategy is chosen on each call from the
     * server's advertised controls. Paged results come first, sorted when sort is also advertised,
     * then the virtual list view, and otherwise a plain search.
     */
    public static String[] get(LdapContext ctx, String searchContext, String filter,
       String attribute, int limit, AttributeList domainAttributes, int maxPageSize) throws Exception {

        String[] attrList = null;

        SearchControls controls = new SearchControls();
        // limit is in milliseconds, and 0 means no time limit.
        controls.setTimeLimit(limit);
        // search the whole subtree of the search context
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // at this level only pass in the attribute we care about
        String[] searchAttributes = new String[] { attribute };
        controls.setReturningAttributes(searchAttributes);        

        boolean supportsPagedResultsControl = false;
        boolean supportsVirtualListViewControl = false;
        boolean supportsSortControl = false;
        // Determine if server supports paging controls
        
        int supportsControls = determineServerSupportForControls(domainAttributes);
        // The codes come from determineServerSupportForControls. Code 0 or any other value leaves
        // every flag false and so selects the plain search.
        switch (supportsControls) {
           case 1:
              supportsPagedResultsControl = true;
              supportsSortControl         = true;
              break;
           case 2:
              supportsPagedResultsControl = true;
              break;
           case 3:
              supportsVirtualListViewControl = true;
              supportsSortControl            = true;
              break;
        }

        final List<String> fList = new ArrayList<String>();

        final String fAttribute = new String(attribute);

        // The callback adds to fList across all pages and takes only attr.get(0), so a
        // multi-valued attribute contributes only its first value.
        SearchResultCallback callback = new SearchResultCallback() {
            @Override
            public void onSearchResult(String searchContextName, SearchResult sr) throws NamingException {
                // Go through each item in enumeration, adding info about it
                Attributes attrs = sr.getAttributes();
                Attribute attr = attrs.get(fAttribute);
                if (attr != null && attr.size() > 0) {
                    String foundAttr = (String)attr.get(0);
                    if (foundAttr != null && !"".equals(foundAttr)) {
                        fList.add(foundAttr);
                    }
                }
            }
        };

        if (supportsPagedResultsControl) {
           searchWithPagedResultsControl(ctx, searchContext, filter, controls, maxPageSize, callback, supportsSortControl);
        } else if (supportsVirtualListViewControl && supportsSortControl) {
           // Code 3 is the only code that sets the list view flag, and it always sets sort too, so
           // this path always sends the cn sort control.
           searchWithVirtualListViewControl(ctx, searchContext, filter, controls, maxPageSize, callback);
        } else {
           searchWithNoPaging(ctx, searchContext, filter, controls, maxPageSize, callback);
        }

        if (logger.isDebug() ) {
            logger.debug("list.size '" + fList.size() + "'");
            logger.debug("list '" + fList + "'");
        }

        attrList = fList.toArray(new String[fList.size()]);

        return attrList;

    }


    /**
     * Works like get, but keeps every entry and returns a flat array in which each entry takes
     * attributes.length + 1 slots: its full dn, then one string per requested attribute. Example:
     * attributes {cn, memberOf} and two entries give six strings: dn1, cn1, memberOf1, dn2, cn2,
     * memberOf2.
     */
    public static String[] multiGet(LdapContext ctx, String searchContext, String filter,
       final String[] attributes, int limit, AttributeList domainAttributes, int maxPageSize) throws Exception {

        String[] attrList = null;

        SearchControls controls = new SearchControls();
        controls.setTimeLimit(limit);
        // search the whole subtree of the search context
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // at this level only pass in the attributes we care about
        controls.setReturningAttributes(attributes);

        boolean supportsPagedResultsControl = false;
        boolean supportsVirtualListViewControl = false;
        boolean supportsSortControl = false;
        // Determine if server supports paging controls
        
        int supportsControls = determineServerSupportForControls(domainAttributes);
        switch (supportsControls) {
           case 1:
              supportsPagedResultsControl = true;
              supportsSortControl         = true;
              break;
           case 2:
              supportsPagedResultsControl = true;
              break;
           case 3:
              supportsVirtualListViewControl = true;
              supportsSortControl            = true;
              break;
        }

        final List<String> fList = new ArrayList<String>();

        // getNameInNamespace gives each entry's full dn, not the name relative to the search
        // context, and it always fills the first slot of the entry.
        SearchResultCallback callback = new SearchResultCallback() {
            @Override
            public void onSearchResult(String searchContextName, SearchResult sr) throws NamingException {
                // Go through each item in enumeration, adding info about it
                fList.add(sr.getNameInNamespace());
                Attributes attrs = sr.getAttributes();

                for (String attribute : attributes) {
                    Attribute attr = attrs.get(attribute);

                    if (attr != null && attr.size() != 0) {
                        String attrValues = "";
                        for (int i = 0; i < attr.size(); i++) {
                            String foundAttr = (String)attr.get(i);
                            if (foundAttr != null && !"".equals(foundAttr)) {
                                attrValues += (i > 0 ? ";" : "") + foundAttr;
                            }
                        }
                        // The values of a multi-valued attribute are joined with ';' into one
                        // string, and null or empty values are dropped.
                        fList.add(attrValues);
                    } else {
                        // An attribute that is absent or has no values still takes its slot as
                        // null, which keeps the fixed stride that retrieveUsersGroupNames relies
                        // on.
                        fList.add(null);
                    }
                }
            }
        };

        if (supportsPagedResultsControl) {
           searchWithPagedResultsControl(ctx, searchContext, filter, controls, maxPageSize, callback, supportsSortControl);
        } else if (supportsVirtualListViewControl && supportsSortControl) {
           // As in get, the list view path is taken only together with sort support.
           searchWithVirtualListViewControl(ctx, searchContext, filter, controls, maxPageSize, callback);
        } else {
           searchWithNoPaging(ctx, searchContext, filter, controls, maxPageSize, callback);
        }

        if (logger.isDebug() ) {
            logger.debug("list.size '" + fList.size() + "'");
            logger.debug("list '" + fList + "'");
        }

        attrList = fList.toArray(new String[fList.size()]);

        return attrList;

    }

    /**
     * Validates the domain's admin settings in order: a non-blank url that parses and encodes, a
     * non-blank admin name, a password, a successful bind as that name, and a non-empty list of
     * all group names. The first step that fails throws CompositeSecurityException, and the later
     * steps are not run.
     */
    public static void authenticateAdmin(String domainName, AttributeList domainAttributes)
       throws CompositeSecurityException {

        String url = (String)domainAttributes.getValue("a_domain_url");
        if (url == null || url.equals("") ) {
            Object[] obj = new Object[] { "LDAP URL cannot be blank." };
            throw new CompositeSecurityException(
                1900209, obj, null);
        }

        if (logger.isDebug() ) {
            logger.debug("parsing LDAP URL '" + url + "'");
        }

        try {
            LdapUrl ldapUrl = new LdapUrl(url);
            if (logger.isDebug() ) {
                logger.debug("LDAP URL parse info:");
                logger.debug("basedn '" + ldapUrl.getDN() + "'");
                logger.debug("filter '" + ldapUrl.getFilter() + "'");
                logger.debug("host '" + ldapUrl.getHost() + "'");
                logger.debug("port '" + ldapUrl.getPort() + "'");
                logger.debug("scope '" + ldapUrl.getScope() + "'");
                logger.debug("url '" + ldapUrl.getUrl() + "'");
                logger.debug("protocol '" + ldapUrl.getProtocol() + "'");
            }

            // Encoding here makes a url whose base dn cannot be parsed or encoded fail with code
            // 1900208 before any connection is attempted.
            url = encodeUrl(url);
        }
        catch (Exception e) {
            if (logger.isDebug() ) {
                logger.debug(e);
            }
            Object[] obj = new Object[] { domainName, "LDAP" };
            throw new CompositeSecurityException(
                    1900208, obj, e);
        }

        String adminName = (String)domainAttributes.getValue("a_domain_admin_name");
        if (adminName == null || adminName.equals("") ) {
            Object[] obj = new Object[] { "LDAP admin username cannot be blank." };
            throw new CompositeSecurityException(
                1900209, obj, null);
        }

        Object password = domainAttributes.getValue("a_domain_admin_password");
        EncryptedString adminPassword;
        if (password instanceof EncryptedString) {
            adminPassword = (EncryptedString)password;
        } else {
            adminPassword = EncryptedString.createFromEncryptedText((String)password);
        }
        // Checked after the conversion, so a null EncryptedString or a null result from
        // createFromEncryptedText is rejected alike.
        if (adminPassword == null) {
            Object[] obj = new Object[] { "LDAP admin user password cannot be null." };
            throw new CompositeSecurityException(
                1900209, obj, null);
        }

        // The admin password is encrypted, decrypt it

        // execute authenticate for the given admin user; the admin name is used as the dn as is
        authenticateUser(domainName, domainAttributes, adminName, adminPassword.getClearText(), true);
        // authentication succeeded, now listing all of the groups verifies the url and the group filters

        if (logger.isDebug() ) {
            logger.debug("Attempting to retrieve all group names to verify admin username,password and given ldap url.");
        }

        // Passes only if the admin can list at least one group, so a group filter that matches
        // nothing also fails validation here.
        String[] groupNames = adminCheck(domainName, domainAttributes);
        if (groupNames.length == 0) {
            Object[] obj = new Object[] { domainName, ("Could not retrieve all group names for domain '" +
                domainName + "' with domainType '" + "LDAP" + "'." +
                "\nPlease check your LDAP URL, admin user, and admin password settings for this domain.") };
            throw new CompositeSecurityException(
                1900204, obj, null);
        }

    }

    /**
     * Checks a password by binding with it: creating the InitialLdapContext performs the bind, and
     * the context is closed straight away. Non-admin users are first resolved to their full dn
     * with findUserPattern, while admin names are used as given. Every failure, including a failed
     * dn lookup, is reported as code 1900206 with the user and domain names.
     */
    public static void authenticateUser(String domainName, AttributeList domainAttributes, String userName,
            String password, boolean isAdmin) throws CompositeSecurityException {

        LdapContext context = null;

        // an empty password results in an unauthenticated bind, which many servers accept
        if (!isAdmin && (password == null || password.length() == 0)) {
            Object[] obj = new Object[] { userName, domainName };
            throw new CompositeSecurityException(
                    1900206, obj, null);
        }

        try {

            String url = (String)domainAttributes.getValue("a_domain_url");

            String userDn = userName;
            if (!isAdmin) {
                // The lookup runs with the admin credentials, so a broken admin setup also makes
                // user logins fail.
                userDn = findUserPattern(domainAttributes, userName, domainName, true);
            }

            if (logger.isDebug() ) {
                logger.debug("userDn '" + userDn + "'");
            }

            Hashtable env = new Hashtable(11);
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, encodeUrl(url));
            // Add support for SASL security
            String authentication = (String) domainAttributes.getValue("a_domain_authentication");
            if ("SASL".equals(authentication)) {
                env.put("java.naming.security.authentication", "DIGEST-MD5");

                String subType = (String) domainAttributes.getValue("a_domain_subtype");
                // This compares the raw subtype attribute, not the normalized one, so only the
                // exact value 'Active Directory' binds with the plain user name under SASL.
                if ("Active Directory".equals(subType)) {
                    // Active Directory binds with the plain user name
                    userDn = userName;
                }
            }
            env.put(Context.SECURITY_PRINCIPAL, userDn);
            // The user's password is used as given for the bind; it is not decrypted the way the
            // admin password is.
            env.put(Context.SECURITY_CREDENTIALS, password);
            env.put(Context.REFERRAL, "follow");

            context = new InitialLdapContext(env, new Control[0]);
        }
        catch (Exception e) {
            Object[] obj = new Object[] { userName, domainName };
            throw new CompositeSecurityException(
                    1900206, obj, e);
        }
        finally {
            if (context != null) {
                try {
                    context.close();
                }
                catch (Exception e) {
                    // ignore any close errors
                }
                context = null;
            }
        }

    }

    /**
     * Lists the user name attribute of every entry matched by all.users.filter in each configured
     * user search context, using the admin connection. The results of the contexts are
     * concatenated in order, and duplicates are kept.
     */
    public static String[] retrieveAllUserNames(String domainName, AttributeList domainAttributes) throws
       CompositeSecurityException {

        String[] userNames = new String[] {};
        LdapContext context = null;

        try {
            if (logger.isDebug() ) {
                logger.debug("retrieveAllUserNames operation for domain '" + domainName + "'");
            }

            context = getAdminContext(domainName, domainAttributes);

            String domainSubtype = (String)domainAttributes.getValue("a_domain_subtype");
            domainSubtype = normalizeDomainSubtype(domainSubtype);

            Map ldapProps = getLdapProperties(domainSubtype, domainName);

            int maxPageSize = MAX_PAGE_SIZE;
            try {
                maxPageSize = Integer.parseInt((String)ldapProps.get(domainSubtype + "." + "max.page.size"));
            }
            catch (Exception e) {
                if (logger.isDebug() ) {
                    logger.debug("max page size must be a valid number > 0.", e);
                    logger.debug("defaulting to max page size of " + maxPageSize);
                }
            }

            String searchContext = (String)ldapProps.get(domainSubtype + "." + "all.users.search.context");
            String filter = (String)ldapProps.get(domainSubtype + "." + "all.users.filter");
            String attribute = (String)ldapProps.get(domainSubtype + "." + "all.users.username.attribute");

            int limit = 0;
            try {
                // As with the group lookups, a missing or bad timeout means no time limit.
                limit = Integer.parseInt((String)ldapProps.get(domainSubtype + "." + "all.users.search.timeout"));
            }
            catch (Exception e) {
                if (logger.isDebug() ) {
                    logger.debug("all users search timeout must be a valid number > 0.", e);
                    logger.debug("defaulting to infinite timeout value of 0");
                }
                limit = 0;
            }

            if (logger.isDebug() ) {
                logger.debug(domainSubtype + "." + "max.page.size" + " '" + maxPageSize + "'");
                logger.debug(domainSubtype + "." + "all.users.filter" + " '" + filter + "'");
                logger.debug(domainSubtype + "." + "all.users.username.attribute" + " '" + attribute + "'");
                logger.debug(domainSubtype + "." + "all.users.search.timeout" + limit + "'");
            }

            // searchContext should be a list, seperated by ( | )
            String[] searchContexts = searchContext.split(SEARCH_CONTEXT_SEPERATOR);
            List list = new ArrayList();
            String[] contextResults = null;
            for (int i = 0; i < searchContexts.length; i++) {
                if (logger.isDebug() ) {
                    logger.debug("searching for users under search context '" + searchContexts[i] +
                        "' for domain '" + domainName + "'");
                }
                // get is passed the admin context for the search and also opens its own connection
                // to read the supported controls.
                contextResults = get(context, searchContexts[i], filter, attribute, limit, domainAttributes, maxPageSize);
                if (contextResults != null) {
                    for (int j = 0; j < contextResults.length; j++) {
                        list.add(contextResults[j]);
                    }
                }
            }

            userNames =
               (String[]) list.toArray(
                 new String[list.size()]);

        }
        catch (Exception e) {

            if (logger.isDebug() ) {
                logger.debug("Error retrieving all user names for domain '" + domainName + "'", e);
            }

            throw new CompositeSecurityException(e);
        }
        finally {

            try {
                if (context != null) {
                    context.close();
                }
            }
            catch (Exception e) {
                // ignore any close errors
            }

        }

        return userNames;

    }

    /**
     * Lists the group name attribute of every entry matched by all.groups.filter in each
     * configured group search context. The results of the contexts are concatenated in order with
     * duplicates kept, the same as adminCheck but with logging at debug level.
     */
    public static String[] retrieveAllGroupNames(String domainName, AttributeList domainAttributes) throws
       CompositeSecurityException {

        String[] groupNames = new String[] {};
        LdapContext context = null;

        try {
            if (logger.isDebug() ) {
                logger.debug("retrieveAllGroupNames operation for domain '" + domainName + "'");
            }

            context = getAdminContext(domainName, domainAttributes);

            String domainSubtype = (String)domainAttributes.getValue("a_domain_subtype");
            domainSubtype = normalizeDomainSubtype(domainSubtype);

            Map ldapProps = getLdapProperties(domainSubtype, domainName);

            int maxPageSize = MAX_PAGE_SIZE;
            try {
                maxPageSize = Integer.parseInt((String)ldapProps.get(domainSubtype + "." + "max.page.size"));
            }
            catch (Exception e) {
                if (logger.isDebug() ) {
                    logger.debug("max page size must be a valid number > 0.", e);
                    logger.debug("defaulting to max page size of " + maxPageSize);
                }
            }

            String searchContext = (String)ldapProps.get(domainSubtype + "." + "all.groups.search.context");
            String filter = (String)ldapProps.get(domainSubtype + "." + "all.groups.filter");
            String attribute = (String)ldapProps.get(domainSubtype + "." + "all.groups.groupname.attribute");

            int limit = 0;
            try {
                limit = Integer.parseInt((String)ldapProps.get(domainSubtype + "." + "all.groups.search.timeout"));
            }
            catch (Exception e) {
                if (logger.isDebug() ) {
                    logger.debug("all groups search timeout must be a valid number > 0.", e);
                    logger.debug("defaulting to infinite timeout value of 0");
                }
                limit = 0;
            }

            if (logger.isDebug() ) {
                logger.debug(domainSubtype + "." + "max.page.size" + " '" + maxPageSize + "'");
                logger.debug(domainSubtype + "." + "all.groups.filter" + " '" + filter + "'");
                logger.debug(domainSubtype + "." + "all.groups.groupname.attribute" + " '" + attribute + "'");
                logger.debug(domainSubtype + "." + "all.groups.search.timeout" + " '" + limit + "'");
            }

            // searchContext should be a list, seperated by ( | )
            String[] searchContexts = searchContext.split(SEARCH_CONTEXT_SEPERATOR);
            List list = new ArrayList();
            String[] contextResults = null;
            for (int i = 0; i < searchContexts.length; i++) {
                if (logger.isDebug() ) {
                    logger.debug("searching for groups under search context '" + searchContexts[i] +
                        "' for domain '" + domainName + "'");
                }
                // Each search context is searched separately, and its names are appended after
                // those of the earlier contexts.
                contextResults = get(context, searchContexts[i], filter, attribute, limit, domainAttributes, maxPageSize);
                if (contextResults != null) {
                    for (int j = 0; j < contextResults.length; j++) {
                        list.add(contextResults[j]);
                    }
                }
            }

            groupNames =
               (String[]) list.toArray(
                 new String[list.size()]);

        }
        catch (Exception e) {

            if (logger.isDebug() ) {
                logger.debug("Error retrieving all group names for domain '" + domainName + "'", e);
            }

            throw new CompositeSecurityException(e);
        }
        finally {

            try {
                if (context != null) {
                    context.close();
                }
            }
            catch (Exception e) {
                // ignore any close errors
            }

        }

        return groupNames;

    }


    /**
     * Returns the names of the groups a given user dn belongs to. Direct groups come from
     * user.groups.filter with the escaped dn in place of USERDN. When both parent-group properties
     * are set, each membership dn read from those groups is then searched with
     * user.parentgroups.filter to add its name. Names go into a HashSet, so duplicates across
     * contexts and passes collapse and the returned order is unspecified.
     */
    public static String[] retrieveUsersGroupNames(String domainName, AttributeList domainAttributes, String userDn) throws
       CompositeSecurityException {

        String[] groups = new String[] {};
        LdapContext context = null;

        try {
            if (logger.isDebug() ) {
                logger.debug("retrieveAllUsersGroupNames operation for user '" + userDn + "' in domain '" + domainName + "'");
            }
            context = getAdminContext(domainName, domainAttributes);

            String domainSubtype = (String)domainAttributes.getValue("a_domain_subtype");
            domainSubtype = normalizeDomainSubtype(domainSubtype);

            Map ldapProps = getLdapProperties(domainSubtype, domainName);
    
            int maxPageSize = MAX_PAGE_SIZE;
            try {
               maxPageSize = Integer.parseInt((String)ldapProps.get(domainSubtype + "." + "max.page.size"));
            } catch (Exception e) {
                if (logger.isDebug() ) {
                   logger.debug("max page size must be a valid number > 0.", e);
                   logger.debug("defaulting to max page size of " + maxPageSize);
                }
            }

            String searchContext = (String)ldapProps.get(domainSubtype + "." + "user.groups.search.context");
            String filterTemplate = (String)ldapProps.get(domainSubtype + "." + "user.groups.filter");
            // escapeFilter throws for an empty template, so user.groups.filter must be configured.
            String filter = escapeFilter(filterTemplate, userDn);
            String attribute = (String)ldapProps.get(domainSubtype + "." + "user.groups.groupname.attribute");
            String parentGroupAttribute = (String)ldapProps.get(domainSubtype + "." + "user.parentgroups.attribute");
            String parentGroupFilter = (String)ldapProps.get(domainSubtype + "." + "user.parentgroups.filter");
            // Parent groups are resolved only when both the attribute and the filter property are
            // non-empty; otherwise only direct groups are returned.
            boolean attemptParentGroupResolution = parentGroupAttribute != null && parentGroupAttribute.length() > 0
                    && parentGroupFilter != null && parentGroupFilter.length() > 0;

            int limit = 0;
            try
            {
               limit = Integer.parseInt((String)ldapProps.get(domainSubtype + "." + "user.groups.search.timeout"));
            } catch (Exception e) {
                if (logger.isDebug() ) {
                   logger.debug("user groups search timeout must be a valid number > 0.", e);
                   logger.debug("defaulting to infinite timeout value of 0");
                }
                limit = 0;
            }

            if (logger.isDebug() ) {
                logger.debug(domainSubtype + "." + "max.page.size" + " '" + maxPageSize + "'");
                logger.debug(domainSubtype + "." + "user.groups.filter" + " '" + filter + "'");
                logger.debug(domainSubtype + "." + "user.groups.groupname.attribute" + " '" + attribute + "'");
                logger.debug(domainSubtype + "." + "user.groups.search.timeout" + " '" + limit + "'");
            }

            // searchContext should be a list, separated by ( | )
            String[] searchContexts = searchContext.split(SEARCH_CONTEXT_SEPERATOR);
            List list = new ArrayList();
            String[] contextResults = null;
            HashSet<String> groupNames = new HashSet<String>();
            HashSet<String> hierarchicalMemberships = new HashSet<String>();

            // The attribute order fixes the multiGet slots: slot 1 holds the group name and slot 2
            // the memberships when they are requested.
            String[] attributeList = attemptParentGroupResolution ? new String[] {attribute, parentGroupAttribute} : new String[] {attribute};

            for (int i = 0; i < searchContexts.length; i++) {
                if (logger.isDebug() ) {
                    logger.debug("searching for groups under search context '" + searchContexts[i] +
                       "' for user '" + userDn + "' in domain '" + domainName + "'");
                }
                contextResults = multiGet(context, searchContexts[i], filter, attributeList, limit, domainAttributes, maxPageSize);

                // each entry is its dn followed by one value per requested attribute
                int groupSize = attributeList.length + 1;
                if (contextResults != null) {
                    // Integer division gives the entry count. For example, 9 strings with
                    // groupSize 3 are three entries, read at offsets 1 and 2 past positions 0, 3
                    // and 6.
                    int length = contextResults.length / groupSize;
                    for (int j = 0; j < length; j++) {
                        if (contextResults[groupSize * j + 1] != null) {
                            // The name slot holds all values of the group name attribute joined by
                            // ';', and that string is added as a single name.
                            groupNames.add(contextResults[groupSize * j + 1]);
                        }
                        if (attemptParentGroupResolution) {
                            String memberships = contextResults[groupSize * j + 2];
                            // A null or empty slot means the group had no values for the
                            // parent-group attribute.
                            if (null == memberships || memberships.equals("")) {
                                // Do nothing
                            } else {
                                // Split the memberships on semicolon ";"
                                String[] memberOfs = memberships.split(";");
                                // multiGet joined the membership values with ';', so splitting
                                // recovers the individual group dns, and the set drops any
                                // repeats.
                                for (String memberOf : memberOfs) {
                                    hierarchicalMemberships.add(memberOf);
                                }
                            }
                        }
                    }
                }
            }

            // One get runs for each pair of search context and membership dn, so the number of
            // searches grows with both counts.
            if (!hierarchicalMemberships.isEmpty()) {
                for (int i = 0; i < searchContexts.length; i++) {
                    if (logger.isDebug() ) {
                        logger.debug("searching for parent groups under search context '" + searchContexts[i] +
                           "' for user '" + userDn + "' in domain '" + domainName + "'");
                    };
                    for (String groupDN : hierarchicalMemberships) {
                        // The group dn takes the USERDN place in the parent filter and is escaped
                        // like a user dn. Only the group name attribute is requested, so this pass
                        // adds names and gathers no further memberships.
                        contextResults = get(context, searchContexts[i], escapeFilter(parentGroupFilter, groupDN), attribute, limit, domainAttributes, maxPageSize);
                        if (null != contextResults && contextResults.length > 0) {
                            for (String groupName : contextResults) {
                                if (null != groupName && !groupName.equals("")) {
                                    groupNames.add(groupName);
                                }
                            }
                        }
                    }
                }
            }

            int i = 0;
            // The array is filled from the set, so its order follows HashSet iteration and not
            // search order.
            groups = new  String[groupNames.size()];
            for (String groupName : groupNames) {
                groups[i++] = groupName;
            }
        }
        catch (Exception e) {
            if (logger.isDebug() ) {
               logger.debug("Failed to retrieve groups for user '" + userDn + "' in domain '" + domainName + "'", e);
            }
            throw new CompositeSecurityException(e);
        }
        finally {
            try {
                if (context != null) {
                    context.close();
                }
            }
            catch (Exception e) {
                // ignore any close errors
            }
        }
        return groups;
    }

    /**
     * Lower-cases the value and removes all whitespace, so 'Active Directory' becomes
     * 'activedirectory' and 'iPlanet' becomes 'iplanet', while null is returned unchanged.
     */
    public static String normalizeDomainSubtype(String domainSubtype) {
        if (domainSubtype != null) {
            domainSubtype = domainSubtype.toLowerCase();
            domainSubtype = domainSubtype.replaceAll("\\s+", "");
        }
        return domainSubtype;
    }
}
