package com.telrator.common.security;

public class UserRight {
}
