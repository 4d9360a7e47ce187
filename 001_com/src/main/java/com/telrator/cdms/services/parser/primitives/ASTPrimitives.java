/*
 * Renders a parse tree as indented text by walking node fields through reflection. print writes
 * one line per ParsedObject, then recurses one level deeper into each non-static, non-primitive
 * field declared on the node's class and its superclasses, passing the field name as the label.
 * Collections and object arrays are flattened at the same depth with the same label. An identity
 * map of nodes already printed stops repeats and cycles.
 */
package com.telrator.cdms.services.parser.primitives;

import com.telrator.cdms.services.parser.ParsedObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Helpers on parse trees.
 */
public final class ASTPrimitives {

    private ASTPrimitives() {
    }

    /**
     * The tree as indented text, one node a line: its kind and its SQL text, then its parts.
     */
    public static String printAST(ParsedObject node) {
        StringBuilder sb = new StringBuilder();
        print(node, null, 0, sb, new IdentityHashMap<Object, Object>());
        return sb.toString();
    }

    private static void print(Object o, String label, int depth, StringBuilder sb, Map<Object, Object> seen) {
        if (o instanceof ParsedObject) {
            for (int j = 0; j < depth; j++) {
                sb.append("  ");
            }
            if (label != null) {
                sb.append(label).append(": ");
            }
            sb.append(o.getClass().getSimpleName()).append(" [").append(o).append(']').append('\n');
            // A node met again still gets its line, but its fields are not walked a second time,
            // which keeps shared subtrees and cycles from recursing forever; the map compares by
            // identity, not equals.
            if (seen.put(o, o) != null) {
                return;
            }
            for (Class<?> k = o.getClass(); k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    // Primitive fields are skipped here, and non-node values such as strings reach
                    // print but match none of its branches, so they print nothing.
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        print(f.get(o), f.getName(), depth + 1, sb, seen);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        } else if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) {
                print(e, label, depth, sb, seen);
            }
        } else if (o != null && o.getClass().isArray() && !o.getClass().getComponentType().isPrimitive()) {
            for (int j = 0; j < Array.getLength(o); j++) {
                print(Array.get(o, j), label, depth, sb, seen);
            }
        }
    }
}
