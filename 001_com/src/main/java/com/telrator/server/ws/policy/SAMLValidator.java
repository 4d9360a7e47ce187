/*
 * Validates a SAML assertion by delegating to a configured validator class, then authenticates the
 * mapped user and opens a session for it. Both three-argument overloads follow the same path. They
 * take the first SOAP port binding of the endpoint's CompositeContainer and read the validator and
 * subject mapper class names from it. Both classes are created by reflection and the delegate
 * validation is run. The subject is then mapped to a user name, resolved to a domain user and
 * authenticated over a read-only repository connection.
 */
package com.telrator.server.ws.policy;

import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.extension.security.SubjectMapper;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.User;
import com.telrator.server.security.AuthenticationManager;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.CisAuthenticator;
import com.telrator.server.ws.boot.CompositeContainer;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.wss.impl.callback.SAMLAssertionValidator;

import java.util.Map;

import javax.security.auth.Subject;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

public class SAMLValidator  implements com.sun.xml.wss.impl.callback.SAMLValidator 
{
    /**
     * Element form; the XMLStreamReader overload below repeats the same steps, so a change to one
     * belongs in both.
     */
    public void validate(Element assertion, Map runtimeProps, Subject clientSubject)
            throws SAMLAssertionValidator.SAMLValidationException {

    	SOAPPortBinding binding = getSOAPPortBinding(runtimeProps);
    	if( binding == null ){
    		throw new SAMLAssertionValidator.SAMLValidationException("Internal Error: failed to retrieve SOAP Port Binding");
    	}
    	String userSAMLValidator = binding.getSamlValidatorClassName();
    	String subjectMapper = binding.getSubjectMapperClassName();
    	// Both class names must be set on the binding; if either is missing, the assertion is
    	// rejected before any class is loaded.
    	if( userSAMLValidator == null || subjectMapper == null ){
    		throw new SAMLAssertionValidator.SAMLValidationException("A Required SAML Validator or Subject Mapper was not specified in the service configuration");
    	}

    	com.sun.xml.wss.impl.callback.SAMLValidator validator = null;
    	SubjectMapper mapper = null;

    	try{
    		// Each class needs a public no-argument constructor. An unknown class, a failed
    		// construction, or a class of the wrong type caught as ClassCastException all land in
    		// the catch. They are rethrown carrying only the message.
    		Object instance = Class.forName(userSAMLValidator).newInstance();
    		validator = (com.sun.xml.wss.impl.callback.SAMLValidator) instance;
    		
    		instance = Class.forName(subjectMapper).newInstance();
    		mapper = (SubjectMapper) instance;
    	}catch(Exception e){
    		throw new SAMLAssertionValidator.SAMLValidationException(e.getMessage());
    	}
    	// Runs outside the try, so the delegate's own SAMLValidationException reaches the caller
    	// unwrapped. Authorization below runs only after the delegate returns normally.
    	validator.validate(assertion, runtimeProps, clientSubject);
        // check authorization of the subject
    	try{
	    	// The mapper output goes to getUser, which splits an optional domain after the @ sign.
	    	User user = getUser(mapper.samlSubjectToCompositeUser(clientSubject));
	    	AuthenticatorContext ctx = AuthenticatorContext.newOrDeferredContext();
	    	RepositoryConnection repoConn =
		        RepositoryManager.Provider.getInstance().getReadOnlyConnection();
	        ctx.setRepositoryConnection(repoConn);       
	        // The user returned by authenticate, not the one from getUser, is the identity given
	        // to the CisAuthenticator.
	        user = AuthenticationManager.Provider.getInstance().
	        authenticate(repoConn, user, ctx.getSubject(false), runtimeProps);

	        //get the CIS Authenticator
	        CisAuthenticator authenticator = new CisAuthenticator(ctx);
	        //set the identity of the user
	        authenticator.setIdentity(user);
	
	        //get new db session based on the authenticated user
	        authenticator.getSession();

    	}catch(Exception e){
    		throw new SAMLAssertionValidator.SAMLValidationException(e.getMessage());
    	}
    }
    
    public void validate(XMLStreamReader assertion, Map runtimeProps, Subject clientSubject)
    throws SAMLAssertionValidator.SAMLValidationException {

    	SOAPPortBinding binding = getSOAPPortBinding(runtimeProps);
    	if( binding == null ){
    		throw new SAMLAssertionValidator.SAMLValidationException("Internal Error: failed to retrieve SOAP Port Binding");
    	}
    	String userSAMLValidator = binding.getSamlValidatorClassName();
    	String subjectMapper = binding.getSubjectMapperClassName();

    	if( userSAMLValidator == null || subjectMapper == null ){
    		throw new SAMLAssertionValidator.SAMLValidationException("A Required SAML Validator or Subject Mapper was not specified in the service configuration");
    	}

    	com.sun.xml.wss.impl.callback.SAMLValidator validator = null;
    	SubjectMapper mapper = null;

    	try{
    		Object instance =  Class.forName(userSAMLValidator).newInstance();
    		validator = (com.sun.xml.wss.impl.callback.SAMLValidator) instance;

    		instance = Class.forName(subjectMapper).newInstance();
    		mapper = (SubjectMapper) instance;
    	}catch(Exception e){
    		throw new SAMLAssertionValidator.SAMLValidationException(e.getMessage());
    	}

    	validator.validate(assertion, runtimeProps, clientSubject);
    	// check authorization of the subject
    	try{
    		User user = getUser(mapper.samlSubjectToCompositeUser(clientSubject));
	    	AuthenticatorContext ctx = AuthenticatorContext.newOrDeferredContext();
	    	RepositoryConnection repoConn =
		        RepositoryManager.Provider.getInstance().getReadOnlyConnection();
	        ctx.setRepositoryConnection(repoConn);       
	        
	        user = AuthenticationManager.Provider.getInstance().
	        authenticate(repoConn, user, ctx.getSubject(false), runtimeProps);

	        //get the CIS Authenticator
	        CisAuthenticator authenticator = new CisAuthenticator(ctx);
	        //set the identity of the user
	        authenticator.setIdentity(user);
	
	        //get new db session based on the authenticated user
	        authenticator.getSession();

    	}catch(Exception e){
    		throw new SAMLAssertionValidator.SAMLValidationException(e.getMessage());
    	}
    }

    /**
     * Reads the endpoint from the WSEndpoint key of the runtime properties and returns the first
     * SOAPPortBinding in the model's list. It returns null when the properties or endpoint are
     * missing, the container is not a CompositeContainer, or no SOAP binding exists. Callers turn
     * null into an internal error.
     */
    private SOAPPortBinding getSOAPPortBinding(Map runtimeProps){
    	if(runtimeProps == null) return null;
    	WSEndpoint endpoint = (WSEndpoint) runtimeProps.get("WSEndpoint");
    	if(endpoint == null) return null;
    	Container container = endpoint.getContainer();
    	if( container != null && container instanceof CompositeContainer )
    	{
    		CompositeContainer comCont = (CompositeContainer) container;
	        WSBindingModel mode = comCont.getModel();
	        for(WSPortBinding binding : mode.getPortBindings() )
	        {
	        	if(binding instanceof SOAPPortBinding)
	        		return (SOAPPortBinding)binding;
	        }
    	}
    	return null;
    }
    
    /**
     * Splits the name at each @ sign. For example, user1@dom1 gives user user1 in domain dom1, a
     * plain user1 uses the composite domain, and a@b@c uses domain b and drops c. A null name or
     * an unknown domain throws.
     */
    private User getUser(String userName) throws Exception{
    	String domainname = "composite";
    	String username = userName;
	    RepositoryConnection repoConn =
	         RepositoryManager.Provider.getInstance().getReadOnlyConnection();    	
	    if( userName != null ){
	    	String[] parts = userName.split("@");
	    	if(parts.length > 1 ){
	    		domainname = parts[1];
	    		username = parts[0];
	    	}
	    	Domain domain = repoConn.getDomain(domainname);
	    	if( domain == null ){
	    		throw new Exception("Domain name "+domainname+" does not exist.");
	    	}
	    	return domain.getUser(username);
	    }
	    throw new Exception("Missing User name");
    }
    
    /**
     * The single-argument forms are rejected, since the binding lookup needs runtime properties.
     */
    public void validate(Element assertion) throws SAMLAssertionValidator.SAMLValidationException{
    	throw new UnsupportedOperationException("Method validate(Element assertion) is not supported");
    }

    public void validate(XMLStreamReader assertion) throws SAMLAssertionValidator.SAMLValidationException{
    	throw new UnsupportedOperationException("Method validate(XMLStreamReader assertion) is not supported");
    }

}
