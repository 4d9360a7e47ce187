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
import com.ibm.wsdl.extensions.soap.SOAPConstants;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Port;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPHeaderFault;
import javax.wsdl.extensions.soap.SOAPOperation;

/**
 * Provides metadata specific to the SOAP11 protocol.
 */
@SuppressWarnings("unchecked")
class SOAP11MetadataProvider extends SOAPMetadataProvider {	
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
		// A null or blank policy name adds nothing. Any other name becomes a fragment reference
		// within this document, e.g. "SecPolicy" gives URI "#SecPolicy".
		if (!StringUtil.isBlank(operationBinding.getPolicyName())) {
			// The wsp prefix is declared before the reference element is created. WSDL4J keeps one
			// URI per prefix, so declaring it again for each element is harmless.
			definition.addNamespace("wsp",  "http://schemas.xmlsoap.org/ws/2004/09/policy"); //$NON-NLS-1$ //$NON-NLS-2$	
			WSPolicyReference policyRef = (WSPolicyReference) definition.getExtensionRegistry().createExtension(
					BindingOperation.class, WSPolicyConstants.QNAME_POLICY_REFERENCE);
			policyRef.setURI("#" + operationBinding.getPolicyName());
			bindingOperation.addExtensibilityElement(policyRef);
			// This flag is only ever set to true here, never cleared. It records that the
			// definition now holds at least one policy reference.
			hasPolicyReference = true;
		}
		
		// Only a null action suppresses soap:operation. An empty action still emits the element
		// with an empty soapAction.
		if (operationBinding.getSoapAction() != null) {
			SOAPOperation soapOperation = (SOAPOperation) definition.getExtensionRegistry().createExtension(
					BindingOperation.class, 
					com.ibm.wsdl.extensions.soap.SOAPConstants.Q_ELEM_SOAP_OPERATION);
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
		// Declares the soap prefix under which the SOAP 1.1 extension elements of this definition
		// are written.
		definition.addNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/"); //$NON-NLS-1$ //$NON-NLS-2$
		
		SOAPAddress soapAddress = (SOAPAddress) definition.getExtensionRegistry().createExtension(
				Port.class, com.ibm.wsdl.extensions.soap.SOAPConstants.Q_ELEM_SOAP_ADDRESS);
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
		SOAPBinding soapBinding = (SOAPBinding) definition.getExtensionRegistry().createExtension(
				Binding.class, com.ibm.wsdl.extensions.soap.SOAPConstants.Q_ELEM_SOAP_BINDING);
		// Every binding is document style over HTTP. RPC style is never produced here.
		soapBinding.setStyle("document");
		soapBinding.setTransportURI("http://schemas.xmlsoap.org/soap/http"); //$NON-NLS-1$

		// Extensibility elements keep the order they were added in, so soap:binding comes before
		// any policy reference.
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
		// Bare style binds one body part per input body parameter, in the order they are returned.
		// Wrapped style binds only the wrapper part. Any other or null style leaves the part list
		// empty.
		if (WSParameterStyle.BARE.equals(messageBinding.getParameterStyle())) {
			for (SOAPParameterBinding parameterBinding : operationBinding.getParameterBindings(
					SOAPBindingLocation.BODY, inputType, WSParameterDirection.INPUT)) {
				soapBodyParts.add(parameterBinding.getPartName());
			}
		} else if (WSParameterStyle.WRAPPED.equals(messageBinding.getParameterStyle())) {
			// The wrapper must be a SOAPWrapper. A null wrapper throws NullPointerException here.
			soapBodyParts.add(messageBinding.getWrapper().getPartName());
		}
		
		SOAPBody soapBody = (SOAPBody) definition.getExtensionRegistry().createExtension(
				BindingInput.class, com.ibm.wsdl.extensions.soap.SOAPConstants.Q_ELEM_SOAP_BODY);
		// The body is added in every case, even with an empty part list, and always uses literal
		// encoding.
		soapBody.setParts(soapBodyParts);
		soapBody.setUse("literal"); //$NON-NLS-1$
		bindingInput.addExtensibilityElement(soapBody);
		
		// Add headers
		if (operationBinding instanceof SOAPProcedureBinding) {
			SOAPProcedureBinding procedureBinding = (SOAPProcedureBinding) operationBinding;
			// Input headers are emitted only for procedure bindings. Other operation bindings get
			// a body alone.
			for (SOAPParameterBinding parameterBinding : operationBinding.getParameterBindings(
					SOAPBindingLocation.HEADER, inputType, WSParameterDirection.INPUT)) {
				SOAPHeader header = (SOAPHeader) definition.getExtensionRegistry().createExtension(
						BindingInput.class, com.ibm.wsdl.extensions.soap.SOAPConstants.Q_ELEM_SOAP_HEADER);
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
	protected void addSOAPBindingElements(BindingOutput bindingOutput, RecordDataType outputType,
			SOAPOperationBinding operationBinding) throws Exception {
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
		// Parts are chosen by the same rules as for input, but from the output body parameters.
		if (WSParameterStyle.BARE.equals(messageBinding.getParameterStyle())) {
			for (SOAPParameterBinding parameterBinding : operationBinding.getParameterBindings(
					SOAPBindingLocation.BODY, outputType, WSParameterDirection.OUTPUT)) {
				soapBodyParts.add(parameterBinding.getPartName());
			}
		} else if (WSParameterStyle.WRAPPED.equals(messageBinding.getParameterStyle())) {
			soapBodyParts.add(messageBinding.getWrapper().getPartName());
		}
		
		SOAPBody soapBody = (SOAPBody) definition.getExtensionRegistry().createExtension(
				BindingOutput.class, com.ibm.wsdl.extensions.soap.SOAPConstants.Q_ELEM_SOAP_BODY);
		soapBody.setParts(soapBodyParts);
		soapBody.setUse("literal"); //$NON-NLS-1$
		bindingOutput.addExtensibilityElement(soapBody);
		
		// Add headers
		for (SOAPParameterBinding parameterBinding : operationBinding.getParameterBindings(
				SOAPBindingLocation.HEADER, outputType, WSParameterDirection.OUTPUT)) {
			// Output headers are emitted for every operation binding type, one soap:header per
			// header parameter, naming its message and part.
			SOAPHeader header = (SOAPHeader) definition.getExtensionRegistry().createExtension(
					BindingOutput.class, com.ibm.wsdl.extensions.soap.SOAPConstants.Q_ELEM_SOAP_HEADER);
			header.setMessage(parameterBinding.getMessageName());
			header.setPart(parameterBinding.getPartName());
			header.setUse("literal");
			bindingOutput.addExtensibilityElement(header);
			
            // Only add a header fault if the procedure defines one for this header
            if (operationBinding instanceof SOAPProcedureBinding) {
            	SOAPProcedureBinding procedureBinding = (SOAPProcedureBinding)operationBinding;
        		// The lookup is by the header parameter's name. A null result means this header
        		// has no fault, and nothing more is added.
        		SOAPParameterBinding headerFaultBinding = procedureBinding.getHeaderFaultParameterBinding(parameterBinding.getName());
            	if (headerFaultBinding != null) {
					// The registry is keyed by parent type, so the header fault is created for
					// SOAPHeader, the element it nests in, not for the binding output.
					SOAPHeaderFault headerFault = (SOAPHeaderFault) definition.getExtensionRegistry().createExtension(
							SOAPHeader.class, com.ibm.wsdl.extensions.soap.SOAPConstants.Q_ELEM_SOAP_HEADER_FAULT);
					headerFault.setMessage(headerFaultBinding.getMessageName());
					headerFault.setPart(headerFaultBinding.getPartName());
					headerFault.setUse("literal");
					
					// The fault goes inside this header rather than directly into bindingOutput.
					header.addSOAPHeaderFault(headerFault);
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
		SOAPFault soapFault = (SOAPFault) definition.getExtensionRegistry().createExtension(
				BindingFault.class, com.ibm.wsdl.extensions.soap.SOAPConstants.Q_ELEM_SOAP_FAULT);
		// soap:fault is named from the parameter binding's fault name and always uses literal
		// encoding.
		soapFault.setName(parameterBinding.getFaultName());
		soapFault.setUse("literal");
		
		bindingFault.addExtensibilityElement(soapFault);
	}

}
