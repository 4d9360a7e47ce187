/*
 * Reports errors with a status code and message, optionally adding a cause, a flag to close the
 * session and a model type QName; each overload may throw IOException, and setDispatchInfo passes
 * in a DispatchInfo.
 */
package com.telrator.server.soa.runtime.core;

import com.telrator.server.soa.runtime.implementation.cis.dispatch.DispatchInfo;

import java.io.IOException;

import javax.xml.namespace.QName;

public interface ISessionErrorHandler {
    public void setDispatchInfo(DispatchInfo dispatchInfo);
    public void sendError(int sc, String msg) throws IOException;
    public void sendError(int sc, String msg, boolean closeSession) throws IOException;
    public void sendError(int sc, String msg, Throwable t, boolean closeSession) throws IOException;
    public void sendError(int sc, String msg, Throwable t, boolean closeSession, QName modelType) throws IOException;
}
