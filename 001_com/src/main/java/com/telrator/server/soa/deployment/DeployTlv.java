/*
 * Keeps the registry of deployed service URIs and their deployment settings, plus per-thread
 * deployment state. setPropertiesInThread builds one DeployProperties from a bundle manifest and
 * stores it in the calling thread's ThreadLocal. It then walks every deployable service binding
 * and registers the binding's request URI, WSDL location and security intents in shared static
 * maps. Request handling later looks entries up by outside URI, internal path, WSDL location or
 * actual service URI. contributionRemoved purges every entry whose DeployProperties belongs to a
 * given contribution. Private composites and XML catalogs are kept in maps keyed by Thread and
 * stay there until the matching clear or cleanUp call.
 */
package com.telrator.server.soa.deployment;

import com.telrator.common.logging.Logger;
import com.telrator.server.soa.runtime.binding.http.HTTPBinding;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;
import com.telrator.server.soa.runtime.binding.rest.RestBinding;
import com.telrator.xml.XmlException;
import com.telrator.xml.catalog.CISCatalogManager;
import com.sun.jersey.api.uri.UriTemplate;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import javax.xml.namespace.QName;

import org.apache.tuscany.sca.assembly.Binding;
import org.apache.tuscany.sca.assembly.Component;
import org.apache.tuscany.sca.assembly.ComponentService;
import org.apache.tuscany.sca.assembly.Composite;
import org.apache.tuscany.sca.assembly.Service;
import org.apache.tuscany.sca.binding.ws.WebServiceBinding;
import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLDefinition;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterface;
import org.apache.tuscany.sca.policy.Intent;
import org.apache.tuscany.sca.policy.IntentAttachPoint;

/**
 * Thread Local Variables used for deployments.
 * 
 */
public final class DeployTlv {

	/**
	 * map from the deployed service URI to the DeployProperties
	 */
	private final static Map<String, DeployProperties> deployPropertiesMap = new HashMap<String, DeployProperties>();

	/**
	 * map from the Thread to the TuscanyPrivateComposite
	 */
	private final static Map<Thread, List<Composite>> deployPrivateCompositesMap = new HashMap<Thread, List<Composite>>();

	/**
	 * map from the EPR generated deployed service URI to the DeployProperties
	 */
	private final static Map<String, DeployProperties> actualServiceURI2DeployProperties = new HashMap<String, DeployProperties>();

	/**
	 * map from thread to its private catalog
	 */
	private final static Map<Thread, CISCatalogManager> deployCatalogMap = new HashMap<Thread, CISCatalogManager>();
	
	/**
	 * map from the Service URI to the BindingSecurityIntent
	 */
	private final static Map<String, WsBindingIntents> serviceUri2BindingIntentsMap = new HashMap<String, WsBindingIntents>();
	
	/**
	 * Keyed by the WSDL location string recorded in setProperties; an entry is added only when the
	 * WSDL definition reports a location.
	 */
	private final static Map<String, DeployProperties> wsdlLoc2PropertiesMap = new HashMap<String, DeployProperties>();
	
	/**
	 * Keyed by the normalized servlet context, such as "/rvs"; setPropertiesInThread rejects a
	 * second deployment that claims the same context.
	 */
	private final static Map<String, DeployProperties> context2PropertiesMap = new HashMap<String, DeployProperties>();
	
	/**
	 * real entity holding the deploy properties
	 */
	private static final ThreadLocal<DeployProperties> deployProperty = new ThreadLocal<DeployProperties>();
	
	/**
	 * hold internal unique path(cached) by outside request path for service request
	 */
	private static final Map<String, String> outsidePath2internalPathMap = new HashMap<String, String>();

	private static Logger logger = Logger.getLogger(DeployTlv.class);
	
	/**
	 * It provides information necessary for runtime to activate all the project's services.
	 * @return list of Strings arrays where each element represents a {projectRootPath, servicePath} tuple
	 */
	public static List<String[]> getActivationURLs() {
		ArrayList<String[]> al;
		// Copies the entries under the map's lock, so the caller gets a snapshot it can iterate
		// freely; entries with a null value are skipped, so the list can be shorter than the map.
		synchronized(actualServiceURI2DeployProperties) {
			al = new ArrayList<String[]>(actualServiceURI2DeployProperties.size());
			for (Map.Entry<String, DeployProperties> ent: actualServiceURI2DeployProperties.entrySet()) {
				DeployProperties dp  = ent.getValue();
				if (dp == null) {
					continue;						
				}
				al.add(new String[] {dp.getStringProperty("CompositeProjectRoot"), ent.getKey()});
			}
		}
		return al;
	}
		
	public static DeployProperties getDeployProperty() {
		// Returns null when the current thread has not run setPropertiesInThread or has since
		// called clearDeployProperty.
		return deployProperty.get();
	}
	
	public static void clearDeployProperty() {
		// A ThreadLocal value outlives the task on a reused thread, so without this call a later
		// task on the same thread would see this deployment's properties.
		deployProperty.remove();
	}

	public static void setPropertiesInThread(Contribution contribution, Manifest manifest) {
		// The whole method holds the deployPropertiesMap lock, so the duplicate-URI and
		// duplicate-context checks and the inserts after them cannot interleave with another
		// caller of this method; removeBindingIntentsByServiceUri takes the same lock.
		synchronized(deployPropertiesMap) {
			DeployProperties dp = new DeployProperties(5);
	
			dp.putString("CompositeProjectName", manifest.getMainAttributes().getValue("CompositeProjectName"));
			dp.putString("CompositeProjectRoot", manifest.getMainAttributes().getValue("CompositeProjectRoot"));	
			dp.putString("Bundle-ClassPath", manifest.getMainAttributes().getValue("Bundle-ClassPath"));
			dp.putString("Bundle-Category", manifest.getMainAttributes().getValue("Bundle-Category"));
	
			String context = manifest.getMainAttributes().getValue("CompositeServletContext");
			
			// A missing or empty context is not recorded, which later selects the "/sca" + project
			// root URI layout; a context without a leading slash is normalized, so "rvs" becomes
			// "/rvs".
			if (context !=null &&  !"".equals(context)) {
				if (context.charAt(0) != '/') {
					context = "/" + context;
				}
				
				dp.putString("CompositeServletContext", context);
				
				// Contexts must be unique across all live deployments; this RuntimeException stops
				// the deployment before any service URI is registered.
				if (context2PropertiesMap.containsKey(context)) {
					throw new RuntimeException("Value for CompositeServletContext had already existed: " + context);
				} else {
					context2PropertiesMap.put(context, dp);
				}
			}
			dp.setContribution(contribution);		
	
			// The thread-local must be set before the service walk, because getUniquePath, called
			// from setProperties, reads the properties from it rather than taking them as an
			// argument.
			deployProperty.set(dp);
	
	        // Composite-level services and each component's services are all registered with the
	        // same DeployProperties.
	        for (Composite c: contribution.getDeployables()) {
	            for (Service s: c.getServices()) {
	                setProperties(s, contribution, dp);
	            }
	            for (Component component: c.getComponents()) {
	                for (ComponentService s: component.getServices()) {
	                    setProperties(s, contribution, dp);
	                }
	            }
	        }
		}
    }
	
	//example: original uri: /rvs/lib/MyWsdl?wsdl   contextpath: /rvs  pathInfo: /lib/MyWsdl
	private static String getUniquePath(String urlString) {
		// Maps an outside request URI to the internal path that keys serviceUri2BindingIntentsMap:
		// any servlet context is replaced by "/sca" plus the project root, then the first segment
		// is dropped. With project root "/proj" and binding URI "/svc", the outside URIs
		// "/sca/proj/svc" (no context), "/svc" (context "/") and "/rvs/svc" (context "/rvs") all
		// yield "/proj/svc".
		DeployProperties dp = getDeployProperty();
    	
        String internalUniquePathPrefix = "/sca" + dp.getStringProperty("CompositeProjectRoot");
    	
    	String internalUniquePath = null;
    	String context = dp.getStringProperty("CompositeServletContext");
    	if (context == null || context.length() == 0) {
    		internalUniquePath  = urlString;
    	} else if (context.equals("/")) {
    		internalUniquePath = internalUniquePathPrefix + urlString;
    	} else {
    		  //project may has compositeservletcontext
    		internalUniquePath = internalUniquePathPrefix + urlString.substring(context.length());
    	}
    	
    	// drop the first path segment
    	return internalUniquePath.substring(internalUniquePath.indexOf("/", 1));
	}

    /**
     * Registers one service: first its WSDL path, then, for each web service, JMS, HTTP or REST
     * binding, its request URI, security intents and internal path; other binding types are
     * skipped. A RuntimeException thrown here propagates out of setPropertiesInThread, and the
     * remaining services are not registered.
     */
    private static void setProperties(Service service, Contribution contribution, DeployProperties dp) {
        // Record WSDL location
    	InterfaceContract ic = service.getInterfaceContract();
    	if (ic != null && ic.getInterface() instanceof WSDLInterface) {
    		WSDLInterface wsdl = (WSDLInterface) ic.getInterface();
    		if (wsdl != null) {
    			String pathInfo = null; //for request WSDL
    			
    			WSDLDefinition definition = wsdl.getWsdlDefinition();
    			// Any failure while deriving the path, including a definition with neither a
    			// location nor a document base URI, falls through to the catch and records the
    			// fallback "resources/.".
    			try {
    				URI wsdluri = definition.getLocation();
    				if (wsdluri != null) {
    					wsdlLoc2PropertiesMap.put(wsdluri.toString(), dp);
    				}
    				
    				if (wsdluri == null && definition.getDefinition().getDocumentBaseURI() != null) {
    					wsdluri = new URI(definition.getDefinition().getDocumentBaseURI());	
    				}
    				// For a jar URI such as "jar:file:/a/b.jar!/wsdl/x.wsdl" the scheme-specific
    				// part is "file:/a/b.jar!/wsdl/x.wsdl", which the jar branch cuts to
    				// "wsdl/x.wsdl".
    				pathInfo = wsdluri.getSchemeSpecificPart();
    				// for jar URIs keep only the path after "!/"
    				if (wsdluri.getScheme().equals("jar")) {
	    				// The length test keeps the whole part when nothing follows "!/".
	    				if (pathInfo.lastIndexOf("!") < pathInfo.length() - 2) {
	    					pathInfo = pathInfo.substring(pathInfo.lastIndexOf("!") + 2);
	    				}
    				}
    	   		} catch (Exception e) {
    	   			pathInfo = "resources/.";
    	   		}
    			// The same DeployProperties is shared by all services of the deployment, so with
    			// several WSDL services it keeps the last one's path.
    			dp.putString("interfaceWSDLPath", pathInfo);
    		} else {
    			logger.log("WSDL interface not found for " + service.getName());
            }
        }

        // Collect information about the service bindings
        List<Binding> bindings = service.getBindings();
        for (Binding binding: bindings) {
            if (binding instanceof WebServiceBinding || binding instanceof JMSBinding 
            		|| binding instanceof HTTPBinding || binding instanceof RestBinding) {
            	// The context is checked for each binding: it must parse both as a java.net.URI
            	// and as a Jersey UriTemplate, and the listed reserved contexts are refused.
            	String rootUri = dp.getStringProperty("CompositeServletContext");
            	
            	if (rootUri != null && !"".equals(rootUri)) {
                    try {
                    	new URI(rootUri);
                    	new UriTemplate(rootUri);
    				} catch (URISyntaxException e) {
    		            throw new RuntimeException("Value for CompositeServletContext is not valid: " + rootUri, e);
    				}
                	
                	if ("/cdms".equals(rootUri)
                			|| "/services".equals(rootUri)
                			|| "/manager".equals(rootUri)
                			|| "/rest".equals(rootUri)
                			|| "/eclipse".equals(rootUri)) {
                		throw new RuntimeException("Value for CompositeServletContext is not allowed: " + rootUri);
                	}
            	}
            	
            	
            	String uriString = null;
            	// The registered URI depends on the context: with none it is "/sca" + project root
            	// + binding URI, for example "/sca/proj/svc"; with "/" it is the binding URI
            	// alone; otherwise the context is prefixed, for example "/rvs/svc".
            	if (rootUri == null || rootUri.length() == 0) {
            		uriString = "/sca" + dp.getStringProperty("CompositeProjectRoot") + binding.getURI();
                	
            	} else if (rootUri.equals("/")) {
                		uriString = binding.getURI();
            	} else {
            		uriString = rootUri + binding.getURI();
            	}

                // A URI already registered by a deployment with the same project name and root is
                // treated as a redeploy and overwritten after logging; a clash with any other
                // project stops the deployment.
                if (deployPropertiesMap.containsKey(uriString)) {
                    DeployProperties oldDp = deployPropertiesMap.get(uriString);
                    if (oldDp.getStringProperty("CompositeProjectName").equals(dp.getStringProperty("CompositeProjectName")) && 
                    		oldDp.getStringProperty("CompositeProjectRoot").equals(dp.getStringProperty("CompositeProjectRoot"))) {
                    	
					    logger.info("Overriding the duplicate URI [" + binding.getURI() + "] found in the bundle " + contribution.getURI());
                    } else {
                          throw new RuntimeException("The URI " + binding.getURI() + " already exists in the project " + oldDp.getStringProperty("CompositeProjectName") +
                        		  " which root is " + oldDp.getStringProperty("CompositeProjectRoot"));
                    }
                }

                URI uri = URI.create(uriString);
                // URI.isAbsolute means the URI has a scheme, so any scheme-less URI is resolved
                // against "/", which turns "svc" into "/svc" and leaves "/svc" as it is.
                if (!uri.isAbsolute()) {
                    uri = URI.create("/").resolve(uri);
                }

            	if (binding instanceof RestBinding) {
            		//Process input in case several operations use the same uri, send bindings:  
            	    //  uri: "/employees/{index}/", method: GetEmployee, 
            	    //  uri: "/employees/{index}", method: getEmployee
            		//since cannot discern, we avoid this.
            		Set<UriTemplate> deployedUriSet = new HashSet<UriTemplate>();
            		// The templates are built from every URI registered before this binding, so
            		// the template checks below compare against earlier bindings and deployments;
            		// this binding's own operations are compared only by exact key.
            		for (String s : deployPropertiesMap.keySet()) {
            		    deployedUriSet.add(new UriTemplate(s));
            		}
            		String baseUriString = uri.toString();

            		Set<String> applied = new HashSet<String>();
            		
            		// The base URI is registered first, and every key this binding adds is
            		// recorded in applied so that a later conflict can roll them all back.
            		deployPropertiesMap.put(baseUriString, dp);
		             applied.add(baseUriString);

            		for (RestBinding.Operation op : ((RestBinding)binding).getOperations()) {
            			if (op.getUri() != null && !"".equals(op.getUri())) {
		            		// An operation URI is appended with exactly one separating slash, so
		            		// base "/rvs/emp" with "{index}" or with "/{index}" gives
		            		// "/rvs/emp/{index}" either way.
		            		String s = baseUriString + (op.getUri().startsWith("/") ?  op.getUri()  : ("/" + op.getUri()));
		            		boolean error = deployPropertiesMap.containsKey(s);
		            		
		            		if (!error) {
		            		   UriTemplate u = new UriTemplate(s);
		            		   for (UriTemplate template : deployedUriSet) {
		            			   // Matching is tried both ways, the new URI against each
		            			   // existing template and the existing template text against the
		            			   // new template, so "/rvs/emp/{id}" conflicts with an existing
		            			   // "/rvs/emp/{index}" as well as with an existing "/rvs/emp/5".
		            			   if (template.match(s, new HashMap<String, String>()) 
		            					   || u.match(template.getTemplate(), new HashMap<String, String>())) {
		            				   error = true;
		            				   // On a template conflict, s is replaced by the clashing
		            				   // template so that the message and the owner lookup name
		            				   // the existing entry.
		            				   s = template.getTemplate();
		            				   break;
		            			   }
		            		   }
		            		}
		            		// Only the keys this binding added are removed before the exception is
		            		// thrown.
		            		if (error) {
		                        DeployProperties oldDp = deployPropertiesMap.get(s);
		            			  for (String appliedUri : applied) {
		                      		   deployPropertiesMap.remove(appliedUri); 
		                      	  }
		                        throw new RuntimeException("The URI " + s + " already exists in the project " + oldDp.getStringProperty("CompositeProjectName") +
		                        		" which root is " + oldDp.getStringProperty("CompositeProjectRoot"));
		            		}
		            		deployPropertiesMap.put(s, dp);
		            		applied.add(s);		            		
            			} else {
            				// An operation without its own URI is served at the binding's base
            				// URI, which is registered again.
            				deployPropertiesMap.put(uri.toString(), dp);
                			applied.add(uri.toString());
            			}
            		}
            	} else {
            		deployPropertiesMap.put(uri.toString(), dp);
            	}

            	//here extract the intents coming from binding components
            	//the binding component intents include: 
            	//  1. transportLevelSecurity
            	//  2. basicAuthentication
            	//  3. wsseUsernameToken
            	//  4. anyAuthenticationMethods
            	//  5. ntlmAuthentication
            	//  6. negotiateAuthentication
            	WsBindingIntents wsbi = new WsBindingIntents();
            	// Only intents whose QName namespace equals the namespace tested below, ignoring
            	// case, are read. Local names are also compared ignoring case,
            	// anyAuthenticationMethods clears requireAll instead of setting a flag, and
            	// unknown names leave wsbi unchanged.
            	if (binding instanceof IntentAttachPoint) {
            		List<Intent> intents = ((IntentAttachPoint)binding).getRequiredIntents();
            		if (null != intents && !intents.isEmpty()) {
            			for (Intent i : intents) {
            				QName intentName = i.getName();
            				if (intentName != null && "http://www.telrator.com/xmlns/sca/1.0".equalsIgnoreCase(intentName.getNamespaceURI())) {
            					String name = intentName.getLocalPart();
            					if (name == null) {
            						continue;
            					}
            					if ("transportLevelSecurity".equalsIgnoreCase(name)) {
            						wsbi.setTransportLevelSecurity(true);
                					
            					} else if ("basicAuthentication".equalsIgnoreCase(name)) {
            						wsbi.setBasicAuthentication(true);
                					
            					} else if ("wsseUsernameToken".equalsIgnoreCase(name)) {
            						wsbi.setWsseUsernameToken(true);
                					
            					} else if ("anyAuthenticationMethods".equalsIgnoreCase(name)) {
            						wsbi.setRequireAll(false);
            						
            					} else if ("ntlmAuthentication".equalsIgnoreCase(name)) {
            						wsbi.setNtlmAuthentication(true);
            						
            					} else if ("negotiateAuthentication".equalsIgnoreCase(name)) {            						
            						wsbi.setNegotiateAuthentication(true);
            					}
            				}
            			}
            		}
            	}

            	// Intents are keyed by the internal path, and outsidePath2internalPathMap links
            	// the outside URI to it, so getIntentsForUri needs two lookups while
            	// getIntentsForServletPath uses the internal path directly. The outside key is
            	// uriString, taken before the "/" resolution applied to uri.
            	String uniquePath = getUniquePath(uriString);
            	outsidePath2internalPathMap.put(uriString, uniquePath);
            	serviceUri2BindingIntentsMap.put(uniquePath, wsbi);
            }
        }
    }
    
    /**
     * Get the WsBindingIntents for the passed in uri.  
     * This is a convenience method when one string is the uri context and one is the path.  
     * @param context
     * @param path
     * @return WsBindingIntents, never null
     */
    public static WsBindingIntents getIntentsForUriNotNull(String context, String path) {
    	WsBindingIntents wsbi = getIntentsForUri(context, path);
    	return (wsbi != null) ? wsbi : new WsBindingIntents();
    }
    
    /**
     * Same null fallback as the two-argument form, for a single full URI.
     */
    public static WsBindingIntents getIntentsForUriNotNull(String path) {
    	WsBindingIntents wsbi = getIntentsForUri(path);
    	return (wsbi != null) ? wsbi : new WsBindingIntents();
    }
    
    /**
     * Tries the path alone first, which matches services deployed with the "/" context, then the
     * context and path joined, so "/rvs" and "/svc" give "/rvs/svc".
     */
    public static WsBindingIntents getIntentsForUri(String context, String path) {
    	WsBindingIntents wsbi = getIntentsForUri(path);
    	return (wsbi != null) ? wsbi : getIntentsForUri(context + path);
    }

	/**
	 * Get the intents for the passed in uri
	 */
    public static WsBindingIntents getIntentsForUri(String uri) {
    	// An unregistered URI yields a null unique path, and the second lookup then finds nothing
    	// and returns null.
    	String uniqueString = outsidePath2internalPathMap.get(uri);
    	return serviceUri2BindingIntentsMap.get(uniqueString); 
    }
    
    public static WsBindingIntents getIntentsForServletPath(String path) {
		return serviceUri2BindingIntentsMap.get(path);
    }

	public static DeployProperties getPropertiesInThread(String uri) {
		// Takes a full registered URI, including REST operation URIs, and reads the shared map,
		// not a thread-local.
		return deployPropertiesMap.get(uri);
	}
	
	public static void setPrivateCompositeInThread(Composite privateComposite) {
		synchronized(deployPrivateCompositesMap) {
			  // Null composites are ignored; the current thread's list is created on first use and
			  // grows until clearPrivateCompositesInThread.
			  if (privateComposite == null) return;
			  List<Composite> privateComposites = deployPrivateCompositesMap.get(Thread.currentThread());
			  
			  if (privateComposites == null) {
				  privateComposites = new ArrayList<Composite>();
				  deployPrivateCompositesMap.put(Thread.currentThread(), privateComposites);
			  }
			  privateComposites.add(privateComposite);
		}
	}
	
	public static List<Composite> getPrivateCompositesInThread() {
		// Returns null if the current thread has registered none; otherwise it returns the stored
		// list itself, not a copy.
		return deployPrivateCompositesMap.get(Thread.currentThread());
	}
	
	public static void clearPrivateCompositesInThread() {
		synchronized(deployPrivateCompositesMap) {
			deployPrivateCompositesMap.remove(Thread.currentThread());
		}
	}
	
	public static void addActualServiceURI2DeployProperties(String actualServiceURI, DeployProperties d) {
		synchronized(actualServiceURI2DeployProperties) {
			// Keyed by the endpoint URI generated for a deployed service; getActivationURLs reads
			// these entries.
			actualServiceURI2DeployProperties.put(actualServiceURI, d);
		}
	}
	
	public static DeployProperties getDeployPropertiesUsingActualServiceURI(String uri) {
		return actualServiceURI2DeployProperties.get(uri);
	}
	
	public static void contributionRemoved(Contribution contribution) {	
		// Purge all map(s)
		removeDeployPropertiesByContribution(actualServiceURI2DeployProperties, contribution);
		Map<Object, DeployProperties> dps = removeDeployPropertiesByContribution(deployPropertiesMap, contribution);
		
		if (dps != null && dps.size() != 0) {
			Iterator<Object> iter = dps.keySet().iterator();
	    	while (iter.hasNext()) {
	    		Object uri = iter.next();
	    		removeBindingIntentsByServiceUri((String)uri);
	    	}
		}
		removeDeployPropertiesByContribution(wsdlLoc2PropertiesMap, contribution);
		removeDeployPropertiesByContribution(context2PropertiesMap, contribution);
	}
	
	private static void removeBindingIntentsByServiceUri(String baseUriString) {
		// Runs under the same lock as setPropertiesInThread, so it cannot interleave with a
		// deployment that is registering the same paths. URIs without an outside mapping, such as
		// REST operation keys, look up null and remove nothing.
		synchronized(deployPropertiesMap) {
			String uniqueString = outsidePath2internalPathMap.get(baseUriString);
			serviceUri2BindingIntentsMap.remove(uniqueString);
			outsidePath2internalPathMap.remove(baseUriString);
		}
	}

	
	@SuppressWarnings("unchecked")
	private static Map<Object, DeployProperties> removeDeployPropertiesByContribution(Map<?, DeployProperties> map, Contribution contrib) {
		// Matching keys are collected first and removed in a second pass, because removing from
		// the map while iterating its key set would throw ConcurrentModificationException. The
		// returned map holds the removed entries and is empty when nothing matched.
		Map<Object, DeployProperties> garbagedDPMap = new HashMap<Object, DeployProperties>();
		synchronized(map) {
			ArrayList garbage = new ArrayList();
		    Iterator iter = map.keySet().iterator();
		    while (iter.hasNext()) {
		       Object key = iter.next();
		       DeployProperties d = (DeployProperties)((Map)map).get(key);
		       // Ownership is decided by equals on the contribution that setPropertiesInThread
		       // stored.
		       if (d.getContribution().equals(contrib)) {
		    	   garbage.add(key);
		       }
		    }
		    Iterator it = garbage.iterator();
		    while (it.hasNext()) {
		    	Object key =  it.next();
		    	DeployProperties dp = ((Map<?, DeployProperties>)map).remove(key);
		    	garbagedDPMap.put(key, dp);
		    }
		}
	    return garbagedDPMap;
	}

	public static void setCatalogInThread(URL catalogURL) {
		// The catalog is parsed before the lock is taken, so a parse failure leaves any catalog
		// already stored for this thread in place and reaches the caller as a RuntimeException.
		CISCatalogManager catalogManager = new CISCatalogManager();
		try {
			catalogManager.parseCatalog(catalogURL);
		} catch (XmlException e) {
			logger.debug("Loading catalog file failed.", e);
			throw new RuntimeException("Loading catalog file failed.", e);
		}
		synchronized(deployCatalogMap) {
			deployCatalogMap.put(Thread.currentThread(), catalogManager);
		}
	}
	
	public static CISCatalogManager getCatalog(Thread curThread) {
		// Takes the thread as an argument, so another thread can read or clear a deploying
		// thread's catalog.
		synchronized(deployCatalogMap) {
			return deployCatalogMap.get(curThread);
		}
	}
	
	public static void cleanUpCatalog(Thread curThread) {
		synchronized(deployCatalogMap) {
			deployCatalogMap.remove(curThread);
		}
	}
	
	public static DeployProperties getWsdlDeployProperties(String uri) {
		// Needs the exact location string that setProperties stored.
		return wsdlLoc2PropertiesMap.get(uri);
	}
}
