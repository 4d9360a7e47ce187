/*
 * Checks message bodies against the XML schemas of a WSDL interface as one step in an invocation
 * chain. Depending on the configured direction, it checks the request before calling the next
 * invoker, the reply after it, or both. The constructor compiles one Validator from the
 * interface's aggregated schemas. validate turns an Axiom body into DOM, runs it through that
 * shared validator, and records any failure as a CompositeFault on the message instead of
 * throwing. A null validator leaves every message unchecked.
 */
package com.telrator.server.soa.runtime.databinding.wire;

import com.telrator.common.soa.annotation.CisSchemaValidation;
import com.telrator.server.soa.runtime.core.CisXSDModelResolver;
import com.telrator.server.soa.runtime.faults.CompositeFault;
import com.telrator.xml.XmlException;
import com.telrator.xml.dom.DomUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.util.XMLUtils;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterface;
import org.apache.tuscany.sca.invocation.Interceptor;
import org.apache.tuscany.sca.invocation.Invoker;
import org.apache.tuscany.sca.invocation.Message;
import org.apache.tuscany.sca.xsd.XSDefinition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 *  Validates incoming/outgoing messages against the WSDL schema of the interface, the implementation (or the reference) 
 *  implements
 *  <pre>
 *          into out
 *     -----------
 *      y    y     INOUT
 *      n    y     OUTPUT
 *      y    n     INPUT
 *      n    n     NONE
 *  </pre>            
 *
 */
public class CisWsdlSchemaValidationInterceptor implements Interceptor {
    protected Invoker next;
    
    /**
     * Compiled once per interceptor and shared by every call. It is null when the schemas could
     * not be loaded or compiled, which turns validation off.
     */
    protected Validator validator;

    protected CisSchemaValidation.Direction direction;
    
    public CisWsdlSchemaValidationInterceptor(WSDLInterface wsdlInterface, CisSchemaValidation.Direction direction) {
        assert(wsdlInterface != null);
        this.validator = allocValidator(wsdlInterface);
        this.direction = direction;
    }

    public Invoker getNext() {
        return this.next;
    }

    public void setNext(Invoker next) {
        this.next = next;
    }
    
    public Message invoke(Message msg) {
        
    	// Validating input
    	if (direction != CisSchemaValidation.Direction.OUTPUT)
    		validate(msg);
    		// This line is not governed by the if above. Whatever the direction, a message that
    		// already carries a fault, for example one set by validate, is returned without
    		// calling the next invoker.
    		if (msg.isFault()) return msg;
    		
    	// The next invoker's reply is checked unless the direction is INPUT. A failure becomes the
    	// reply's fault body rather than an exception.
    	Message result= next.invoke(msg);
        
        // Validating output
        if (direction != CisSchemaValidation.Direction.INPUT)
            validate(result);
        
        return result;
    }
    
    private Validator allocValidator(WSDLInterface intfc) {
    	if (intfc == null || !(intfc instanceof WSDLInterface))
    		return null;
    	
        XSDefinition xsdef = null;
        List<Source> sources = new ArrayList<Source>();
        try {
             xsdef = new CisXSDModelResolver( null,
                                    null).loadAggregated(intfc.getWsdlDefinition().getXmlSchemas(), true);
             for (Document doc : xsdef.getSchema().getAllSchemas())
                sources.add(new DOMSource(xsdef.getDocument()));
        
		try {
			// A schema that fails to compile ends in a SAXException and yields null. Any other
			// failure while loading is printed and also yields null.
			return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(sources.toArray(new Source[sources.size()])).newValidator();
		} catch (SAXException e) {
			// do nothing
		}
		return null;
            }
            catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
    }
    
    
    private void validate(Message msg) {
        if (validator != null) {
            Element elt = null;
            try {
            	Object msgbody = msg.getBody();
            	// Only an OMElement body, or an array whose first item is an OMElement, is
            	// validated. Any other body returns without a check.
            	if (msgbody instanceof OMElement)
            		;
            	else if (msgbody instanceof Object[]) {
            		msgbody = ((Object[])msgbody)[0];
            		if (msgbody instanceof OMElement)
            			;
            		else 
            			return;
            	}
            	else
            		return;
            	
            	elt = XMLUtils.toDOM((OMElement) msgbody);
        		// javax.xml.validation.Validator is not thread-safe, and one instance serves all
        		// concurrent calls, so each validation holds its lock.
        		synchronized (validator) {
        			validator.validate(new DOMSource(elt));
        		}
            }
            catch(Exception e) {
            	try {
					// The fault carries the root cause's message. When the element can be
					// serialized, its text is added as the detail.
					msg.setFaultBody(new CompositeFault("Document Validation Error: " + 
							CompositeFault.getOriginalThrowable(e).getMessage(), DomUtils.toString(elt)));
				} catch (XmlException e1) {
	        		msg.setFaultBody(new CompositeFault("Document Validation Error: " + 
	        				CompositeFault.getOriginalThrowable(e).getMessage()));
				}
            }
        }
    }
    
    
}
