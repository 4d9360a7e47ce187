/*
 * Base of the parse tree nodes: it records the line and column a node was parsed at, lets a
 * visitor walk the node, and deep-copies a node by reflection. deepCopy starts copy with one
 * identity map that every recursive call shares, so shared subtrees and cycles keep their shape in
 * the copy.
 */
package com.telrator.cdms.services.parser;

/**
 * Base of every node of the parse tree: keeps the place in the statement text where it was parsed.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class ParsedObject implements Cloneable {

    /**
     * -1 means no position was recorded.
     */
    private int parsedLineNumber = -1;
    private int parsedColumnNumber = -1;

    public int getParsedLineNumber() {
        return parsedLineNumber;
    }

    public int getParsedColumnNumber() {
        return parsedColumnNumber;
    }

    public void setParsedLineNumber(int line) {
        this.parsedLineNumber = line;
    }

    public void setParsedColumnNumber(int column) {
        this.parsedColumnNumber = column;
    }

    public void setParsedPosition(int line, int column) {
        this.parsedLineNumber = line;
        this.parsedColumnNumber = column;
    }

    /**
     * A null source leaves the position as it is.
     */
    public void setParsedPosition(ParsedObject po) {
        if (po != null) {
            setParsedPosition(po.getParsedLineNumber(), po.getParsedColumnNumber());
        }
    }

    /**
     * Hands this node to the tree walker; nodes of the tree override it.
     */
    public void accept(AbstractASTVisitor visitor) {
    }

    /**
     * Shallow field copy through Object.clone; the class implements Cloneable, so the exception is
     * not expected.
     */
    protected Object cloneObject() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies this node and every node, list and array reachable from it; other values (types,
     * values, metadata) are shared. A node reached twice is copied once.
     */
    public ParsedObject deepCopy() {
        return (ParsedObject) copy(this, new IdentityHashMap<Object, Object>());
    }

    private static Object copy(Object o, Map<Object, Object> done) {
        if (o == null) {
            return null;
        }
        // An original seen before returns its existing copy, which keeps shared nodes shared and
        // stops cycles.
        Object c = done.get(o);
        if (c != null) {
            return c;
        }
        if (o instanceof ParsedObject) {
            c = ((ParsedObject) o).cloneObject();
            // The copy is registered before its fields are walked, so a field that points back to
            // this node gets the copy instead of recursing forever.
            done.put(o, c);
            // Walks every class up to Object, so private fields of superclasses are replaced too.
            for (Class<?> k = o.getClass(); k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    // Primitive fields were already copied by cloneObject, and static fields
                    // belong to no instance.
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        f.set(c, copy(f.get(o), done));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return c;
        }
        // Any List becomes an ArrayList holding copies of its elements.
        if (o instanceof List) {
            List<Object> l = new ArrayList<Object>();
            done.put(o, l);
            for (Object e : (Collection<?>) o) {
                l.add(copy(e, done));
            }
            return l;
        }
        // Arrays of primitives fall through and are shared with the original, as are all other
        // objects.
        if (o.getClass().isArray() && !o.getClass().getComponentType().isPrimitive()) {
            int n = Array.getLength(o);
            Object a = Array.newInstance(o.getClass().getComponentType(), n);
            done.put(o, a);
            for (int j = 0; j < n; j++) {
                Array.set(a, j, copy(Array.get(o, j), done));
            }
            return a;
        }
        return o;
    }
}
