/*
 * Creates a fresh ODProducer from the given properties on each call; unlike ODProducerProvider,
 * nothing is cached here.
 */
package com.telrator.server.odata;

import java.util.Properties;

import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.ODataProducerFactory;

public class ODProducerFactory implements ODataProducerFactory {

    public static final String PRODUCER_CONTAINER_PATH = "producer.container.path";

    @Override
    public ODataProducer create(Properties properties) {
        return new ODProducer(properties);
    }

}
