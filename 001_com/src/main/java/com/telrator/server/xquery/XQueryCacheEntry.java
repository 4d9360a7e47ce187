/*
 * Pairs a compiled XQuery expression with the cid it was compiled under, so the cache can reject
 * an entry whose cid no longer matches the procedure's.
 */
package com.telrator.server.xquery;

import net.sf.saxon.query.XQueryExpression;

public class XQueryCacheEntry 
{
    private int cid;
    private XQueryExpression expression;
    
    public XQueryCacheEntry(int cid, XQueryExpression expression)
    {
        this.cid = cid;
        this.expression = expression;
    }
    
    public XQueryExpression getExpression()
    {
        return expression;
    }
    
    public int getCid()
    {
        return cid;
    }
    
}
