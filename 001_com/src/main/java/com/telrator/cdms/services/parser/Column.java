/*
 * Holds a column reference in two stages. The parser fills the name and whichever qualifiers were
 * written: either dotted datasource, catalog, schema and table parts, or a slashed path.
 * Resolution later sets the table reference, resolved name, metadata ids, nullability and flags.
 * Equality follows the same split. Once either side is bound, both sides must share one table
 * reference object. Before binding, every written qualifier must match with case ignored. toString
 * writes the reference back as SQL through ParserUtil.convert.
 */
package com.telrator.cdms.services.parser;

import java.util.Arrays;

/**
 * A column reference, qualified as written by datasource, catalog, schema and table, or by a
 * slashed resource path; resolution binds it to a table reference and repository metadata.
 */
public class Column extends Selectable {

    private String name;
    private String datasource;
    private String catalog;
    private String schema;
    private String table;
    private String[] slashedName;
    private TableRef tableRef;
    /**
     * While null, getResolvedName falls back to the name as written.
     */
    private String resolvedName;
    /**
     * -1 means unset for this and the other ids. equals only trusts metadataId when it is not -1.
     */
    private int metadataId = -1;
    private int metadataIndex = -1;
    private int datasourceId = -1;
    private int sourceId = -1;
    private byte nullable = 2;
    private boolean authorized = true;
    private boolean unique;
    private boolean repositoryPhysical;
    private boolean correlated;

    public Column(String name) {
        this.name = name;
    }

    /**
     * A column that projects the column name of an inner query under the given alias.
     */
    public Column(String name, String alias) {
        this.name = name;
        setAlias(alias);
    }

    public Column(String[] slashedName, String name) {
        this.slashedName = slashedName;
        this.name = name;
    }

    public Column(String name, String schema, String table) {
        this.name = name;
        this.schema = schema;
        this.table = table;
    }

    /**
     * The parameter order is name, catalog, table, schema, datasource, which differs from the
     * field order. The call delegates name, schema and table to the three-argument constructor.
     */
    public Column(String name, String catalog, String table, String schema, String datasource) {
        this(name, schema, table);
        this.catalog = catalog;
        this.datasource = datasource;
    }

    /**
     * Sets the alias through the two-argument constructor, then binds the column to tableRef from
     * the start.
     */
    public Column(String name, String alias, TableRef tableRef) {
        this(name, alias);
        this.tableRef = tableRef;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only the exact text '*' counts; toString appends such a name without conversion.
     */
    public boolean isStar() {
        return "*".equals(name);
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public boolean hasDatasourceString() {
        return datasource != null;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public boolean hasCatalogString() {
        return catalog != null;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public boolean hasSchemaString() {
        return schema != null;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public boolean hasTableString() {
        return table != null;
    }

    /**
     * True when the column was written with no qualifier at all.
     */
    public boolean isNotQualified() {
        return table == null && schema == null && catalog == null && datasource == null && slashedName == null;
    }

    public String[] getSlashedName() {
        return slashedName;
    }

    public void setSlashedName(String[] slashedName) {
        this.slashedName = slashedName;
    }

    public boolean hasSlashedName() {
        return slashedName != null;
    }

    public TableRef getTableRef() {
        return tableRef;
    }

    public void setTableRef(TableRef tableRef) {
        this.tableRef = tableRef;
    }

    public String getResolvedName() {
        return resolvedName != null ? resolvedName : name;
    }

    public void setResolvedName(String resolvedName) {
        this.resolvedName = resolvedName;
    }

    public int getMetadataId() {
        return metadataId;
    }

    public void setMetadataId(int metadataId) {
        this.metadataId = metadataId;
    }

    public int getMetadataIndex() {
        return metadataIndex;
    }

    public void setMetadataIndex(int metadataIndex) {
        this.metadataIndex = metadataIndex;
    }

    public int getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(int datasourceId) {
        this.datasourceId = datasourceId;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public byte getNullable() {
        return nullable;
    }

    public void setNullable(byte nullable) {
        this.nullable = nullable;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isRepositoryPhysical() {
        return repositoryPhysical;
    }

    public void setRepositoryPhysical(boolean repositoryPhysical) {
        this.repositoryPhysical = repositoryPhysical;
    }

    /**
     * True when the column refers to a table of an enclosing query.
     */
    public boolean isCorrelated() {
        return correlated;
    }

    public void setCorrelated(boolean correlated) {
        this.correlated = correlated;
    }

    public void accept(SelectableVisitor visitor) {
        visitor.visitColumn(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Two columns are equal when they name the same column of the same table reference.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        // Bound case: the identity of the TableRef object decides, not its contents. Two columns
        // bound to distinct refs that look alike are not equal.
        if (tableRef != null || c.tableRef != null) {
            if (tableRef != c.tableRef) {
                return false;
            }
            // Equal metadata ids other than -1 settle equality without comparing names.
            if (metadataId != -1 && metadataId == c.metadataId) {
                return true;
            }
        } else if (!eq(table, c.table) || !eq(schema, c.schema) || !eq(catalog, c.catalog)
                   || !eq(datasource, c.datasource) || !Arrays.equals(slashedName, c.slashedName)) {
            // Reached when neither side is bound and a written qualifier differs. Strings are
            // compared with case ignored, and a null matches only null. Slashed paths are compared
            // part by part with case.
            return false;
        }
        // Names are compared with case ignored. A null name never matches here, not even another
        // column's null name.
        return name != null && name.equalsIgnoreCase(c.name);
    }

    /**
     * Null-safe, case-insensitive string test used for each qualifier.
     */
    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Hashes only the upper-cased name, matching the case-insensitive name test in equals.
     */
    public int hashCode() {
        return name == null ? 0 : name.toUpperCase().hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Writes each path part after a slash, then a dot before the name. For example, parts {a,
        // b} and name c give /a/b.c, with each part passed through ParserUtil.convert.
        if (slashedName != null) {
            for (String part : slashedName) {
                sb.append('/').append(ParserUtil.convert(part));
            }
            sb.append('.');
        } else {
            // Otherwise only the written qualifiers appear, in datasource, catalog, schema, table
            // order, each followed by a dot. For example, schema s, table t and name c give s.t.c.
            for (String q : new String[] {datasource, catalog, schema, table}) {
                if (q != null) {
                    sb.append(ParserUtil.convert(q)).append('.');
                }
            }
        }
        return sb.append(isStar() ? name : ParserUtil.convert(name)).toString();
    }
}
