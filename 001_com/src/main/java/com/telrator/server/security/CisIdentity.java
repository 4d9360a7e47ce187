/*
 * Holds one caller's security identity: either a user principal or a bare member id, group
 * principals taken from a JAAS Subject, a master credential plus per-datasource credentials,
 * channel properties and granted permission names. Passwords are stored as EncryptedString text.
 * Credential lookups fall back from a datasource path to the master credential, and each lookup
 * attaches the current Subject to the credential it returns.
 */
package com.telrator.server.security;

import com.telrator.cdms.datasource.SimpleCredential;
import com.telrator.common.security.EncryptedString;

import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.security.auth.Subject;

public class CisIdentity {

    /**
     * Both constructors call this first, because the collection accessors expect these sets and
     * maps to be non-null. The field declarations have no initializers that would overwrite these
     * values.
     */
    private void init() {
        groupPrincipals = new HashSet<CisGroupPrincipal>();
        credentialsByDatasourcePathname = new ConcurrentHashMap<String, SimpleCredential>();
        channelProperties = new ConcurrentHashMap<String, String>();
        grants = new HashSet<String>();
    }

    /**
     * Only the id is set here, so the name, domain and password getters return null, and
     * getMasterCredential returns null until setCredential supplies a credential.
     */
    public CisIdentity(final int userId) {
        init();
        memberId = userId;
    }

    public CisIdentity(final int userId,
                       final String userName,
                       final String domainName,
                       final String cleartextPassword,
                       Subject subject) {

        init();
        // The clear-text password is trimmed and then encrypted, so " pw " and "pw" give the same
        // stored text; a null password stays null.
        userPrincipal = new CisUserPrincipal(
                userId, userName, domainName, (cleartextPassword == null)
                ? null
                : EncryptedString.createFromClearText(cleartextPassword.trim()).toString());

        setSubject(subject);
    }

    // This memberId is "special" in that if a userPrincipal
    // is present, then the memberId is held by the
    // userPrincipal.  In some cases we have no
    // userPrincipal and just hold onto an int - the id.
    private int memberId;
    private CisUserPrincipal userPrincipal;
    private Set<CisGroupPrincipal> groupPrincipals;
    private Set<String> grants;

    private SimpleCredential masterCredential;

    private ConcurrentMap<String, SimpleCredential> credentialsByDatasourcePathname;
    private ConcurrentMap<String, String> channelProperties;
    private javax.security.auth.Subject subject;

    public int getUserId() {
        // The principal's id takes priority; memberId is set only by the id-only constructor.
        if (userPrincipal != null)
            return userPrincipal.getId();
        return memberId;
    }

    public String getUserName() {
        return userPrincipal != null
                ? userPrincipal.getBaseName() : null;

    }

    public Principal getUserPrincipal() {
        return userPrincipal;
    }


    /**
     * @return the domain name of the user principal, or NULL if there is no user principal
     */
    public String getDomainName() {
        return (userPrincipal == null) ? null:userPrincipal.getDomainName();
    }



    public Set<CisGroupPrincipal> getGroupPrincipals() {
        return groupPrincipals;
    }

    public EncryptedString getPassword() {
        if (userPrincipal != null) {
            EncryptedString pw = userPrincipal.getEncryptedPassword() == null
                    ? null : EncryptedString.createFromEncryptedText(userPrincipal.getEncryptedPassword());
            return pw;
        }
        return null;
    }

    public boolean hasDatasourceCredentials() {
        return !credentialsByDatasourcePathname.isEmpty();
    }

    public SimpleCredential getMasterCredential() {
        // The master credential is built on first use from the principal's base name and encrypted
        // password, then cached; the Subject is attached again on every call, so a later
        // setSubject takes effect.
        if (masterCredential == null && userPrincipal != null) {
            masterCredential = new SimpleCredential(
                    userPrincipal.getBaseName(), userPrincipal.getEncryptedPassword());
        }
        if (masterCredential != null)
            masterCredential.setSubject(subject);
        return masterCredential;
    }

    public SimpleCredential getCredential(String dsPath) {
        SimpleCredential cred = null;
        // A credential stored for this exact path takes priority; a null path or an unknown one
        // falls back to the master credential.
        if (dsPath != null) {
            cred = credentialsByDatasourcePathname.get(dsPath);
        }
        if (cred != null) {
            cred.setSubject(subject);
            return cred;
        }
        return getMasterCredential();
    }

    public synchronized Subject getSubject() {
        if(subject != null) {
            return subject;
        } else {
            // The Subject is created lazily under the lock, so concurrent callers share one
            // instance.
            return subject = new Subject();
        }
    }

    public synchronized void setSubject(Subject subject) {
        this.subject = subject;

        if(subject != null) {
        // Groups from the new subject are added to the groups already held and none are removed,
        // so replacing the subject keeps the earlier groups.
        Set<CisGroupPrincipal> groups = subject.getPrincipals(CisGroupPrincipal.class);
        if(groups != null) {
            groupPrincipals.addAll(groups);
        }
        }
    }

    public void setCredential(String dsPath, String userName, String password) {
        if (dsPath == null) {
            // A null path sets the master credential; the user principal's password is filled from
            // it only when the principal has none, so an existing password is kept.
            masterCredential = createCredential(userName, password);
            // also need to update the "userPrincipal"!!!
            if (userPrincipal != null) {
                final String encPasswd = userPrincipal.getEncryptedPassword();
                if (encPasswd == null || encPasswd.length() == 0)
                    userPrincipal.setEncryptedPassword(masterCredential.getPassword());
            }
        } else {
            credentialsByDatasourcePathname.put(
                    dsPath, createCredential(userName, password));
        }
    }

    private SimpleCredential createCredential(String userName, String cleartextPassword) {
        return new SimpleCredential(userName, EncryptedString.createFromClearText(cleartextPassword).toString());
    }

    public void destroyCredentials() {
        masterCredential = null;
        credentialsByDatasourcePathname.clear();
    }


    // The following property allows caller-specific properties to be
    // passed to the runtime.
    //
    public Map<String, String> getChannelProperties() {
        return channelProperties;
    }
    public void setChannelProperties(final Map<String, String> props) {
        // This replaces rather than merges: the map is cleared first, so a null or empty argument
        // leaves it empty.
        channelProperties.clear();
        if (props != null && !props.isEmpty())
            channelProperties.putAll(props);
    }

    public boolean isGranted(final CisPermission permission) {
        return grants.contains(permission.getName());
    }

    @Override
    public String toString() {
        // Reads the subject field directly, so the output shows null when no subject has been set.
        return getUserId() + " " +  subject;
    }
}
