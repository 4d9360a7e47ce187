/*
 * Drives an NTLM handshake for Commons HttpClient as a state machine. processChallenge reads each
 * WWW-Authenticate value and moves the state, and authenticate answers with a type 1 or type 3
 * message built by NTLM2. The two calls must alternate: authenticate before any challenge throws.
 */
package com.telrator.server.security.http;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthChallengeParser;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;

/**
 * The NTLM authentication scheme of outgoing HTTP calls, run through NTLM2: a first challenge
 * without data gets the type 1 message, the server's type 2 challenge the type 3 message.
 */
public class NTLM2Scheme implements AuthScheme
{
	private static final int UNINITIATED = 0;
	private static final int INITIATED = 1;
	private static final int TYPE1_MSG_GENERATED = 2;
	private static final int CHALLENGE_RECEIVED = 3;
	private static final int TYPE3_MSG_GENERATED = 4;
	/**
	 * Integer.MAX_VALUE keeps FAILED apart from the step values 0 to 4.
	 */
	private static final int FAILED = Integer.MAX_VALUE;

	private final NTLM2 ntlm = new NTLM2();
	private String ntlmChallenge = null;
	/**
	 * Shared by processChallenge and authenticate; every state change happens in one of them.
	 */
	private int state = UNINITIATED;

	public void processChallenge(String challenge) throws MalformedChallengeException
	{
		String scheme = AuthChallengeParser.extractScheme(challenge);
		if (!scheme.equalsIgnoreCase(getSchemeName())) {
			throw new MalformedChallengeException("Invalid NTLM challenge: " + challenge);
		}
		// The token follows the first space; a bare "NTLM" has none.
		int i = challenge.indexOf(' ');
		if (i != -1) {
			ntlmChallenge = challenge.substring(i).trim();
			state = CHALLENGE_RECEIVED;
		} else {
			ntlmChallenge = "";
			// A bare challenge after the handshake has begun means the server refused it, so the
			// state becomes FAILED, which isComplete reports and which makes the next authenticate
			// start over with a type 1 message.
			state = (state == UNINITIATED) ? INITIATED : FAILED;
		}
	}

	public String getSchemeName()
	{
		return "ntlm";
	}

	public String getParameter(String name)
	{
		return null;
	}

	public String getRealm()
	{
		return null;
	}

	/**
	 * The last challenge token: null before any challenge, "" after a bare one.
	 */
	public String getID()
	{
		return ntlmChallenge;
	}

	public boolean isConnectionBased()
	{
		// The handshake belongs to one connection, so the client must keep it open between steps.
		return true;
	}

	public boolean isComplete()
	{
		return state == TYPE3_MSG_GENERATED || state == FAILED;
	}

	public String authenticate(Credentials credentials, String method, String uri) throws AuthenticationException
	{
		// The method and URI are not used by NTLM.
		return authenticate(credentials, (HttpMethod) null);
	}

	public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException
	{
		if (state == UNINITIATED) {
			throw new IllegalStateException("NTLM authentication process has not been initiated");
		}
		if (!(credentials instanceof NTCredentials)) {
			throw new InvalidCredentialsException("Credentials cannot be used for NTLM authentication: "
				+ credentials.getClass().getName());
		}
		NTCredentials nt = (NTCredentials) credentials;
		String response;
		// INITIATED and FAILED both send type 1; CHALLENGE_RECEIVED (and any other state) sends
		// type 3 with the stored token.
		if (state == INITIATED || state == FAILED) {
			response = ntlm.getType1Message(nt.getUserName(), nt.getPassword(), nt.getHost(), nt.getDomain());
			state = TYPE1_MSG_GENERATED;
		} else {
			response = ntlm.getType3Message(nt.getUserName(), nt.getPassword(), nt.getHost(), nt.getDomain(), ntlmChallenge);
			state = TYPE3_MSG_GENERATED;
		}
		return "NTLM " + response;
	}
}
