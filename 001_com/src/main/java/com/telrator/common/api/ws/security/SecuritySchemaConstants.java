package com.telrator.common.api.ws.security;

public interface SecuritySchemaConstants {
}
