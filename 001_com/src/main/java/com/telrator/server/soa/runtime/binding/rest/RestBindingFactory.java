package com.telrator.server.soa.runtime.binding.rest;

/**
 * Creates REST binding models. The model factory extension point finds Default through
 * META-INF/services.
 */
public interface RestBindingFactory {

    RestBinding createRestBinding();

    class Default implements RestBindingFactory {
        public RestBinding createRestBinding() {
            return new RestBinding();
        }
    }
}
