package com.telrator.cdms.datasource.introspect;

/**
 * Marker interface: a delegate implementing it is not treated as supporting Introspector2 style introspection.
 */
public interface UseOldIntrospector {
}
