/*
 * Builds the input values of a procedure call from a RESTful request. decode walks the procedure's
 * input elements in order and looks up each one's INPUT binding. It fills a QUERY parameter from
 * the path template variables, or failing that the parsed query string, and fills any other
 * parameter from a child element of the request payload. The payload is parsed at most once, on
 * the first non-QUERY parameter, and reused after that. setContext must run before decode, which
 * reads the message context, and the binding style given at construction decides both JSON parsing
 * and namespace-free element matching.
 */
package com.telrator.server.ws;

import com.telrator.common.ws.binding.WSBindingStyle;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSParameterStyle;
import com.telrator.common.ws.binding.rest.RestfulBindingLocation;
import com.telrator.common.ws.binding.rest.RestfulMessageBinding;
import com.telrator.common.ws.binding.rest.RestfulOperationBinding;
import com.telrator.common.ws.binding.rest.RestfulParameterBinding;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.coder.XmlValueCoder;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Resource;
import com.telrator.xml.XmlException;
import com.telrator.xml.dom.DomReader;
import com.telrator.xml.dom.DomUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.handler.MessageContext;

import org.codehaus.jettison.mapped.MappedXMLInputFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Decodes the inputs of a RESTful procedure call: a QUERY parameter from the request path (the
 * template variables the dispatcher matched) or else the query string, an ENTITY parameter from
 * the request body, XML or, for the JSON style, JSON (whose element names carry no namespace).
 */
public class RestfulMessageDecoder
		implements WSMessageDecoder<Source, RestfulPortBinding, RestfulOperationBinding> {

	/**
	 * REST_JSON makes readPayload convert JSON into a DOM and makes matches compare local names
	 * only.
	 */
	private final WSBindingStyle bindingStyle;
	/**
	 * Set by setContext; decode reads it without a null check, so setContext has to come first.
	 */
	protected MessageContext mContext;

	public RestfulMessageDecoder(WSBindingStyle bindingStyle) {
		this.bindingStyle = bindingStyle;
	}

	@Override
	public void setContext(MessageContext mCtxt) {
		this.mContext = mCtxt;
	}

	@Override
	public Value[] decode(Source request, RestfulPortBinding portBinding,
						  RestfulOperationBinding operationBinding, Resource resource) {
		// The resource is cast to Procedure; its input record gives both the count and the names
		// of the values to fill.
		RecordDataType inputType = ((Procedure) resource).getSignatureDataType().getInputType();
		Value[] inputs = inputType.createValueArray();
		// The map may be absent (null), which the QUERY branch checks before using it.
		Map<String, String> pathParameters = (Map<String, String>) mContext.get("procedureParameters");
		// parseQuery gives an empty map for a null query string, so queryParameters is never null.
		Map<String, String> queryParameters = parseQuery((String) mContext.get(MessageContext.QUERY_STRING));
		Node payload = null;
		// Kept apart from payload because a parsed payload can itself be null (no request, or no
		// matching wrapper), and it must not be parsed again.
		boolean payloadRead = false;
		try {
			for (int i = 0; i < inputs.length; i++) {
				RestfulParameterBinding parameterBinding =
					operationBinding.getParameterBinding(inputType.getElementName(i), WSParameterDirection.INPUT);
				// An element with no input binding keeps the value createValueArray gave it.
				if (parameterBinding == null) {
					continue;
				}
				// Each bound element starts null, so a parameter found in neither the path, the
				// query nor the payload decodes as null.
				inputs[i].setNull();
				if (RestfulBindingLocation.QUERY.equals(parameterBinding.getBindingLocation())) {
					String name = parameterBinding.getQueryName();
					// A path variable beats a query parameter of the same name: path {id=7} with
					// query "id=9" gives "7".
					String text = pathParameters != null && pathParameters.containsKey(name)
						? pathParameters.get(name) : queryParameters.get(name);
					if (text != null) {
						inputs[i].setString(text);
					}
				} else {
					if (!payloadRead) {
						payload = readPayload(request, operationBinding.getInputBinding());
						payloadRead = true;
					}
					// A null payload or a missing child element leaves the value null.
					Element part = payload == null ? null : find(payload, parameterBinding.getElementName());
					if (part != null) {
						decodeValue(inputs[i], part);
					}
				}
			}
		} catch (XmlException e) {
			// decode declares no checked exceptions, so XML failures leave unchecked.
			throw new RuntimeException(e);
		}
		return inputs;
	}

	/** The node whose children are the parameters: the wrapper in the wrapped style, else the document. */
	private Node readPayload(Source request, RestfulMessageBinding inputBinding) throws XmlException {
		// With no request, every payload-bound parameter stays null.
		if (request == null) {
			return null;
		}
		Document document;
		// Only a StreamSource is read as JSON; any other Source is parsed as XML even in the JSON
		// style.
		if (WSBindingStyle.REST_JSON.equals(bindingStyle) && request instanceof StreamSource) {
			StreamSource stream = (StreamSource) request;
			try {
				// The source's Reader is used if present; otherwise its bytes are decoded as
				// UTF-8.
				Reader reader = stream.getReader() != null ? stream.getReader()
					: new InputStreamReader(stream.getInputStream(), "UTF-8");
				// Jettison's mapped convention with an empty namespace map yields elements without
				// namespaces, which is why matches compares local names in this style.
				document = DomUtils.parse(new StAXSource(
					new MappedXMLInputFactory(new HashMap()).createXMLStreamReader(reader)));
			} catch (Exception e) {
				throw new XmlException(e);
			}
		} else {
			document = DomUtils.parse(request);
		}
		// In the wrapped style the wrapper is looked for among the document's children, i.e. the
		// root; if the root does not match, the payload is null.
		if (WSParameterStyle.WRAPPED.equals(inputBinding.getParameterStyle())) {
			return find(document, inputBinding.getWrapper().getElementName());
		}
		return document;
	}

	private Element find(Node parent, QName name) {
		// Only direct children are searched, in document order; the first match wins and later
		// duplicates are ignored.
		for (Element child = DomUtils.getFirstChildElement(parent); child != null; child = DomUtils.getNextSiblingElement(child)) {
			if (matches(child, name)) {
				return child;
			}
		}
		return null;
	}

	private boolean matches(Element element, QName name) {
		if (WSBindingStyle.REST_JSON.equals(bindingStyle)) {
			// getLocalName is null for nodes built without namespace awareness, so the node name
			// is used instead.
			String local = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
			return local.equals(name.getLocalPart());
		}
		return DomUtils.matches(element, name);
	}

	private static void decodeValue(Value value, Element element) throws XmlException {
		// One base type takes the element itself, another is decoded as structured XML by
		// XmlValueCoder, and every other type takes the element's text.
		if (value.getBaseType() == 269) {
			value.setNode(element);
		} else if (value.getBaseType() == 4097) {
			XmlValueCoder.decode(new DomReader(element), value);
		} else {
			String text = DomUtils.getChildText(element);
			// An element without text leaves the value null.
			if (text != null) {
				value.setString(text);
			}
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (query == null) {
			return parameters;
		}
		// An empty query "" still yields one pair, stored as name "" with value "".
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			try {
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				// A pair without '=' such as "flag" maps to an empty value.
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				// The first occurrence wins: "a=1&a=2" gives a = "1".
				if (!parameters.containsKey(name)) {
					parameters.put(name, value);
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return parameters;
	}
}
