package com.telrator.common;

/**
 * An operation that runs on a thread of its own while its caller waits for, polls or cancels it
 * (see com.telrator.server.common.AbstractAsynchronousOperation).
 */
public interface AsynchronousOperation {
}
