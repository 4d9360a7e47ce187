package com.telrator.common.security;

/**
 * A user or a group of a domain, as the security code sees it; the repository's Member adds its
 * attributes and relations.
 */
public interface Member {
}
