/*
 * Base for contract-first factories that set up a SOAP port binding for a composite web service.
 * WSFactory picks an abstract- or concrete-contract subclass, and setup may throw any exception.
 */
package com.telrator.server.ws;

import com.telrator.common.ws.binding.WSOperationBinding;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.server.repository.CompositeWebService;

public abstract class WSContractFirstBindingFactory<PB extends WSPortBinding, RB extends WSOperationBinding> extends WSBindingFactory {
    public abstract void configurePortBinding(CompositeWebService webService, SOAPPortBinding portBinding) throws Exception;
}
