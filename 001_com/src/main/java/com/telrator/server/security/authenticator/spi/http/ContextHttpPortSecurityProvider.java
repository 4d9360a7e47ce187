package com.telrator.server.security.authenticator.spi.http;

import com.telrator.common.services.GeneralServices;
import com.telrator.server.security.http.HttpPortSecurity;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * "Service Provider Interface" for access to the security policy w.r.t. to a particular WS context.
 * </pre>
 */
public class ContextHttpPortSecurityProvider implements GeneralServices.ServiceProvider<HttpPortSecurity> {

    /**
     * Lookups use the exact WS context string as key, and registering a context again replaces its
     * earlier provider.
     */
    private Map<String, GeneralServices.ServiceProvider<HttpPortSecurity>> providersByContext =
        new HashMap<String, GeneralServices.ServiceProvider<HttpPortSecurity>>();

    /**
     * Registers the provider used for calls in the given WS context.
     * Returns this instance so registrations can be chained.
     */
    public ContextHttpPortSecurityProvider registerProvider(String context,
                                                            GeneralServices.ServiceProvider<HttpPortSecurity> provider) {
        providersByContext.put(context, provider);
        return this;
    }

    @Override
    public HttpPortSecurity getInstance(Object... argv) throws Exception {
        // Returns null (no policy) unless called with exactly one WsCallContext and a provider is
        // registered for its context. The chosen provider gets the same call context.
        if (argv.length == 1 && argv[0] instanceof WsCallContext) {
            WsCallContext callCtx = (WsCallContext) argv[0];
            GeneralServices.ServiceProvider<HttpPortSecurity> provider = providersByContext.get(callCtx.getWsContext());
            if (provider != null) {
                return provider.getInstance(callCtx);
            }
        }

        return null;
    }
}
