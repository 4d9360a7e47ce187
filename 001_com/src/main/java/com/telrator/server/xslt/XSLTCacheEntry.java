/*
 * Pairs a compiled transform with the cid it was compiled for, so the cache can tell a stale entry
 * from a current one.
 */
package com.telrator.server.xslt;

public class XSLTCacheEntry {

    private int cid;

    private XSLTTransformInfo xsltInfo;

    public XSLTCacheEntry(int cid, XSLTTransformInfo xsltInfo) {
        this.cid = cid;
        this.xsltInfo = xsltInfo;
    }

    public XSLTTransformInfo getXSLTInfo() {
        return xsltInfo;
    }

    public int getCid() {
        return cid;
    }
}
