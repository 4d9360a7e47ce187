/*
 * Builds JNDI LDAP contexts for a connection pool, using either the factory's own login or
 * per-request credentials. The constructor checks the URL through LdapUrl and keeps the
 * authentication mode. create assembles the environment and opens the context, activate runs the
 * overridable validate hook, and destroy closes the context. equals compares url, login and
 * password, so factories with the same settings match.
 */
package com.telrator.common.pool.ldap;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.SimpleCredential;
import com.telrator.cdms.datasource.util.LdapUrl;
import com.telrator.common.pool.AbstractPoolableFactory;
import com.telrator.common.pool.PoolableInvalidException;
import com.telrator.common.security.EncryptionManager;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Default ldap connection factory. Handles multiple logins.
 */
public class LdapConnectionFactory extends AbstractPoolableFactory<LdapContext> {
   protected String url;
   protected String login;
   protected String password;
   protected LdapUrl ldapUrl;
   protected String securityAuthentication = "simple";

   /**
    * A malformed URL surfaces as IllegalArgumentException. A null or empty authentication keeps
    * the default "simple".
    */
   public LdapConnectionFactory(String url, String login, String password, String authentication) {
      try {
         this.ldapUrl = new LdapUrl(url);
      } catch (DataSourceException e) {
         final String errMsg = "Ldap url is malformed: " + e;
         throw new IllegalArgumentException(errMsg);
      }

      this.url = url;
      this.login = login;
      this.password = password;

      if (authentication != null && authentication.length() > 0)
         this.securityAuthentication = authentication;
   }

   @Override
   public LdapContext create(Object props) throws PoolableInvalidException {
      // When props is null, the factory's login and password are used as stored. Otherwise props
      // must be a SimpleCredential whose password is decrypted first, and a wrong type or a failed
      // decryption becomes PoolableInvalidException.
      Hashtable env = new Hashtable();
      String usr = this.login;
      String pwd = this.password;
      try {
         if (props != null) {
            SimpleCredential sc = (SimpleCredential) props;
            usr = sc.getLogin();
            pwd = EncryptionManager.decrypt(sc.getPassword());
         }
      } catch (Exception x) {
         throw new PoolableInvalidException(x);
      }

      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, ldapUrl.getUrl());
      env.put(Context.REFERRAL, "follow");
      // Only the exact value "SASL" selects DIGEST-MD5. Any other mode, including "simple", leaves
      // the authentication key unset.
      if ("SASL".equals(securityAuthentication)) {
         env.put(Context.SECURITY_AUTHENTICATION, "DIGEST-MD5");
      }

      // A null or empty user opens the context without principal or credentials. A user with a
      // null password gets a principal only.
      if (usr != null && !usr.equals("")) {
         env.put(Context.SECURITY_PRINCIPAL, usr);
         if (pwd != null) {
            env.put(Context.SECURITY_CREDENTIALS, pwd);
         }
      }

      LdapContext ctx = null;
      try {
         ctx = new InitialLdapContext(env, new Control[]{});
      } catch (Exception e) {
         throw new PoolableInvalidException(e);
      }

      return ctx;
   }

   @Override
   public boolean activate(LdapContext ldapContext, long lastTimeUsed, long creationTime) throws PoolableInvalidException {
      // validate does nothing here, so this returns true unless a subclass override throws, which
      // is rethrown as PoolableInvalidException.
      boolean valid = false;
      try {
         validate(ldapContext);
         valid = true;
      } catch (Exception e) {
         throw new PoolableInvalidException(e);
      }

      return valid;
   }

   @Override
   public void destroy(LdapContext ldapContext, long timeout) {
      // Any failure from close is ignored.
      try {
         ldapContext.close();
      } catch (Exception e) {
      }
   }

   public void validate(LdapContext ctx) throws Exception {
   }

   @Override
   public boolean equals(Object factory) {
      if (factory instanceof LdapConnectionFactory) {
         LdapConnectionFactory pf = (LdapConnectionFactory) factory;

         // A null field matches only a null field. securityAuthentication takes no part in the
         // comparison.
         if (url == null && pf.url != null || url != null && !url.equals(pf.url)) {
            return false;
         }
         if (login == null && pf.login != null || login != null && !login.equals(pf.login)) {
            return false;
         }
         if (password == null && pf.password != null || password != null && !password.equals(pf.password)) {
            return false;
         }
         return true;
      }
      return false;
   }
}
