package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * Subclasses keep running state across compute calls, one row per call. Their clone overrides
 * reset that state in the copy.
 */
public abstract class AggregateFunction extends AbstractFunction implements Cloneable
{
    protected QueryExecutionContext queryContext;

    public AggregateFunction(int identifier)
    {
        super(identifier);
    }

    /**
     * Returns a copy of this aggregate function; subclasses reset their
     * accumulated state in the copy.
     * 
     * @return the copy
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone makes a shallow copy, so reference fields stay shared until a subclass
        // replaces them.
        return super.clone();
    }

    /**
     * Sets the QE context for an aggregate function.
     * 
     * @param queryContext
     */
    public void setQueryContext(QueryExecutionContext queryContext)
    {
        this.queryContext = queryContext;
    }

}
