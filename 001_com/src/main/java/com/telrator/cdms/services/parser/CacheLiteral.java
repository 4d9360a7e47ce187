package com.telrator.cdms.services.parser;

import com.telrator.data.Value;

/**
 * The key of a cached view, compared against the cache key column; its value is set when the
 * cache is read.
 */
public class CacheLiteral extends Literal {

    public CacheLiteral(Value value) {
        super(value);
    }
}
