package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A row value constructor: ROW(a, b, ...) or (a, b, ...).
 */
public class RowSelectable extends Selectable {

    protected List<Selectable> values = new ArrayList<Selectable>();

    public void addValue(Selectable s) {
        values.add(s);
    }

    public int getValueCount() {
        return values.size();
    }

    public Selectable getValue(int j) {
        return values.get(j);
    }

    public void setValue(int j, Selectable s) {
        values.set(j, s);
    }

    public Selectable cloneSelectable() {
        RowSelectable r = (RowSelectable) super.cloneSelectable();
        r.values = new ArrayList<Selectable>();
        for (Selectable s : values) {
            r.values.add(s.cloneSelectable());
        }
        return r;
    }

    public void accept(SelectableVisitor visitor) {
        visitor.visitRowSelectable(this);
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && values.equals(((RowSelectable) o).values);
    }

    public int hashCode() {
        return values.hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int j = 0; j < values.size(); j++) {
            sb.append(j > 0 ? ", " : "").append(values.get(j));
        }
        return sb.append(')').toString();
    }
}
