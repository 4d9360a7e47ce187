package com.telrator.common.security;

/**
 * Shared by the classes that manage users, groups and domains.
 */
public interface SecurityConstants {
}
