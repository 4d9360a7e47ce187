/*
 * Outcomes an authenticator records as its AuthenticatorContext status.
 */
package com.telrator.server.security.authenticator;

public enum AuthenticatorStatus {
    AUTH_FAILURE,
    AUTH_CHALLENGE,
    AUTH_IDENTITY,
    AUTH_SESSION,
    AUTH_DEFERRED
}
