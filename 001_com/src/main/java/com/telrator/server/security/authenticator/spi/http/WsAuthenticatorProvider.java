package com.telrator.server.security.authenticator.spi.http;

import com.telrator.common.services.GeneralServices;
import com.telrator.server.security.authenticator.AuthenticatorContext;
import com.telrator.server.security.authenticator.WsAuthenticator;
import com.telrator.server.security.http.HttpPortSecurity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mortbay.jetty.HttpConnection;

/**
 * <pre>
 * "Service Provider Interface" for wsAuthenticator.
 * </pre>
 */
public class WsAuthenticatorProvider implements GeneralServices.ServiceProvider<WsAuthenticator> {
    /**
     * Holds one authenticator per Jetty connection, so later requests on the same connection reuse
     * it while they call the same endpoint it was built for. Different
     * connections reach this map from different threads.
     */
    private Map<HttpConnection, WsAuthenticator> authenticatorsByConnection =
        new ConcurrentHashMap<HttpConnection, WsAuthenticator>();

    /** Endpoint (context, path, query) each cached authenticator was built for, keyed by its connection. */
    private Map<HttpConnection, List<String>> endpointByConnection =
        new ConcurrentHashMap<HttpConnection, List<String>>();

    public WsAuthenticator getInstance(Object... argv) throws Exception {
        // Built on every call, though it is only used when no authenticator is cached for the
        // connection and endpoint.
        final WsCallContext callCtx = new WsCallContext(argv);
        final HttpConnection currentConnection = HttpConnection.getCurrentConnection();
        final List<String> endpoint = Arrays.asList(callCtx.getWsContext(), callCtx.getWsPath(), callCtx.getWsQuery());

        WsAuthenticator auth = authenticatorsByConnection.get(currentConnection);
        if (auth != null && endpoint.equals(endpointByConnection.get(currentConnection))) {
            return auth;
        }

        auth = new WsAuthenticator(new AuthenticatorContext(),
                                   (HttpPortSecurity) GeneralServices.getService(HttpPortSecurity.class, callCtx),
                                   // clean up callback
                                   new Runnable() {
                                       public void run() {
                                           authenticatorsByConnection.remove(currentConnection);
                                           endpointByConnection.remove(currentConnection);
                                       }
                                   });
        authenticatorsByConnection.put(currentConnection, auth);
        endpointByConnection.put(currentConnection, endpoint);

        return auth;
    }
}
