/*
 * Base for FROM-clause items, holding the written name in one of two forms, a slashed path array
 * or separate catalog, schema and name, plus resolved names and ids set on it afterwards. Integer
 * ids start at -1 to mean unset, and hasMetadataId and hasLinkId test for that value. The naming
 * methods prefer the slashed form when it is present: getName falls back to its last part, and
 * getQualifiedName and nameToString build path or dotted text. toString adds the alias, and
 * subclasses supply accept for TableRefVisitor.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.datasource.DataSource;

/**
 * An item of a FROM clause: a table, a derived table, a join or a procedure call. Named items
 * are written as catalog.schema.name or as a slashed resource path; resolution binds them to
 * repository metadata.
 */
public abstract class TableRef extends ParsedObject {

    private String alias;
    private String name;
    private String catalog;
    private String schema;
    private String[] slashedName;
    private String resolvedName;
    private String resolvedCatalog;
    private String resolvedSchema;
    /**
     * -1 marks unresolved, and hasMetadataId compares against it, so a real id of -1 would read as
     * missing.
     */
    private int metadataId = -1;
    private int linkId = -1;
    private int datasourceMetaDataId = -1;
    private DataSource datasourceMetaData;
    /**
     * Also -1 until setUID is called, but unlike metadataId it has no has method.
     */
    private int uid = -1;
    private int[] order;
    private boolean physicalRepository;
    private int aliasId = -1;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean hasAlias() {
        return alias != null;
    }

    public String getName() {
        // With no explicit name, the last path part serves: the path {shared, sales, orders} gives
        // orders. An absent or empty path leaves null.
        if (name == null && slashedName != null && slashedName.length > 0) {
            return slashedName[slashedName.length - 1];
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name used in messages: the alias, else the name as written.
     */
    public String getDisplayName() {
        // Without an alias this calls toString, so subclasses change the result; a stored
        // procedure reports its name together with its arguments.
        return hasAlias() ? alias : toString();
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

    public String[] getSlashedName() {
        return slashedName;
    }

    public void setSlashedName(String[] slashedName) {
        this.slashedName = slashedName;
    }

    public boolean hasSlashedName() {
        return slashedName != null;
    }

    public String getResolvedName() {
        return resolvedName;
    }

    public void setResolvedName(String resolvedName) {
        this.resolvedName = resolvedName;
    }

    public String getResolvedCatalog() {
        return resolvedCatalog;
    }

    public void setResolvedCatalog(String resolvedCatalog) {
        this.resolvedCatalog = resolvedCatalog;
    }

    public String getResolvedSchema() {
        return resolvedSchema;
    }

    public void setResolvedSchema(String resolvedSchema) {
        this.resolvedSchema = resolvedSchema;
    }

    public int getMetadataId() {
        return metadataId;
    }

    public void setMetadataId(int metadataId) {
        this.metadataId = metadataId;
    }

    public boolean hasMetadataId() {
        return metadataId != -1;
    }

    public int getLinkId() {
        return linkId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public boolean hasLinkId() {
        return linkId != -1;
    }

    public int getDatasourceMetaDataId() {
        return datasourceMetaDataId;
    }

    public void setDatasourceMetaDataId(int datasourceMetaDataId) {
        this.datasourceMetaDataId = datasourceMetaDataId;
    }

    public DataSource getDatasourceMetaData() {
        return datasourceMetaData;
    }

    public void setDatasourceMetaData(DataSource datasourceMetaData) {
        this.datasourceMetaData = datasourceMetaData;
    }

    public int getUID() {
        return uid;
    }

    public void setUID(int uid) {
        this.uid = uid;
    }

    public int[] getOrder() {
        return order;
    }

    public void setOrder(int[] order) {
        this.order = order;
    }

    public boolean isPhysicalRepository() {
        return physicalRepository;
    }

    public void setPhysicalRepository(boolean physicalRepository) {
        this.physicalRepository = physicalRepository;
    }

    public int getAliasId() {
        return aliasId;
    }

    public void setAliasId(int aliasId) {
        this.aliasId = aliasId;
    }

    /**
     * The resource path of the item, or its dotted name when it has no path.
     */
    public String getQualifiedName() {
        // A path wins, and the dotted parts are then ignored.
        if (slashedName != null) {
            return ParserUtil.toPath(slashedName);
        }
        StringBuilder sb = new StringBuilder();
        // Skips null parts, so schema s with no catalog and name t gives s.t, and with neither set
        // the result is just t.
        for (String q : new String[] {catalog, schema}) {
            if (q != null) {
                sb.append(q).append('.');
            }
        }
        return sb.append(getName()).toString();
    }

    public abstract void accept(TableRefVisitor visitor);

    /**
     * The name as written in SQL, each part quoted where needed.
     */
    protected String nameToString() {
        StringBuilder sb = new StringBuilder();
        // Each path part gets a leading slash and goes through ParserUtil.convert, giving /a/b for
        // parts a and b when convert leaves them unchanged.
        if (slashedName != null) {
            for (String part : slashedName) {
                sb.append('/').append(ParserUtil.convert(part));
            }
            return sb.toString();
        }
        for (String q : new String[] {catalog, schema}) {
            if (q != null) {
                sb.append(ParserUtil.convert(q)).append('.');
            }
        }
        return sb.append(ParserUtil.convert(getName())).toString();
    }

    public String toString() {
        // An alias, if set, follows after one space and goes through ParserUtil.convert like the
        // name parts.
        return nameToString() + (hasAlias() ? " " + ParserUtil.convert(alias) : "");
    }
}
