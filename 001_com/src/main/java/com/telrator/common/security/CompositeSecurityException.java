package com.telrator.common.security;

public class CompositeSecurityException extends Exception {
}
