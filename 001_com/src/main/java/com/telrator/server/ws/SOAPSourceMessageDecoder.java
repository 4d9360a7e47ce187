package com.telrator.server.ws;

import com.telrator.common.ws.binding.WSOperationBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.data.Value;
import com.telrator.server.repository.Resource;
import com.sun.xml.ws.api.SOAPVersion;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.handler.MessageContext;

/**
 * Decodes a SOAP envelope given as a Source: it is read into a SAAJ message of the subclass's SOAP
 * version, which SOAPMessageDecoder then decodes.
 */
public class SOAPSourceMessageDecoder
		implements WSMessageDecoder<Source, SOAPPortBinding, WSOperationBinding> {

	protected SOAPVersion soapVersion;
	private final SOAPMessageDecoder messageDecoder = new SOAPMessageDecoder();

	@Override
	public void setContext(MessageContext mCtxt) {
		messageDecoder.setContext(mCtxt);
	}

	@Override
	public Value[] decode(Source request, SOAPPortBinding portBinding,
						  WSOperationBinding operationBinding, Resource resource) {
		try {
			SOAPMessage message = soapVersion.saajMessageFactory.createMessage();
			// The envelope is read into a DOM by the JDK's own transformer: the Saxon one that
			// JAXP finds first refuses the SAX reader of a JAX-WS message.
			DOMResult envelope = new DOMResult();
			TransformerFactory.newDefaultInstance().newTransformer().transform(request, envelope);
			message.getSOAPPart().setContent(new DOMSource(envelope.getNode()));
			return messageDecoder.decode(message, portBinding, operationBinding, resource);
		} catch (SOAPException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}
}
