package com.telrator.common.net;

// SKELETON
public class AuthSSLX509TrustManager {
}
