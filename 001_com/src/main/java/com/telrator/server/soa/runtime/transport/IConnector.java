package com.telrator.server.soa.runtime.transport;

/**
 * The base class for Connectors.  Connectors are responsible for implementing the interchange of Messages
 * between endpoints on disparate transports.
 *
 */
public interface IConnector<REQ,RESP,BINDING> {

    /**
     * Starts the connector.
     */
    public void start();

    /**
     * Stops the connector, taking care of any needed cleanup.
     *
     */
    public void stop();

    /**
     * Add an endpoint, i.e. establish a listener for a request
     *
     * @param endpoint The endpoint to be added
     */
    public void addEndpoint(IEndpoint<REQ, RESP, BINDING> endpoint);

    /**
     * Remove an endpoint that had previously been added, i.e. remove it as a viable listener
     *
     * @param endpoint The endpoint to be removed
     */
    public void removeEndpoint(IEndpoint<REQ, RESP, BINDING> endpoint);

}
