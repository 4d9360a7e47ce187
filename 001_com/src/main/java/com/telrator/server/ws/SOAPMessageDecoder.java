/*
 * Turns an incoming SOAP request into the input Value array of a repository procedure. decode
 * dispatches on the operation binding. decodeProcedureInputs pulls the body content into a DOM and
 * steps into the wrapper element when the input style is wrapped. It then walks the procedure's
 * input record type and fills each slot from either a SOAP header element or a body part, as that
 * parameter's binding location says. decodeValue converts one element into one Value according to
 * the Value's base type, and table bindings are rejected.
 */
package com.telrator.server.ws;

import com.telrator.common.ws.binding.WSOperationBinding;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSParameterStyle;
import com.telrator.common.ws.binding.soap.SOAPBindingLocation;
import com.telrator.common.ws.binding.soap.SOAPMessageBinding;
import com.telrator.common.ws.binding.soap.SOAPParameterBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.common.ws.binding.soap.SOAPProcedureBinding;
import com.telrator.common.ws.binding.soap.SOAPTableBinding;
import com.telrator.data.DataRuntimeException;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.coder.XmlValueCoder;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Resource;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.dom.DomReader;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.xsd.XsdCoder;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOAPMessageDecoder
		implements WSMessageDecoder<SOAPMessage,SOAPPortBinding,WSOperationBinding> {

	/**
	 * Overwritten by each decode call.
	 */
	protected SOAPPortBinding portBinding;
	/**
	 * Supplied through setContext, separately from the decode arguments.
	 */
	protected MessageContext  mContext;

	@Override
	public void setContext(MessageContext wsContext) {
		this.mContext = wsContext;
	}

	/**
	 * Decodes the input values for the operation from a SOAP message.
	 * 
	 * @param message the SOAP request message
	 * @param portBinding the port binding to the service
	 * @param operationBinding the operation binding for the service
	 * @param resource the procedure being invoked
	 * @return array of input Value objects
	 */
	@Override
	public Value[] decode(SOAPMessage message, SOAPPortBinding portBinding,
						  WSOperationBinding operationBinding, Resource resource) {
		this.portBinding = portBinding;
		try {
			Value[] inputs = null;
			// Only procedure bindings produce inputs; a table binding throws
			// UnsupportedOperationException and any other binding type returns null.
			if (operationBinding instanceof SOAPProcedureBinding) {
				inputs = decodeProcedureInputs(message, (SOAPProcedureBinding) operationBinding, (Procedure)resource);
			} else if (operationBinding instanceof SOAPTableBinding) {
				throw new UnsupportedOperationException();
			}
			return inputs;
		} catch (SOAPException e) {
			// SAAJ's checked SOAPException is rethrown unchecked, since decode declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}

	private Value[] decodeProcedureInputs(SOAPMessage message, SOAPProcedureBinding binding, Procedure resource) throws SOAPException {
		
		SOAPBody body = message.getSOAPBody();

		// extractContentAsDocument moves the body's single child element into a new Document,
		// detaching it from the message; SAAJ rejects a body that does not hold exactly one child
		// element.
		Document payload = body.extractContentAsDocument();
		Element payloadElement = payload.getDocumentElement();
		// Stripped once here, before any of the child lookups or text reads done below.
		DomUtils.stripNormalizedWhitespace(payloadElement);

		SOAPMessageBinding inputBinding = binding.getInputBinding();
		
		// If wrapped, navigate down to containing wrapper
		if (WSParameterStyle.WRAPPED.equals(inputBinding.getParameterStyle())) {
			// Body parameters are then looked up beneath this wrapper; a missing wrapper fails the
			// whole call with a RuntimeException naming the expected element.
			payloadElement = DomUtils.getFirstMatchingChildElement(payload, inputBinding.getWrapper().getElementName());
			if (payloadElement == null) {
				throw new RuntimeException("Expecting element " + inputBinding.getWrapper().getElementName());
			}
		}
		
		// Procedure input types.
		Procedure         procedure = resource;
		RecordDataType    inputType = procedure.getSignatureDataType().getInputType();

		// Create array for all incoming input values
		Value[] inputs = inputType.createValueArray();

		// One slot per input element of the procedure's record type, in that type's order; a slot
		// whose binding is neither header nor body keeps the value createValueArray gave it.
		for (int i = 0; i < inputs.length; i++) {
			String parameterName = inputType.getElementName(i);
			SOAPParameterBinding parameterBinding = binding.getParameterBinding(parameterName, WSParameterDirection.INPUT);
			if (SOAPBindingLocation.HEADER.equals(parameterBinding.getLocation())) {
				// Note: ignoring fault parameters
				decodeHeaderParameter(message, inputs[i], parameterBinding);
			} else if (SOAPBindingLocation.BODY.equals(parameterBinding.getLocation())) {
				decodeBodyParameter(message, payloadElement, inputBinding, inputs[i], parameterBinding);
			}
		}
		return inputs;
	}
	
	private void decodeBodyParameter(SOAPMessage message, Element payloadElement,
			SOAPMessageBinding inputBinding, Value input, SOAPParameterBinding parameterBinding) throws SOAPException {

		// Find the part identified by the name of the parameter.
		Element partElement = null;
		// Bare style: the payload element itself is the part, and only when it matches this
		// parameter's element name.
		if (WSParameterStyle.BARE.equals(inputBinding.getParameterStyle())) {
			
			if (DomUtils.matches(payloadElement, parameterBinding.getElementName())) 
				partElement = payloadElement;
			
		} else {	// wrapped or default
			partElement = DomUtils.getFirstMatchingChildElement(payloadElement, parameterBinding.getElementName());
		}
		
		// An absent part leaves the input as created rather than failing the request.
		if (partElement != null) {
			decodeValue(input, partElement);
		}
	}

	private void decodeHeaderParameter(SOAPMessage message, Value input, SOAPParameterBinding parameterBinding) throws SOAPException {
		SOAPHeaderElement headerElement = getHeaderElement(message, parameterBinding.getElementName());
		if (headerElement != null) {
			decodeValue(input, headerElement);
		}
	}

	private void decodeValue(Value value, Element dataElement) throws SOAPException {

		Calendar calendar = null;

		// Reset first, so a missing child text leaves the value null.
		value.setNull();

		// XML node value
		if (value.getBaseType() == 269) {
			value.setNode(dataElement);
		}
		// table value
		else if (value.getBaseType() == 4097) {
			// The table is read by streaming the element's subtree through a DOM-backed XmlReader;
			// an XmlException is rewrapped as SOAPException.
			XmlReader reader = new DomReader(dataElement);
			try {
				XmlValueCoder.decode(reader, value);
			} catch (XmlException ex) {
				throw new SOAPException("Exception getting table value", ex);
			}
		}
		else {

			String text = DomUtils.getChildText(dataElement);
			if (text == null) {
				value.setNull();

			} else {
				// Depending on the type try to create an appropriate Value object.
				switch ( value.getBaseType() ) {
					
					case 261:	// date
						calendar = XsdCoder.decodeDate(text);
						value.setCalendar(calendar);
						break;

					case 262:	// date and time
						calendar = XsdCoder.decodeDateTime(text);
						value.setCalendar(calendar);
						break;

					case 268:	// time
						calendar = XsdCoder.decodeTime(text);
						// Only the Date instant of the decoded time is kept via setDate, whereas
						// the two cases above store the full Calendar.
						value.setDate(calendar.getTime());
						break;

					case 257:	// base64 bytes
						try {
							value.setByteArray(XsdCoder.decodeBase64(text));
						} catch (XmlException e) {
							throw new DataRuntimeException(e);
						}
						break;

					case 258:	// base64 binary stream
						try {
							// The whole text is decoded into memory first, then exposed as a
							// stream over those bytes.
							value.setInputStream(new ByteArrayInputStream(XsdCoder.decodeBase64(text)));
						} catch (XmlException e) {
							throw new DataRuntimeException(e);
						}
						break;

					default :
						// Any other base type receives the raw text, leaving conversion to the
						// Value.
						value.setString(text);
						break;
				}
			}
		}
	}
	
	/**
	 * Returns the first header element whose name matches, in iteration order, or null when the
	 * message has no header or nothing matches; examineAllHeaderElements reads the entries without
	 * detaching them from the header.
	 */
	private SOAPHeaderElement getHeaderElement(SOAPMessage message, QName name) throws SOAPException {
		SOAPHeader soapHeader = message.getSOAPHeader();
		if (soapHeader != null) {
			Iterator it = soapHeader.examineAllHeaderElements();
			while (it.hasNext())
			{
				SOAPHeaderElement headerElement = (SOAPHeaderElement) it.next();
				if (DomUtils.matches(headerElement, name)) {
					return headerElement;
				}
			}
		}
		return null;
	}
}
