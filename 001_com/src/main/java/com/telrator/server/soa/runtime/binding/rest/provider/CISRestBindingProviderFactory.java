/*
 * Builds the REST binding providers the SCA runtime asks for when it wires a RestBinding. The
 * constructor looks up a servlet host and a message factory once from the extension point registry
 * and keeps them, so every service provider created later shares the same host and factory.
 * Reference providers need neither and get only the component, reference and binding.
 */
package com.telrator.server.soa.runtime.binding.rest.provider;

import com.telrator.server.soa.runtime.binding.rest.RestBinding;

import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.host.http.ServletHost;
import org.apache.tuscany.sca.host.http.ServletHostExtensionPoint;
import org.apache.tuscany.sca.invocation.MessageFactory;
import org.apache.tuscany.sca.provider.BindingProviderFactory;
import org.apache.tuscany.sca.provider.ReferenceBindingProvider;
import org.apache.tuscany.sca.provider.ServiceBindingProvider;
import org.apache.tuscany.sca.runtime.RuntimeComponent;
import org.apache.tuscany.sca.runtime.RuntimeComponentReference;
import org.apache.tuscany.sca.runtime.RuntimeComponentService;

public class CISRestBindingProviderFactory implements BindingProviderFactory<RestBinding>{

    private MessageFactory messageFactory;
    private ServletHost servletHost;

    public CISRestBindingProviderFactory(ExtensionPointRegistry extensionPoints) {
        ServletHostExtensionPoint servletHosts = extensionPoints.getExtensionPoint(ServletHostExtensionPoint.class);
        // Only the first registered servlet host is used; with none registered, get(0) throws
        // IndexOutOfBoundsException and the factory cannot be built.
        this.servletHost = servletHosts.getServletHosts().get(0);
        ModelFactoryExtensionPoint factories = extensionPoints.getExtensionPoint(ModelFactoryExtensionPoint.class);
        this.messageFactory = factories.getFactory(MessageFactory.class);
    }
    

    public ReferenceBindingProvider createReferenceBindingProvider(RuntimeComponent component,
            RuntimeComponentReference reference, RestBinding binding) {
        return new CISRestReferenceBindingProvider(component, reference, binding);
    }

    public ServiceBindingProvider createServiceBindingProvider(RuntimeComponent component,
            RuntimeComponentService service, RestBinding binding) {
        return new CISRestServiceBindingProvider(component, service, binding, servletHost, messageFactory);
    }

    /**
     * The runtime matches this type against a binding's model class to pick this factory for
     * RestBinding.
     */
    public Class<RestBinding> getModelType() {
        return RestBinding.class;
    }

}
