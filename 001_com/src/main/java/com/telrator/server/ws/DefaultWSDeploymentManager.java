/*
 * Publishes every composite web service in the repository as JAX-WS endpoints, one per enabled
 * port binding and per binding style that binding lists, and keeps them in step with repository
 * changes. start registers create, delete and update listeners, then publishes everything the
 * repository holds. shutdown stops the listeners and tears down every endpoint. Three maps are
 * shared and guarded by the manager's monitor: context path to HttpContext, HttpContext to
 * Endpoint, and service id to last published cid. Listener callbacks take that monitor, then
 * unpublish and republish each affected service.
 */
package com.telrator.server.ws;

import com.telrator.common.api.AttributeList;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.TypeSubtypePair;
import com.telrator.common.ws.binding.WSBindingModel;
import com.telrator.common.ws.binding.WSBindingStyle;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.server.module.WSModule;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.Dependent;
import com.telrator.server.repository.LifecycleRepositoryChangeListener;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.ws.boot.CompositeEndpointImpl;
import com.sun.net.httpserver.HttpContext;

import java.net.Inet4Address;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.ws.Endpoint;

@SuppressWarnings("restriction")
public class DefaultWSDeploymentManager implements WSDeploymentManager {

    private static final Logger logger = Logger.getLogger(WSDeploymentManager.class);
    /**
     * Type and subtype pairs watched by all three listeners. The first pair is the one
     * publishEndpoints queries for services.
     */
    private TypeSubtypePair [] listenerTypes = {new TypeSubtypePair((short) 8, (short) -4000), new TypeSubtypePair((short) 1, (short) -101), new TypeSubtypePair((short) 1, (short) -102), new TypeSubtypePair((short) 9, (short) 32100), new TypeSubtypePair((short) 20, (short) 32100)};
    private CreateListener createListener = new CreateListener();
    private DeleteListener deleteListener = new DeleteListener();
    private UpdateListener updateListener = new UpdateListener();
    private Map<Path, HttpContext> contexts = new HashMap<Path, HttpContext>();
    private Map<HttpContext, Endpoint> endpoints = new HashMap<HttpContext, Endpoint>();
    /**
     * Service id to the cid last published for it. It lets a service be skipped when its cid has
     * not grown.
     */
    private Map<Integer,Integer> lastPublishedCids = new HashMap<Integer, Integer>();
    private WSModule module;
	private static String  MORNITORING_PROPERTY = "com.sun.xml.ws.monitoring.endpoint";

	// Disable endpoint monitoring
	static {
		// Sets a JVM-wide system property when the class loads, so it applies to every endpoint
		// created in the process afterwards.
		System.setProperty(MORNITORING_PROPERTY, "false");
	}

	public DefaultWSDeploymentManager(WSModule module) {
        this.module = module;
    }

	public synchronized Endpoint getEndpoint(String contextPath) {
	    // Made absolute so the key matches the paths built by getContextPath. Returns null when
	    // nothing is published at that path.
	    Path path = new Path(contextPath);
	    path.setAbsolute(true);
	    HttpContext context = contexts.get(path);
	    if (context != null) {
	        return endpoints.get(context);
	    }
	    else {
	        return null;
	    }
	}

	@Override
    public synchronized void start() {
	    // Listeners start before the initial publish, but because start holds the monitor,
	    // callbacks that arrive meanwhile wait until publishing ends.
	    createListener.start();
        deleteListener.start();
        updateListener.start();
        publishEndpoints();
    }

	/**
	 * Not synchronized: a listener holds its own lock while it waits for the manager's, so its
	 * shutdown must not wait under the manager's lock.
	 */
	@Override
    public void shutdown() {
	    createListener.shutdown();
	    deleteListener.shutdown();
	    updateListener.shutdown();
        unpublishEndpoints();
    }

	private void publishEndpoints() {
        logger.info("Publishing web service endpoints");
        RepositoryManager repoMgr = RepositoryManager.Provider.getInstance();
        RepositoryConnection repoConn = repoMgr.getReadOnlyConnection();
        // Every resource of this type and subtype is cast to CompositeWebService.
        List<CompositeWebService> services = repoConn.getResourcesByType((short) 8, (short) -4000);
        for (CompositeWebService service : services) {
            publishEndpoints(service);
        }
	}

    private void publishEndpoints(CompositeWebService service) {
        // skip if this revision of the service is already published
        Integer cid = lastPublishedCids.get(service.getId());
        // Example: with 7 stored, a service at cid 7 is skipped and one at cid 8 is published and
        // 8 is stored. unpublishEndpoint removes the entry, which is what lets a listener
        // republish an unchanged cid.
        if (cid!=null && cid.intValue() >= service.getCid()) {
            // already published
            return;
        }

        // impacted services are not published
        if (service.getImpactLevel()!=0) {
            logger.log("Web service " + service.getPath() + " will not be published because it is impacted.");
            return;
        }

        // publish endpoints corresponding to each port binding in the binding model
        WSBindingModel bindingModel = service.getBindingModel();
        if (bindingModel!=null) {
	        for (WSPortBinding binding : bindingModel.getPortBindings()) {
	            if (binding.isEnabled()) {
	                publishEndpoint(service, binding);
	            }
	        }
        }

        // The cid is recorded even when the binding model is null or no binding is enabled, so
        // that revision is not retried.
        lastPublishedCids.put(service.getId(), service.getCid());
    }

    @Override
    public void publishEndpoint(CompositeWebService service, WSPortBinding portBinding) {
        // Styles are tried in enum declaration order. A RuntimeException on one style is logged so
        // that the remaining styles are still published.
        for (WSBindingStyle bindingStyle : WSBindingStyle.values()) {
            if (portBinding.getBindingStyles().contains(bindingStyle)) {
                try {
                    publishEndpoint(service, portBinding, bindingStyle);
                }
                catch (RuntimeException e) {
                    logger.log("Error publishing endpoint for " + service.getPath() + " with binding style " + bindingStyle, e);
                }
            }
        }
    }

    @Override
    public void publishEndpoint(CompositeWebService service, WSPortBinding portBinding, WSBindingStyle bindingStyle) {
        if (logger.isDebug()) {
            logger.debug("Publishing endpoint for " + service.getPath() + " with binding style " + bindingStyle);
        }
        WSDispatcher dispatcher = WSFactory.newDispatcher(bindingStyle);
        dispatcher.setModule(module);
        dispatcher.setPortBinding(portBinding);
        dispatcher.setBindingStyle(bindingStyle);
        WSProvider provider = WSFactory.newProvider(bindingStyle);
        provider.setDispatcher(dispatcher);
        String bindingURI = WSFactory.newBindingURI(bindingStyle);
        Endpoint endpoint = Endpoint.create(bindingURI, provider);
        // The cast requires the JAX-WS runtime in use to create CompositeEndpointImpl instances;
        // any other endpoint class throws ClassCastException.
        CompositeEndpointImpl ecimpl = (CompositeEndpointImpl) endpoint;
        ecimpl.setModel(service.getBindingModel());
        WSEndpointConfigurator endpointConfigurator = WSFactory.newEndpointConfigurator(bindingStyle);
        endpointConfigurator.configureEndpoint(portBinding, endpoint);

        Path contextPath = getContextPath(portBinding, service, bindingStyle);
        WSMetadataProvider metadataProvider = WSFactory.newMetadataProvider(bindingStyle);
        // Styles without a metadata provider publish no metadata.
        if (metadataProvider != null) {
            List<Source> metadata = metadataProvider.getMetadata(service, portBinding, getBaseURI(contextPath));
            endpoint.setMetadata(metadata);
        }
        // The shared maps are handed to the context the endpoint is published on, and getEndpoint
        // and unpublishEndpoint later read from them.
        WSContext context = new WSContext(contexts, endpoints, portBinding, contextPath);
        endpoint.publish(context);
    }

    private String getBaseURI(Path contextPath) {
        String hostname = null;
        try {
            hostname = Inet4Address.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            hostname = "localhost";
            logger.log("Error looking up hostname", e);
        }
        try {
            return new URI("http", null, hostname, NewConfig.getInteger("/server/webservices/communications/http/port"), contextPath.toString(), null, null).toString();
        }
        catch (URISyntaxException e) {
            logger.log("Error constructing base URI", e);
            return null;
        }
    }

    private Path getContextPath(WSPortBinding portBinding, CompositeWebService service, WSBindingStyle bindingStyle) {
        // The style's own prefix comes first and the port binding's endpoint URL path is appended
        // to it. The service argument is not read.
        Path contextPath = new Path(WSFactory.getContextPath(bindingStyle));
        contextPath.append(new Path(portBinding.getEndpointUrlPath()));
        contextPath.setAbsolute(true);
        return contextPath;
    }

    private synchronized void unpublishEndpoints() {
        logger.info("Unpublishing web service endpoints");
        for (Map.Entry<HttpContext, Endpoint> entry : endpoints.entrySet()) {
            entry.getValue().stop();
            removeContext(entry.getKey());
        }
        // All three maps are cleared, including the cids, so a later start republishes every
        // service.
        contexts.clear();
        endpoints.clear();
        lastPublishedCids.clear();
    }

    /**
     * Covers every port binding, enabled or not, so endpoints published for an earlier state of
     * the binding are also removed.
     */
    private void unpublishEndpoints(CompositeWebService service) {
        WSBindingModel bindingModel = service.getBindingModel();
        if (bindingModel!=null) {
	        for (WSPortBinding binding : bindingModel.getPortBindings()) {
	            unpublishEndpoint(service, binding);
	        }
        }
    }

    @Override
    public void unpublishEndpoint(CompositeWebService service, WSPortBinding portBinding) {
        for (WSBindingStyle bindingStyle : WSBindingStyle.values()) {
            if (portBinding.getBindingStyles().contains(bindingStyle)) {
                unpublishEndpoint(service, portBinding, bindingStyle);
            }
        }
    }

    @Override
    public void unpublishEndpoint(CompositeWebService service, WSPortBinding portBinding, WSBindingStyle bindingStyle) {
        if (logger.isDebug()) {
            logger.debug("Unpublishing endpoint for " + service.getPath() + " with binding style " + bindingStyle);
        }
        Path contextPath = getContextPath(portBinding, service, bindingStyle);
        // The context is looked up by the same path publishEndpoint computed. Failures while
        // stopping or removing it are logged by the helpers rather than thrown.
        HttpContext context = contexts.remove(contextPath);
        if (context!=null) {
            Endpoint endpoint = endpoints.remove(context);
            if (endpoint!=null) {
                stopEndpoint(endpoint);
            }
            removeContext(context);
        }
        // remove the key from lastPublishedCids
        lastPublishedCids.remove(Integer.valueOf(service.getId()));
    }

    private void removeContext(HttpContext context) {
        try {
            context.getServer().removeContext(context);
        }
        catch (Exception e) {
            logger.log("Error removing context", e);
        }
    }

    private void stopEndpoint(Endpoint endpoint) {
        try {
            endpoint.stop();
        }
        catch (Exception e) {
            logger.log("Error stopping endpoint", e);
        }
    }

    /**
     * Maps the changed resource ids to the ids of services that need republishing. A changed
     * Policy under the security-user path contributes all its dependents. Any changed resource
     * whose data source is a CompositeWebService under the web-services path contributes that data
     * source. The LinkedHashSet drops duplicates in first-seen order: two changed ids sharing data
     * source 42 yield {42}, so that service is republished once.
     */
    private Set<Integer> getDistinctDataSourceIds(int[] ids, RepositoryConnection repoConn) {
        Set<Integer> distinctIds = new LinkedHashSet<Integer>();
        for (int id : ids) {
            Metadata metadata = repoConn.getResource(id);
            if (metadata.getPath().startsWith(NamespaceConstants.PATH_POLICY_SECURITY_USER) && metadata instanceof Policy) {
                Collection<Dependent> deps = repoConn.getDependents(id);
                for (Dependent dep : deps) {
                    distinctIds.add(dep.getId());
                }
            }
            Metadata dataSource = repoConn.getResource(metadata.getDatasourceId());
            if (dataSource != null && dataSource.getPath().startsWith(NamespaceConstants.PATH_WEBSERVICES) && dataSource instanceof CompositeWebService) {
                distinctIds.add(metadata.getDatasourceId());
            }
        }
        return distinctIds;
    }

    class CreateListener extends LifecycleRepositoryChangeListener {

        CreateListener() {
            super(1, CreateListener.class.getName(), listenerTypes);
        }

        @Override
        public void handleChangeEvent(short[] events, int[] ids, RepositoryConnection before, RepositoryConnection after,
                AttributeList configAttributes) {
            // Takes the manager's monitor, which is why shutdown must not hold it while stopping
            // listeners.
            synchronized (DefaultWSDeploymentManager.this) {
            for (int id : getDistinctDataSourceIds(ids, after)) {
                // Service ids are resolved against the post-change repository, and each service is
                // unpublished before being published again. An error on one service is logged and
                // the loop continues.
                CompositeWebService service = (CompositeWebService) after.getResource(id);
                try {
                    unpublishEndpoints(service);
                    publishEndpoints(service);
                }
                catch (Exception e) {
                    logger.log("Error publishing WS endpoints for service " + service.getPath(), e);
                }
            }
            }
        }
    }

    class DeleteListener extends LifecycleRepositoryChangeListener {

        DeleteListener() {
            super(4, CreateListener.class.getName(), listenerTypes);
        }

        @Override
        public void handleChangeEvent(short[] events, int[] ids, RepositoryConnection before, RepositoryConnection after,
                AttributeList configAttributes) {
            synchronized (DefaultWSDeploymentManager.this) {
            // Ids are resolved in the pre-change repository so deleted resources can still be
            // found and unpublished. Republishing happens only if the service still exists
            // afterwards.
            for (int id : getDistinctDataSourceIds(ids, before)) {
                CompositeWebService service = (CompositeWebService) before.getResource(id);
                try {
                    unpublishEndpoints(service);
                    service = (CompositeWebService) after.getResource(id);
                    if (service!=null) {
                        publishEndpoints(service);
                    }
                }
                catch (Exception e) {
                    logger.log("Error publishing WS endpoints for service " + service.getPath(), e);
                }
            }
            }
        }
    }

    class UpdateListener extends LifecycleRepositoryChangeListener {

        UpdateListener() {
            super(2, CreateListener.class.getName(), listenerTypes);
        }

        @Override
        public void handleChangeEvent(short[] events, int[] ids, RepositoryConnection before, RepositoryConnection after,
                AttributeList configAttributes) {
            synchronized (DefaultWSDeploymentManager.this) {
            // Like the delete listener, this unpublishes the state from before the change, then
            // republishes the state from after it when the service still exists.
            for (int id : getDistinctDataSourceIds(ids, before)) {
                CompositeWebService service = (CompositeWebService) before.getResource(id);
                try {
                    unpublishEndpoints(service);
                    service = (CompositeWebService) after.getResource(id);
                    if (service!=null) {
                        publishEndpoints(service);
                    }
                }
                catch (Exception e) {
                    logger.log("Error publishing WS endpoints for service " + service.getPath(), e);
                }
            }
            }
        }
    }

}
