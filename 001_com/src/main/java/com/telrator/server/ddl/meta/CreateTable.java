package com.telrator.server.ddl.meta;

import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.common.api.ApiException;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.types.JdbcDataTypes;

/**
 * Writes the CREATE TABLE text, then a separate unique index standing in for the primary key.
 */
public class CreateTable implements DDLStatement {
    private static final String PRIMARY_KEY_INDEX_SUFFIX = "_0";

    private final String            name;
    private final String            indexName;
    private final RecordDataType    rdt;

    public CreateTable(RecordDataType rdt, String name) {
        this(rdt, name, null);
    }

    public CreateTable(RecordDataType rdt, String name, String indexName) {
        this.name           = name;
        this.rdt            = rdt;
        this.indexName      = indexName;
    }

    @Override
    public void collectInfo(DDLInfo ddlInfo) {
        final StringBuilder   sb = ddlInfo.getText();   // append to the text

        sb.append("CREATE TABLE ")
          .append(name)
          .append("(\n");
        for (int i=0; i<rdt.getNumElements(); i++)   {
            final DataType colType = rdt.getElementType(i);
            switch(colType.getBaseType() ) {
                // column types that can't be used here
                case 270:
                case 4097:
                case 4098:
                case 4100:
                    // These base types cannot be written as columns, so the whole statement fails.
                    throw new ApiException("IllegalState", 9901041, new Object[]{JdbcDataTypes.getBestJdbcDataTypeName(colType)} );
                default: {
                    // add the datatype and column name to the query
                    sb.append(ParserUtil.convert(rdt.getElementName(i)))
                            .append(" ");
                    // This base type is always written as INTEGER instead of its JDBC name.
                    if (colType.getBaseType() == 266) {
                        sb.append("INTEGER");
                    } else {
                        sb.append(JdbcDataTypes.getBestJdbcDataTypeName(colType));
                    }

                    // add NOT NULL if it is necessary.
                    if (rdt.isElementNullable(i) == 2) {
                        sb.append(" NOT NULL");
                    }
                    if (i != rdt.getNumElements() - 1) {  // don't add the comma for the last line
                        sb.append(",\n");
                    }
                }
            }
        }
        sb.append("\n);\n");

        int[] pk  = rdt.getPrimaryKey();
        if (pk != null && pk.length > 0) {  // we have a primary key so create a  unique index to accomplish this
            sb.append("CREATE UNIQUE INDEX ")
              .append((indexName == null ? getPrimaryKeyIndexName(name) : indexName))
              .append(" ON ")
              .append(name)
              .append("( ");
            for (int i=0; i<pk.length; i++) {
                sb.append(ParserUtil.convert(rdt.getElementName(pk[i])));
                if (i+1 < pk.length) {
                    sb.append(", ");
                }
            }
            sb.append(" );\n");
        }
        // Every table is recorded as created, with or without a primary key.
        ddlInfo.addCreatedTable(name);
    }

    /**
     * E.g. "orders" gives "orders_0".
     */
    public static String getPrimaryKeyIndexName(String tableName){
        return tableName + PRIMARY_KEY_INDEX_SUFFIX;
    }

}
