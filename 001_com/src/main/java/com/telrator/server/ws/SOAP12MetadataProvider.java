package com.telrator.server.ws;

import com.telrator.common.StringUtil;
import com.telrator.common.ws.WSPolicyConstants;
import com.telrator.common.ws.WSPolicyReference;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSParameterStyle;
import com.telrator.common.ws.binding.soap.SOAPBindingLocation;
import com.telrator.common.ws.binding.soap.SOAPMessageBinding;
import com.telrator.common.ws.binding.soap.SOAPOperationBinding;
import com.telrator.common.ws.binding.soap.SOAPParameterBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.common.ws.binding.soap.SOAPProcedureBinding;
import com.telrator.common.ws.binding.soap.SOAPWrapper;
import com.telrator.data.RecordDataType;
import com.ibm.wsdl.extensions.soap12.SOAP12Constants;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Port;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Fault;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.extensions.soap12.SOAP12HeaderFault;
import javax.wsdl.extensions.soap12.SOAP12Operation;

/**
 * Provides metadata specific to the SOAP12 protocol.
 */
@SuppressWarnings("unchecked")
class SOAP12MetadataProvider extends SOAPMetadataProvider {	
	//=========================================================================
	// METHODS - MetadataProvider implementation
	//=========================================================================
	
	//-------------------------------------------------------------------------
	// Methods - SOAP binding element methods
	//-------------------------------------------------------------------------
	
	/**
	 * Adds a policy reference (if the operation binding names a policy) and a SOAP operation
	 * (if the operation binding has a SOAP action) to the specified binding operation.
	 * 
	 * @param bindingOperation The binding operation to which the elements will be added. May not be null.
	 * @param operationBinding The operation binding from which to get the binding information. 
	 *     May not be null.
	 * @throws Exception If a problem occurs.
	 */
	@Override
	protected void addSOAPBindingElements(BindingOperation bindingOperation, 
			SOAPOperationBinding operationBinding) throws Exception {
		// A null or blank policy name adds nothing. Otherwise the reference points at a fragment
		// in this document, e.g. "SecPolicy" gives "#SecPolicy".
		if (!StringUtil.isBlank(operationBinding.getPolicyName())) {
			// Declared before creating the reference. Repeating the same prefix and URI for each
			// element is harmless, because WSDL4J keeps one mapping per prefix.
			definition.addNamespace("wsp",  "http://schemas.xmlsoap.org/ws/2004/09/policy"); //$NON-NLS-1$ //$NON-NLS-2$
			WSPolicyReference policyRef = (WSPolicyReference) definition.getExtensionRegistry().createExtension(
					BindingOperation.class, WSPolicyConstants.QNAME_POLICY_REFERENCE);
			policyRef.setURI("#" + operationBinding.getPolicyName());
			bindingOperation.addExtensibilityElement(policyRef);
			// Only ever set to true, never cleared here. It marks that the definition contains at
			// least one policy reference.
			hasPolicyReference = true;
		}

		// Only a null action omits soap12:operation. An empty action still emits the element with
		// an empty soapAction.
		if (null != operationBinding.getSoapAction()) {
			SOAP12Operation soapOperation = (SOAP12Operation) definition.getExtensionRegistry().createExtension(
					BindingOperation.class, 
					com.ibm.wsdl.extensions.soap12.SOAP12Constants.Q_ELEM_SOAP_OPERATION);		
			soapOperation.setSoapActionURI(operationBinding.getSoapAction());
			bindingOperation.addExtensibilityElement(soapOperation);
		}
	}

	
	/**
	 * Adds a SOAP address to the specified port. The address is a placeholder location that has
	 * to be replaced with the real endpoint URL.
	 * 
	 * @param port The port to which the SOAP address will be added. May not be null.
	 * @param portBinding The port binding from which to get service port binding information. 
	 *     May not be null.
	 * @throws Exception If a problem occurs.
	 */
	@Override
	protected void addSOAPBindingElements(Port port, SOAPPortBinding portBinding) throws Exception {
		// Declares the soap12 prefix used by the SOAP 1.2 extension elements of this definition.
		definition.addNamespace("soap12", "http://schemas.xmlsoap.org/wsdl/soap12/");
		
		SOAP12Address soapAddress = (SOAP12Address) definition.getExtensionRegistry().createExtension(
				Port.class, com.ibm.wsdl.extensions.soap12.SOAP12Constants.Q_ELEM_SOAP_ADDRESS);
		soapAddress.setLocationURI("[REPLACE WITH REAL URL]");

		port.addExtensibilityElement(soapAddress);
	}

	
	/**
	 * Adds a SOAP binding to the specified context binding based on the specified port binding.
	 * 
	 * @param binding The binding to which the SOAP binding will be added. May not be null.
	 * @param portBinding The port binding from which to get service port binding information.
	 *     May not be null.
	 * @throws Exception If a problem occurs.
	 */
	@Override
	protected void addSOAPBindingElements(Binding binding, SOAPPortBinding portBinding)
			throws Exception {
		// Add SOAP Binding
		SOAP12Binding soapBinding = (SOAP12Binding) definition.getExtensionRegistry().createExtension(
				Binding.class, com.ibm.wsdl.extensions.soap12.SOAP12Constants.Q_ELEM_SOAP_BINDING);
		// Every SOAP 1.2 binding is document style over HTTP. RPC style is never produced here.
		soapBinding.setStyle("document");
		soapBinding.setTransportURI("http://schemas.xmlsoap.org/soap/http"); //$NON-NLS-1$
		
		// Elements keep insertion order, so soap12:binding is written before any policy reference.
		binding.addExtensibilityElement(soapBinding);

		// add Policy name ( reference )
		if (!StringUtil.isBlank(portBinding.getPolicyName())) {
			definition.addNamespace("wsp",  "http://schemas.xmlsoap.org/ws/2004/09/policy"); //$NON-NLS-1$ //$NON-NLS-2$	
			WSPolicyReference policyRef = (WSPolicyReference) definition.getExtensionRegistry().createExtension(
					Binding.class, WSPolicyConstants.QNAME_POLICY_REFERENCE);
			policyRef.setURI("#" + portBinding.getPolicyName());
			binding.addExtensibilityElement(policyRef);
			hasPolicyReference = true;
		}
	}

	
	/**
	 * Adds a SOAP binding for the input message to the specified context binding input message 
	 * based on the specified operation binding and input type.
	 * 
	 * @param bindingInput The binding input message to which the SOAP binding will be added. May not be
	 *     null.
	 * @param inputType The input type for which the SOAP binding will be created.
	 * @param operationBinding The operation binding from which to get the binding information.
	 *     May not be null.
	 * @throws Exception If a problem occurs.
	 */
	@Override
	protected void addSOAPBindingElements(BindingInput bindingInput, RecordDataType inputType,
			SOAPOperationBinding operationBinding) throws Exception {
		// The input binding must be a SOAPMessageBinding, or this cast throws ClassCastException.
		SOAPMessageBinding messageBinding = operationBinding.getInputBinding();
		// add Policy name ( reference )
		if (!StringUtil.isBlank(messageBinding.getPolicyName())) {
			definition.addNamespace("wsp",  "http://schemas.xmlsoap.org/ws/2004/09/policy"); //$NON-NLS-1$ //$NON-NLS-2$	
			WSPolicyReference policyRef = (WSPolicyReference) definition.getExtensionRegistry().createExtension(
					BindingInput.class, WSPolicyConstants.QNAME_POLICY_REFERENCE);
			policyRef.setURI("#" + messageBinding.getPolicyName());
			bindingInput.addExtensibilityElement(policyRef);
			hasPolicyReference = true;
		}

		// Create SOAP body
		List<String> soapBodyParts = new ArrayList<String>();
		// Bare style lists one part per input body parameter, in the order returned. Wrapped style
		// lists only the wrapper part. Any other or null style leaves the list empty.
		if (WSParameterStyle.BARE.equals(messageBinding.getParameterStyle())) {
			for (SOAPParameterBinding parameterBinding : operationBinding.getParameterBindings(
					SOAPBindingLocation.BODY, inputType, WSParameterDirection.INPUT)) {
				soapBodyParts.add(parameterBinding.getPartName());
			}
		} else if (WSParameterStyle.WRAPPED.equals(messageBinding.getParameterStyle())) {
			// The wrapper must be a SOAPWrapper. A null wrapper throws NullPointerException.
			soapBodyParts.add(messageBinding.getWrapper().getPartName());
		}
		
		SOAP12Body soapBody = (SOAP12Body) definition.getExtensionRegistry().createExtension(
				BindingInput.class, com.ibm.wsdl.extensions.soap12.SOAP12Constants.Q_ELEM_SOAP_BODY);      

		// The body is always added, even with no parts, and is always literal.
		soapBody.setParts(soapBodyParts);
		soapBody.setUse("literal");
		bindingInput.addExtensibilityElement(soapBody);
		
		// Add headers
		if (operationBinding instanceof SOAPProcedureBinding) {
			SOAPProcedureBinding procedureBinding = (SOAPProcedureBinding) operationBinding;
			// Only procedure bindings contribute input headers. Other operation bindings end with
			// the body.
			for (SOAPParameterBinding parameterBinding : operationBinding.getParameterBindings(
					SOAPBindingLocation.HEADER, inputType, WSParameterDirection.INPUT)) {
				SOAP12Header header = (SOAP12Header) definition.getExtensionRegistry().createExtension(
						BindingInput.class, com.ibm.wsdl.extensions.soap12.SOAP12Constants.Q_ELEM_SOAP_HEADER);
				header.setMessage(parameterBinding.getMessageName());
				header.setPart(parameterBinding.getPartName());
				header.setUse("literal");
				
				bindingInput.addExtensibilityElement(header);
			}
		}		
	}

	
	/**
	 * Adds a SOAP binding for the output message to the specified context binding output message 
	 * based on the specified operation binding and output type.
	 * 
	 * @param bindingOutput The binding output message to which the SOAP binding will be added. May not be
	 *     null.
	 * @param outputType The output type for which the SOAP binding will be created.
	 * @param operationBinding The operation binding from which to get the binding information.
	 *     May not be null.
	 * @throws Exception If a problem occurs.
	 */
	@Override
	protected void addSOAPBindingElements(BindingOutput bindingOutput, 
			RecordDataType outputType, SOAPOperationBinding operationBinding) throws Exception {
		// The output binding must be a SOAPMessageBinding, or this cast throws ClassCastException.
		SOAPMessageBinding messageBinding = operationBinding.getOutputBinding();
		if (!StringUtil.isBlank(messageBinding.getPolicyName())) {
			definition.addNamespace("wsp",  "http://schemas.xmlsoap.org/ws/2004/09/policy"); //$NON-NLS-1$ //$NON-NLS-2$	
			WSPolicyReference policyRef = (WSPolicyReference) definition.getExtensionRegistry().createExtension(
					BindingOutput.class, WSPolicyConstants.QNAME_POLICY_REFERENCE);
			policyRef.setURI("#" + messageBinding.getPolicyName());
			bindingOutput.addExtensibilityElement(policyRef);
			hasPolicyReference = true;
		}
		
		// Create SOAP body
		List<String> soapBodyParts = new ArrayList<String>();
		// Part selection follows the input rules, applied to the output body parameters.
		if (WSParameterStyle.BARE.equals(messageBinding.getParameterStyle())) {
			for (SOAPParameterBinding parameterBinding : operationBinding.getParameterBindings(
					SOAPBindingLocation.BODY, outputType, WSParameterDirection.OUTPUT)) {
				soapBodyParts.add(parameterBinding.getPartName());
			}
		} else if (WSParameterStyle.WRAPPED.equals(messageBinding.getParameterStyle())) {
			soapBodyParts.add(messageBinding.getWrapper().getPartName());
		}
		
		SOAP12Body soapBody = (SOAP12Body) definition.getExtensionRegistry().createExtension(
				BindingOutput.class, 
				com.ibm.wsdl.extensions.soap12.SOAP12Constants.Q_ELEM_SOAP_BODY);
		soapBody.setParts(soapBodyParts);
		soapBody.setUse("literal");
		
		bindingOutput.addExtensibilityElement(soapBody);
		
		// Add headers
		for (SOAPParameterBinding parameterBinding : operationBinding.getParameterBindings(
				SOAPBindingLocation.HEADER, outputType, WSParameterDirection.OUTPUT)) {
			// Output headers are added for any operation binding type, one soap12:header per
			// header parameter.
			SOAP12Header header = (SOAP12Header) definition.getExtensionRegistry().createExtension(
					BindingOutput.class, com.ibm.wsdl.extensions.soap12.SOAP12Constants.Q_ELEM_SOAP_HEADER);
			header.setMessage(parameterBinding.getMessageName());
			header.setPart(parameterBinding.getPartName());
			header.setUse("literal");
			
			bindingOutput.addExtensibilityElement(header);
			
            // Only add a header fault if the procedure defines one for this header
            if (operationBinding instanceof SOAPProcedureBinding) {
            	SOAPProcedureBinding procedureBinding = (SOAPProcedureBinding)operationBinding;
            	// Header faults are looked up by the header parameter's name. Null means this
            	// header declares none.
            	SOAPParameterBinding headerFaultBinding = procedureBinding.getHeaderFaultParameterBinding(parameterBinding.getName());
            	if (headerFaultBinding != null) {
					// The registry is keyed by parent type, so the header fault is created for
					// SOAP12Header, its enclosing element, not for the binding output.
					SOAP12HeaderFault headerFault = (SOAP12HeaderFault) definition.getExtensionRegistry().createExtension(
							SOAP12Header.class, com.ibm.wsdl.extensions.soap12.SOAP12Constants.Q_ELEM_SOAP_HEADER_FAULT);
					headerFault.setMessage(headerFaultBinding.getMessageName());
					headerFault.setPart(headerFaultBinding.getPartName());
					headerFault.setUse("literal");
					
					// Nested inside this header, not added to bindingOutput directly.
					header.addSOAP12HeaderFault(headerFault);
				}
            }
		}
	}


	/**
	 * Adds a SOAP binding for the fault message to the specified context binding fault message 
	 * based on the specified parameter binding.
	 * 
	 * @param bindingFault The binding fault message to which the SOAP binding will be added. May not be
	 *     null.
	 * @param parameterBinding The parameter binding for which the SOAP binding will be created.
	 * @throws Exception If a problem occurs.
	 */
	@Override
	protected void addSOAPBindingElements(BindingFault bindingFault, 
			SOAPParameterBinding parameterBinding) throws Exception {
		SOAP12Fault soapFault = (SOAP12Fault) definition.getExtensionRegistry().createExtension(
				BindingFault.class, 
				com.ibm.wsdl.extensions.soap12.SOAP12Constants.Q_ELEM_SOAP_FAULT);
		// The fault element takes its name from the parameter binding's fault name and always uses
		// literal encoding.
		soapFault.setName(parameterBinding.getFaultName());
		soapFault.setUse("literal");
		
		bindingFault.addExtensibilityElement(soapFault);
	}
	
}
