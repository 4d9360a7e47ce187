package com.telrator.common.api.ws.security;

/**
 * Shared by the definition set of the security web service.
 */
public interface SecuritySchemaConstants {
}
