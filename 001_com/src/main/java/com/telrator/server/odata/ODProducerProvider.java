/*
 * Supplies the ODataProducer to Jersey resources, both by injecting @Context values of that type
 * and through the ContextResolver lookup. Both routes call getInstance, which reads the container
 * path from the resource configuration and reuses one producer per path from a static map shared
 * by all provider instances, building one on first use. removeProducer and removeAllProducers drop
 * cached entries, so the next request builds fresh metadata.
 */
package com.telrator.server.odata;

import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.Type;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.Context;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.odata4j.producer.ODataProducer;

@Provider
public class ODProducerProvider implements InjectableProvider<Context, Type>, ContextResolver<ODataProducer> {

    public static final String PRODUCER_CONTAINER_PATH = "producer.container.path";

    @Context
    private ResourceConfig resourceConfig;

    // producers cached by container path
    private static ConcurrentHashMap<String, ODProducer> producerMap = new ConcurrentHashMap<String, ODProducer>();

    public static void removeProducer(final String resourceContainerPath) {
        producerMap.remove(resourceContainerPath);
    }

    public static void removeAllProducers() {
        producerMap.clear();
    }

    @Override
    public Injectable getInjectable(ComponentContext componentContext, Context context, Type type) {
        // For any other requested type no injectable is offered.
        if (type == ODataProducer.class) {
            return new Injectable<ODataProducer>() {
                public ODataProducer getValue() {
                    return getInstance();
                }
            };
        }
        else {
            return null;
        }
    }

    /**
     * The odata4j resources ask for their producer through a ContextResolver.
     */
    @Override
    public ODataProducer getContext(Class<?> type) {
        return getInstance();
    }

    public ComponentScope getScope() {
        return ComponentScope.PerRequest;
    }

    protected ODataProducer getInstance() {
        String producerContainerPath = (String) resourceConfig.getProperty(PRODUCER_CONTAINER_PATH);
        ODProducer producer = producerMap.get(producerContainerPath);
        if (producer == null) {
            Properties p = new Properties();
            // All configuration properties are copied, so ODProducer reads the container path
            // under the same key that serves as the map key here.
            p.putAll(resourceConfig.getProperties());
            producer = new ODProducer(p);
            producerMap.put(producerContainerPath, producer);
        }
        return producer;
    }

}
