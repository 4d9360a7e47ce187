package com.telrator.cdms.services.parser;

/**
 * A reference into a collection variable: name followed by element steps, each a field name
 * (String) or an index expression (Selectable).
 */
public class CollectionColumn extends Column {

    private final Object[] parts;

    public CollectionColumn(String name, Object[] parts) {
        super(name);
        this.parts = parts;
    }

    public CollectionColumn(String[] slashedName, String name, Object[] parts) {
        super(slashedName, name);
        this.parts = parts;
    }

    public Object[] getParts() {
        return parts;
    }

    /**
     * The number of leading parts that are names (the variable's label, name and field), at most
     * three; the parts after them are element steps.
     */
    public int partsIsString() {
        int n = 0;
        while (n < parts.length && n < 3 && parts[n] instanceof String) {
            n++;
        }
        return n;
    }

    public String toString() {
        return toString(parts.length);
    }

    /**
     * The text of the reference up to (not including) part n.
     */
    public String toString(int n) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < n; j++) {
            Object o = parts[j];
            sb.append(o instanceof String ? (sb.length() > 0 ? "." : "") + o : "[" + o + "]");
        }
        return sb.toString();
    }
}
