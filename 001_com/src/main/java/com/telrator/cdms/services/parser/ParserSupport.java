/*
 * Base class for the generated parsers, with static helpers their grammar actions call while
 * building the tree. The helpers cover token positions, number types, sized and user defined
 * types, procedure names, copied function arguments and AND/OR nodes. They share no state, and
 * intoTargets is the only field.
 */
package com.telrator.cdms.services.parser;

import antlr.LLkParser;
import antlr.ParserSharedInputState;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.AbstractDataType;
import com.telrator.data.types.JdbcDataTypes;

import java.util.List;

/**
 * Base of the parsers generated from the grammars sql.g and psm.g: the helpers their rules use to
 * build the parse tree.
 */
public abstract class ParserSupport extends LLkParser {

    protected ParserSupport(TokenBuffer tokenBuf, int k) {
        super(tokenBuf, k);
    }

    protected ParserSupport(TokenStream lexer, int k) {
        super(lexer, k);
    }

    protected ParserSupport(ParserSharedInputState state, int k) {
        super(state, k);
    }

    /** The INTO targets of the last SELECT ... INTO (procedures only). */
    protected Selectable[] intoTargets;

    /**
     * Either argument may be null, and then nothing is recorded.
     */
    protected static void at(ParsedObject po, Token t) {
        if (po != null && t != null) {
            po.setParsedPosition(t.getLine(), t.getColumn());
        }
    }

    protected static String[] toArray(List list) {
        return (String[]) list.toArray(new String[list.size()]);
    }

    protected static Value value(DataType dt, String text) {
        Value v = dt.createValue();
        v.setString(text);
        return v;
    }

    /** A sized copy of a built-in type: VARCHAR(20), DECIMAL(10,2). */
    protected static DataType sized(PrimitiveDataType base, int length, int scale) {
        // A negative length means no size was written, so the shared built-in type is returned as
        // is.
        if (length < 0) {
            return base;
        }
        // A new type with a fresh id is built on the base, so sizing never alters the shared
        // built-in.
        PrimitiveDataType dt = new PrimitiveDataType(base.getName(), base, DataTypeFactory.getNewId());
        // For base type 263 the length and scale become the digit limits, a missing scale counting
        // as 0; every other type takes the length as its maximum length.
        if (base.getBaseType() == 263) {
            dt.setMaxDigits(length);
            dt.setMaxFractionalDigits(scale < 0 ? 0 : scale);
        } else {
            dt.setMaxLength(length);
        }
        return dt;
    }

    /**
     * The type a name stands for; a name that is no built-in type is a user defined type,
     * resolved later (base type 0, its container path as extended name).
     */
    protected static DataType namedType(String name, String path, int length, int scale) {
        if (path == null) {
            DataType[] all = JdbcDataTypes.getAllPrimitiveTypes();
            String n = name.toUpperCase();
            // Names are matched upper-cased, with INT and STRING read as INTEGER and VARCHAR; for
            // example namedType("int", null, -1, -1) returns the built-in INTEGER itself.
            if ("INT".equals(n)) {
                n = "INTEGER";
            } else if ("STRING".equals(n)) {
                n = "VARCHAR";
            }
            for (int j = 0; j < all.length; j++) {
                if (all[j].getName().equals(n) && all[j] instanceof PrimitiveDataType) {
                    return sized((PrimitiveDataType) all[j], length, scale);
                }
            }
            if ("XML".equals(n)) {
                return JdbcDataTypes.XML;
            }
        }
        // A name with a container path, or one that matches no built-in, becomes a placeholder of
        // base type 0 and JDBC type OTHER.
        PrimitiveDataType udt = new PrimitiveDataType(name, 0, java.sql.Types.OTHER, DataTypeFactory.getNewId());
        udt.setExtendedName(path);
        return udt;
    }

    protected static Literal number(Token t) {
        String s = t.getText();
        DataType dt;
        // The text picks the type: an exponent gives DOUBLE, and a point gives DECIMAL with length
        // minus one digits and the digits after the point as scale, so 12.50 is DECIMAL(4,2). More
        // than 18 characters gives DECIMAL with scale 0, 10 to 18 gives BIGINT, and up to 9 gives
        // INTEGER.
        if (s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
            dt = JdbcDataTypes.DOUBLE;
        } else if (s.indexOf('.') >= 0) {
            dt = sized(JdbcDataTypes.DECIMAL, Math.max(s.length() - 1, 1), s.length() - s.indexOf('.') - 1);
        } else if (s.length() > 18) {
            dt = sized(JdbcDataTypes.DECIMAL, s.length(), 0);
        } else if (s.length() > 9) {
            dt = JdbcDataTypes.BIGINT;
        } else {
            dt = JdbcDataTypes.INTEGER;
        }
        Literal l = new Literal(dt, s);
        at(l, t);
        return l;
    }

    /** A procedure named catalog.schema.name, as written. */
    protected static StoredProcedure procedureByName(List names) {
        // The last name is the procedure, the one before it the schema and the one before that the
        // catalog, so [s, p] yields schema s and no catalog; the list needs at least one name.
        int size = names.size();
        return new StoredProcedure(size > 2 ? (String) names.get(size - 3) : null, size > 1 ? (String) names.get(size - 2) : null,
            (String) names.get(size - 1));
    }

    protected static void copyArguments(Function from, Function to) {
        for (int j = 0; j < from.argSize(); j++) {
            to.addArgument(from.getArgument(j));
        }
        to.setAggregateDistinct(from.isAggregateDistinct());
        to.setAggregateAll(from.isAggregateAll());
    }

    protected static void copyKeep(Selectable from, AnalyticalFunction to) {
        // A source without a KEEP clause leaves the target unchanged.
        if (from instanceof KeepSpecificationFunction) {
            KeepSpecificationFunction k = (KeepSpecificationFunction) from;
            for (int j = 0; j < k.getKeepOrderBySize(); j++) {
                to.addKeepOrderBy(k.getKeepOrderBySelectable(j), k.getKeepOrderSpecification(j));
            }
            to.setKeepRank(k.getKeepRank());
            to.setWithinGroup(k.hasWithinGroupClause());
        }
    }

    /** Where a user defined type, resolved later, is named in the text. */
    protected static void typeAt(DataType dt, Token t) {
        // Only placeholder types of base 0, such as those namedType builds, get a position.
        if (dt.getBaseType() == 0 && dt instanceof AbstractDataType) {
            ((AbstractDataType) dt).setParsedLineNumber(t.getLine());
            ((AbstractDataType) dt).setParsedColumnNumber(t.getColumn());
        }
    }

    /** A cursor type whose rows are of the given row type. */
    protected static DataType cursorType(RecordDataType row) {
        // The cursor type takes the row type's element names and types, in order.
        RecordDataType cursor = DataTypeFactory.createTableDataType("CURSOR");
        cursor.setNumElements(row.getNumElements());
        for (int j = 0; j < row.getNumElements(); j++) {
            cursor.setElementName(j, row.getElementName(j));
            cursor.setElementType(j, row.getElementType(j));
        }
        return cursor;
    }

    /**
     * isAnd chooses AND or OR, and the node is placed at the operator token.
     */
    protected static WhereNode and(WhereNode a, WhereNode b, boolean isAnd, Token t) {
        BinaryWhereNode n = new BinaryWhereNode(a, isAnd, b);
        at(n, t);
        return n;
    }
}
