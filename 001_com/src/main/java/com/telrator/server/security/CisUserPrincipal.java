package com.telrator.server.security;

import com.telrator.server.repository.User;

public class CisUserPrincipal extends CisMemberPrincipal {

    /**
     * Holds the password as encrypted text, never cleartext.
     */
    String encryptedPassword;

    public CisUserPrincipal(int userId, String userName, String domainName, String encryptedPassword) {
        super(userId, userName, domainName);
        this.encryptedPassword = encryptedPassword;

    }

    public CisUserPrincipal(final User user) {
        // Takes user.getPassword().toString() as the encrypted text, null for a user without a
        // password (as the built-in admin of a new installation). The user's domain must be
        // non-null.
        this(user.getId(), user.getName(), user.getDomain().getName(),
             user.getPassword() == null ? null : user.getPassword().toString());
    }

    String getEncryptedPassword() {
        return encryptedPassword;
    }

    void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }


}
