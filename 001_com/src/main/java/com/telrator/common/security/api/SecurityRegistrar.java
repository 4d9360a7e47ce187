package com.telrator.common.security.api;

public class SecurityRegistrar {
}
