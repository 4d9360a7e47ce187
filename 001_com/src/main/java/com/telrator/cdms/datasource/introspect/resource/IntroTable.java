/*
 * Models an introspected table as an IntroResource. It adds a byte table type, an ordered column
 * list, an index list and a raw map of foreign keys, each filled after construction.
 */
package com.telrator.cdms.datasource.introspect.resource;

import com.telrator.common.api.Attribute;
import com.telrator.common.repository.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IntroTable extends IntroResource {
    private byte tableType;
    /**
     * Both lists start empty and grow through addColumn and addIndex. The setters replace the
     * whole list, and adding after setting it to null throws NullPointerException.
     */
    private List<IntroColumn> introColumns = new ArrayList<IntroColumn>();
    private List<IntroIndex> introIndexes = new ArrayList<IntroIndex>();
    /**
     * Untyped, and null until setIntroForeignKeys is called; the map is stored and returned as
     * given.
     */
    private Map introForeignKeys;

    public IntroTable(final Path path, final short type, final short subtype, final Map<String, Attribute> attributes) {
        super(path, type, subtype, attributes);
    }

    public byte getTableType() {
        return tableType;
    }

    public void setTableType(byte tableType) {
        this.tableType = tableType;
    }

    public List<IntroColumn> getIntroColumns() {
        return introColumns;
    }

    public void setIntroColumns(List<IntroColumn> introColumns) {
        this.introColumns = introColumns;
    }

    public void addColumn(IntroColumn introColumn) {
        introColumns.add(introColumn);
    }

    public List<IntroIndex> getIntroIndexes() {
        return introIndexes;
    }

    public void setIntroIndexes(List<IntroIndex> introIndexes) {
        this.introIndexes = introIndexes;
    }

    public void addIndex(IntroIndex introIndex) {
        introIndexes.add(introIndex);
    }

    public Map getIntroForeignKeys() {
        return introForeignKeys;
    }

    public void setIntroForeignKeys(Map introForeignKeys) {
        this.introForeignKeys = introForeignKeys;
    }
}
