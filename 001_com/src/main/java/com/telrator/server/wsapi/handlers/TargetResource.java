/*
 * Records how far a web-service lookup resolved. It holds a port paired with an optional operation
 * resource, plus the service, implementation and definitions taken from the port. The constructors
 * fill progressively less, and the validity checks nest: a valid operation implies a valid port,
 * which implies valid definitions.
 */
package com.telrator.server.wsapi.handlers;

import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.Pair;

public class TargetResource extends Pair<WsPort, Resource>
{
    /**
     * These three fields are set only by the port constructors. The definitions-only constructor
     * leaves implementation and service null.
     */
    private WsImplementation implementation;
    private WsService service;
    private WsDefinitions definitions;
    
    public TargetResource(WsPort port, Resource resource)
    {
        super(port, resource);
        // Both port and port.getService() must be non-null here, or a NullPointerException is
        // thrown.
        service = port.getService();
        implementation = port.getService().getImplementation();
        definitions = port.getService().getDefinition();
        
    }
    
    public TargetResource(WsPort port)
    {
        super(port, null);
        service = port.getService();
        implementation = port.getService().getImplementation();
        definitions = port.getService().getDefinition();
    }
    
    public TargetResource(WsDefinitions definitions)
    {
        // Port, operation, service and implementation stay null, so isValidDataService can be true
        // while isValidPort is false.
        super(null, null);
        this.definitions = definitions;
    }

    public WsImplementation getImplementation()
    {
        return implementation;
    }
    
    public WsPort getPort()
    {
        return super.getFirst();
    }
    
    /**
     * The operation is the Resource half of the pair and is null when built without one.
     */
    public Resource getOperation()
    {
        return super.getSecond();
    }
    
    public WsService getService()
    {
        return service;
    }
    
    public WsDefinitions getDefinitions()
    {
        return definitions;
    }
    
    public boolean isValidOperation()
    {
        // For example, TargetResource(port) with a complete service gives isValidPort true but
        // isValidOperation false, because the resource is null.
        return isValidPort() && getOperation() != null;                
    }
    
    public boolean isValidPort()
    {
        // The checks short-circuit, so a missing definitions object fails first, without the other
        // getters being consulted.
        return isValidDataService() && getService() != null && getPort() != null && getImplementation() != null;
    }
    
    public boolean isValidDataService()
    {
        return getDefinitions() != null;
    }
    
    
}
