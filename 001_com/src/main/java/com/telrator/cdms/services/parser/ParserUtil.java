/*
 * Static helpers for SQL text: a fixed set of reserved words decides when an identifier must be
 * quoted, alongside path builders, number parsing into typed values, an array-type check and the
 * substitution of '?' parameters with literals. replaceQuestionLiterals scans the text once and
 * skips quoted strings and comments, so only real parameters are replaced. toLiteral picks the
 * literal class by the value's base type.
 */
package com.telrator.cdms.services.parser;

import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.types.JdbcDataTypes;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helpers on SQL text: identifiers, keywords, resource paths and numbers as the parser reads them.
 */
public final class ParserUtil {

    /**
     * The reserved words of the SQL and procedure grammars; an identifier spelled like one must be
     * quoted.
     */
    private static final Set<String> KEYWORDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BEGIN", "BETWEEN", "BY", "CALL", "CASCADE", "CASE", "CAST",
        "CLOSE", "COMMIT", "CONSTANT", "CONSTRAINT", "CREATE", "CROSS", "CURRENT", "CURSOR", "DECLARE", "DEFAULT",
        "DELETE", "DESC", "DISTINCT", "DO", "DROP", "ELSE", "ELSEIF", "END", "ESCAPE", "EXCEPT", "EXCEPTION",
        "EXECUTE", "EXISTS", "FALSE", "FETCH", "FIRST", "FOR", "FROM", "FULL", "GROUP", "HAVING", "IF",
        "IMMEDIATE", "IN", "INDEX", "INNER", "INSERT", "INTERSECT", "INTERVAL", "INTO", "IS", "ITERATE", "JOIN",
        "KEY", "LEAVE", "LEFT", "LIKE", "LOOP", "NOT", "NULL", "OF", "OFFSET", "ON", "OPEN", "OR", "ORDER",
        "OUTER", "OVER", "PARTITION", "PRIMARY", "PROCEDURE", "RAISE", "REPEAT", "REPLACE", "RESTRICT", "RIGHT",
        "ROLLBACK", "ROW", "ROWS", "SCHEMA", "SELECT", "SET", "SOME", "TABLE", "THEN", "TO", "TRUE", "UNION",
        "UNIQUE", "UNTIL", "UPDATE", "USE", "USING", "VALUES", "VECTOR", "WHEN", "WHERE", "WHILE", "WITH")));

    private ParserUtil() {
    }

    /**
     * The returned set cannot be modified.
     */
    public static Collection<String> getLiterals() {
        return KEYWORDS;
    }

    /**
     * The text is upper-cased before the lookup, so case does not matter, and null is never a
     * keyword.
     */
    public static boolean isLiteral(String s) {
        return s != null && KEYWORDS.contains(s.toUpperCase());
    }

    public static boolean isSqlKeyWord(String s) {
        return isLiteral(s);
    }

    /**
     * A regular identifier: a letter followed by letters, digits and underscores.
     */
    public static boolean isValidIdentifier(String s) {
        // Character.isLetter accepts any Unicode letter, not only ASCII; null and empty strings
        // are not identifiers.
        if (s == null || s.isEmpty() || !Character.isLetter(s.charAt(0))) {
            return false;
        }
        for (int j = 1; j < s.length(); j++) {
            char c = s.charAt(j);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * The identifier as it must be written in SQL: quoted when it is not a regular identifier or is
     * a reserved word.
     */
    public static String convert(String name) {
        if (isValidIdentifier(name) && !isSqlKeyWord(name)) {
            return name;
        }
        // Inner double quotes are doubled, so a"b becomes "a""b", and the keyword select is
        // written as "select" in quotes.
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    public static String toPath(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < parts.length; j++) {
            sb.append('/').append(parts[j]);
        }
        // Each part gets a leading slash, so [a, b] gives /a/b, and no parts give the root /.
        return sb.length() == 0 ? "/" : sb.toString();
    }

    public static String toPath(List parts) {
        return toPath((String[]) parts.toArray(new String[parts.size()]));
    }

    public static String[] toPathArray(List parts) {
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    /**
     * An integer literal as its value: INTEGER when it fits, else BIGINT, else DECIMAL.
     */
    public static Value parseInt(String text) {
        String s = text.trim();
        long n;
        try {
            // Text that does not fit a long, such as a 20-digit number, is kept as a DECIMAL value
            // built from the trimmed text.
            n = Long.parseLong(s);
        } catch (NumberFormatException e) {
            return ValueFactory.createValue(JdbcDataTypes.DECIMAL, s);
        }
        Value value;
        // 3000000000 parses as a long but exceeds the int range, so it becomes BIGINT, while 42
        // stays INTEGER.
        if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) {
            value = JdbcDataTypes.INTEGER.createValue();
            value.setInteger((int) n, false);
        } else {
            value = JdbcDataTypes.BIGINT.createValue();
            value.setLong(n);
        }
        return value;
    }

    /**
     * A number as written, reported with its place in the text when it is not one.
     */
    public static Value parseDouble(String text, int line, int column) {
        try {
            Value value = JdbcDataTypes.DOUBLE.createValue();
            value.setDouble(Double.parseDouble(text.trim()));
            return value;
        } catch (NumberFormatException e) {
            // The failure is thrown unchecked as error 2900010, with the text, line and column as
            // arguments.
            throw new ParserRuntimeException(2900010, text, Integer.valueOf(line), Integer.valueOf(column));
        }
    }

    public static String getBestDataTypeName(DataType dt) {
        // A missing type is named NULL.
        return dt == null ? "NULL" : JdbcDataTypes.getBestJdbcDataTypeName(dt);
    }

    /**
     * True when the type is, or holds at any depth, an array type.
     */
    public static boolean containsArrayDataType(DataType dt) {
        if (dt == null) {
            return false;
        }
        // Base type 4100 counts at once; base type 4098 is treated as a record and each element
        // type is checked in turn; otherwise only an ArrayDataType's item type is searched.
        if (dt.getBaseType() == 4100) {
            return true;
        }
        if (dt.getBaseType() == 4098) {
            RecordElement[] elements = ((RecordDataType) dt).getElements();
            for (int j = 0; j < elements.length; j++) {
                if (containsArrayDataType(elements[j].getDataType())) {
                    return true;
                }
            }
        }
        return dt instanceof ArrayDataType && containsArrayDataType(((ArrayDataType) dt).getItemType());
    }

    /**
     * The statement with each '?' parameter, outside quotes and comments, replaced by the SQL
     * literal of the value at its position.
     */
    public static String replaceQuestionLiterals(String sql, List values) {
        StringBuilder sb = new StringBuilder();
        Iterator it = values.iterator();
        int n = sql.length();
        for (int j = 0; j < n; j++) {
            char c = sql.charAt(j);
            // A quoted string or identifier is copied unchanged up to its closing quote; a doubled
            // quote inside stays part of it, and a missing closing quote copies the rest of the
            // text as is.
            if (c == '\'' || c == '"') {
                int end = j + 1;
                while (end < n) {
                    if (sql.charAt(end) == c) {
                        if (end + 1 < n && sql.charAt(end + 1) == c) {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                sb.append(sql, j, Math.min(end + 1, n));
                // end is the closing quote, and the loop's increment steps past it.
                j = end;
            } else if (c == '-' && j + 1 < n && sql.charAt(j + 1) == '-') {
                int end = sql.indexOf('\n', j);
                end = end < 0 ? n : end;
                sb.append(sql, j, end);
                // Stopping before the newline lets the next pass copy it as an ordinary character.
                j = end - 1;
            } else if (c == '/' && j + 1 < n && sql.charAt(j + 1) == '*') {
                int end = sql.indexOf("*/", j + 2);
                // An unclosed block comment runs to the end of the text.
                end = end < 0 ? n : end + 2;
                sb.append(sql, j, end);
                j = end - 1;
            } else if (c == '?' && it.hasNext()) {
                sb.append(toLiteral((Value) it.next()));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String toLiteral(Value value) {
        // A null reference and an SQL null value both give NULL.
        if (value == null || value.isNull()) {
            return "NULL";
        }
        DataType dt = value.getDataType();
        int base = dt == null ? 0 : dt.getBaseType();
        // Base types 261, 262 and 268 are written through DateLiteral, TimestampLiteral and
        // TimeLiteral; a missing type counts as base 0 and goes to Literal.
        if (base == 261) {
            return new DateLiteral(value).toString();
        }
        if (base == 262) {
            return new TimestampLiteral(value).toString();
        }
        if (base == 268) {
            return new TimeLiteral(value).toString();
        }
        return new Literal(value).toString();
    }
}
