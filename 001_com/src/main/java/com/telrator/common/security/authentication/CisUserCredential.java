package com.telrator.common.security.authentication;

public class CisUserCredential {
}
