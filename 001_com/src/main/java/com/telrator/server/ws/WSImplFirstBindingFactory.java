/*
 * Base for factories that set up a PB port binding for a composite web service, declaring no
 * checked exceptions.
 */
package com.telrator.server.ws;

import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.server.repository.CompositeWebService;

public abstract class WSImplFirstBindingFactory<PB extends WSPortBinding> extends WSBindingFactory {
    public abstract void configurePortBinding(CompositeWebService webService, PB portBinding);

}
