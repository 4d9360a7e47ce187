/*
 * Turns the StAX writer calls for an operation's output message into JSON through a Jettison
 * JSONWriter, choosing objects, keys and arrays from the operation's REST binding metadata rather
 * than from element names alone. The constructor records the operation binding and its output
 * parameters in order. Each writeStartElement moves a cursor (previousBinding plus two index
 * counters) through wrapper, parameter, cursor-row and column bindings and pushes what it opened
 * onto a stack. writeEndElement pops that stack to close structures or to write placeholder
 * values, and writeCharacters converts text by the current binding and sets flags that
 * writeEndElement reads. Elements must arrive in the order the bindings describe, because the
 * cursor only moves forward along them.
 */
package com.telrator.server.ws.json;

import com.telrator.common.logging.Logger;
import com.telrator.common.ws.binding.WSBindingObject;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSParameterStyle;
import com.telrator.common.ws.binding.rest.RestfulColumnBinding;
import com.telrator.common.ws.binding.rest.RestfulCursorBinding;
import com.telrator.common.ws.binding.rest.RestfulDataBinding;
import com.telrator.common.ws.binding.rest.RestfulMessageBinding;
import com.telrator.common.ws.binding.rest.RestfulOperationBinding;
import com.telrator.common.ws.binding.rest.RestfulParameterBinding;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.common.ws.binding.rest.RestfulWrapper;
import com.telrator.server.ws.boot.CompositeContainer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.codehaus.jettison.AbstractXMLStreamWriter;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONWriter;
import org.codehaus.jettison.mapped.MappedNamespaceConvention;

public class JsonXmlStreamWriter extends AbstractXMLStreamWriter{
	
	private static final Logger logger = Logger.getLogger(JsonXmlStreamWriter.class);
	
	/**
	 * JSON tokens go through this writer, while close and flush act on rawWriter, which is the
	 * same underlying Writer.
	 */
	private JSONWriter jsonWriter;
	private MappedNamespaceConvention convention;

	private Writer rawWriter = null;
	
	/**
	 * Starts at the operation binding and becomes null once every output parameter has been
	 * consumed; from then on no branch in nextBinding matches, so later start elements write
	 * nothing.
	 */
	private WSBindingObject previousBinding = null;
	
	/**
	 * Starts as the convention; setNamespaceContext can replace it, but JSON keys are always built
	 * through convention.createKey.
	 */
	private NamespaceContext namespaceContext;
	
	private RestfulOperationBinding operationBinding;
	private List<RestfulParameterBinding> outputParameterBindingList;
	
	/**
	 * Both flags turn true in writeCharacters, so writeEndElement writes a "NULL" or empty
	 * placeholder only for a column or parameter that got no text.
	 */
	private boolean emitColumnValue;
	private boolean emitPamameter;
	
	/**
	 * Leaves the writer, convention and bindings unset; only the three-argument constructor
	 * prepares an instance for writing.
	 */
	public JsonXmlStreamWriter(){
		
	}
	
	public JsonXmlStreamWriter(
		MappedNamespaceConvention convention, 
		Writer writer, 
		CompositeContainer compositeContainer)
	{
		this.convention = convention;
		this.jsonWriter = new CisJSONWriter(writer);
		this.rawWriter = writer;
		this.namespaceContext = convention;
		
		// Collect the output parameter bindings of the operation
		operationBinding = compositeContainer.getOperationBinding();
		
		List<RestfulParameterBinding> parameterBindingList = operationBinding.getParameterBindings();
		outputParameterBindingList = new ArrayList<RestfulParameterBinding>();
		// Declaration order is kept because nOutputParameterBinding walks this list in the order
		// output elements arrive; for parameters IN a, OUT b, OUT c the list is [b, c].
		for (int i = 0; i < parameterBindingList.size(); i++){
			if (parameterBindingList.get(i).getDirection() == WSParameterDirection.OUTPUT){
				outputParameterBindingList.add(parameterBindingList.get(i));
			}
		}
		
		// Starting at the operation binding makes the first start element pick between the wrapped
		// and bare layouts.
		this.previousBinding = operationBinding;
	}
	
	/**
	 * -1 before the first parameter; when it equals the list size, all parameters are done.
	 */
	private int nOutputParameterBinding = -1;
	/**
	 * Index into the current cursor's columns; -1 at a row boundary, and writeEndElement tests it
	 * to decide whether a cursor's array and object are still open.
	 */
	private int nColumnBinging = -1;
	/**
	 * One entry per opened element that has a binding; writeEndElement pops it to know what to
	 * close and to reset previousBinding.
	 */
	private Stack<WSBindingObject> bindingObjects = new Stack<WSBindingObject>();
	
	/**
	 * Only used for error messages; a row's name is the port's target namespace plus the row
	 * element name, the same form nextBinding compares against.
	 */
	private QName getCurrentBindingQName(WSBindingObject binding){ 
		if (binding == null){
			return null;
		}
		if (binding instanceof RestfulWrapper){
			return ((RestfulWrapper)binding).getElementName();
		} else if (binding instanceof RestfulCursorBinding){
			return new QName(((RestfulPortBinding)operationBinding.getParent()).getTargetNamespace(), ((RestfulCursorBinding)binding).getRowElementName());
		} else if (binding instanceof RestfulParameterBinding){
			return ((RestfulParameterBinding)binding).getElementName();
		} else if (binding instanceof RestfulColumnBinding){
			return ((RestfulDataBinding)binding).getElementName();
		}
		return null;
	}

	private WSBindingObject nextBinding(QName qname) throws XMLStreamException {
		String key;
		try {
			// Inside a wrapper the first child is always output parameter 0, which opens the
			// wrapper's object and writes that parameter's key.
			if (previousBinding instanceof RestfulWrapper){
				nOutputParameterBinding = 0;
				previousBinding = outputParameterBindingList.get(nOutputParameterBinding);
				emitPamameter = false;
				bindingObjects.push(previousBinding);
				jsonWriter.object();
				key = convention.createKey(qname.getPrefix(), qname.getNamespaceURI(), qname.getLocalPart());
				jsonWriter.key(key);
			} else if (previousBinding instanceof RestfulOperationBinding){
				// A fresh response starts with an empty stack; WRAPPED output makes the wrapper
				// the root key, otherwise the first output parameter is keyed directly.
				bindingObjects.clear();
				RestfulMessageBinding outputBinding = operationBinding.getOutputBinding();
				RestfulWrapper wrapper = outputBinding.getWrapper();
				if (WSParameterStyle.WRAPPED.equals(outputBinding.getParameterStyle())){
					previousBinding = wrapper;
					bindingObjects.push(previousBinding);
					jsonWriter.object();
					key = convention.createKey(qname.getPrefix(), qname.getNamespaceURI(), qname.getLocalPart());
					jsonWriter.key(key);
				} else {
					nOutputParameterBinding = 0;
					previousBinding = outputParameterBindingList.get(0);
					emitPamameter = false;
					bindingObjects.push(previousBinding);
					jsonWriter.object();
					key = convention.createKey(qname.getPrefix(), qname.getNamespaceURI(), qname.getLocalPart());
					jsonWriter.key(key);
				}
			} else if (previousBinding instanceof RestfulParameterBinding){
				RestfulParameterBinding outputParameterBinding = (RestfulParameterBinding)previousBinding;
				// An element named like the cursor row means this parameter holds a result set: an
				// object, the row key and an array are opened so each row becomes one array entry.
				if (outputParameterBinding.getCursorBinding() != null && 
					qname.equals(new QName(((RestfulPortBinding)operationBinding.getParent()).getTargetNamespace(), outputParameterBinding.getCursorBinding().getRowElementName()))){
					previousBinding = outputParameterBinding.getCursorBinding();
					emitPamameter = true;
					bindingObjects.push(previousBinding);
					jsonWriter.object();
					key = convention.createKey(qname.getPrefix(), qname.getNamespaceURI(), qname.getLocalPart());
					jsonWriter.key(key);
					jsonWriter.array();
				} else {
					// Any other element is the next output parameter, keyed into the object
					// already open.
					nOutputParameterBinding ++;
					if (nOutputParameterBinding == outputParameterBindingList.size()){
						previousBinding = null;
					} else {
						previousBinding = outputParameterBindingList.get(nOutputParameterBinding);
						emitPamameter = false;
						bindingObjects.push(previousBinding);
						key = convention.createKey(qname.getPrefix(), qname.getNamespaceURI(), qname.getLocalPart());
						jsonWriter.key(key);
					}
				}
			} else if (previousBinding instanceof RestfulCursorBinding){
				RestfulCursorBinding cursorBinding = (RestfulCursorBinding)previousBinding;
				// Each row opens its own object; an element that is not the row itself is taken as
				// column 0 and keyed straight away.
				jsonWriter.object();
				if (!qname.equals(new QName(((RestfulPortBinding)operationBinding.getParent()).getTargetNamespace(), cursorBinding.getRowElementName()))){
					nColumnBinging = 0;
					key = convention.createKey(qname.getPrefix(), qname.getNamespaceURI(), qname.getLocalPart());
					jsonWriter.key(key);
					previousBinding = cursorBinding.getColumnBindings().get(nColumnBinging);
					bindingObjects.push(previousBinding);
					emitColumnValue = false;
				} else {
					// A row element points the cursor at column 0 with the index at -1, so the
					// next column element increments it to 0 and picks column 0.
					nColumnBinging = -1;
					bindingObjects.push(previousBinding);
					previousBinding = cursorBinding.getColumnBindings().get(0);
				}
			} else if (previousBinding instanceof RestfulColumnBinding){
				RestfulCursorBinding cursorBinding = (RestfulCursorBinding)previousBinding.getParent();
				// With two columns, the start element after column 1 raises the index to 2, which
				// equals the size, so the row object is closed instead.
				nColumnBinging ++;
				if (nColumnBinging == cursorBinding.getColumnBindings().size()){
					nColumnBinging = -1;
					jsonWriter.endObject();
					// A following row returns to the cursor branch, which opens the next row
					// object on the next start element.
					if (qname.equals(new QName(((RestfulPortBinding)operationBinding.getParent()).getTargetNamespace(), cursorBinding.getRowElementName())) ){
						previousBinding = cursorBinding;
					} else if (qname.equals(((RestfulParameterBinding)cursorBinding.getParent()).getElementName())){
						jsonWriter.endArray();
						nOutputParameterBinding ++;
						if (nOutputParameterBinding == outputParameterBindingList.size()){
							previousBinding = null;
						} else {
							previousBinding = outputParameterBindingList.get(nOutputParameterBinding);
							emitPamameter = false;
						}
					}
				} else {
					previousBinding = cursorBinding.getColumnBindings().get(nColumnBinging);
					bindingObjects.push(previousBinding);
					key = convention.createKey(qname.getPrefix(), qname.getNamespaceURI(), qname.getLocalPart());
					jsonWriter.key(key);
					emitColumnValue = false;
				}
			}
		} catch (JSONException e) {
			logger.log("Failed to write start element "+qname.toString(), e);
			throw new XMLStreamException("Failed to write start element "+qname.toString(), e);
		}
		return previousBinding;
	}

	@Override
	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		// QName takes namespace, local name, prefix in that order.
		QName qName = new QName(namespaceURI, localName, prefix);
	    nextBinding(qName);
		
		
	}
	
	
	
	@Override
	public void writeEndDocument() throws XMLStreamException {
		try{
			// Closes the outermost object opened by the first start element.
			jsonWriter.endObject();
		} catch (JSONException e) {
			logger.log("Failed to write end document.", e);
			throw new XMLStreamException("Failed to write end document. ", e);
		}
	}
	
	@Override
	public void writeEndElement() throws XMLStreamException {
		try{
			// Popping also rewinds the cursor, so after a column closes, the next start element
			// continues from that column's position.
			previousBinding = bindingObjects.pop();
			if (previousBinding instanceof RestfulCursorBinding){
				jsonWriter.endObject();
			} else if (previousBinding instanceof RestfulColumnBinding){
				if (!emitColumnValue){
					// "NULL" bypasses the typed converter in writeCharacters and goes through the
					// convention instead.
					writeCharacters("NULL");
				}
			} else if (previousBinding instanceof RestfulParameterBinding){
				RestfulParameterBinding parameterBinding = (RestfulParameterBinding)previousBinding;
				RestfulCursorBinding cursorBinding = parameterBinding.getCursorBinding();
				// A non-negative column index means the array and object opened for this cursor
				// were not closed by the column branch.
				if (cursorBinding != null && nColumnBinging >= 0){
					jsonWriter.endArray();
					jsonWriter.endObject();
				}
				if (!emitPamameter){
					writeCharacters("");
				}
			} else if (previousBinding instanceof RestfulWrapper){
				// A wrapper with no output parameters still needs a value after its key before its
				// object can be closed.
				if (outputParameterBindingList.size() == 0){
					writeCharacters("");
				}
				jsonWriter.endObject();
			}
		} catch (JSONException e) {
			logger.log("Failed to write end element "+getCurrentBindingQName(previousBinding).toString(), e);
			throw new XMLStreamException("Failed to write end element "+getCurrentBindingQName(previousBinding).toString(), e);
		}
	}
	
	@Override
	public void close() throws XMLStreamException {
		try {
			// Closes the underlying Writer directly; the JSONWriter is not told.
			rawWriter.close();
		} catch (IOException e) {
			logger.log("Failed to close JsonXmlStreamWriter.", e);
			throw new XMLStreamException("Failed to close JsonXmlStreamWriter.", e);
		}
	}

	@Override
	public void flush() throws XMLStreamException {
		try {
			rawWriter.flush();
		} catch (IOException e) {
			logger.log("Failed to write end document.", e);
			throw new XMLStreamException("Failed to write end document.", e);
		}
	}

	
	
	@Override
	public void writeAttribute(String localName, String value) throws XMLStreamException {
		writeAttribute(null, localName, value);
	}

	/**
	 * Writes nothing, and the other two overloads forward here, so attributes never reach the
	 * JSON.
	 */
	@Override
	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
	}

	@Override
	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		writeAttribute(null, namespaceURI, localName, value);
	}
	
	/**
	 * Namespace declarations produce no output; keys come only from convention.createKey.
	 */
	@Override
	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
	}

	@Override
	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
	}

	@Override
	public void writeProcessingInstruction(String target) throws XMLStreamException {}

	@Override
	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {}

	@Override
	public void writeEntityRef(String name) throws XMLStreamException {}

	@Override
	public void writeStartDocument() throws XMLStreamException {}
	
	
	

	@Override
	public void writeCharacters(String text) throws XMLStreamException {
		try {
			Object value = null;
			// Placeholder text goes through the convention; any other text is converted by
			// Cis2JasonTypeConverter according to the binding the cursor is on.
			if ("NULL".equals(text) || "".equals(text)){
				value = convention.convertToJSONPrimitive(text);
			} else{
				value = Cis2JasonTypeConverter.convertToJSONPrimitive(previousBinding, text);
			}
			jsonWriter.value(value);
			// Marks the column as filled whatever the binding kind; the parameter flag is set only
			// when a parameter is on top of the stack.
			emitColumnValue = true;
			if (bindingObjects.size() > 0 && bindingObjects.peek() instanceof RestfulParameterBinding){
				emitPamameter = true;
			}
		} catch (JSONException e) {
			logger.log("Failed to writer characters.", e);
			throw new XMLStreamException("Failed to writer characters.", e);
		}
	}

	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		// No prefix mappings are kept, so no prefix is ever reported.
		return null;
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
	}

	@Override
	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		this.namespaceContext = context;
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return namespaceContext;
	}

	@Override
	public Object getProperty(String name) throws IllegalArgumentException {
		// No writer properties are supported, so every name yields null.
		return null;
	}

}
