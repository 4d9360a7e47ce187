package com.telrator.server.soa.runtime.transport;

/**
 * Represents the base for all Endpoints.
 *
 */
public interface IEndpoint<REQ,RESP,BINDING> {
}
