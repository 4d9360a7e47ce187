package com.telrator.common.security;

public interface SecurityConstants {
}
