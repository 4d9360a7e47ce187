/*
 * Walks a procedure's whole object graph by reflection and sorts what it names by path into
 * ordered sets. walk visits each object once, tracking identity in seen: tables and stored
 * procedures with slashed names go into v's table list, functions with slashed names into
 * procedures, other functions with valid identifier names into v's function names, columns with
 * slashed names into defs, and PATH statement entries into paths. visit then sorts v's table list
 * into procedures, links and tables. seen and the sets persist across calls, so one instance
 * accumulates results and skips objects already walked.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.CollectTableRefCommonQueryExpressionVisitor;
import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.Function;
import com.telrator.cdms.services.parser.ParsedObject;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.cdms.services.parser.StoredProcedure;
import com.telrator.cdms.services.parser.Table;
import com.telrator.cdms.services.parser.TableRef;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects, from a procedure as parsed (not resolved), the resources it names by path: tables
 * (and links, under the databases path), procedures, definition sets of the constants it uses,
 * and the containers of its PATH statements; the queries' function names are in v.
 */
public class CollectTableRefSqlScriptVisitor {

    /**
     * visit classifies every entry of this table list, including entries left from earlier calls,
     * so repeated visits re-add earlier paths, which the sets then ignore as duplicates.
     */
    public final CollectTableRefCommonQueryExpressionVisitor v = new CollectTableRefCommonQueryExpressionVisitor();

    private final Set<Path> tables = new LinkedHashSet<Path>();
    private final Set<Path> links = new LinkedHashSet<Path>();
    private final Set<Path> procedures = new LinkedHashSet<Path>();
    private final Set<Path> defs = new LinkedHashSet<Path>();
    private final Set<Path> paths = new LinkedHashSet<Path>();
    /**
     * An identity map, so two equal but distinct nodes are both walked, while one node reached
     * twice through shared references or cycles is walked once.
     */
    private final Map<Object, Object> seen = new IdentityHashMap<Object, Object>();

    public void visit(SqlScriptProcedure procedure) {
        walk(procedure);
        for (TableRef t : v.getTables()) {
            // Builds a path rooted at Path.ROOT from the ref's slashed-name parts.
            Path p = new Path(Path.ROOT, t.getSlashedName());
            if (t instanceof StoredProcedure) {
                procedures.add(p);
            } else if (p.startsWith(NamespaceConstants.PATH_DATABASES) && !p.equals(NamespaceConstants.PATH_SYSTEM_DATASERVICE)) {
                links.add(p);
            } else {
                tables.add(p);
            }
        }
    }

    private void walk(Object o) {
        // A null field ends this branch; put returning a previous value means the object was
        // already walked.
        if (o == null || seen.put(o, o) != null) {
            return;
        }
        // At most one branch of this chain applies per object, but the object's own fields are
        // still walked afterwards, so a named table's children are searched too.
        if (o instanceof Table && ((Table) o).hasSlashedName()) {
            v.getTables().add((Table) o);
        } else if (o instanceof StoredProcedure && ((StoredProcedure) o).hasSlashedName()) {
            v.getTables().add((StoredProcedure) o);
        } else if (o instanceof Function) {
            Function f = (Function) o;
            if (f.hasSlashedName()) {
                procedures.add(new Path(Path.ROOT, f.getSlashedName()));
            } else if (f.getFunctionName() != null && ParserUtil.isValidIdentifier(f.getFunctionName())) {
                v.getFunctionNames().add(f.getFunctionName());
            }
        } else if (o instanceof Column && ((Column) o).hasSlashedName()) {
            defs.add(new Path(Path.ROOT, ((Column) o).getSlashedName()));
        } else if (o instanceof PathStatement) {
            // Each PATH entry is cast to a String array of name parts; any other element type
            // throws ClassCastException.
            for (Iterator it = ((PathStatement) o).getPaths().iterator(); it.hasNext();) {
                paths.add(new Path(Path.ROOT, (String[]) it.next()));
            }
        }
        if (o instanceof ParsedObject) {
            for (Class<?> k = o.getClass(); k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        walk(f.get(o));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        } else if (o instanceof Collection) {
            // Iterates over a copy of the collection, so changes to the original while its
            // elements are walked do not disturb this loop.
            for (Object e : new ArrayList<Object>((Collection<?>) o)) {
                walk(e);
            }
        } else if (o.getClass().isArray() && !o.getClass().getComponentType().isPrimitive()) {
            for (int j = 0; j < Array.getLength(o); j++) {
                walk(Array.get(o, j));
            }
        }
    }

    public Set<Path> getTables() {
        return tables;
    }

    public Set<Path> getLinks() {
        return links;
    }

    public Set<Path> getProcedures() {
        return procedures;
    }

    public Set<Path> getDefs() {
        return defs;
    }

    public Set<Path> getPaths() {
        return paths;
    }
}
