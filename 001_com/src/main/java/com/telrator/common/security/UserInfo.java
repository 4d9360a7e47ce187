package com.telrator.common.security;

public class UserInfo {
}
