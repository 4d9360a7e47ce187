/*
 * Renders parsed CREATE TABLE, ALTER TABLE and DROP TABLE statements as SQL strings for one
 * datasource, reading every dialect choice from the QEDataSourceMetaInfo held by the
 * AbstractDDLGenerator base. Both CREATE TABLE and ALTER TABLE ADD COLUMN delegate column text to
 * appendColumnDefinitionSQL, so column formatting rules live in one place. CREATE TABLE also
 * delegates key constraints to appendUniquePrimaryKeyConstraintSQL. The append methods write into
 * the caller's StringBuilder rather than returning a string, so they can be spliced into a larger
 * statement.
 */
package com.telrator.server.ddl;

import com.telrator.cdms.services.parser.AlterTable;
import com.telrator.cdms.services.parser.ColumnDefinition;
import com.telrator.cdms.services.parser.CreateTable;
import com.telrator.cdms.services.parser.DropTable;
import com.telrator.cdms.services.parser.TableElement;
import com.telrator.cdms.services.parser.UniquePrimaryKeyConstraint;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.util.QEDataSourceMetaInfo;

import java.util.Iterator;

public final class TableDDLGenerator extends AbstractDDLGenerator {

    /**
     * Create a new instance.
     * @param metaInfo the meta info
     * @param queryContext the query context
     */
    public TableDDLGenerator(QEDataSourceMetaInfo metaInfo, QueryExecutionContext queryContext) {
        super(metaInfo, queryContext);
    }

    public String generateCreateTableDDL(CreateTable ct){
        StringBuilder buf  = new StringBuilder();
        String       override = getMetaInfo().getDDLCreateTableOverride();

        // OR REPLACE takes precedence over a configured override. An override replaces the CREATE
        // TABLE keywords entirely and is followed by one space before the table name.
        if (ct.isReplace()) {
            buf.append("CREATE OR REPLACE TABLE ");
        } else if (override == null) {
            buf.append("CREATE TABLE ");
        } else {
            buf.append(override).append(" ");
        }
        buf.append(getTableSql(ct.getTable()));

        // The same newline flag governs the opening parenthesis, the separators, the closing
        // parenthesis and NO PARTITION. Without newlines, two elements render as "( <first>,
        // <second> )".
        if (getMetaInfo().shouldUseDdlNewlines()) {
            buf.append(" (\n");
        } else {
            buf.append(" ( ");
        }

        for(Iterator i = ct.getAllTableElements().iterator(); i.hasNext();) {
            TableElement te = (TableElement) i.next();
            if (te instanceof ColumnDefinition) {
                appendColumnDefinitionSQL((ColumnDefinition)te, buf);
            } else if (te instanceof UniquePrimaryKeyConstraint) {
                appendUniquePrimaryKeyConstraintSQL((UniquePrimaryKeyConstraint)te, buf);
            } else {
                // Only column definitions and unique or primary key constraints are accepted. Any
                // other element aborts generation, and no partial SQL is returned.
                throw new IllegalStateException("Table element type " + te + " is not supported");
            }

            if (i.hasNext()) {
                if (getMetaInfo().shouldUseDdlNewlines()) {
                    buf.append(",\n");
                } else {
                    buf.append(", ");
                }
            }
        }

        if (getMetaInfo().shouldUseDdlNewlines()) {
            buf.append("\n)");
        } else {
            buf.append(" )");
        }

        // NO PARTITION goes after the closing parenthesis and before any configured suffix.
        if (getMetaInfo().createTableRequiresNoPartition()) {
            if (getMetaInfo().shouldUseDdlNewlines()) {
                buf.append("\nNO PARTITION");
            } else {
                buf.append(" NO PARTITION");
            }
        }

        String suffix = getMetaInfo().getCreateTableSuffix();
        if (suffix != null) {
            buf.append(' ').append(suffix);
        }
        return buf.toString();
    }

    public String generateAlterTableDDL(AlterTable at){
        StringBuilder buf  = new StringBuilder();
        buf.append("ALTER TABLE ").append(getTableSql(at.getTable()));
        // Exactly one action is emitted, chosen in this order: drop default, set default, add
        // column, drop column. If none applies, the result is just ALTER TABLE and the table, plus
        // any RESTRICT or CASCADE.
        if (at.isDropDefault()) {
            buf.append(" ALTER COLUMN ").append(getDelimitedIdentifierForColumn(at.getColumnName())).append(" " +
                    "DROP DEFAULT");
        } else if (at.getDefaultLiteral() != null) {
            buf.append(" ALTER COLUMN ").append(getDelimitedIdentifierForColumn(at.getColumnName())).append(" " +
                    "SET " +
                    "DEFAULT " +
                    getLiteralSelectableSql(at.getDefaultLiteral()));
        } else if (at.getColumnDefinition() != null) {
            buf.append(" ADD COLUMN ");
            appendColumnDefinitionSQL(at.getColumnDefinition(), buf);
        } else if (at.isDropColumn()) {
            buf.append(" DROP COLUMN ").append(getDelimitedIdentifierForColumn(at.getColumnName()));
        }

        // Here RESTRICT wins when both flags are set, whereas generateDropTableDDL checks CASCADE
        // first.
        if (at.isRestrict()) {
            buf.append(" RESTRICT");
        } else if (at.isCascade()) {
            buf.append(" CASCADE");
        }

        return buf.toString();
    }

    public String generateDropTableDDL(DropTable dt){
        StringBuilder buf = new StringBuilder();
        buf.append("DROP TABLE ");

        // IF EXISTS needs both the request and source support. An unsupported request is dropped
        // rather than rejected.
        if (dt.isIfExists() && getMetaInfo().supportsDropTableIfExists()) {
            buf.append("IF EXISTS ");
        }

        buf.append(getTableSql(dt.getTable()));

        if (dt.isCascade()) {
            buf.append(" CASCADE");
        } else if (dt.isRestrict()) {
            buf.append(" RESTRICT");
        }

        return buf.toString();
    }

    public void appendColumnDefinitionSQL(ColumnDefinition cd, StringBuilder buf) {
        buf.append(getDelimitedIdentifierForColumn(cd.getName()));
        buf.append(' ');
        // The rendered native type text is kept because the postfix matching below compares
        // against it, not against the parsed datatype.
        String nativeType = generateDataTypeSQL(cd.getDatatype());
        buf.append(nativeType);

        // if needed, add the column postfix string to string datatypes
        if (cd.getDatatype().getBaseType() == 267) {
            String postfixString = getMetaInfo().getDDLStringPostfix();
            String postfixTypes  = getMetaInfo().getDDLStringPostfixTypes();
            if (postfixString != null && postfixTypes != null) {
                // The postfix types setting is a comma-separated list, compared case-sensitively
                // and without trimming. With types "CHAR,VARCHAR", a native type of "VARCHAR(20)"
                // matches the second entry through the prefix-and-parenthesis rule and gets "
                // <postfix> " appended.
                String[] types = postfixTypes.split(",");
                for(int i= 0; i< types.length; i++) {
                    // match the type exactly, or a prefix followed by '(' so 'CHAR' isn't mistaken for 'CHARACTER'
                    if (nativeType.equals(types[i])
                            || (nativeType.startsWith(types[i]) && nativeType.charAt(types[i].length()) == '(')) {
                        buf.append(' ').append(postfixString).append(' ');
                    }
                }
            }
        }

        // The default literal is rendered by the same helper that ALTER TABLE SET DEFAULT uses.
        if (cd.hasDefaultValue()) {
            buf.append(" DEFAULT ");
            buf.append(getLiteralSelectableSql(cd.getDefaultValue()));
        }

        // BIT is matched by datatype name, ignoring case, rather than by base type.
        if (cd.getDatatype().getName().equalsIgnoreCase("BIT") && ! getMetaInfo().supportsNullableOnBitColumnInCreateTable()) {
            // don't add 'NOT NULL' or 'NULL' to BIT column create specs where the source doesn't support it
            return;
        }

        if (cd.isNotNull()) {
            buf.append(" NOT NULL");
        } else if (getMetaInfo().columnDefaultsNotNullable()) {
            buf.append(" NULL");
        }
    }

    public void appendUniquePrimaryKeyConstraintSQL(UniquePrimaryKeyConstraint key, StringBuilder buf) {
        // The constraint name goes through the column identifier helper, so it is quoted the same
        // way as column names.
        if (key.hasConstraintName()) {
            buf.append("CONSTRAINT ");
            buf.append(getDelimitedIdentifierForColumn(key.getConstraintName()));
            buf.append(' ');
        }

        if (key.isUnique()) {
            buf.append("UNIQUE (");
        } else {
            buf.append("PRIMARY KEY (");
        }

        // Key columns are plain name strings joined by commas: columns id and ts give "PRIMARY KEY
        // (id, ts)", with identifiers as the helper renders them.
        for(Iterator it = key.getColumns().iterator(); it.hasNext();) {
            buf.append(getDelimitedIdentifierForColumn((String) it.next()));
            if (it.hasNext()) {
                buf.append(", ");
            }
        }
        buf.append(')');
    }
}
