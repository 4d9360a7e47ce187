package com.telrator.server.soa.runtime.binding.http;

/**
 * Creates HTTP binding models. The model factory extension point finds Default through
 * META-INF/services.
 */
public interface HTTPBindingFactory {

    HTTPBinding createHTTPBinding();

    class Default implements HTTPBindingFactory {
        public HTTPBinding createHTTPBinding() {
            return new HTTPBinding.Impl();
        }
    }
}
