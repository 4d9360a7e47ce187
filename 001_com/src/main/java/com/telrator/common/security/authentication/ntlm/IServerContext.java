package com.telrator.common.security.authentication.ntlm;

public interface IServerContext {
}
