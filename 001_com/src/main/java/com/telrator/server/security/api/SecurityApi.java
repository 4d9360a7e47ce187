/*
 * Keeps the shared SecurityConfiguration in step with deployed security bundles and registered
 * login modules, and runs those modules to authenticate a user. Queries take one process-wide read
 * lock. Deploys, removals, sequence changes, reloads and resyncs take its write lock, so a writer
 * never overlaps a reader or another writer. Bundle changes are persisted either through a
 * repository connection the caller passes in or through the configuration's own store.
 * runLoginModules holds the read lock for a whole login: it initializes each module of the
 * effective sequence, calls login on all of them, then commits those that passed or, on a
 * LoginException, aborts them, and may then add group principals to the subject.
 */
package com.telrator.server.security.api;

import com.telrator.common.Pair;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.EncryptedString;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Group;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.User;
import com.telrator.server.security.CisGroupPrincipal;
import com.telrator.server.session.SessionTlv;
import com.telrator.xml.stream.StreamWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.osgi.framework.Bundle;

public class SecurityApi
{
    /**
     * Key under which runLoginModules puts the user's domain name, or the empty string for a user
     * without a domain, into the state map handed to every login module.
     */
    final static String DOMAIN_PROPERTY = "com.telrator.security.user.domain";
    final static Logger logger  = Logger.getLogger(SecurityApi.class);

    /**
     * A single static lock guards the whole API. Because it is reentrant, runLoginModules can call
     * getEffectiveLoginSequence, which takes the read lock again on the same thread, while it
     * already holds the read lock.
     */
    private static final ReentrantReadWriteLock apiLock = new ReentrantReadWriteLock();

    /**
     * Exposed so callers can wrap several calls in one critical section; each lock() must be
     * paired with an unlock() in a finally block, as checkMayUndeploy does.
     */
    public static ReentrantReadWriteLock.ReadLock readLock()
    {
        return apiLock.readLock();
    }
    public static ReentrantReadWriteLock.WriteLock writeLock()
    {
        return apiLock.writeLock();
    }

    /**
     * Return true if the user may overwrite a security bundle which has same name (by e.g. redeploying).
     * @param name
     *        the bundle name
     */
    public static boolean mayOverwriteBundle(String name)
    {
        try
        {
            apiLock.readLock().lock();
            SecurityBundleInfo bundleInfo = SecurityConfiguration.getInstance().getBundleByName(name);
            // Overwriting is allowed when no bundle has this name, the bundle is disabled, or it
            // is enabled but updateable; for example enabled=true with updateable=false gives
            // false.
            return (bundleInfo == null || !bundleInfo.isEnabled() || bundleInfo.isUpdateable());
        }
        finally
        {
            apiLock.readLock().unlock();
        }
    }


    /**
     * Looks the bundle up by project root rather than by name, and unlike mayOverwriteBundle the
     * updateable flag does not matter: only an unknown or disabled bundle lets the project be
     * undeployed.
     */
    public static boolean mayUndeployProject(String path)
    {
        try
        {
            apiLock.readLock().lock();
            SecurityBundleInfo bundleInfo = SecurityConfiguration.getInstance().getBundleByRoot(path);
            return (bundleInfo == null || !bundleInfo.isEnabled());
        }
        finally
        {
            apiLock.readLock().unlock();
        }
    }

    /**
     * Records a bundle for this name and root and persists the configuration through its own
     * store. A new SecurityBundleInfo starts disabled, so it does not block undeploying until
     * someone enables it.
     */
    public static void deployingBundle(String name, String root) throws Exception
    {
        try
        {
            apiLock.writeLock().lock();
            SecurityBundleInfo sbi = new SecurityBundleInfo(name, root);
            SecurityConfiguration.getInstance().addBundle(sbi).store();
        }
        finally
        {
            apiLock.writeLock().unlock();
        }
    }

    /**
     * Same as the overload above, but the configuration is stored through the caller's connection,
     * so the write joins that caller's repository work.
     */
    public static void deployingBundle(RepositoryConnection repoConn, String name, String root) throws Exception
    {
        try
        {
            apiLock.writeLock().lock();
            SecurityBundleInfo sbi = new SecurityBundleInfo(name, root);
            SecurityConfiguration.getInstance().addBundle(sbi).store(repoConn);
        }
        finally
        {
            apiLock.writeLock().unlock();
        }
    }

    /**
     * Drops the bundle recorded under this project root and persists the result through the
     * caller's connection.
     */
    public static void removeBundle(RepositoryConnection repoConn, String root) throws Exception
    {
        try
        {
            apiLock.writeLock().lock();
            SecurityConfiguration.getInstance().removeByRoot(root).store(repoConn);
        }
        finally
        {
            apiLock.writeLock().unlock();
        }
    }

    /**
     * Drops the bundle recorded under this project root and persists through the configuration's
     * own store.
     */
    public static void removeBundle(String root) throws Exception
    {
        try
        {
            apiLock.writeLock().lock();
            SecurityConfiguration.getInstance().removeByRoot(root).store();
        }
        finally
        {
            apiLock.writeLock().unlock();
        }
    }

    /**
     * Builds a LoginModuleInfo from the bundle's symbolic name, the module class and its options,
     * then stores it through a read-write connection that this method opens itself and that
     * bypasses the cluster check.
     */
    public static void registerLoginModule(Bundle bundle, Class<? extends LoginModule> clazz,
                                                 Properties props) throws Exception
    {
        RepositoryConnection repoConn = null;

        try
        {
            LoginModuleInfo lmi = new LoginModuleInfo(bundle.getSymbolicName(), clazz, props);
            logger.info("Registering Login Module " + lmi.getName());
            apiLock.writeLock().lock();

            repoConn = RepositoryManager.Provider.getInstance().getReadWriteConnection();
            repoConn.setBypassClusterCheck(true);
            SecurityConfiguration.getInstance().addLoginModuleInfo(lmi).store(repoConn);
        }
        finally
        {
            // The connection is closed only if it was obtained, for example not when building the
            // LoginModuleInfo throws. It is closed while the write lock is still held.
            if(repoConn != null) repoConn.close(true);
            apiLock.writeLock().unlock();
        }
    }

   /**
     * Answer the ordered list of currently registered LoginModuleInfo's.
     *
     * @return List&lt;LoginModuleInfo&gt;
     */
    public static List<LoginModuleInfo> getLoginSequence()
    {
        try
        {
            apiLock.readLock().lock();
            return SecurityConfiguration.getInstance().getLoginSequence();
        }
        finally
        {
            apiLock.readLock().unlock();
        }
    }

    /**
     * Answer the ordered list of LoginModuleInfo's as they are actually used for login.
     *
     * @return List&lt;LoginModuleInfo&gt;
     */
    public static List<LoginModuleInfo> getEffectiveLoginSequence()
    {
        try
        {
            apiLock.readLock().lock();
            // This is the sequence that runLoginModules actually iterates over.
            return SecurityConfiguration.getInstance().getEffectiveLoginSequence();
        }
        finally
        {
            apiLock.readLock().unlock();
        }
    }

    /**
     * Set the list of LoginModuleInfo's representing the security configuration. The order of the list
     * is the login sequence.
     *
     * @param lmis  The List&lt;LoginModuleInfo&gt; defining the current config.
     * @throws Exception
     */
    public static void setLoginSequence(List<LoginModuleInfo> lmis) throws Exception
    {
        try
        {
            apiLock.writeLock().lock();
            // Replaces the whole sequence and persists it; the position of each entry in the list
            // is its position in the login order.
            SecurityConfiguration.getInstance().setLoginSequence(lmis).store();
        }
        finally
        {
            apiLock.writeLock().unlock();
        }
    }

    /**
     *  Reload the SecurityConfiguration object.
     * @throws Exception
     */
    public static void reload() throws Exception
    {
        try
        {
            apiLock.writeLock().lock();
            // Taken under the write lock so that no login run under the read lock sees a
            // half-reloaded configuration.
            SecurityConfiguration.reload();
        }
        finally
        {
            apiLock.writeLock().unlock();
        }
    }

    public static void reload(RepositoryConnection repoConn) throws Exception
    {
        try
        {
            apiLock.writeLock().lock();
            // Same as reload(), but reads through the caller's connection.
            SecurityConfiguration.reload(repoConn);
        }
        finally
        {
            apiLock.writeLock().unlock();
        }
    }

    /**
     * Resynchronize the SecurityConfiguration object with the repository.
     * @throws Exception
     */
    public static void resync() throws Exception
    {
        try
        {
            apiLock.writeLock().lock();
            // Taken under the write lock so that no reader can observe the configuration while it
            // is being synchronized.
            SecurityConfiguration.resync();
        }
        finally
        {
            apiLock.writeLock().unlock();
        }
    }

    public static User runLoginModules(RepositoryConnection repoConn,
                                             User user,
                                             Map<String, ?> sharedState,
                                             String userPassword)
                                            throws Exception
    {
        // A null subject makes the full overload reuse the pre-session subject or create a fresh
        // one.
        return runLoginModules(repoConn, user, sharedState, userPassword, null);
    }

    /**
     * Executes the login modules to access the state of the current user principal.
     *
     * Note: this method may cause TLV data to change for the running request.
     *
     * @param repoConn Connection to the repository.
     * @param user The user object (or a prototypical version of it) to delegate to the login modules for authentication.
     * @param sharedState A map containing already authenticated assertions
     * @param userPassword The password to the repository if stored there
     * @param subject The current subject if one already exists. Usually null,
     * @return A modified user or null
     * @throws Exception
     */
    public static User runLoginModules(RepositoryConnection repoConn,
                                             final User user,
                                             Map<String, ?> sharedState,
                                             String userPassword,
                                             Subject subject)
                                        throws Exception
    {
        // users with id -1973 skip the login modules
        if(user == null || user.getId() == -1973) return user;

        Set<String> rolesAsgn = new HashSet<String>();

        final String username = user.getName();
        final EncryptedString passwordE_ = user.getPassword();
        // A password stored on the user takes precedence, and userPassword is used only when the
        // user has none; if both are null, the password callback receives null.
        final String password = passwordE_ == null ? userPassword : passwordE_.getClearText();

        if(subject == null) // reuse the pre-session subject or create one
        {
            subject = SessionTlv.getPreSessionSubject();
            if(subject == null) subject = new Subject();
        }
        // Stored back so that the pre-session data holds the very subject to which the modules and
        // group steps below add principals.
        SessionTlv.setPreSessionSubject(subject);

        try
        {
            // Held for the whole run so that the configuration cannot be reloaded or changed
            // between initialize, login, commit and group assignment.
            apiLock.readLock().lock();

            Map<String, Object> state = new HashMap<String, Object>();
            String domainName_ = user.getDomain() == null ? "" : user.getDomain().getName();
            // The order of puts matters because later puts overwrite earlier keys: the domain goes
            // first, then sharedState, then the pre-session properties. A pre-session entry under
            // DOMAIN_PROPERTY therefore replaces the user's own domain name.
            state.put(DOMAIN_PROPERTY, domainName_);
            if(sharedState != null) state.putAll(sharedState);
            final Map<String, String> psp = SessionTlv.getPreSessionProperties();
            if(psp != null) state.putAll(psp);

            // Answers only name and password callbacks. Any other callback type throws
            // UnsupportedCallbackException inside the module that asked for it.
            final CallbackHandler callbackHandler = new CallbackHandler()
            {
                @Override
                public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
                {
                    for (Callback callback : callbacks)
                    {
                        if (callback instanceof NameCallback) ((NameCallback) callback).setName(username);
                        else if (callback instanceof PasswordCallback) ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
                        else throw new UnsupportedCallbackException(callback);
                    }
                }
            };


            final ArrayList<LoginModuleWrapper> modules = new ArrayList<LoginModuleWrapper>();
            final SecurityConfiguration configuration = SecurityConfiguration.getInstance();

            boolean assignModuleGroups = false;

            // With PAM disabled no module runs and assignModuleGroups stays false, so neither
            // group step runs either and the user is returned unchanged.
            if(configuration.isPamEnabled())
            {
                List<LoginModuleInfo> lmList = getEffectiveLoginSequence();

                final boolean logPerformance = configuration.isLogPerformance();
                long nanos = 0;
                for (final LoginModuleInfo lmi : lmList)
                {
                    // Null entries and entries without a class are skipped. Every other entry gets
                    // a fresh module instance for each call.
                    if(lmi == null) continue;
                    Class clazz = lmi.getClazz();
                    if(clazz == null)
                    {
                        System.out.println("ERROR: NO CLASS FOUND FOR LOGIN MODULE " + lmi.getName());
                        continue;
                    }
                    // A failure to instantiate or initialize a module propagates straight to the
                    // caller, before any module has logged in.
                    final LoginModule lm = (LoginModule)clazz.newInstance();
                    if(logger.isDebug()) logger.debug("Inializing Login Module " + lmi.getName());

                    try
                    {
                        // nanos first holds the start time and is then replaced by the elapsed
                        // time; dividing by 1,000,000 gives whole milliseconds, so 2,500,000 ns is
                        // logged as 2.
                        if(logPerformance) nanos = System.nanoTime();

                        final Subject fSubject = subject;
                        final CallbackHandler fCallbackHandler = callbackHandler;
                        final Map<String, Object> fState = state;
                        final Map fOptions = lmi.getProperties();
                        // Runs initialize with this subject as the current subject; any exception
                        // comes back wrapped in PrivilegedActionException.
                        Subject.doAs(subject, new PrivilegedExceptionAction()
                        {
                            public Object run() throws Exception
                            {
                                lm.initialize(fSubject, fCallbackHandler, fState, fOptions);
                                return null;
                            }
                        });
                    }
                    finally
                    {
                        if(logPerformance)
                        {
                            nanos = System.nanoTime() - nanos;
                            logger.info("Initialization of " + lmi.getName() + " completed in " + String.valueOf(nanos/1000000L)
                                        + " milliseconds.");
                        }
                    }

                    modules.add(new LoginModuleWrapper(lm, lmi));
                }

                // Holds only modules whose login returned true. A module returning false is simply
                // left out rather than counted as a failure.
                final ArrayList<LoginModuleWrapper> passingModules = new ArrayList<LoginModuleWrapper>(modules.size());

                try
                {
                    // A module throwing LoginException ends this loop at once, and the modules
                    // after it in the sequence never attempt login.
                    for (final LoginModuleWrapper mw : modules)
                    {
                        try
                        {
                            if(logPerformance) nanos = System.nanoTime();

                            Subject.doAs(subject, new PrivilegedExceptionAction()
                            {
                                public Object run() throws Exception
                                {
                                    if (mw.getModule().login()) passingModules.add(mw);
                                    return null;
                                }
                            });
                        }
                        finally
                        {
                            if(logPerformance)
                            {
                                nanos = System.nanoTime() - nanos;
                                logger.info("Login via " + mw.getInfo().getName() + " completed in " + String.valueOf(nanos/1000000L)
                                            + " milliseconds.");
                            }
                        }
                    }

                    // commit everything
                    ArrayList<LoginModule> committedModules = SessionTlv.getInSessionLoginModules();
                    // The session-scoped list is cleared first so that it holds only the modules
                    // committed in this run, in sequence order.
                    committedModules.clear();
                    for(int i=0; i < passingModules.size(); ++i)
                    {
                        final LoginModuleWrapper lmw = passingModules.get(i);

                        try
                        {
                            if(logPerformance) nanos = System.nanoTime();

                            Subject.doAs(subject, new PrivilegedExceptionAction()
                            {
                                public Object run() throws Exception
                                {
                                    lmw.getModule().commit();
                                    return null;
                                }
                            });
                        }
                        finally
                        {
                            if(logPerformance)
                            {
                                nanos = System.nanoTime() - nanos;
                                logger.info("Commit of " + lmw.getInfo().getName() + " completed in " + String.valueOf(nanos/1000000L)
                                            +" milliseconds.");
                            }
                        }

                        committedModules.add(lmw.getModule());
                    }
                }
                catch(PrivilegedActionException e)
                {
                    // Failures other than LoginException are logged and rethrown without aborting
                    // any module.
                    if (!(e.getException() instanceof LoginException))
                    {
                        if(configuration.isLogAuthenticationFailures())
                        {
                            logger.info("PAM sign-on failure for user " + username + ". Login Error is:" + e.toString()
                                        + (e.getMessage() == null ? "" : ":" + e.getMessage()));
                        }
                        throw e;
                    }


                    // something didn't authenticate - bail out.
                    for (final LoginModuleWrapper mw : passingModules) // abort anything that was ok
                    {
                        if(mw != null && mw.getModule() != null)
                        {
                            // Removed from the session list before abort, so an aborted module is
                            // never left among the committed ones.
                            SessionTlv.getInSessionLoginModules().remove(mw.getModule());
                            try
                            {
                                if(logPerformance) nanos = System.nanoTime();

                                Subject.doAs(subject, new PrivilegedExceptionAction()
                                {
                                    public Object run() throws Exception
                                    {
                                        mw.getModule().abort();
                                        return null;
                                    }
                                });
                            }
                            catch(PrivilegedActionException le2) {}
                            finally
                            {
                                if(configuration.isLogAuthenticationFailures())
                                {
                                    logger.info("PAM sign-on failure for user " + username + ". Login Error is:" + e.toString());
                                }
                                if(logPerformance)
                                {
                                    nanos = System.nanoTime() - nanos;
                                    logger.info("Abort of " + mw.getInfo().getName() + " completed in "
                                                + String.valueOf(nanos/1000000L) + " milliseconds.");
                                }
                            }
                        }
                    }
                    // aborted modules take no part in the group assignment below
                    passingModules.clear();

                    // If known users may be disallowed, the login failure is rethrown. Otherwise
                    // execution continues with no passing modules, so the user is returned without
                    // any module groups.
                    if(configuration.mayDisallowKnownUsers())
                    {
                        if(configuration.isLogAuthenticationFailures())
                        {
                            logger.info("PAM sign-on failure for user " + username + ". Login Error is:" + e.toString());
                        }
                        throw e;
                    }
                }

                // See if there are module-specified groups to assign
                assignModuleGroups = configuration.isAssignModuleGroups();
                if(assignModuleGroups)
                {
                    for (LoginModuleWrapper lmw : passingModules)
                    {
                        // Adds each passing module's configured group; a null group name is
                        // ignored by addGroupToSubject.
                        addGroupToSubject(repoConn, lmw.getInfo().getGroup(), subject);
                    }
                }

            }

            // Collect the string-valued state properties
            Map<String, String> channelProps = new HashMap<String, String>();
            for(Map.Entry<String, Object> entry : state.entrySet())
            {
                if(entry.getValue() instanceof String)
                {
                    channelProps.put(entry.getKey(), (String)entry.getValue());
                }
            }

            // See if there are mappings to assign each user to a certain group
            List<GroupMapping> principalMappings = configuration.getPrincipalMappings();
            // Principal mappings apply only when module group assignment is on, which in turn
            // requires PAM to be enabled.
            if(assignModuleGroups)
            {
                ArrayList<String> groups = new ArrayList<String>();

                // Every principal is checked against every mapping, so one group can be collected
                // several times. The groups are gathered first and added afterwards, so the
                // principal set is never modified while it is being iterated.
                for (Principal principal : subject.getPrincipals())
                {
                    for (GroupMapping gm : principalMappings)
                    {
                        boolean userMatches = PrincipalMatcher.matches(gm.getType(), gm.getName(), principal);
                        if(userMatches)
                        {
                            groups.add(gm.getGroup());
                        }
                    }
                }

                for (String g : groups)
                {
                    addGroupToSubject(repoConn, g, subject);
                }
            }

            // The same user object is returned; the outcome of the login lives in the subject's
            // principals and in the session's committed modules.
            return user;
        }
        catch(Exception e)
        {
            throw e;
        }
        finally
        {
            apiLock.readLock().unlock();
        }
    }


    private static void addGroupToSubject(RepositoryConnection repoConn, String groupName, Subject subject)
    {
        // Any missing argument makes this a no-op, as does a group that cannot be found.
        if(repoConn == null || subject == null || groupName == null) return;

        Group group = retrieveGroup(repoConn, groupName);

        if(group != null) subject.getPrincipals().add(new CisGroupPrincipal(group));
    }

    private static Group retrieveGroup(RepositoryConnection repoConn, String name)
    {
        // Without a backslash the group is looked up in the "composite" domain; "ldap\admins"
        // splits on the backslash into domain "ldap" and group "admins". Any pieces after the
        // second are ignored.
        String groupName = name, domainName = "composite";

        if (name.indexOf("\\") >= 0)    // the group name includes the domain
        {
            String[] piecewise = name.split("\\\\");
            domainName = piecewise[0];
            groupName = piecewise[1];
        }

        Domain domain = repoConn.getDomain(domainName);
        if (domain == null) return null;

        return domain.getGroup(groupName);
    }

    /**
     * Pairs a module instance with its configuration entry so that timing, abort and group lookup
     * can reach both.
     */
    static class LoginModuleWrapper extends Pair<LoginModule, LoginModuleInfo>
    {
        public LoginModuleWrapper(LoginModule lhs, LoginModuleInfo rhs)
        {
            super(lhs, rhs);
        }

        public LoginModule getModule()
        {
            return getLeft();
        }

        public LoginModuleInfo getInfo()
        {
            return getRight();
        }
    }

    /**
     * Delegates without taking the lock.
     */
    public static void setStarted()
    {
        SecurityConfiguration.getInstance().setStarted();
    }

    /**
     * Writes the configuration as XML to standard output; any error is printed rather than thrown.
     */
    static void dump()
    {
        try
        {
            SecurityConfiguration secCfg = SecurityConfiguration.getInstance();
            StringWriter sw = new StringWriter();
            StreamWriter writer = new StreamWriter(sw, null, true);
            secCfg.write(writer);
            System.out.println(sw.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void checkMayUndeploy(String projectRootPath, boolean isRedeploy) throws Exception
    {
        try
        {
            readLock().lock();
            SecurityConfiguration sc = SecurityConfiguration.getInstance();
            SecurityBundleInfo sbi = sc.getBundleByRoot(projectRootPath);
            // Enabled bundles block undeploying unless this is a redeploy of an updateable bundle.
            // Enabled with no redeploy throws; enabled, redeploy and updateable passes; enabled,
            // redeploy and not updateable throws.
            if(sbi != null && sbi.isEnabled() && (!isRedeploy || !sbi.isUpdateable()))
            {
                throw new Exception("Security bundle " + sbi.getBundleName() + " is enabled and may not be undeployed.");
            }
        }
        finally
        {
            readLock().unlock();
        }
    }

}
