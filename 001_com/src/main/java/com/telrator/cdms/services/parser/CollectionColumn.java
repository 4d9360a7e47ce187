package com.telrator.cdms.services.parser;

import java.util.List;

/**
 * A reference into a collection variable: name followed by element steps, each a field name
 * (String) or an index expression (Selectable).
 */
public class CollectionColumn extends Column {

    private final List parts;

    public CollectionColumn(String name, List parts) {
        super(name);
        this.parts = parts;
    }

    public CollectionColumn(String[] slashedName, String name, List parts) {
        super(slashedName, name);
        this.parts = parts;
    }

    public List getParts() {
        return parts;
    }

    /**
     * True when every step is a field name.
     */
    public boolean partsIsString() {
        for (Object o : parts) {
            if (!(o instanceof String)) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        for (Object o : parts) {
            sb.append(o instanceof String ? "." + o : "[" + o + "]");
        }
        return sb.toString();
    }
}
