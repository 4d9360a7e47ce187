package com.telrator.common.security.authentication.ntlm;

public class SSPIException extends Exception {
}
