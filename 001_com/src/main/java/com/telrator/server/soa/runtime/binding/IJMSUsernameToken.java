package com.telrator.server.soa.runtime.binding;

import com.telrator.common.security.CompositeSecurityException;

import org.apache.axiom.om.OMElement;

/**
 * Login and password pair whose password is held in encrypted form. getPassword, toBasicString and
 * toOMElement can throw CompositeSecurityException when decryption fails. The basic form is
 * "login:password".
 */
public interface IJMSUsernameToken {
    /**
     * Returns the username
     *
     * @return String
     */
    public String getLogin();

    /**
     * Returns the encrypted password
     *
     * @return String
     */
    public String getEncryptedPassword();

    /**
     * Returns the password
     *
     * @return String
     */
    public String getPassword() throws CompositeSecurityException;
    
    /**
     * Returns true if the username token is valid
     *
     * @return boolean
     */
    public boolean isValid();

    /**
     * Returns a string representaion of the token in the HTTP basic format
     * login:password
     *
     * @return String
     * @throws CompositeSecurityException if the password cannot be decrypted
     */
    public String toBasicString() throws CompositeSecurityException;

    /**
     * Adds an XML represntation of the username token to the OM Element
     *
     * @param omElement the omElement
     * @throws CompositeSecurityException
     */
    public void toOMElement(OMElement omElement) throws CompositeSecurityException;

    /**
     * Constructs a instance using a string in basic format
     *
     * @param basic String
     */
    public void constructFromBasicString(String basic)throws CompositeSecurityException;
}
