/*
 * Holds what every connection initiator shares: the driver, the URL, the data-source properties, a
 * private copy of the driver properties and an optional JAAS Subject. Subclasses connect in one of
 * two ways: a direct driver.connect call, or a privileged action run as the Subject.
 * performKerberosLogin prepares that Subject. In pass-through mode it takes the caller's Subject
 * from the thread's session; otherwise it logs in with the user and password from the driver
 * properties. Callers that need the login run it before createConnection(action), because the
 * action runs under whatever Subject is set at that moment.
 */
package com.telrator.common.pool.jdbc;

import com.telrator.common.StringUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.authentication.kerberos.Kerberos;
import com.telrator.common.security.authentication.kerberos.KerberosOptions;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;

import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;

/**
 * Subclasses specify vendor-specific ways to initiate a JDBC Connection.
 */
public abstract class AbstractJdbcConnectionInitiator implements JdbcConnectionInitiator {

    private static final Logger logger = Logger.getLogger(AbstractJdbcConnectionInitiator.class.getName());

    protected Driver driver;
    protected String url;
    /**
     * Data-source settings, read for isPassThrough and similar keys; nothing in this class changes
     * them.
     */
    protected Properties dsProperties;
    /**
     * Driver properties exactly as handed to driver.connect; subclasses add and remove keys here.
     */
    protected Properties properties;
    /**
     * May be null at construction; performKerberosLogin fills it in later.
     */
    protected Subject subject;

    protected AbstractJdbcConnectionInitiator(Driver driver, String url, Properties dsProps, Properties properties) {
        super();
        // Give an initial check on driver
        if (driver == null) {
            // Only the driver is checked; a null properties argument instead makes putAll throw a
            // NullPointerException.
            throw new NullPointerException("Cannot initiate JDBC connection without a driver");
        }
        this.driver = driver;
        this.url = url;
        this.dsProperties = dsProps;
        // Copied rather than stored, so removing user and password later only affects this
        // initiator, not the caller's object.
        this.properties = new Properties();
        this.properties.putAll(properties);
    }

    protected AbstractJdbcConnectionInitiator(Driver driver, String url, Properties dsProps, Properties properties, Subject subject) {
        this(driver, url, dsProps, properties);
        this.subject = subject;
    }

    protected Connection createConnection() throws SQLException {
        // Connects with no Subject; by the JDBC contract a driver returns null for a URL it does
        // not accept.
        return driver.connect(url, properties);
    }

    protected Connection createConnection(PrivilegedExceptionAction<Connection> privilegedAction)
            throws Exception {
        try {
            // A null subject is allowed and runs the action with no Subject.
            return Subject.doAs(subject, privilegedAction);
        } catch (PrivilegedActionException pae) {
            // Unwraps the exception thrown by run(), so callers see the driver's own exception,
            // such as a SQLException, rather than the wrapper.
            Throwable t = pae.getCause();
            if (t instanceof Exception) {
                throw (Exception)t;
            } else {
                throw new Exception(t);
            }
        }
    }

    protected void performKerberosLogin() throws Exception {
        // server based third party (pass through based)
        String isPassThrough = dsProperties.getProperty("isPassThrough");

        if (isPassThrough != null && Boolean.parseBoolean(isPassThrough)) {
            // An explicit subject takes priority; the session bound to the current thread is used
            // only when none was given.
            if (subject == null) {
                Session session = SessionTlv.getSessionInThread();
                if (session != null) {
                  this.subject = session.getSubject();
                }
            }
            if (subject == null) {
                throw new Exception("No client credential can be delegated");
            }
            // Delegation needs a Subject that already holds a KerberosPrincipal, and no login is
            // tried in this branch.
            if (!containsKerberosPrincipal(subject)) {
                throw new Exception("The client credential cannot be delegated");
            }
        } else {
            // backend auth, or client based 3rd party: log in with user name and password
            if (subject == null) {
                subject = new Subject();
            }

            // A Subject that already has a KerberosPrincipal is used as is, so no user or password
            // is needed for it.
            if (!containsKerberosPrincipal(subject)) {
                KerberosOptions options = new KerberosOptions();
                // Expects the config value to be a Boolean; the JDK Kerberos debug system property
                // is then set JVM-wide to match.
                options.setDebug((Boolean) NewConfig
                        .getValue("/server/config/security/authentication/kerberos/Debug"));
                System.setProperty("sun.security.krb5.debug", String.valueOf(options.isDebug()));

                // Checked against the driver properties, which JdbcConnectionFactory.create fills
                // from the pool credential; a blank value in either field fails before any login.
                if (StringUtil.isBlank((String) properties.get("user"))
                        || StringUtil.isBlank((String) properties.get("password"))) {
                    throw new Exception("Cannot perform Kerberos signon without user name and password");
                }

                options.setUseFirstPass(true);
                options.setUserName((String) properties.get("user"));
                options.setPassword((String) properties.get("password"));
                options.setStoreKey(true);

                Kerberos kerberos = new Kerberos(subject, options);
                kerberos.login();
            }
        }

        // Reached only after both branches succeed, so the driver connect that follows gets no
        // user or password; a failed check throws first and leaves them in place.
        properties.remove("user");
        properties.remove("password");
    }
    /**
     * Returns true at the first KerberosPrincipal found; a null Subject, or one with none, gives
     * false.
     */
    private boolean containsKerberosPrincipal(Subject subject) {
        if (subject == null) {
            return false;
        }

        Set<Principal> principals = subject.getPrincipals();
        for (Principal principal : principals) {
            if (principal instanceof KerberosPrincipal) {
                if (logger.isDebug()) {
                    logger.debug("Found Kerberos Principal " + principal);
                }
                return true;
            }
        }

        return false;
    }
}
