/*
 * Publishes a JAX-WS service: publish creates a WSEndpoint runtime inside a CompositeContainer,
 * which holds the binding model, wraps that runtime in an HTTP adapter from ServerHttpAdapterList
 * and an HttpEndpoint, and publishes it at an address, a com.sun.net.httpserver HttpContext or a
 * WSContext. Metadata, executor, properties and model are set first, then the endpoint is
 * published once, then stopped. createEndpoint refuses a second publish and any publish after
 * stop. The WSDL_SERVICE and WSDL_PORT properties and the metadata are read only when publishing.
 */
package com.telrator.server.ws.boot;

import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.server.security.authenticator.spi.http.WSPolicyHttpPortSecurityProvider;
import com.telrator.server.ws.WSContext;
import com.sun.xml.stream.buffer.XMLStreamBufferResult;
import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.SDDocumentSource;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.security.impl.policy.HttpsToken;
import com.sun.xml.ws.transport.http.HttpAdapter;
import com.sun.xml.ws.transport.http.server.HttpEndpoint;
import com.sun.xml.ws.util.xml.XmlUtil;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.ws.Binding;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

import org.w3c.dom.Element;

/**
 * A JAX-WS endpoint of a published web service. Unlike the stock endpoint, its runtime runs in a
 * CompositeContainer, which hands the service's binding model to the dispatchers, and its HTTP
 * adapter comes from ServerHttpAdapterList.
 */
public class CompositeEndpointImpl extends javax.xml.ws.Endpoint {

    /**
     * Built once in the constructor from the binding id and features.
     */
    private final WSBinding binding;
    private final Object implementor;
    /**
     * Passed to the runtime in createEndpoint; getModel and setModel read and write the model this
     * container holds.
     */
    private final CompositeContainer container = new CompositeContainer();
    /**
     * Null until setMetadata; buildDocList then yields no documents.
     */
    private List<Source> metadata;
    private Executor executor;
    /**
     * Starts as an immutable empty map; setProperties replaces it with a copy.
     */
    private Map<String, Object> properties = Collections.emptyMap();
    /**
     * Set only by createEndpoint, so being non-null means publish has already run.
     */
    private HttpEndpoint actualEndpoint;
    private WSEndpoint wsEndpoint;
    /**
     * Once true, publish is refused for good and isPublished reports false.
     */
    private boolean stopped;

    public CompositeEndpointImpl(BindingID bindingId, Object implementor, WebServiceFeature... features) {
        this.binding = bindingId.createBinding(features);
        this.implementor = implementor;
    }

    /** The runtime of the published endpoint; null before publishing. */
    public WSEndpoint getWSEndpoint() {
        return wsEndpoint;
    }

    public WSBindingModel getModel() {
        return container.getModel();
    }

    public void setModel(WSBindingModel model) {
        container.setModel(model);
    }

    @Override
    public Binding getBinding() {
        return binding;
    }

    @Override
    public Object getImplementor() {
        return implementor;
    }

    /** Publishes on a server of its own at the address (http://host:port/path). */
    @Override
    public void publish(String address) {
        createEndpoint(URI.create(address).getPath());
        actualEndpoint.publish(address);
    }

    /**
     * Publishes on a com.sun.net.httpserver.HttpContext, or through a WSContext on the server's own
     * Jetty: the context is created at the WSContext's path, over HTTPS when the endpoint's policy
     * asks for an HTTPS transport token.
     */
    @Override
    public void publish(Object serverContext) {
        if (serverContext instanceof WSContext) {
            WSContext wsContext = (WSContext) serverContext;
            // The runtime must exist first, because the HTTPS token is read from its policy map.
            createEndpoint(wsContext.getContextPath().toString());
            HttpsToken httpsToken;
            try {
                // Any failure reading the policy becomes a WebServiceException naming the context
                // path.
                httpsToken = WSPolicyHttpPortSecurityProvider.getHttpsToken(wsEndpoint.getPolicyMap());
            } catch (Exception e) {
                throw new WebServiceException("Unable to read the transport policy of " + wsContext.getContextPath(), e);
            }
            actualEndpoint.publish(wsContext.getHttpContext(httpsToken, this));
            return;
        }
        // Any other object, null included, is rejected before a runtime is created.
        if (!(serverContext instanceof com.sun.net.httpserver.HttpContext)) {
            throw new IllegalArgumentException("Unsupported server context: " + serverContext);
        }
        createEndpoint(((com.sun.net.httpserver.HttpContext) serverContext).getPath());
        actualEndpoint.publish(serverContext);
    }

    private void createEndpoint(String urlPattern) {
        // A stopped endpoint is reported as stopped even if it was also published.
        if (stopped) {
            throw new IllegalStateException("The endpoint has been stopped");
        }
        if (actualEndpoint != null) {
            throw new IllegalStateException("The endpoint is already published");
        }
        Class implClass = implementor.getClass();
        // The singleton invoker sends every request to the one implementor instance; the service
        // and port names are null unless set in the properties.
        WSEndpoint wse = wsEndpoint = WSEndpoint.create(implClass, true,
            InstanceResolver.createSingleton(implementor).createInvoker(),
            (QName) properties.get(WSDL_SERVICE), (QName) properties.get(WSDL_PORT),
            container, binding, null, buildDocList(), null, false);
        HttpAdapter adapter = new ServerHttpAdapterList().createAdapter(urlPattern, urlPattern, wse);
        // The executor may be null if setExecutor was never called.
        actualEndpoint = new HttpEndpoint(executor, adapter);
    }

    /** The metadata documents (WSDL, schemas) as the runtime serves them, by system id. */
    private List<SDDocumentSource> buildDocList() {
        List<SDDocumentSource> docs = new ArrayList<SDDocumentSource>();
        if (metadata != null) {
            for (Source source : metadata) {
                try {
                    // Each source is buffered and registered under its system id, which must parse
                    // as a URL; one bad id makes the whole publish fail.
                    XMLStreamBufferResult result = XmlUtil.identityTransform(source, new XMLStreamBufferResult());
                    docs.add(SDDocumentSource.create(new URL(source.getSystemId()), result.getXMLStreamBuffer()));
                } catch (Exception e) {
                    throw new WebServiceException("Unable to read the metadata " + source.getSystemId(), e);
                }
            }
        }
        return docs;
    }

    @Override
    public void stop() {
        // Stopping an endpoint that was never published only marks it stopped.
        if (actualEndpoint != null) {
            actualEndpoint.stop();
        }
        stopped = true;
    }

    @Override
    public boolean isPublished() {
        return actualEndpoint != null && !stopped;
    }

    @Override
    public List<Source> getMetadata() {
        return metadata;
    }

    @Override
    public void setMetadata(List<Source> metadata) {
        if (isPublished()) {
            throw new IllegalStateException("Cannot set metadata after the endpoint is published");
        }
        this.metadata = metadata;
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public Map<String, Object> getProperties() {
        // A copy, so changes by the caller do not reach the endpoint.
        return new HashMap<String, Object>(properties);
    }

    @Override
    public void setProperties(Map<String, Object> properties) {
        this.properties = new HashMap<String, Object>(properties);
    }

    @Override
    public EndpointReference getEndpointReference(Element... referenceParameters) {
        // With no type given, the W3C form of reference is returned.
        return getEndpointReference(javax.xml.ws.wsaddressing.W3CEndpointReference.class, referenceParameters);
    }

    @Override
    public <T extends EndpointReference> T getEndpointReference(Class<T> clazz, Element... referenceParameters) {
        // Fails both before publish and after stop.
        if (!isPublished()) {
            throw new WebServiceException("The endpoint is not published");
        }
        return actualEndpoint.getEndpointReference(clazz, referenceParameters);
    }
}
