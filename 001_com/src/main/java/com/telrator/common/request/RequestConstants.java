package com.telrator.common.request;

/**
 * Constants shared by all requests; the request interface extends it.
 */
public interface RequestConstants {
}
