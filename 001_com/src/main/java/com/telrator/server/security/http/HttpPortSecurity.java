package com.telrator.server.security.http;

import com.telrator.server.security.authenticator.token.TokenScheme;

import java.util.List;

/** a security interface for http ports. */
public interface HttpPortSecurity
{

	/** should this http port be over TLS? */
	public abstract boolean requiresTLS();

	/** does this http port allow TLS? */
	public abstract boolean allowsTLS();

	/** should this http port require a client certificate? */
	public abstract boolean requiresMutualTLS();

	/** requires authentication over an authentication token */
	public abstract boolean requiresTokenAuth();

	/** is the given token scheme allowed on this http port? */
	public abstract boolean allowsTokenScheme(String authHeader);

	/** list of all the supported configured token schemes */
	public abstract List<TokenScheme> getTokenSchemes();

	/** removes a token scheme */
	public abstract void removeTokenScheme(String scheme);

	/** allows SOAP element authentication for HTTP requests */
	public abstract boolean allowsSoapAuth();
	
	/**
	 * Whether SOAP element authentication is mandatory on this port, not just allowed as reported
	 * by allowsSoapAuth.
	 */
	public abstract boolean requiresSoapAuth();
	
	/**
	 * Whether errors on this port should be reported as SOAP faults.
	 */
	public abstract boolean errorsAreSoapFaults();

	/** anonymous access allowed */
	public abstract boolean allowAnonymous();

	/** is the ws policy supported? */
	public abstract boolean allowWSPolicy();

}
