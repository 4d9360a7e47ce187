/*
 * Member interface adding an encrypted password and a locked flag, each with a getter and setter.
 */
package com.telrator.server.repository;

import com.telrator.common.security.EncryptedString;

public interface User extends Member {
    EncryptedString getPassword();
    void setPassword( EncryptedString value );

    boolean isLocked();
    void setLocked( boolean isLocked );
}
