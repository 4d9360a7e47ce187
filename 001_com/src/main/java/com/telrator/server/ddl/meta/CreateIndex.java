/*
 * Appends a CREATE INDEX statement, ending in a semicolon and newline, to the text buffer of a
 * DDLInfo. The statement is built either from explicit column names, emitted verbatim, or from a
 * repository Index, whose column names are made safe and whose per-column sort order is emitted.
 * Each constructor sets exactly one of cols and idxSpec, and collectInfo picks its branch by
 * whether idxSpec is null. Nothing is added to the DDLInfo table lists.
 */
package com.telrator.server.ddl.meta;

import com.telrator.server.api.core.CacheApi;
import com.telrator.server.repository.Index;

import java.util.ArrayList;
import java.util.List;

public class CreateIndex implements DDLStatement {
    private final String    indexName;
    private final String    tableName;
    private final String[]  cols;
    private final boolean   isUnique;
    private final Index     idxSpec;

    public CreateIndex(String indexName, boolean isUnique, String tableName, String... cols) {
        // At least one column is expected, but the check runs only when assertions are enabled.
        assert cols != null && cols.length > 0;
        this.indexName   = indexName;
        this.isUnique    = isUnique;
        this.tableName   = tableName;
        this.cols        = cols;
        this.idxSpec     = null;
    }

    public CreateIndex(String indexName, String tableName, Index idxSpec) {
        assert indexName != null && tableName != null && idxSpec != null;
        this.indexName   = indexName;
        this.isUnique    = idxSpec.isUnique();
        this.tableName   = tableName;
        this.cols        = null;
        this.idxSpec     = idxSpec;
    }

    @Override
    public void collectInfo(DDLInfo ddlInfo) {
        final StringBuilder sb = ddlInfo.getText();
        sb.append("CREATE ")
          .append((isUnique ? " UNIQUE " : ""))
          .append("INDEX ")
          .append(indexName)
          .append(" ON ")
          .append(tableName)
          .append("( ");
        if (idxSpec != null) {
            // The name list is built lazily, only once an unsafe name is found, so an index whose
            // names are all safe allocates nothing.
            List<String>    allNames = null;
            for (int i=0; i< idxSpec.getNumColumns(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                if (CacheApi.isSafeColumnName(idxSpec.getColumnName(i))) {
                    sb.append(idxSpec.getColumnName(i));
                } else {
                    if (allNames == null) {
                        allNames = new ArrayList<>(idxSpec.getNumColumns());
                        for (int j=0; j< idxSpec.getNumColumns(); j++) allNames.add(idxSpec.getColumnName(j));
                    }
                    // The replacement is generated against all column names of the index so it
                    // does not clash with another column. The old name is then swapped for the new
                    // one in the list, so later replacements also avoid it.
                    final String newName = CacheApi.makeSafeName(idxSpec.getColumnName(i), allNames);
                    sb.append(newName);
                    allNames.remove(idxSpec.getColumnName(i));
                    allNames.add(newName);
                }
                // sort sequence: 1 = ascending, 2 = descending
                switch (idxSpec.getColumnSortSequence(i)) {
                    case 1:
                        sb.append(" ASC");
                        break;
                    case 2:
                        sb.append(" DESC");
                        break;
                    // Any other sort sequence value writes no order keyword.
                    default:
                }
            }
        } else {
            for (int i=0; i<cols.length; i++) {
                sb.append(cols[i]);
                if (i+1 < cols.length) {
                    sb.append(", ");
                }
            }
        }
        sb.append(" );\n");
    }

}
