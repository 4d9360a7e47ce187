package com.telrator.server.soa.runtime.implementation.cis.dispatch;

/**
 * Two values held together, under the names first and second; pairs with equal values are equal,
 * so a pair can be a map key.
 */
public class Pair<F, S> extends com.telrator.common.Pair<F, S>
{
    public Pair(F first, S second)
    {
        super(first, second);
    }

    public F getFirst()
    {
        return getLeft();
    }

    public S getSecond()
    {
        return getRight();
    }
}
