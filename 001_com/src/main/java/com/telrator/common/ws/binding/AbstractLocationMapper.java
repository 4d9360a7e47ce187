package com.telrator.common.ws.binding;

/**
 * A location mapper that subclasses complete.
 */
public abstract class AbstractLocationMapper implements LocationMapper {
}
