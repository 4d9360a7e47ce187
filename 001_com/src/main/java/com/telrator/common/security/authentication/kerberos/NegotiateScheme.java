package com.telrator.common.security.authentication.kerberos;

public class NegotiateScheme {
}
