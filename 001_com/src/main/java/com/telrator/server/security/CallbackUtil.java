/*
 * Runs every registered JAAS LoginModule against a repository user in two phases. runLoginModules
 * supplies the user's name and clear-text password through a CallbackHandler and creates and
 * initializes one module per registered class with the thread's pre-session Subject. It calls
 * login on each module, then commits those that passed and records them in the session's
 * login-module list. On a LoginException it removes them from that list and aborts the passing
 * modules before rethrowing. Any exception is logged at debug level and rethrown.
 */
package com.telrator.server.security;

import com.telrator.common.logging.Logger;
import com.telrator.common.security.EncryptedString;
import com.telrator.server.repository.User;
import com.telrator.server.session.SessionTlv;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class CallbackUtil {
    private static Logger logger = Logger.getLogger(CallbackUtil.class);

    private static final String CALLBACK_ERR_NOTICE = "SECURITY CALLBACK ERROR";


    private static final HashMap<String, HashMap<String, ArrayList<Method>>> securityCallbacks = new HashMap<String, HashMap<String, ArrayList<Method>>>();

    /**
     * Holds the registered login module classes, grouped by key; building the instances holds this
     * map's lock.
     */
    private static final HashMap<String, ArrayList<Class>> loginModules = new HashMap<String, ArrayList<Class>>();

    public static User runLoginModules(
            final User user,
            Map<String, ?> properties
    )
            throws Exception
    {
        // internal users (ids -1973, -1974, -1978) skip the login modules
        if(user == null || user.getId() == -1973 || user.getId() == -1974 || user.getId() == -1978) {
            return user;
        } else {
            final String username = user.getName();
            final EncryptedString passwordE = user.getPassword();
            // A user without a password gives the password callback null rather than an empty
            // array.
            final String password = passwordE == null ? null : passwordE.getClearText();

            // The modules fill the same Subject that SessionTlv holds for this thread; a new one
            // is created and stored only when none exists yet.
            Subject subject = SessionTlv.getPreSessionSubject();
            if(subject == null) {
                subject = new Subject();
                SessionTlv.setPreSessionSubject(subject);
            }

            CallbackHandler callbackHandler = new CallbackHandler() {
                public void handle(Callback[] callbacks)
                        throws IOException, UnsupportedCallbackException
                {
                    for(Callback callback : callbacks) {
                        if(callback instanceof NameCallback) {
                            ((NameCallback) callback).setName(username);
                        } else if(callback instanceof PasswordCallback) {
                            ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
                        } else {
                            // Any callback other than a name or password callback is rejected with
                            // UnsupportedCallbackException.
                            throw new UnsupportedCallbackException(callback);
                        }
                    }
                }
            };

            try {
                ArrayList<LoginModule> modules = new ArrayList<LoginModule>();
            synchronized(loginModules) {
                for(ArrayList<Class> moduleList : loginModules.values()) {
                    for(Class clazz : moduleList) {
                        // newInstance needs an accessible no-argument constructor; a class without
                        // one throws here, and the outer catch logs and rethrows.
                        LoginModule lm = (LoginModule) clazz.newInstance();

                        lm.initialize(
                                subject,
                                callbackHandler,
                                properties,
                                null    // no shared state
                        );

                        modules.add(lm);
                    }
                }
            }
                ArrayList<LoginModule> passingModules = new ArrayList<LoginModule>(modules.size());
                try {
                    for(LoginModule module : modules) {
                        // A module whose login returns false is left out of both commit and abort;
                        // one that throws LoginException ends the loop and goes to the abort path.
                        if(module.login()) {
                            passingModules.add(module);
                        }
                    }

                    ArrayList<LoginModule> committedModules = SessionTlv.getInSessionLoginModules();

                    for(int i = 0; i < passingModules.size(); i++) {
                        LoginModule lm = passingModules.get(i);
                        // The slot is kept through commit, so after a LoginException the abort
                        // loop reaches committed, failing and untried modules alike.
                        lm.commit();
                        // A module is recorded only after its commit returns.
                        committedModules.add(lm);
                    }

                    return user;
                } catch(LoginException le) {
                    // This removes any modules this call already added to the session list; abort
                    // then runs on every passing module, whether committed or not.
                    SessionTlv.getInSessionLoginModules().removeAll(passingModules);
                    // If an abort throws, the remaining aborts are skipped and that exception is
                    // discarded, so the original LoginException is the one rethrown.
                    try {
                        for(LoginModule module : passingModules) {
                            if(module != null) {
                                module.abort();
                            }
                        }
                    } catch(LoginException le2) {
                    }
                    throw le;
                }

            } catch(Exception e) {
                DefaultAuthenticationManager.logger.debug("Exception thrown from within user login module:");
                DefaultAuthenticationManager.logger.debug(e.toString());
                throw e;
            }
        }
    }

    /**
     * Maps null and empty strings to null and returns any other string unchanged.
     */
    static String emptyAsNull(String s) {
        return (s==null || s.length()<1) ? null : s;
    }

}
