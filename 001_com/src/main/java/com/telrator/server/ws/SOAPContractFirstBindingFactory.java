/*
 * Builds or refreshes the SOAP parameter bindings of a procedure binding from the parts of a WSDL
 * message or fault. An existing binding is found by name and direction and reused; if none exists,
 * a new one is created and added to the procedure binding. Every binding configured here is
 * removed from bindingsToDelete, so bindings the WSDL no longer matches stay in that set. Input
 * and output parts take their name from their element and are placed in the body or header. A
 * fault's single part becomes an OUTPUT binding with FAULT location.
 */
package com.telrator.server.ws;

import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.soap.SOAPBindingLocation;
import com.telrator.common.ws.binding.soap.SOAPOperationBinding;
import com.telrator.common.ws.binding.soap.SOAPParameterBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.common.ws.binding.soap.SOAPProcedureBinding;

import java.util.List;
import java.util.Set;

import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Part;

public abstract class SOAPContractFirstBindingFactory extends WSContractFirstBindingFactory<SOAPPortBinding, SOAPOperationBinding> {
    /* (non-Javadoc)
          * @see com.telrator.server.ws.WSContractFirstBindingFactory#configureParameterBindings(java.util.List, javax.wsdl.Message, com.telrator.common.ws.binding.WSParameterDirection, com.telrator.common.ws.binding.WSProcedureBinding, com.telrator.common.ws.binding.WSBindingLocation, java.util.Set)
          */
    protected void configureParameterBindings(List<String> parts, Message message,
            WSParameterDirection direction,
            SOAPProcedureBinding procedureBinding, SOAPBindingLocation bindingLocation,
            Set<SOAPParameterBinding> bindingsToDelete) {
        // WSDL4J returns the parts in the order of the given part-name list.
        for (Part part : (List<Part>) message.getOrderedParts(parts)) {
            String paramName = part.getName();
            // The element's local name wins over the part name, so part "in" with element
            // {ns}GetOrder yields the parameter name "GetOrder".
            if (part.getElementName() != null) {
                paramName = part.getElementName().getLocalPart();
            }
            // Looking up by name and direction lets a re-read of the same WSDL update the earlier
            // binding instead of adding a duplicate.
            SOAPParameterBinding parameterBinding = procedureBinding.getParameterBinding(paramName, direction);
            if (parameterBinding == null) {
                parameterBinding = new SOAPParameterBinding(procedureBinding);
                procedureBinding.getParameterBindings().add(parameterBinding);
            }
            parameterBinding.setMessageName(message.getQName());
            parameterBinding.setPartName(part.getName());
            parameterBinding.setDirection(direction);
            parameterBinding.setName(paramName);
            // A part declared by type rather than by element stops configuration with a
            // RuntimeException.
            if (part.getElementName() == null) {
                throw new RuntimeException("This WSDL uses message parts which are types "
                                           + "rather than elements. It is not WS Basic Profile compliant and is not supported.");
            }

            parameterBinding.setElementName(part.getElementName());
            parameterBinding.setLocation(bindingLocation);
            parameterBinding.setMessageName(message.getQName());
            // With no location given, the first part in a direction goes to the body and later
            // ones to the header. For two input parts, the first sees zero BODY inputs and gets
            // BODY, and the second sees one and gets HEADER.
            if (parameterBinding.getLocation() == null) {
                if (procedureBinding.getParameterBindings(SOAPBindingLocation.BODY, direction).size() == 0) {
                    parameterBinding.setLocation(SOAPBindingLocation.BODY);
                } else {
                    parameterBinding.setLocation(SOAPBindingLocation.HEADER);
                }
            }
            // Removing the binding marks it as still present in the WSDL.
            bindingsToDelete.remove(parameterBinding);
        }
    }

    /* (non-Javadoc)
          * @see com.telrator.server.ws.WSContractFirstBindingFactory#configureFaultParameterBindings(javax.wsdl.Fault, com.telrator.common.ws.binding.WSProcedureBinding, java.util.Set)
          */
    @SuppressWarnings("unchecked")
    protected void configureFaultParameterBindings(Fault fault,
            SOAPProcedureBinding procedureBinding,
            Set<SOAPParameterBinding> bindingsToDelete) {
        Message message = fault.getMessage();
        // A fault whose message cannot be resolved aborts with a RuntimeException naming the
        // fault.
        if (message == null) {
            throw new RuntimeException("Cannot resolve message for fault " + fault.getName());
        }
        List<Part> parts = message.getOrderedParts(null);
        // A fault message with no parts creates no binding and removes nothing from
        // bindingsToDelete.
        if (parts.size() == 0) {
            return;
        }

        // Only the first part is bound; any further parts are ignored.
        Part part = parts.get(0); // there can be only one

        // Fault bindings are keyed by the fault's name, not by the part's element.
        String paramName = fault.getName();

        SOAPParameterBinding parameterBinding = procedureBinding.getParameterBinding(paramName,
                                                                                        WSParameterDirection.OUTPUT);
        if (parameterBinding == null) {
            parameterBinding = new SOAPParameterBinding(procedureBinding);
            parameterBinding.setName(paramName);
            procedureBinding.getParameterBindings().add(parameterBinding);
        }
        parameterBinding.setMessageName(message.getQName());
        parameterBinding.setPartName(part.getName());
        parameterBinding.setDirection(WSParameterDirection.OUTPUT);
        parameterBinding.setElementName(part.getElementName());
        // The FAULT location and fault name set fault bindings apart from ordinary OUTPUT
        // parameters.
        parameterBinding.setLocation(SOAPBindingLocation.FAULT);
        parameterBinding.setFaultName(fault.getName());
        bindingsToDelete.remove(parameterBinding);
    }

}
