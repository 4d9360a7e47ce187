/*
 * Carries a call made on a reference with a CIS local binding to the matching service inside the
 * same CisServer. The reference's WSDL port type QName finds the registered
 * CISServiceBindingProvider. The operation name then picks the service operation, and the call
 * goes through the service's runtime wire. Any result or failure goes back in the same message
 * object.
 */
package com.telrator.server.soa.runtime.binding.local.implement;

import com.telrator.server.soa.runtime.binding.local.provider.CISReferenceBindingProvider;
import com.telrator.server.soa.runtime.binding.local.provider.CISServiceBindingProvider;
import com.telrator.server.soa.runtime.implementation.cis.CisServer;

import java.util.List;

import org.apache.tuscany.sca.interfacedef.Interface;
import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterface;
import org.apache.tuscany.sca.invocation.Interceptor;
import org.apache.tuscany.sca.invocation.Invoker;
import org.apache.tuscany.sca.invocation.Message;
import org.apache.tuscany.sca.runtime.RuntimeComponentService;
import org.osoa.sca.ServiceRuntimeException;

public class CISLocalBindingInvoker implements Interceptor {

    private CISReferenceBindingProvider provider;
    
    private CisServer server;
        
    public CISLocalBindingInvoker(CISReferenceBindingProvider hcreferenceProvider)
    {
        this.provider = hcreferenceProvider;
        
        // The server is fetched once, when the invoker is built, and each later invoke uses that
        // same instance.
        server = CisServer.getServer();
    }

    /**
     * setNext ignores its argument and getNext returns null, so this interceptor always ends the
     * invocation chain.
     */
    public void setNext(Invoker next) {        
    }

    public Invoker getNext() {
        return null;
    }

	@Override
	public Message invoke(Message msg) {
        try {
            CISServiceBindingProvider cisServiceBindingProvider = null;
            
            // The binding's interface contract is set when the processor resolves the binding. It
            // is present only when a WSDL port type was found.
            InterfaceContract contract = provider.getBinding().getBindingInterfaceContract();
            Interface interfaze = contract == null ? null : contract.getInterface();

            if (interfaze instanceof WSDLInterface)
            {
                WSDLInterface wi = (WSDLInterface) interfaze;
                // Lookup is by port type QName, so a service provider must have registered under
                // the same port type QName as the reference.
                cisServiceBindingProvider = server.lookupProvider(wi.getPortType().getQName());
                if (cisServiceBindingProvider == null) {
                    throw new ServiceRuntimeException("Service not found for component "
                            + provider.getReference().getName() + " reference " + provider.getReference().getName()
                            + "(Binding QName=\"" + wi.getPortType().getQName() + "\")"
                            + ". Ensure that the composite containing the service is loaded and "
                            + "the related CISServiceBindingProvider had registered to CISServer!");
                }
            }
            else
            {
                throw new ServiceRuntimeException("Binding interface of reference "
                        + provider.getReference().getName() + " is not a resolved WSDL interface (interface="
                        + interfaze + ")");
            }
			RuntimeComponentService service = cisServiceBindingProvider.getService();
			List<Operation> opList = service.getInterfaceContract().getInterface().getOperations();
			Operation operation = null;
			// Matching is by operation name alone; the first operation with that name is used, and
			// any parameter difference is not checked.
			for (Operation op : opList) {
				if (op.getName().equals(msg.getOperation().getName())) {
					operation = op;
					break;
				}
			}
			if (operation == null) {
				throw new ServiceRuntimeException("operation(" + msg.getOperation().getName() + ") not found in Service!");
			}

			// The message body must be an Object array of arguments for this cast. The returned
			// object replaces the body in the same message.
			Object object = service.getRuntimeWire(cisServiceBindingProvider.getBinding()).invoke(operation,
					(Object[]) msg.getBody());					
			msg.setBody(object);
		} catch (Exception e) {
			// Every exception, including the lookup failures thrown above, becomes the fault body.
			// The message is still returned rather than the exception being thrown.
			msg.setFaultBody(e);
		} 
		return msg;
	}

}
