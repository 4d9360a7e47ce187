package com.telrator.server.repository.internal;

/**
 * This {@link IdPair} is a pair whose elements in any order are treated as
 * equal.
 *
 */
public class UnorderedIdPair extends IdPair {

    public UnorderedIdPair(int id1, int id2) {
        super(id1, id2);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UnorderedIdPair)) {
            return false;
        }
        UnorderedIdPair t = (UnorderedIdPair) o;
        // The pair (3, 7) equals (7, 3). Hash codes must not depend on the order of the ids.
        return (id1 == t.id1 && id2 == t.id2) || (id1 == t.id2 && id2 == t.id1);
    }

}
