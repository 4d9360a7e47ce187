/*
 * Turns the policy sets attached to a model element into handler tuples, binding each provided
 * intent to the pipeline handler and policy classes. Each tuple carries a ServiceDeclarationImpl
 * whose attributes name the model class, the handler class and the intent. Its class and resource
 * lookups go through the current thread's context class loader at the time of the call.
 */
package com.telrator.server.soa.runtime.pipeline;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.tuscany.sca.extensibility.ServiceDeclaration;
import org.apache.tuscany.sca.policy.Intent;
import org.apache.tuscany.sca.policy.PolicySet;
import org.apache.tuscany.sca.policy.PolicySetAttachPoint;
import org.apache.tuscany.sca.policy.util.PolicyHandlerTuple;

/**
 * PipelinePolicyHandlerUtil. Some useful utils used by pipeline policy handler.
 * 
 *
 */
public class PipelinePolicyHandlerUtil implements PipelineConstants
{
	/**
	 * Appends to the caller's list rather than replacing it. A null policy set list adds nothing.
	 * An intent provided by two policy sets yields two tuples, one for each set.
	 */
	public static void genPipelinePolicyHandlerTuple( List<PolicyHandlerTuple> policyHandlerClassnames, PolicySetAttachPoint policySetAP )
	{
		// look for a policy set in the possible places it can be attached
		List<PolicySet> policySets = policySetAP.getPolicySets();
		if ( policySets != null ) {
			ListIterator<PolicySet> policySetIter = policySets.listIterator();
			while( policySetIter.hasNext() ) {
				PolicySet ps = policySetIter.next();
				List<Intent> intents = ps.getProvidedIntents();
				Iterator<Intent> intentIter = intents.iterator();
				while (intentIter.hasNext())
				{
					// Each intent gets a fresh map, since each declaration keeps its map by
					// reference and the intent entry differs between them.
					Map<String,String> attributes = new HashMap<String, String>();
					attributes.put("model",PIPELINE_POLICY_CLS_NAME);
					attributes.put("class",PIPELINE_POLICY_HANDLE_CLS_NAME);
					Intent intent = intentIter.next(); 
					QName intentQName = intent.getName();
					// The key is the namespace URI, then '#', then the local part; for example, an
					// intent named {urn:x}pipeline becomes "urn:x#pipeline".
					attributes.put("intent",intentQName.getNamespaceURI()+"#"+intentQName.getLocalPart());
					ServiceDeclaration sd = new ServiceDeclarationImpl(null, PIPELINE_POLICY_HANDLE_CLS_NAME, attributes);
					PolicyHandlerTuple policyHandlerTuple = new PolicyHandlerTuple(sd, PIPELINE_POLICY_HANDLE_CLS_NAME, intent.getName(), PIPELINE_POLICY_CLS_NAME, null);
					policyHandlerClassnames.add(policyHandlerTuple);
		        }
		     }
		}
	}

	public static class ServiceDeclarationImpl implements ServiceDeclaration
	{
	    private URL url;
	    private String className;
	    private Class<?> javaClass;
	    private Map<String, String> attributes;

	    public ServiceDeclarationImpl(URL url, String className, Map<String, String> attributes)
	    {
	        this.url = url;
	        this.className = className;
	        this.attributes = attributes;
	    }

	    /**
	     * Get the attribute to value map.
	     * 
	     * @return the attributeMap
	     */
	    public Map<String, String> getAttributes()
	    {
	        return attributes;
	    }

	    /**
	     * Return the string class name
	     * 
	     * @return the class name.
	     */
	    public String getClassName()
	    {
	        return className;
	    }

	    public URL getLocation()
	    {
	        return url;
	    }

	    /**
	     * Loads lazily and caches the class after the first success. A null class name returns
	     * null without touching any loader. A failed lookup leaves the cache empty, so a later
	     * call tries again.
	     */
	    public Class<?> loadClass() throws ClassNotFoundException
	    {
	        if (className == null)
	        {
	            return null;
	        }

	        if (javaClass == null)
	        {
	            javaClass = loadClass(className);
	        }
	        return javaClass;
	    }

	    public Class<?> loadClass(String className) throws ClassNotFoundException
	    {
	    	// Uses the context class loader of whichever thread calls, so the same name may
	    	// resolve differently on different threads.
	    	return Thread.currentThread().getContextClassLoader().loadClass(className);
	    }

	    @Override
	    public String toString()
	    {
	        StringBuilder sb = new StringBuilder();
	        sb.append("ClassLoader: ").append(Thread.currentThread().getContextClassLoader());
	        sb.append(" Attributes: ").append(attributes);
	        return sb.toString();
	    }

	    public URL getResource(final String name)
	    {
	    	// Runs the lookup inside doPrivileged, so under a security manager it is checked
	    	// against this class's permissions rather than those of every caller on the stack.
	    	return AccessController.doPrivileged(new PrivilegedAction<URL>()
	        {
	            public URL run()
	            {
	            	return Thread.currentThread().getContextClassLoader().getResource(name);
	            }
	        });
	    } 
	}

}
