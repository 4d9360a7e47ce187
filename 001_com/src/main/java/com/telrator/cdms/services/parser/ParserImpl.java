package com.telrator.cdms.services.parser;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import com.telrator.data.DataType;

import java.io.StringReader;

/**
 * Entry points of the SQL parser: text in, parse tree out. A syntax error becomes a
 * ParserException that gives the message, line and column.
 */
public final class ParserImpl {

    private static final int SYNTAX_ERROR = 2900100;

    private ParserImpl() {
    }

    public static SqlParser getParser(String sql) {
        return getParser(sql, false);
    }

    /**
     * @param pushOracleHints keep optimizer hint comments (slash-star-plus) as hints of the selects
     */
    public static SqlParser getParser(String sql, boolean pushOracleHints) {
        SqlLexer lexer = new SqlLexer(new StringReader(sql));
        lexer.setKeepOracleHints(pushOracleHints);
        return new SqlParser(lexer);
    }

    private static ParserException syntaxError(Exception e) {
        int line = -1;
        int column = -1;
        if (e instanceof RecognitionException) {
            line = ((RecognitionException) e).getLine();
            column = ((RecognitionException) e).getColumn();
        }
        return new ParserException(SYNTAX_ERROR, new Object[] {e.getMessage(), Integer.valueOf(line), Integer.valueOf(column)}, e);
    }

    /**
     * A query, INSERT, UPDATE, DELETE or DDL statement.
     */
    public static Command parseSql(String sql) throws ParserException {
        try {
            Command command = getParser(sql).start_rule();
            command.setSql(sql);
            return command;
        } catch (RecognitionException e) {
            throw syntaxError(e);
        } catch (TokenStreamException e) {
            throw syntaxError(e);
        }
    }

    /**
     * A statement with '?' parameters.
     */
    public static Command parsePreparedStatement(String sql) throws ParserException {
        return parseSql(sql);
    }

    /**
     * A statement inside a procedure, where names may also be variables of the procedure.
     */
    public static Command parsePsmSql(String sql) throws ParserException {
        try {
            Command command = new PsmParser(new PsmLexer(new StringReader(sql))).start_rule();
            command.setSql(sql);
            return command;
        } catch (RecognitionException e) {
            throw syntaxError(e);
        } catch (TokenStreamException e) {
            throw syntaxError(e);
        }
    }

    /**
     * A script of DDL statements separated by ';'; the statements are chained through getNext.
     */
    public static DdlStatement parseDdl(String ddl) throws ParserException {
        try {
            DdlStatement statement = getParser(ddl).ddl_script();
            statement.setSql(ddl);
            return statement;
        } catch (RecognitionException e) {
            throw syntaxError(e);
        } catch (TokenStreamException e) {
            throw syntaxError(e);
        }
    }

    /**
     * A condition, as written after WHERE.
     */
    public static WhereNode parseFilter(String filter) throws ParserException {
        try {
            return getParser("WHERE " + filter).where_clause();
        } catch (RecognitionException e) {
            throw syntaxError(e);
        } catch (TokenStreamException e) {
            throw syntaxError(e);
        }
    }

    /**
     * A data type as written in SQL (INTEGER, VARCHAR(20), ROW(a INTEGER, ...), ...).
     *
     * @param name the name given to a row type, or null
     * @return the type, or null when the text is not a data type
     */
    public static DataType parseDataType(String definition, String name) {
        try {
            DataType dt = getParser(definition).data_type_eof();
            if (name != null && dt instanceof com.telrator.data.RecordDataType) {
                ((com.telrator.data.RecordDataType) dt).setName(name);
            }
            return dt;
        } catch (RecognitionException e) {
            return null;
        } catch (TokenStreamException e) {
            return null;
        }
    }

    /**
     * The statement written out again by the parser, in its standard form.
     */
    public static String prettyPrintQuery(String sql) throws ParserException {
        return parseSql(sql).toString();
    }
}
