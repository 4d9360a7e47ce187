package com.telrator.common.services.security;

/**
 * The security state (who a thread acts for) that IdentityService hands out and installs again.
 */
public interface SecurityContext {
}
