/*
 * Contract for the component that publishes web service endpoints for composite web services and
 * takes them down again, reached as a singleton through Provider. Each publish and unpublish call
 * takes a web service and a port binding, optionally with an explicit binding style. getEndpoint
 * looks up an endpoint by its path.
 */
package com.telrator.server.ws;

import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;
import com.telrator.common.ws.binding.WSBindingStyle;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.server.repository.CompositeWebService;

import javax.xml.ws.Endpoint;

public interface WSDeploymentManager extends Provided {
    SingletonProvider<WSDeploymentManager> Provider = new SingletonProvider(WSDeploymentManager.class);

    public Endpoint getEndpoint(String path) ;

    /**
     * Start WSDeploymentManager.
     */
    void start() ;

    void shutdown() ;
    void publishEndpoint(CompositeWebService webService, WSPortBinding portBinding) ;
    void publishEndpoint(CompositeWebService webService, WSPortBinding portBinding, WSBindingStyle bindingStyle);
    void unpublishEndpoint(CompositeWebService webService, WSPortBinding portBinding) ;
    void unpublishEndpoint(CompositeWebService webService, WSPortBinding portBinding, WSBindingStyle bindingStyle);
}
