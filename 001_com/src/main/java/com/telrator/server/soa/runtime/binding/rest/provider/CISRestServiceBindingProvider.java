/*
 * Exposes a component's service over HTTP. The constructor keeps a clone of the service's
 * interface contract, and start uses that copy to find the Java interface. It then builds a
 * servlet that calls the component through a self-reference proxy, registers it under the servlet
 * context plus the binding URI with a trailing wildcard, and records that mapping. stop removes
 * every recorded mapping, so it only has work to do after start. start also derives one URL per
 * distinct operation URI and passes each to the servlet host.
 */
package com.telrator.server.soa.runtime.binding.rest.provider;

import com.telrator.server.soa.deployment.DeployProperties;
import com.telrator.server.soa.deployment.DeployTlv;
import com.telrator.server.soa.runtime.binding.rest.RestBinding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Servlet;

import org.apache.tuscany.sca.host.http.ServletHost;
import org.apache.tuscany.sca.interfacedef.DataType;
import org.apache.tuscany.sca.interfacedef.Interface;
import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.interfacedef.java.JavaInterface;
import org.apache.tuscany.sca.invocation.MessageFactory;
import org.apache.tuscany.sca.provider.ServiceBindingProvider;
import org.apache.tuscany.sca.runtime.RuntimeComponent;
import org.apache.tuscany.sca.runtime.RuntimeComponentService;

public class CISRestServiceBindingProvider  implements ServiceBindingProvider {

    /**
     * Filled by start, one entry per call, and read by stop.
     */
    private List<String> servletMappings = new ArrayList<String>();
    private RuntimeComponent component;
    private RuntimeComponentService service;
    private RestBinding binding;
    private ServletHost servletHost;
    private MessageFactory messageFactory;
    /**
     * Copy used by start and the servlet; getBindingInterfaceContract still returns the service's
     * original contract.
     */
    private InterfaceContract serviceContract;


    public CISRestServiceBindingProvider(RuntimeComponent component, RuntimeComponentService service, RestBinding binding,
            ServletHost servletHost, MessageFactory messageFactory) {
        this.service = service;
        this.component = component;
        this.binding = binding;
        this.servletHost = servletHost;
        this.messageFactory = messageFactory;

        // Clone the interface contract, falling back to the original if cloning is not supported
        try {
            this.serviceContract = (InterfaceContract)service.getInterfaceContract().clone();
        } catch (CloneNotSupportedException e) {
            this.serviceContract = service.getInterfaceContract();
        }

    }

    public InterfaceContract getBindingInterfaceContract() {
        return service.getInterfaceContract();
    }

    public void start() {
        /*
         * Create a SelfReference for a Java service implementation.
         */
        final Class<?> serviceInterface=getTargetJavaClass(serviceContract.getInterface());
        Object proxy = component.getComponentContext().createSelfReference(serviceInterface, service).getService();
        CisRestServiceServlet servlet = new CisRestServiceServlet(messageFactory, binding, service, serviceContract, serviceInterface, proxy);
        String mapping = binding.getURI();

        // map the servlet to everything below the binding URI
        if (!mapping.endsWith("/")) {
            mapping += "/";
        }
        if (!mapping.endsWith("*")) {
            mapping += "*";
        }
        
        DeployProperties dp = DeployTlv.getDeployProperty();

        // Read at each start, so the context in force when the service starts decides its path.
        String context = dp.getStringProperty("CompositeServletContext");
        // add context to be the path
        if ( context == null ) {
            context = "/sca";
        }

        mapping = context + mapping;

        this.servletHost.addServletMapping(mapping, (Servlet) servlet);

        // add the url mapping
        String baseUriString = binding.getURI().toString();

        // Dropping one trailing slash lets operation URIs join with exactly one slash: "/orders/"
        // with "list" or "/list" gives "/orders/list".
        baseUriString = baseUriString.endsWith("/") ? baseUriString.substring(0,baseUriString.length()-1) : baseUriString;

        // The set removes duplicates, and every operation with a null or empty URI maps to the
        // base URI alone.
        Set<String> set = new HashSet<String>();
        for (RestBinding.Operation op: binding.getOperations()) {
            if (op.getUri() == null || "".equals(op.getUri())) {
                set.add(baseUriString);
                continue;
            }
            else {
                String uri = baseUriString + (op.getUri().startsWith("/") ? op.getUri() : "/" + op.getUri());                

                set.add(uri);
            }

        }

        for (String s : set) {
            this.servletHost.getURLMapping(s);                    	
        }
        servletMappings.add(mapping);
    }

    public void stop() {
        // Without a prior start the list is empty and nothing is removed.
        for (String mapping : servletMappings) {
            servletHost.removeServletMapping(mapping);
        }
    }

    private Class<?> getTargetJavaClass(Interface targetInterface) {
	return ((JavaInterface)targetInterface).getJavaClass();
    }


    /**
     * Gives every operation, each of its logical input types and its output type the
     * "java:simpleType" data binding. "JSON" is overwritten before use, and types already carrying
     * that binding are left untouched.
     */
    private void setDataBinding(Interface interfaze) {
        String  binding  = "JSON";
        binding = "java:simpleType";
        List<Operation> operations = interfaze.getOperations();
        for (Operation operation: operations) {
            operation.setDataBinding(binding);
            DataType<List<DataType>> inputType = operation.getInputType();
            if (inputType != null) {
                List<DataType> logical = inputType.getLogical();
                for (DataType inArg: logical) {
                    if (!binding.equals(inArg.getDataBinding())) {
                        inArg.setDataBinding(binding);
                    }
                }
            }
            DataType outputType = operation.getOutputType();
            if (outputType != null) {
                if (!binding.equals(outputType.getDataBinding())) {
                    outputType.setDataBinding(binding);
                }
            }
        }
    }

    public boolean supportsOneWayInvocation() {
        return false;
    }


}
