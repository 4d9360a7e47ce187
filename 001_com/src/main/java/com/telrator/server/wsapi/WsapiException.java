/*
 * Runtime exception for the wsapi module. Each constructor passes the module name, a message id,
 * an optional cause and up to four message arguments to the composite base class. getBundleFactory
 * points message lookup at this module's resource bundle.
 */
package com.telrator.server.wsapi;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.ResourceBundleFactory;

public class WsapiException extends CompositeRuntimeException {

    /**
     * messageId is meant to be one of the ERROR_ ids in WsapiResources. For example,
     * ERROR_WRONG_NUM_PIPELINE_ARGS has placeholders {0} to {2}, matching the three-argument form.
     */
    public WsapiException(int messageId) {
        super(WsapiResources.MODULE, messageId);
    }

    public WsapiException(int messageId, Object arg1) {
        super(WsapiResources.MODULE, messageId, arg1);
    }

    public WsapiException(int messageId, Object arg1, Object arg2) {
        super(WsapiResources.MODULE, messageId, arg1, arg2);
    }

    public WsapiException(int messageId, Object arg1, Object arg2, Object arg3) {
        super(WsapiResources.MODULE, messageId, arg1, arg2, arg3);
    }

    public WsapiException(int messageId, Object arg1, Object arg2, Object arg3, Object arg4) {
        super(WsapiResources.MODULE, messageId, arg1, arg2, arg3, arg4);
    }

    public WsapiException(Throwable throwable, int messageId) {
        super(WsapiResources.MODULE, throwable, messageId);
    }

    public WsapiException(Throwable throwable, int messageId, Object arg1) {
        super(WsapiResources.MODULE, throwable, messageId, arg1);
    }

    public WsapiException(Throwable throwable, int messageId, Object arg1, Object arg2) {
        super(WsapiResources.MODULE, throwable, messageId, arg1, arg2);
    }

    public WsapiException(Throwable throwable, int messageId, Object arg1, Object arg2, Object arg3) {
        super(WsapiResources.MODULE, throwable, messageId, arg1, arg2, arg3);
    }

    public WsapiException(Throwable throwable, int messageId, Object arg1, Object arg2, Object arg3, Object arg4) {
        super(WsapiResources.MODULE, throwable, messageId, arg1, arg2, arg3, arg4);
    }

    /**
     * Cause only; no message id is supplied.
     */
    public WsapiException(Throwable throwable) {
        super(WsapiResources.MODULE, throwable);
    }

    @Override
    public ResourceBundleFactory getBundleFactory() {
        // Returns one shared static object, so every instance resolves its text against the same
        // bundle.
        return WsapiResources.getBundleParams();
    }

}
