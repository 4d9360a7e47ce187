/*
 * Authenticates a client from a Kerberos/SPNEGO token through JGSS. The constructor configures
 * Kerberos from server config (debug, krb5.conf, principal, keytab or ticket cache) and logs the
 * service principal into the context's subject. It then creates a server GSS context for the given
 * mechanism Oid. authenticate feeds the decoded client token to that context and, once it is
 * established, copies any delegated client credentials into the context. It then maps the client
 * principal's realm to an external domain and loads the user. The server context is disposed
 * during authenticate, so each instance carries one token exchange.
 */
package com.telrator.server.security.authenticator.token;

import com.telrator.common.StackTraceUtil;
import com.telrator.common.StringUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.authentication.kerberos.GSSCredentialWrapper;
import com.telrator.common.security.authentication.kerberos.JGSSContextFactory;
import com.telrator.common.security.authentication.kerberos.Kerberos;
import com.telrator.common.security.authentication.kerberos.KerberosOptions;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.User;
import com.telrator.server.security.DomainManager;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.TokenAuthenticator;
import com.sun.security.jgss.GSSUtil;

import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.mortbay.jetty.security.B64Code;

import sun.security.util.HexDumpEncoder;

/**
 * Authenticates a client using JGSS authentication.
 */

public class JGSSAuthenticator
    extends         TokenAuthenticator
{
    private static Logger logger = Logger.getLogger(JGSSAuthenticator.class);
    /**
     * Created by the constructor and disposed and nulled during authenticate. After that, a
     * further call on the same instance finds no context (and trips the assertion when assertions
     * are enabled).
     */
    private GSSContext    serverContext;
    private String          serverChallenge;

    /**
     * Creates a new authenticator for JGSS.
     */
    public JGSSAuthenticator( AuthenticatorContext ctx, String authScheme, Oid oid )
        throws Exception
    {
        super( ctx, authScheme );
        // Do the login of the service principal
        logger.info("Using the JGSS/JAAS facilities");
        Subject subject = ctx.getSubject();
        KerberosOptions options = new KerberosOptions();
        options.setDebug( (Boolean) NewConfig.getValue("/server/config/security/authentication/kerberos/Debug") );
        // These are JVM-wide system properties, so creating an authenticator changes Kerberos
        // debug output and the krb5.conf location for the whole process.
        System.setProperty("sun.security.krb5.debug", String.valueOf(options.isDebug()));

        String krb5Conf = (String) NewConfig.getValue("/server/config/security/authentication/kerberos/Krb5Conf");
        if (krb5Conf != null &&
            krb5Conf.length() > 0)
        {
            System.setProperty("java.security.krb5.conf", krb5Conf);
        }
        options.setPrincipal( (String) NewConfig.getValue("/server/config/security/authentication/kerberos/PrincipalName") );
        options.setKeyTab( (String) NewConfig.getValue("/server/config/security/authentication/kerberos/KeyTab") );
        options.setDoNotPrompt(true); //Do not prompt for password!
        // A blank keytab setting means the login uses the ticket cache; a set keytab is used with
        // the key stored in the subject. Prompting is turned off in both cases, so login cannot
        // fall back to asking for a password.
        if (StringUtil.isBlank(options.getKeyTab()))
        {
            options.setUseTicketCache(true);
        }
        else
        {
            options.setStoreKey(true);
            options.setUseKeyTab(true);
        }
        Kerberos kerberos = new Kerberos(subject, options);
        assert (options.getPrincipal() != null && options.getPrincipal().trim().length() > 0):"Kerberos Princpal name may not be null/empty.";
        // Login must come before the server context is created, because that context is built for
        // the same subject the login fills.
        kerberos.login();
        // Get server context
        serverContext = JGSSContextFactory.createServerContext(subject, oid);
    }

    /**
     * Authenticates based on the provided authentication token.
     */
    @Override
    public void authenticate( final String tokenText )
    {
        assert (tokenText != null && tokenText.trim().length() > 0):"Kerberos token may not be null/empty.";
        assert (serverContext != null):"Server context unavailable";
        // When Kerberos is disabled in config, the token is not examined at all: the context is
        // disposed and an error is recorded.
        if (NewConfig.getBoolean("/server/config/security/authentication/kerberos/AllowKerberos"))
        {
            try
            {
                // The client token is Base64 text; at debug level, both the incoming and outgoing
                // tokens are hex-dumped to the log at info level.
                final byte[] inputToken = B64Code.decode(tokenText.toCharArray());
                if (logger.isDebug())
                {
                    String encodedInputToken = new HexDumpEncoder().encodeBuffer(inputToken);
                    logger.info("Created InitSecContextToken:" + encodedInputToken);
                }
                // acceptSecContext runs inside Subject.doAs with the subject from getContext(), so
                // JGSS can find the service credentials in that subject.
                byte[] outputToken = Subject.doAs(getContext().getSubject(),
                                                           new PrivilegedExceptionAction<byte[]>()
                {
                    @Override
                    public byte[] run()
                        throws Exception
                    {
                        return serverContext.acceptSecContext(inputToken, 0, inputToken.length);
                    }
                });
                if (logger.isDebug())
                {
                    String encodedOutputToken = new HexDumpEncoder().encodeBuffer(outputToken);
                    logger.info("Created acceptSecContextToken:" + encodedOutputToken);
                }
                // A single acceptSecContext call has to establish the context. If it does not, no
                // further round is attempted, the context is disposed and the token is reported as
                // incorrect.
                if (serverContext.isEstablished())
                {
                    //use this name to authorize the user
                    GSSName src = serverContext.getSrcName();
                    // If the client delegated its credentials, they become the context's subject,
                    // wrapped so that later code can use them. Otherwise the subject is reset.
                    if (serverContext.getCredDelegState()) 
                    {
                        // we get the clients credentials
                        logger.debug("Delegated credential: "+serverContext.getDelegCred());
                        GSSCredential srcCred = serverContext.getDelegCred();          
                        Subject clientSubject = GSSUtil.createSubject(src, srcCred);
                        clientSubject.getPrivateCredentials().add(new GSSCredentialWrapper(srcCred));
                        ctx.setSubject(clientSubject);
                    }
                    else
                    {
                        logger.debug("Delegate credential failed!");
                        ctx.resetSubject();
                    }
                    // The context is released before the identity lookup, so a failure in
                    // processIdentity reaches the catch block with serverContext already null.
                    serverContext.dispose();
                    serverContext = null;
                    processIdentity(src.toString());
                }
                else
                {
                    serverContext.dispose();
                    serverContext = null;
                    setError( "Kerberos Token is not correct!" );
                }
            }
            catch (Exception e)
            {
                // Any failure, whether in decoding, the token exchange or the identity mapping,
                // releases the context if it is still held and records the full stack trace text
                // as the error.
                if (serverContext != null)
                {
                    try
                    {
                        serverContext.dispose();
                        serverContext = null;
                    }
                    catch (Exception ee)
                    {
                        // noop
                    }
                }
                setError( StackTraceUtil.getExceptionStackTrace(e) );
            }
        }
        else
        {
            try
            {
                serverContext.dispose();
                serverContext = null;
            }
            catch (Exception ee)
            {
                // noop
            }
            setError( "Kerberos Authentication is not allowed." );
        }
    }

    /**
     * Returns the server challenge text, which this authenticator never sets.
     */
    @Override
    public String getChallengeText()
    {
        return serverChallenge;
    }

    private void processIdentity( String samName )
        throws Exception
    {
        assert (samName != null):"SAM name of authenticated user may not be null";

        String[] nameParts = samName.split("@");
        assert (nameParts.length == 2):"Invalid Principal Name: " + samName;

        @SuppressWarnings("unchecked")
        Map<String, String> domainMapping =
            (Map<String, String>) NewConfig.getValue("/server/config/security/authentication/WindowsDomainMapping");
        if (domainMapping == null ||
            domainMapping.isEmpty())
        {
            throw new Exception("The user \"" + samName + "\" cannot be authenticated via Kerberos SSO until Domain Mappings have been configured; "
                    + "contact your administrator for assistance.");
        }

        // A realm with no entry, or with a blank entry, in the WindowsDomainMapping config fails
        // authentication.
        String domainName = domainMapping.get(nameParts[1]);
        if (domainName == null ||
            domainName.trim().length() == 0)
        {
            throw new Exception("No external domain has been configured for the Windows domain " + nameParts[1]);
        }

        String userName = nameParts[0];

        RepositoryConnection repoConn = ctx.getRepositoryConnection();

        Domain domain = repoConn.getDomain( domainName );
        // Only external domains (category 3) are accepted
        if (domain == null ||
            domain.getDomainTypeCategory() != 3)
        {
            throw new Exception("The configured domain \"" + domainName + "\" for the user \"" + userName +
                                "\" is either invalid or is not an external domain.");
        }


        //The user name is taken from the Windows SAM name.
        try
        {
            // The user is loaded by name from the external domain, with no password check, because
            // the Kerberos exchange has already proved the identity. Load failures become an
            // authorization error.
            User user =
                DomainManager.Provider.getInstance().loadExternalUser( repoConn, domain, userName );
            setIdentity( user );
        }
        catch (CompositeSecurityException cse)
        {
            throw new Exception("Authorization error -- invalid user:" + userName, cse);
        }
    }
}
