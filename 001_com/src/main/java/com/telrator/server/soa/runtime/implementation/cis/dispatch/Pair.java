package com.telrator.server.soa.runtime.implementation.cis.dispatch;

/**
 * Two values held together; pairs with equal values are equal, so a pair can be a map key.
 */
public class Pair<F, S>
{
    private final F first;
    private final S second;

    public Pair(F first, S second)
    {
        this.first = first;
        this.second = second;
    }

    public F getFirst()
    {
        return first;
    }

    public S getSecond()
    {
        return second;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return (first == null ? p.first == null : first.equals(p.first))
            && (second == null ? p.second == null : second.equals(p.second));
    }

    public int hashCode()
    {
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    public String toString()
    {
        return "(" + first + ", " + second + ")";
    }
}
