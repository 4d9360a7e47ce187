package com.telrator.common.security.annotation;

public @interface SecureApi {
}
