/*
 * Holds the server's security settings as one XML document and keeps that document in memory as a
 * single shared object. The flags are PAM, disallowing known users, logging of authentication
 * failures and performance, and assigning module groups; the document also holds the list of
 * security bundles, the ordered login sequence and the principal mappings. getInstance creates the
 * object lazily and fills it through load, which reads an encrypted attribute from the repository,
 * decrypts and parses it, then rebuilds the in-memory indexes with loadKeyReferences. Alongside
 * the XML content it keeps three lookup maps: login modules per bundle name, objects by key, and
 * implementation classes by module name. The add and remove methods keep these maps in step with
 * the XML lists. store writes the document back encrypted, but only after setStarted has been
 * called.
 */
package com.telrator.server.security.api;

import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.security.EncryptionManager;
import com.telrator.server.repository.ContainerDecorator;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.BooleanAttribute;
import com.telrator.xml.monoid.common.IdAttribute;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class can be used to load, confiugre & store the overall
 * security configuration definitions for a server.
 */
public class SecurityConfiguration
extends
    XmlMonoid
{

    static final Logger _log = Logger.getLogger(SecurityConfiguration.class);

    /**
     * Name of the repository attribute that holds the whole configuration as encrypted XML text;
     * load and store both read and write this attribute.
     */
    static final String SEC_CONFIG = "configuration";
    public static final String ELEM_SEC_CONFIG = "settings";
    public static final String ELEM_BUNDLE_INFO = "bundle";
    public static final String ELEM_LOGIN_MODULE_INFO = "loginModule";
    public static final String ELEM_PRINCIPAL_MAPPING = "principalMapping";

    private static final String ATTR_ID = "id";
    private static final String ATTR_ENABLE_PAM = "enablePAM";
    private static final String ATTR_MAY_DISALLOW_USER = "mayDisallowUser";
    private static final String ATTR_LOG_AUTH_FAILURES = "logAuthFailures";
    private static final String ATTR_LOG_PERFORMANCE = "logPerformance";
    private static final String ATTR_ASSIGN_MODULE_GROUPS = "assignModuleGroups";

    /**
     * newInstance always throws, so the meta object cannot create instances; they come from the
     * package-private constructor, normally by way of getInstance.
     */
    public static final MetaObject meta = new MetaObject(SecurityConfiguration.class, "http://www.security-services.example/services/system/util/security") {
        @Override
        public XmlMonoid newInstance() {throw new IllegalStateException();}
    };

    /**
     * These descriptors are static and shared, but each one reads and writes its value on the
     * object passed to it, as in getBooleanValue(this). The three Element descriptors declare the
     * repeated child lists and the element name each child is written under.
     */
    private static IdAttribute id = new IdAttribute(meta, ATTR_ID);
    private static BooleanAttribute enablePAM = new BooleanAttribute(meta, ATTR_ENABLE_PAM);
    private static BooleanAttribute disallowKnownUsers = new BooleanAttribute(meta, ATTR_MAY_DISALLOW_USER);
    private static BooleanAttribute logAuthenticationFailures = new BooleanAttribute(meta, ATTR_LOG_AUTH_FAILURES);
    private static BooleanAttribute logPerformance = new BooleanAttribute(meta, ATTR_LOG_PERFORMANCE);
    private static BooleanAttribute assignModuleGroups = new BooleanAttribute(meta, ATTR_ASSIGN_MODULE_GROUPS);
    private static Element bundles = new Element(meta, SecurityBundleInfo.meta, ELEM_BUNDLE_INFO);
    private static Element loginSequence = new Element(meta, LoginModuleInfo.meta, ELEM_LOGIN_MODULE_INFO);
    private static Element principalMappings = new Element(meta, GroupMapping.meta, ELEM_PRINCIPAL_MAPPING);

    private static SecurityConfiguration instance;

    static {
        enablePAM.setDefaultValue(Boolean.FALSE.toString());                // default pam disabled
        disallowKnownUsers.setDefaultValue(Boolean.FALSE.toString());        // default do not allow disallowing known users.
        logAuthenticationFailures.setDefaultValue(Boolean.FALSE.toString());// default do not log authentication failures.
        logPerformance.setDefaultValue(Boolean.FALSE.toString());            // default do not log performance.
        assignModuleGroups.setDefaultValue(Boolean.TRUE.toString());        // default is to assign group attributes for each login module defined.
    }

    /**
     * META Definition access.
     * {@inheritDoc}
     */
    @Override
    public MetaObject getMetaObject()
    {
        return meta;
    }

    /**
     * isStarted gates store; loginModulesByBundle maps a bundle name to its module set;
     * objectsById is a key lookup kept beside the XML lists; loginModuleImplsByName remembers each
     * module's implementation class for resync.
     */
    private boolean                               isStarted;
    private Map<String,Set<LoginModuleInfo>>     loginModulesByBundle;
    private Map<String,XmlMonoid>                objectsById;
    private Map<String,Class>                    loginModuleImplsByName;

    SecurityConfiguration()
    {
        super();
        super.setElementName( ELEM_SEC_CONFIG );
        loginModulesByBundle = new HashMap<String,Set<LoginModuleInfo>>();
        objectsById = new HashMap<String,XmlMonoid> ();
        // The configuration registers itself under its own id, so getByKey can return the root as
        // well as its children.
        objectsById.put( id.getValue( this ), this );
        loginModuleImplsByName = new HashMap<String,Class>();
    }

    /**
     * SecurityService gateway.
     */
    static
    SecurityConfiguration getInstance()
    {
        return getInstance( null );
    }

    static
    SecurityConfiguration getInstance( RepositoryConnection repoConn )
    {
        // Locking on the class makes concurrent first calls create and load a single instance.
        synchronized (SecurityConfiguration.class) {
            if (instance == null) {
                instance = new SecurityConfiguration();
                try {
                    if (repoConn == null) {
                        // With no connection given, load() opens and closes its own read-only
                        // connection.
                        instance.load();
                    } else {
                        instance.load( repoConn );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing the instance before throwing means the next getInstance call tries
                    // a fresh load instead of returning a half-loaded object.
                    instance = null;
                    throw new IllegalStateException( "Unable to load security configuration", e );
                }
            }
            return instance;
        }
    }

    /**
     * Reload configuration from persisted source.  The internal cached object
     * is set to null, the configuration is loaded again, and the working config is then set to started.
     */
    static
    SecurityConfiguration reload()
    throws Exception
    {
        instance = null;
        // On a freshly created instance isStarted is false, so store() returns without writing
        // anything. setStarted then allows later stores, so a reload never writes back what it
        // just read.
        return getInstance().store().setStarted();
    }

    /**
     * Reload configuration from persisted source.  The internal cached object
     * is set to null, the configuration is loaded again, and the working config is then set to started.
     */
    static
    SecurityConfiguration reload( RepositoryConnection repoConn )
    throws Exception
    {
        instance = null;
        return getInstance( repoConn ).store().setStarted();
    }

    /**
     * Restores missing implementation classes on the login modules of the current
     * login sequence.
     */
    public static
    SecurityConfiguration resync()
    {
        SecurityConfiguration sc = getInstance();

        // Each sequence entry whose class is null takes the class last registered under its module
        // name through addLoginModuleInfo; entries whose class is already set are left as they
        // are.
        for (Object o : sc.getLoginSequence()) {
            LoginModuleInfo lmi = (LoginModuleInfo) o;
            if (lmi.getClazz() == null) {
                lmi.setClazz(sc.getLoginModuleImplementation(lmi.getName()));
            }
        }

        return sc;
    }

    public
    SecurityConfiguration addByKey( String id, XmlMonoid obj )
    {
        objectsById.put( id, obj );
        return this;
    }

    public
    XmlMonoid getByKey( String id )
    {
        return objectsById.get( id );
    }

    public
    SecurityConfiguration removeKey( String id )
    {
        objectsById.remove( id );
        return this;
    }

    /**
     * Access to SecurityBundleInfo's.
     */
    @SuppressWarnings("unchecked")
    SecurityBundleInfo getBundleByName( String name )
    {
        // Linear scan that returns the first bundle whose name matches, or null when none does.
        List<XmlMonoid> bundleList = bundles.getValueList( this );
        for (XmlMonoid xml : bundleList) {
            if( ((SecurityBundleInfo)xml).getBundleName().equals( name )) {
                return (SecurityBundleInfo) xml;
            }
        }
        return null;
    }

    /**
     * Access to SecurityBundleInfo's.
     */
    @SuppressWarnings("unchecked")
    SecurityBundleInfo getBundleByRoot( String root )
    {
        List<XmlMonoid> bundleList = bundles.getValueList( this );
        for (XmlMonoid xml : bundleList) {
            // Same scan as getBundleByName, but it matches on project root instead.
            if (((SecurityBundleInfo)xml).getProjectRoot().equals( root )) {
                return (SecurityBundleInfo) xml;
            }
        }
        return null;
    }

    /** Accessor to SecurityBundleInfo's where 'enabled' is true. */
    @SuppressWarnings("unchecked")
    List<SecurityBundleInfo> getActiveBundles()
    {
        List<SecurityBundleInfo> activeBundles = new ArrayList<SecurityBundleInfo>();
        for (XmlMonoid xml : bundles.getValueList( this ))
        {
            SecurityBundleInfo sbi = (SecurityBundleInfo) xml;
            if (sbi.isEnabled()) {
                activeBundles.add( sbi );
            }
        }
        return activeBundles;
    }

    /**
     * Return a List of all defined SecurityBundleInfo's.
     */
    List getSecurityBundles()
    {
        return bundles.getValueList( this );
    }

    /**
     * Return a List of login modules that belong to
     * enabled bundles.
     */
    @SuppressWarnings("unchecked")
    List<LoginModuleInfo> getActiveLoginModules()
    {
        List<LoginModuleInfo> activeLoginModules = new ArrayList<LoginModuleInfo>();
        for (SecurityBundleInfo sbi : getActiveBundles()) {
            // The module sets come from loginModulesByBundle, which addBundle and
            // loadKeyReferences fill for every bundle name. Only enabled bundles contribute, in
            // bundle list order.
            for(LoginModuleInfo lmi : loginModulesByBundle.get( sbi.getBundleName() )) {
                activeLoginModules.add( lmi );
            }
        }
        return activeLoginModules;
    }

    /**
     * Return the configured login sequence (List<LoginModuleInfo>)
     */
    List getLoginSequence()
    {
        return loginSequence.getValueList( this );
    }

    /**
     * Return the elements of the login sequence that are effective.
     */
    @SuppressWarnings("unchecked")
    List<LoginModuleInfo> getEffectiveLoginSequence()
    {
        List<XmlMonoid> baseList = getLoginSequence();
        List<LoginModuleInfo> effectiveList = new ArrayList<LoginModuleInfo>();

        // Keeps the configured order and drops entries whose isEffective is false; for example, a
        // sequence of A, B, C with only B not effective gives A, C.
        for (XmlMonoid o : baseList) {
            if (((LoginModuleInfo)o).isEffective()) {
                effectiveList.add((LoginModuleInfo)o);
            }
        }
        return effectiveList;
    }

    public
    boolean isPamEnabled()
    {
        return enablePAM.getBooleanValue( this );
    }

    public
    boolean mayDisallowKnownUsers()
    {
        return disallowKnownUsers.getBooleanValue( this );
    }

    public
    boolean isLogAuthenticationFailures()
    {
        return logAuthenticationFailures.getBooleanValue( this );
    }

    public
    boolean isLogPerformance()
    {
        return logPerformance.getBooleanValue( this );
    }

    public
    boolean isAssignModuleGroups()
    {
        return assignModuleGroups.getBooleanValue( this );
    }

    @SuppressWarnings("unchecked")
    public
    List getPrincipalMappings()
    {
        return principalMappings.getValueList( this );
    }

    /**
     * Add principal mapping to configuration.
     */
    public
    SecurityConfiguration addPrincipalMapping( GroupMapping gm )
    {
        assert gm != null;
        // Setting the element name and namespace makes the mapping serialize as a principalMapping
        // child of this document.
        gm.setElementName( ELEM_PRINCIPAL_MAPPING );
        gm.setElementNamespace( meta.getNameSpace() );
        principalMappings.add( this, gm );
        addByKey( gm.getId(), gm );
        return this;
    }

    /**
     * Encapsulated check for existing bundle, and then add to "bundles"
     */
    SecurityConfiguration addBundle( SecurityBundleInfo sbi )
    throws
        Exception
    {
        assert sbi != null;
        String bundleName = sbi.getBundleName();
        sbi.setElementName( ELEM_BUNDLE_INFO );
        sbi.setElementNamespace( meta.getNameSpace() );
        // A bundle whose name is already present is silently ignored. Its element name and
        // namespace have still been set above, but the XML list, the module map and the key index
        // are left unchanged.
        if (getBundleByName( bundleName ) == null) {
            bundles.add( this, sbi );
            loginModulesByBundle.put( bundleName, new HashSet<LoginModuleInfo>() );
            addByKey( sbi.getId(), sbi );
        }
        return this;
    }

    /**
     * Remove bundle from configuration, and all child loginModule's.  Bundle object and all child loginModule
     * objects will no longer be in validation chain.
     */
    SecurityConfiguration removeByName( String name )
    throws
        Exception
    {
        SecurityBundleInfo sbi = getBundleByName( name );
        if (sbi != null) {
            // Removal covers the XML list, the bundle's module set, its login sequence entries and
            // their keys, and finally the bundle's own key.
            bundles.remove( this, sbi );
            loginModulesByBundle.remove( name );
            removeFromLoginSequence( sbi );
            removeKey( sbi.getId() );
        }
        return this;
    }

    /**
     * Remove bundle from configuration, and all child loginModule's.  Bundle object and all child loginModule
     * objects will no longer be in validation chain.
     */
    SecurityConfiguration removeByRoot( String root )
    throws
        Exception
    {
        SecurityBundleInfo sbi = getBundleByRoot( root );
        if (sbi != null) {
            bundles.remove( this, sbi );
            // Same cleanup as removeByName; the module map is keyed by name, so the bundle name is
            // looked up from the bundle found by its root.
            loginModulesByBundle.remove( sbi.getBundleName() );
            removeFromLoginSequence( sbi );
            removeKey( sbi.getId() );
        }
        return this;
    }

    /**
     * Remove from login sequence all LoginModuleInfo's that match the specified SecurityBundleInfo's
     * bundleName.
     */
    SecurityConfiguration removeFromLoginSequence( SecurityBundleInfo sbi )
    {
        assert sbi != null;

        String bundleName = sbi.getBundleName();
        // The index advances only when nothing was removed, so the element that now sits at index
        // i is checked next. For example, with entries A(b1), B(b1), C(b2) and bundle b1, A and B
        // are both removed at i=0, then C is kept.
        for (int i=0; i<loginSequence.getValueList( this ).size(); ) {
            LoginModuleInfo lmi = (LoginModuleInfo) loginSequence.get( this, i );
            if (bundleName.equals( lmi.getBundleName() )) {
                loginSequence.remove( this, i );
                removeKey( lmi.getId() );
            } else {
                i++;
            }
        }
        return this;
    }

    /**
     * Remove LoginModuleInfo element from the LoginSequence.
     */
    SecurityConfiguration removeLoginModule( String id )
    {
        assert id != null;

        // Stops at the first entry whose id matches, so only one entry is removed per call.
        for (int i=0; i<loginSequence.getValueList( this ).size(); i++) {
            LoginModuleInfo lmi = (LoginModuleInfo) loginSequence.get( this, i );
            if (id.equals( lmi.getId() )) {
                loginSequence.remove( this, i );
                removeKey( lmi.getId() );
                break;
            }
        }
        return this;
    }

    /**
     * Remove element from the Group Mappings list.
     */
    SecurityConfiguration removePrincipalMapping( String id )
    {
        assert id != null;

        // Unlike the other removers, this one removes from the list returned by getValueList
        // rather than through the Element descriptor, then drops the key.
        List<XmlMonoid> pms = principalMappings.getValueList( this );
        for (int i=0; i<pms.size(); i++) {
            GroupMapping gm = (GroupMapping) pms.get( i );
            if (id.equals( gm.getId() )) {
                pms.remove( i );
                removeKey( gm.getId() );
                break;
            }
        }
        return this;
    }

    /**
     * Registers the loginModule by name.  If its parent bundle is known, replaces the
     * module in the bundle's set and updates the class of matching entries in "loginSequence".
     */
    SecurityConfiguration addLoginModuleInfo( LoginModuleInfo lmi )
    throws
        Exception
    {
        assert lmi != null;

        lmi.setElementName( ELEM_LOGIN_MODULE_INFO );
        lmi.setElementNamespace( meta.getNameSpace() );

        // A null set means the module's bundle has not been added. The module is then still
        // indexed and its class still recorded, but it joins no bundle set and no sequence entry
        // is updated.
        Set<LoginModuleInfo> lms = loginModulesByBundle.get( lmi.getBundleName() );
        addByKey( lmi.getName(), lmi );
        Class clazz = lmi.getClazz();
        if (lms != null) {
            // HashSet.add keeps an existing equal element, so the old entry is removed first to
            // make this new object replace it.
            lms.remove( lmi );
            lms.add( lmi );
            // make sure we also set the class type on any sequenced objects
            for (Iterator iterator = loginSequence.getValueList( this ).iterator(); iterator.hasNext();) {
                XmlMonoid obj = (XmlMonoid) iterator.next();
                LoginModuleInfo lmi2 = (LoginModuleInfo) obj;
                // Sequence entries are matched by module name, so every entry for this module
                // picks up the newly registered class.
                if (lmi2.getName().equals( lmi.getName() )) {
                    lmi2.setClazz( clazz );
                }
            }
        }
        // Recorded whether or not the bundle is known; resync later reads this map.
        loginModuleImplsByName.put( lmi.getName(), clazz );
        return this;
    }

    /**
     * Access the known LoginModule implementation class registered under the given name.
     */
    Class getLoginModuleImplementation( String name )
    {
        return loginModuleImplsByName.get( name );
    }

    /**
     * Access all known LoginModuleImpl's independent of 'enabled' flag.
     */
    List<LoginModuleInfo> getAvailableLoginModules()
    {
        List<LoginModuleInfo> lmis = new ArrayList<LoginModuleInfo>();
        // Collects modules from every bundle set whatever the enabled flag; order follows HashMap
        // iteration and is not fixed.
        for (String bundleName : loginModulesByBundle.keySet()) {
            for (LoginModuleInfo lmi : loginModulesByBundle.get( bundleName )) {
                lmis.add( lmi );
            }
        }

        return lmis;
    }

    /**
     * Access all known LoginModuleImpl's names that are available in bundles that are
     * enabled.
     */
    List<String> getAvailableLoginModuleNames()
    {
        List<String> names = new ArrayList<String>();
        for (LoginModuleInfo lmi : getAvailableLoginModules()) {
            // Each module's own isBundleEnabled flag does the filtering here, instead of a lookup
            // of the bundle.
            if (lmi.isBundleEnabled()) {
                names.add( lmi.getName() );
            }
        }
        return names;
    }

    SecurityConfiguration setLoginSequence( List<LoginModuleInfo> sequence )
    throws
        Exception
    {
        // The XML list is filled from the given sequence with copy. Keys in objectsById and the
        // module sets are not updated here.
        loginSequence.copy( this, sequence );
        return this;
    }

    public
    SecurityConfiguration setLoginModulesByBundle( Map<String,Set<LoginModuleInfo>> loginModulesByBundle )
    {
        // The caller's map object itself becomes the index, so later changes to it through either
        // reference are seen by both.
        this.loginModulesByBundle = loginModulesByBundle;
        return this;
    }

    public
    SecurityConfiguration setMayDisallowKnownUsers( boolean mayDisallowKnownUsers )
    {
        this.disallowKnownUsers.setBooleanValue( this , mayDisallowKnownUsers );
        return this;
    }

    public
    SecurityConfiguration setLogAuthenticationFailures( boolean logAuthenticationFailures )
    {
        this.logAuthenticationFailures.setBooleanValue( this , logAuthenticationFailures );
        return this;
    }

    public
    SecurityConfiguration setLogPerformance( boolean logPerformance )
    {
        this.logPerformance.setBooleanValue( this , logPerformance );
        return this;
    }

    public
    SecurityConfiguration setAssignModuleGroups( boolean doAssign )
    {
        this.assignModuleGroups.setBooleanValue( this, doAssign );
        return this;
    }

    public
    SecurityConfiguration setPrincipalMappings( List<GroupMapping> groupMapping )
    {
        principalMappings.copy( this, groupMapping );
        return this;
    }

    public
    SecurityConfiguration setPAMEnablement( boolean enabled )
    {
        enablePAM.setBooleanValue( this, enabled );
        return this;
    }

    /**
     * Allow persistance operations.
     */
    public
    SecurityConfiguration setStarted()
    {
        // Until this is called, both store methods return at once without writing.
        isStarted = true;
        return this;
    }

    /**
     * Loads the encrypted settings from the repository using a read-only connection.
     */
    public
    void load()
    throws
        Exception
    {
        RepositoryConnection repoConn = null;
        try {
            RepositoryManager repoManager = RepositoryManager.Provider.getInstance();
            // A null connection or a missing resource leaves the object with its defaults and
            // nothing else, and no error is raised.
            repoConn = repoManager.getReadOnlyConnection();
    
            if (repoConn != null) {
                Metadata md = repoConn.getResource(NamespaceConstants.PATH_SYSTEM_SECURITY_HOME, (short) 1);
                if (md != null) {
                    RepositoryEntry re = new RepositoryEntry( md );
                    String s = (String) re.getAttribute( SEC_CONFIG );
                    // The stored text is decrypted before parsing; when the result is null the
                    // configuration keeps its defaults.
                    s = EncryptionManager.decrypt(s);
                    if (s != null) {
                        StreamReader sr = new StreamReader( null, null, new StringReader( s ) );
                        // Content is read only when the stream has a first child element, and the
                        // indexes are rebuilt only after a successful read.
                        if (sr.firstChildElement()) {
                            read( sr );
                            loadKeyReferences();
                        }
                    }
                }
            }
        } finally {
            if (repoConn != null) {
                // A read-only connection is closed with false in every case, including when
                // parsing throws.
                repoConn.close( false );
            }
        }
    }

    /**
     * Loads the encrypted settings from the repository using the given connection.
     */
    public
    void load( RepositoryConnection repoConn )
    throws
        Exception
    {
        // Same steps as load(), but the caller owns the connection, so it is not closed here.
        if (repoConn != null) {
            Metadata md = repoConn.getResource(NamespaceConstants.PATH_SYSTEM_SECURITY_HOME, (short) 1);
            if (md != null) {
                RepositoryEntry re = new RepositoryEntry( md );
                String s = (String) re.getAttribute( SEC_CONFIG );
                s = EncryptionManager.decrypt(s);

                if (s != null) {
                    StreamReader sr = new StreamReader( null, null, new StringReader( s ) );
                    if (sr.firstChildElement()) {
                        read( sr );
                        loadKeyReferences();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds key based indexes.
     */
    private
    void loadKeyReferences()
    {
        // Only bundle keys are reset. Each bundle starts with an empty module set that
        // addLoginModuleInfo fills later, while bundles, sequence entries and mappings are indexed
        // by id; existing objectsById entries are kept.
        loginModulesByBundle.clear();
        for (XmlMonoid x : bundles.getValueList( this )) {
            SecurityBundleInfo sbi = (SecurityBundleInfo) x;
            loginModulesByBundle.put( sbi.getBundleName(), new HashSet<LoginModuleInfo>() );
            addByKey( sbi.getId(), x );
        }
        for (XmlMonoid x : loginSequence.getValueList( this )) {
            addByKey( ((LoginModuleInfo) x).getId(), x );
        }
        for (XmlMonoid x : principalMappings.getValueList( this )) {
            addByKey( ((GroupMapping) x).getId(), x );
        }
    }

    /**
     * Persist the security configuration "settings" to the
     * server container repository location that is assigned.
     */
    SecurityConfiguration store()
    throws Exception
    {
        if (!isStarted) {
            return this;
        }

        // The document is serialized in full before any connection is opened, so a failure in
        // write touches nothing in the repository.
        StringWriter sw = new StringWriter();
        StreamWriter writer = new StreamWriter( sw, null, false );
        write( writer );
        String cfg = writer.toString();
        RepositoryConnection repoConn = null;
        try {
        RepositoryManager repoManager = RepositoryManager.Provider.getInstance();
        
        repoConn = repoManager.getReadWriteConnection();
        
        Metadata md = repoConn.getResource(NamespaceConstants.PATH_SYSTEM_SECURITY_HOME, (short) 1);
        RepositoryEntry re = new RepositoryEntry( md );
        // The XML is encrypted before it is stored, matching the decrypt step in load.
        re.setAttribute( SEC_CONFIG, EncryptionManager.encrypt(cfg) );
        } finally {
            if (repoConn != null) {
                // The read-write connection is closed with true, as opposed to false for read-only
                // reads.
                repoConn.close( true );
            }
        }
        return this;
    }

    /**
     * Persist the security configuration "settings" to the
     * server container repository location that is assigned.
     */
    SecurityConfiguration store( RepositoryConnection repoConn )
    throws Exception
    {
        if (!isStarted) {
            return this;
        }
        StringWriter sw = new StringWriter();
        StreamWriter writer = new StreamWriter( sw, null, false );
        write( writer );
        String cfg = writer.toString();
        
        // ownConn is non-null only when this method opened the connection, so a connection
        // supplied by the caller is never closed here.
        RepositoryConnection ownConn = null;
        if (repoConn == null) {
            RepositoryManager repoManager = RepositoryManager.Provider.getInstance();
            repoConn = repoManager.getReadWriteConnection();
            ownConn = repoConn;
        }        
        try {
        Metadata md = repoConn.getResource(NamespaceConstants.PATH_SYSTEM_SECURITY_HOME, (short) 1);
        RepositoryEntry re = new RepositoryEntry( md );
        re.setAttribute( SEC_CONFIG, EncryptionManager.encrypt(cfg) );
        } finally {
            if (ownConn != null) {
                ownConn.close( true );
            }
        }
        return this;
    }

    /**
     * Local implementation of a Container that can decorate it's persisted content.
     */
    static
    class RepositoryEntry
    extends
        ContainerDecorator
    {
        static final short TYPE = 1;
        static final short SUBTYPE = -306;

        RepositoryEntry( Metadata md )
        {
            super( md );
        }
    }
}
