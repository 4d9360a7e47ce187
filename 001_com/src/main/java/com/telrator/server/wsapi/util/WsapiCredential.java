/*
 * Plain mutable holder for credential parts: the user, domain, password, session token and license
 * token that HttpBasicAuthTokenParser fills, plus a wss set of user, domain, password, digest
 * flag, nonce and created value. The fields are package-private, so code in this package can also
 * reach them without the accessors.
 */
package com.telrator.server.wsapi.util;

public class WsapiCredential {
	String user;
	String domain;
	String password;
	String sessionToken;
	String licenseToken;
	String wssUser;
	String wssDomain;
	String wssPassword;
	boolean wssIsDigest;
	String wssNonce;
	String wssCreated;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getLicenseToken() {
		return licenseToken;
	}

	public void setLicenseToken(String licenseToken) {
		this.licenseToken = licenseToken;
	}

	public String getWssPassword() {
		return wssPassword;
	}

	public void setWssPassword(String wssPassword) {
		this.wssPassword = wssPassword;
	}

	public String getWssUser() {
		return wssUser;
	}

	public void setWssUser(String wssUser) {
		this.wssUser = wssUser;
	}

	public String getWssDomain() {
		return wssDomain;
	}

	public void setWssDomain(String wssDomain) {
		this.wssDomain = wssDomain;
	}

	public boolean isWssDigest() {
		return wssIsDigest;
	}

	public void setWssIsDigest(boolean wssIsDigest) {
		this.wssIsDigest = wssIsDigest;
	}

	public String getWssNonce() {
		return wssNonce;
	}

	public String getWssCreated() {
		return wssCreated;
	}

	public void setWssNonce(String wssNonce) {
		this.wssNonce = wssNonce;
	}

	public void setWssCreated(String wssCreated) {
		this.wssCreated = wssCreated;
	}

	/**
	 * Omits every password field, the digest flag, the nonce and the created value, and prints the
	 * session token under the label sessionId; an unset field appears as 'null' in quotes.
	 */
	public String toString() {
		return "WsapiCredential{"+
				"user='" + user + "'" +
				", wssUser='" + wssUser + "'" +
				", domain='" + domain + "'" +
				", wssDomain='" + wssDomain + "'" +
				", sessionId='" + sessionToken + "'" +
				", licenseToken='" + licenseToken + "'" +
				"}";
	}
}
