header {
package com.telrator.cdms.services.parser;

import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

import java.util.ArrayList;
import java.util.List;
}

/**
 * The SQL grammar: queries (WITH, set operations, joins, subqueries, {OPTION ...}, TIMESERIES,
 * GROUP BY, HAVING, ORDER BY, OFFSET/FETCH), INSERT, UPDATE, DELETE and DDL (CREATE/DROP TABLE,
 * INDEX, SCHEMA, ALTER TABLE, USE SOURCE). The rules build the parse tree of
 * com.telrator.cdms.services.parser. Generated with antlr.Tool into SqlParser, SqlLexer and the
 * vocabulary SqlTokenTypes; Psm.g extends it (antlr.Tool -glib Sql.g Psm.g).
 */
class SqlParser extends Parser("ParserSupport");

options {
    k = 2;
    exportVocab = Sql;
    defaultErrorHandler = false;
}

tokens {
    HINT;
    DOT;
}

{
    /** The functions written without parentheses. */
    protected static final java.util.Set NILADIC = new java.util.HashSet(java.util.Arrays.asList(new String[] {
        "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "LOCALTIME", "LOCALTIMESTAMP"}));

    /** A name written in an SQL/XML function (NAME n, value AS n, uri AS prefix). */
    static Literal nameLiteral(String name, Token t) {
        Literal l = new Literal(JdbcDataTypes.CHAR, name);
        l.setIdentifierLiteral(true);
        at(l, t);
        return l;
    }

    /** The NULL-typed literal that stands for a part of an SQL/XML function not written. */
    static Literal notGiven() {
        Literal l = new NullLiteral(JdbcDataTypes.NULL);
        l.createValue();
        return l;
    }
}

// ---------------------------------------------------------------- entry points

start_rule returns [Command c = null]
    :   c = statement (SEMI)? EOF
        {
            if (intoTargets != null) {
                throw new RecognitionException("INTO is only allowed in procedures");
            }
        }
    ;

statement returns [Command c = null]
    :   c = query_expression
    |   c = insert_statement
    |   c = update_statement
    |   c = delete_statement
    |   c = ddl_statement
    ;

ddl_script returns [DdlStatement first = null]
{ DdlStatement last = null; DdlStatement next = null; }
    :   first = ddl_statement { last = first; }
        ( SEMI ( next = ddl_statement { last.setNext(next); last = next; } )? )*
        EOF
    ;

where_clause returns [WhereNode w = null]
    :   "where" w = search_condition
    ;

predicate returns [WhereNode w = null]
    :   w = search_condition
    ;

data_type_eof returns [DataType dt = null]
    :   dt = data_type EOF
    ;

// ---------------------------------------------------------------- queries

query_expression returns [QueryExpression q = null]
{ List withs = null; boolean recursive = false; }
    :   ( "with" ( "recursive" { recursive = true; } )? withs = with_list )?
        q = set_expression
        ( order_by[q] )?
        ( pagination[q] )?
        {
            if (withs != null) {
                for (int j = 0; j < withs.size(); j++) {
                    q.addWith((WithElement) withs.get(j));
                }
                q.setRecursiveWith(recursive);
            }
        }
    ;

with_list returns [List list = new ArrayList()]
{ WithElement w = null; }
    :   w = with_element { list.add(w); } ( COMMA w = with_element { list.add(w); } )*
    ;

with_element returns [WithElement w = null]
{ String name = null; List cols = null; String c = null; QueryExpression q = null; }
    :   name = identifier
        ( LPAREN { cols = new ArrayList(); } c = identifier { cols.add(new Column(c)); }
          ( COMMA c = identifier { cols.add(new Column(c)); } )* RPAREN )?
        t:"as" LPAREN q = query_expression RPAREN
        { w = new WithElement(name, cols, q); at(w, t); }
    ;

set_expression returns [QueryExpression q = null]
{ QueryExpression r = null; String type = null; boolean all = false; }
    :   q = query_term
        (   ( "union" { type = "UNION"; } | "except" { type = "EXCEPT"; } )
            { all = false; }
            ( "all" { all = true; } | "distinct" )?
            r = query_term
            { q = new NonJoinQueryExpression(q, type, all, r); }
        )*
    ;

query_term returns [QueryExpression q = null]
{ QueryExpression r = null; boolean all = false; }
    :   q = query_primary
        (   "intersect" { all = false; } ( "all" { all = true; } | "distinct" )?
            r = query_primary
            { q = new NonJoinQueryExpression(q, "INTERSECT", all, r); }
        )*
    ;

query_primary returns [QueryExpression q = null]
    :   q = select
    |   LPAREN q = query_expression RPAREN
    ;

select returns [Select s = new Select()]
{ java.util.Map o = null; TableRef t = null; WhereNode w = null; Selectable e = null; Selectable[] into = null; }
    :   k:"select" { at(s, k); }
        ( h:HINT { s.setOracleQueryHint(new OracleQueryHint(h.getText())); } )?
        ( o = query_options { s.setSelectOptions(o); } )?
        ( "distinct" { s.setDistinct(true); } | "all" )?
        select_list[s]
        ( "into" into = target_list { intoTargets = into; } )?
        ( "from" t = table_reference { s.addTableRef(t); }
          ( COMMA t = table_reference { s.addTableRef(t); } )* )?
        ( "where" w = search_condition { s.setWherenode(w); } )?
        ( timeseries_clause[s] )?
        ( "group" "by" e = expression { s.addGroupBy(e); } ( COMMA e = expression { s.addGroupBy(e); } )* )?
        ( "having" w = search_condition { s.setHavingnode(w); } )?
    ;

/**
 * TIMESERIES name AS interval OVER (PARTITION BY ... ORDER BY time): the rows are cut into slices
 * of the interval; name stands for the time of a row's slice (the analytic function TIMESERIES).
 */
timeseries_clause[Select s]
{ String name = null; Selectable x = null; AnalyticalFunction a = null; }
    :   t:"timeseries" name = identifier "as" x = expression
        { a = new AnalyticalFunction("TIMESERIES"); a.addArgument(x); at(a, t); }
        "over" LPAREN window[a] RPAREN
        { s.setTimeseriesIdentifier(name); s.setTimeseriesClause(a); }
    ;

/** {OPTION name, ...}: options of a query (DISABLE_DATA_CACHE, ...), looked up by name. */
query_options returns [java.util.Map m = new java.util.HashMap()]
{ String n = null; }
    :   LCURLY "option" n = identifier { m.put(n, Boolean.TRUE); } ( COMMA n = identifier { m.put(n, Boolean.TRUE); } )* RCURLY
    ;

select_list[Select s]
    :   select_item[s] ( COMMA select_item[s] )*
    ;

/**
 * A select item: *, an expression with its alias, or {DECLARE name type [DEFAULT value]}, a
 * variable of a parameterized query that its conditions and arguments use by name.
 */
select_item[Select s]
{ Selectable e = null; String alias = null; DataType dt = null; Token n = null; DeclaredSelectable d = null; }
    :   t:STAR { Column c = new Column("*"); at(c, t); s.addSelectable(c); }
    |   LCURLY "declare" { n = LT(1); } alias = identifier dt = data_type
        { d = new DeclaredSelectable(alias, dt); at(d, n); s.addSelectable(d); }
        ( "default" e = expression { d.setDefaultExpression(e); } )?
        RCURLY
    |   e = expression ( ( "as" )? alias = identifier { e.setAlias(alias); } )?
        { s.addSelectable(e); }
    ;

target_list returns [Selectable[] targets = null]
{ List list = new ArrayList(); Selectable e = null; }
    :   e = column_reference { list.add(e); } ( COMMA e = column_reference { list.add(e); } )*
        { targets = (Selectable[]) list.toArray(new Selectable[list.size()]); }
    ;

order_by[QueryExpression q]
    :   "order" "by" order_item[q] ( COMMA order_item[q] )*
    ;

order_item[QueryExpression q]
{ Selectable e = null; String spec = null; }
    :   e = expression
        ( "asc" { spec = "ASC"; } | "desc" { spec = "DESC"; } )?
        ( "nulls" ( "first" { spec = (spec == null ? "" : spec + " ") + "NULLS FIRST"; }
                  | "last" { spec = (spec == null ? "" : spec + " ") + "NULLS LAST"; } ) )?
        { q.addOrderBy(e, spec); }
    ;

pagination[QueryExpression q]
{ Selectable e = null; }
    :   "offset" e = expression { q.setOffsetPagination(e); } ( "row" | "rows" )?
        ( fetch_first[q] )?
    |   fetch_first[q]
    ;

fetch_first[QueryExpression q]
{ Selectable e = null; }
    :   "fetch" ( "first" | "next" )? ( e = expression { q.setFetchPagination(e); } )? ( "row" | "rows" ) "only"
        { if (e == null) { q.setFetchPagination(new Literal(JdbcDataTypes.INTEGER, "1")); } }
    ;

// ---------------------------------------------------------------- FROM

table_reference returns [TableRef t = null]
{ TableRef r = null; WhereNode on = null; String type = null; boolean proc = false; }
    :   t = table_primary
        (   c:"cross" "join" ( "procedure" { proc = true; } )? r = table_primary
            { t = new JoinedTable(t, proc ? "CROSS PROCEDURE" : "CROSS", r, null); at(t, c); proc = false; }
        |   { type = "INNER"; }
            (   "inner"
            |   "left" ( "outer" )? { type = "LEFT OUTER"; }
            |   "right" ( "outer" )? { type = "RIGHT OUTER"; }
            |   "full" ( "outer" )? { type = "FULL OUTER"; }
            )?
            j:"join" ( "procedure" { proc = true; } )? r = table_primary "on" on = search_condition
            { t = new JoinedTable(t, proc ? type + " PROCEDURE" : type, r, on); at(t, j); proc = false; }
        )*
    ;

table_primary returns [TableRef t = null]
{ QueryExpression q = null; String alias = null; }
    :   ( ( LPAREN )+ ( "select" | "with" ) )=>
        l:LPAREN q = query_expression RPAREN ( "as" )? alias = identifier
        { t = new DerivedTable(alias, q); at(t, l); }
    |   LPAREN t = table_reference RPAREN
    |   t = named_table ( { LA(1) != LITERAL_timeseries }? ( "as" )? alias = identifier { t.setAlias(alias); } )?
    ;

named_table returns [TableRef t = null]
{ String[] path = null; List names = new ArrayList(); String n = null; Token start = LT(1); List args = null; }
    :   (   path = slashed_path
        |   n = identifier { names.add(n); } ( DOT n = identifier { names.add(n); } )*
        )
        ( LPAREN { args = new ArrayList(); } ( argument_list[args] )? RPAREN )?
        {
            if (args != null) {
                StoredProcedure p = path != null ? new StoredProcedure(path) : procedureByName(names);
                for (int j = 0; j < args.size(); j++) {
                    p.addArgument((Selectable) args.get(j));
                }
                t = p;
            } else if (path != null) {
                t = new Table(path);
            } else {
                int size = names.size();
                t = new Table(size > 2 ? (String) names.get(size - 3) : null, size > 1 ? (String) names.get(size - 2) : null,
                    (String) names.get(size - 1));
            }
            at(t, start);
        }
    ;

table_name returns [Table t = null]
{ String[] path = null; List names = new ArrayList(); String n = null; Token start = LT(1); }
    :   (   path = slashed_path { t = new Table(path); }
        |   n = identifier { names.add(n); } ( DOT n = identifier { names.add(n); } )*
            {
                int size = names.size();
                t = new Table(size > 2 ? (String) names.get(size - 3) : null, size > 1 ? (String) names.get(size - 2) : null,
                    (String) names.get(size - 1));
            }
        )
        { at(t, start); }
    ;

argument_list[List args]
    :   argument[args] ( COMMA argument[args] )*
    ;

argument[List args]
{ Selectable e = null; TableRef t = null; }
    :   "table" LPAREN t = named_table RPAREN
        {
            if (t instanceof Table) {
                args.add(new TableSelectable((Table) t));
            } else {
                args.add(new ProcedureSelectable((StoredProcedure) t));
            }
        }
    |   e = expression { args.add(e); }
    ;

slashed_path returns [String[] path = null]
{ List parts = new ArrayList(); String n = null; }
    :   ( DIV n = identifier { parts.add(n); } )+
        { path = toArray(parts); }
    ;

// ---------------------------------------------------------------- conditions

search_condition returns [WhereNode w = null]
{ WhereNode r = null; }
    :   w = boolean_term ( o:"or" r = boolean_term { w = and(w, r, false, o); } )*
    ;

boolean_term returns [WhereNode w = null]
{ WhereNode r = null; }
    :   w = boolean_factor ( a:"and" r = boolean_factor { w = and(w, r, true, a); } )*
    ;

boolean_factor returns [WhereNode w = null]
    :   "not" w = boolean_factor { w.setNot(); }
    |   w = boolean_primary
    ;

boolean_primary returns [WhereNode w = null]
{ QueryExpression q = null; }
    :   e:"exists" LPAREN q = query_expression RPAREN { w = new ExistsPredicate(q); at(w, e); }
    // a value compared, such as (a + 1) = 2, is told from a condition in parentheses by the
    // operator after it; the condition in parentheses is parsed without a guess, in linear time
    |   ( expression ( comparison_operator | "is" | "not" | "between" | "like" | "in" ) )=> w = comparison
    |   LPAREN w = search_condition RPAREN
    |   w = comparison
    ;

comparison returns [WhereNode w = null]
{ Selectable left = null; Selectable right = null; Selectable esc = null; String op = null; String quantifier = null;
  QueryExpression q = null; boolean not = false; List values = null; Token start = LT(1); }
    :   left = expression
        (   op = comparison_operator
            (   ( "all" { quantifier = "ALL"; } | "any" { quantifier = "ANY"; } | "some" { quantifier = "SOME"; } )
                LPAREN q = query_expression RPAREN
                { w = new QuantifiedPredicate(left, op, quantifier, q); }
            |   right = expression
                { w = new LeafWhereNode(left, op, right); }
            )
        |   "is" ( "not" { not = true; } )? "null"
            { w = new NullPredicate(left); }
        |   ( "not" { not = true; } )?
            (   "between" right = additive_expression "and" esc = additive_expression
                { w = new BetweenPredicate(left, right, esc); }
            |   "like" right = expression ( "escape" esc = expression )?
                { w = new LikePredicate(left, right, esc); }
            |   "in" LPAREN
                (   ( "select" | "with" | LPAREN "select" )=> q = query_expression { w = new InPredicate(left, q); }
                |   { values = new ArrayList(); } right = expression { values.add(right); }
                    ( COMMA right = expression { values.add(right); } )*
                    { w = new InPredicate(left, values); }
                )
                RPAREN
            )
        |   // a value alone, such as a BOOLEAN variable or TRUE, is a condition when it is true
            { w = new LeafWhereNode(left, "=", new Literal(JdbcDataTypes.BOOLEAN, "true")); }
        )
        { w.setNot(not); at(w, start); }
    ;

comparison_operator returns [String op = null]
    :   EQ { op = "="; }
    |   NE { op = "<>"; }
    |   LT_ { op = "<"; }
    |   LE { op = "<="; }
    |   GT { op = ">"; }
    |   GE { op = ">="; }
    ;

// ---------------------------------------------------------------- expressions

expression returns [Selectable e = null]
    :   e = additive_expression
    ;

additive_expression returns [Selectable e = null]
{ Selectable r = null; }
    :   e = multiplicative_expression
        (   ( p:PLUS r = multiplicative_expression { e = new BinaryFunction("+", e, r); at(e, p); }
            | m:MINUS r = multiplicative_expression { e = new BinaryFunction("-", e, r); at(e, m); }
            | c:CONCAT r = multiplicative_expression { e = new BinaryFunction("||", e, r); at(e, c); }
            )
        )*
    ;

multiplicative_expression returns [Selectable e = null]
{ Selectable r = null; }
    :   e = unary_expression
        (   ( s:STAR r = unary_expression { e = new BinaryFunction("*", e, r); at(e, s); }
            | d:DIV r = unary_expression { e = new BinaryFunction("/", e, r); at(e, d); }
            )
        )*
    ;

unary_expression returns [Selectable e = null]
    :   m:MINUS e = unary_expression { e = new NegateFunction(e); at(e, m); }
    |   PLUS e = unary_expression
    |   e = primary
    ;

primary returns [Selectable e = null]
{ QueryExpression q = null; Selectable x = null; RowSelectable row = null; DataType dt = null; Token start = LT(1); }
    :   ( literal )=> e = literal
    |   qm:QUESTION { e = new QuestionLiteral(); at(e, qm); }
    |   e = case_expression
    |   c:"cast" LPAREN x = expression "as" dt = data_type RPAREN
        { CastFunction f = new CastFunction(); f.addArgument(x); f.addArgument(new Literal(dt)); f.setDataType(dt); e = f; at(e, c); }
    |   ( LPAREN ( "select" | "with" ) )=> LPAREN q = query_expression RPAREN
        { e = new SubquerySelectable(q); at(e, start); }
    |   LPAREN e = expression
        ( { row = new RowSelectable(); row.addValue(e); at(row, start); }
          ( COMMA x = expression { row.addValue(x); } )+ { e = row; } )?
        RPAREN
    |   "row" LPAREN { row = new RowSelectable(); at(row, start); } x = expression { row.addValue(x); }
        ( COMMA x = expression { row.addValue(x); } )* RPAREN { e = row; }
    |   "vector" LBRACK { row = new VectorSelectable(); at(row, start); }
        ( x = expression { row.addValue(x); } ( COMMA x = expression { row.addValue(x); } )* )? RBRACK { e = row; }
    |   e = xml_function
    |   ( function_name LPAREN | slashed_path LPAREN )=> e = function_call
    |   e = column_reference
        {
            // the functions that standard SQL writes without parentheses
            if (e instanceof Column && ((Column) e).isNotQualified() && !((Column) e).hasSlashedName()
                && SqlParser.NILADIC.contains(((Column) e).getName().toUpperCase())) {
                Function n = new Function(((Column) e).getName().toUpperCase());
                at(n, start);
                e = n;
            }
        }
    ;

literal returns [Literal l = null]
{ DataType dt = null; String qualifier = null; }
    :   n:NUMBER { l = number(n); }
    |   s:STRING_LITERAL { l = new Literal(JdbcDataTypes.CHAR, s.getText()); at(l, s); }
    |   t:"true" { l = new Literal(JdbcDataTypes.BOOLEAN, "true"); at(l, t); }
    |   f:"false" { l = new Literal(JdbcDataTypes.BOOLEAN, "false"); at(l, f); }
    |   nl:"null" { l = new NullLiteral(JdbcDataTypes.NULL); at(l, nl); }
    |   df:"default" { l = new DefaultLiteral(); at(l, df); }
    |   d:"date" ds:STRING_LITERAL { l = new DateLiteral(value(JdbcDataTypes.DATE, ds.getText())); at(l, d); }
    |   tm:"time" ts:STRING_LITERAL { l = new TimeLiteral(value(JdbcDataTypes.TIME, ts.getText())); at(l, tm); }
    |   st:"timestamp" sts:STRING_LITERAL { l = new TimestampLiteral(value(JdbcDataTypes.TIMESTAMP, sts.getText())); at(l, st); }
    |   i:"interval" is:STRING_LITERAL dt = interval_qualifier
        { l = new IntervalLiteral(value(dt, is.getText())); at(l, i); }
    ;

interval_qualifier returns [DataType dt = null]
{ String from = null; String to = null; }
    :   from = interval_field ( "to" to = interval_field )?
        { dt = namedType("INTERVAL " + from + (to == null ? "" : " TO " + to), null, -1, -1); }
    ;

interval_field returns [String f = null]
    :   "year" { f = "YEAR"; } | "month" { f = "MONTH"; } | "day" { f = "DAY"; }
    |   "hour" { f = "HOUR"; } | "minute" { f = "MINUTE"; } | "second" { f = "SECOND"; }
    ;

case_expression returns [Selectable e = null]
{ CaseExpression c = new CaseExpression(); Selectable operand = null; Selectable v = null; Selectable then = null;
  WhereNode when = null; }
    :   k:"case" { at(c, k); }
        (   ( "when" )=>
            ( "when" when = search_condition "then" then = expression { c.addWhenClause(when, then); } )+
        |   operand = expression
            ( w:"when" v = expression "then" then = expression
              { LeafWhereNode eq = new LeafWhereNode(operand.cloneSelectable(), "=", v); at(eq, w); c.addWhenClause(eq, then); } )+
        )
        ( "else" then = expression { c.setElse(then); } )?
        "end"
        { e = c; }
    ;

/**
 * A function call: name(arguments), a function or procedure named by path (/a/b/f(arguments)),
 * EXTRACT(field FROM value) (the function EXTRACT_field), COALESCE(...) and the aggregate forms
 * (DISTINCT, ALL, *, IGNORE NULLS, WITHIN GROUP, KEEP, OVER).
 */
function_call returns [Selectable e = null]
{ String name = null; String[] path = null; Function f = null; Selectable x = null; boolean distinct = false;
  boolean all = false; boolean ignoreNulls = false; Token start = LT(1); }
    :   (   path = slashed_path { f = new Function(path); name = f.getFunctionName(); }
        |   name = function_name
            {
                f = "COALESCE".equalsIgnoreCase(name) ? new CoalesceExpression() : new Function(name);
            }
        )
        LPAREN
        (   { f == null || "EXTRACT".equalsIgnoreCase(f.getFunctionName()) }? name = identifier "from" x = expression
            { f = new Function("EXTRACT_" + name.toUpperCase()); f.addArgument(x); }
        |   STAR
        |   ( "distinct" { distinct = true; } | "all" { all = true; } )?
            ( x = expression { f.addArgument(x); } ( COMMA x = expression { f.addArgument(x); } )* )?
            ( "ignore" "nulls" { ignoreNulls = true; } )?
        )
        RPAREN
        ( "ignore" "nulls" { ignoreNulls = true; } )?
        {
            f.setAggregateDistinct(distinct);
            f.setAggregateAll(all);
            f.setIgnoreNulls(ignoreNulls);
            e = f;
        }
        (   "within" "group" LPAREN
            { KeepSpecificationFunction k = new KeepSpecificationFunction(name); copyArguments(f, k); k.setIgnoreNulls(ignoreNulls); k.setWithinGroup(true); e = k; }
            "order" "by" keep_order[(KeepSpecificationFunction) e] RPAREN
        )?
        (   "keep" LPAREN
            { if (!(e instanceof KeepSpecificationFunction)) { KeepSpecificationFunction k = new KeepSpecification(name); copyArguments(f, k); k.setIgnoreNulls(ignoreNulls); e = k; } }
            "dense_rank" ( "first" { ((KeepSpecificationFunction) e).setKeepRank("FIRST"); } | "last" { ((KeepSpecificationFunction) e).setKeepRank("LAST"); } )
            "order" "by" keep_order[(KeepSpecificationFunction) e] RPAREN
        )?
        (   "over" { AnalyticalFunction a = new AnalyticalFunction(name); copyArguments(f, a); copyKeep(e, a); a.setIgnoreNulls(ignoreNulls); e = a; }
            LPAREN window[(AnalyticalFunction) e] RPAREN
        )?
        { at(e, start); }
    ;

/**
 * The SQL/XML functions whose arguments are not a plain list. Their arguments, as the XML
 * functions read them:
 * XMLELEMENT: name, namespaces, attributes, content...; XMLFOREST: namespaces, (value, name)...;
 * XMLATTRIBUTES: (value, name)...; XMLNAMESPACES: (uri, prefix)...; XMLPI: name, value;
 * XMLQUERY: option on empty, query, (value, name)... A part not written is a NULL-typed literal;
 * so is the name of a value passed as the context item.
 */
xml_function returns [Function f = null]
{ String n = null; Selectable x = null; Function ns = null; Function attrs = null; String option = "NULL ON EMPTY";
  Token start = LT(1); Token nt = null; }
    :   "xmlelement" LPAREN "name" { nt = LT(1); } n = identifier
        { f = new Function("XMLELEMENT"); f.addArgument(SqlParser.nameLiteral(n, nt)); }
        ( ( COMMA "xmlnamespaces" )=> COMMA ns = xml_namespaces )?
        ( ( COMMA "xmlattributes" )=> COMMA attrs = xml_attributes )?
        {
            f.addArgument(ns != null ? (Selectable) ns : SqlParser.notGiven());
            f.addArgument(attrs != null ? (Selectable) attrs : SqlParser.notGiven());
        }
        ( COMMA x = expression { f.addArgument(x); } )*
        RPAREN
    |   "xmlforest" LPAREN { f = new XmlForest(); }
        ( ns = xml_namespaces COMMA )?
        { f.addArgument(ns != null ? (Selectable) ns : SqlParser.notGiven()); }
        xml_named_value[f] ( COMMA xml_named_value[f] )*
        RPAREN
    |   f = xml_attributes
    |   f = xml_namespaces
    |   "xmlpi" LPAREN "name" { nt = LT(1); } n = identifier { f = new XmlPi(n); f.addArgument(SqlParser.nameLiteral(n, nt)); }
        ( COMMA x = expression )?
        RPAREN
        { f.addArgument(x != null ? x : SqlParser.notGiven()); }
    |   "xmlquery" LPAREN x = expression { attrs = new Function("XMLQUERY"); }
        ( "passing" ( "by" ( "ref" | "value" ) )? xml_named_value[attrs] ( COMMA xml_named_value[attrs] )* )?
        ( "returning" ( "content" | "sequence" ) )?
        ( ( "null" | "empty" { option = "EMPTY ON EMPTY"; } ) "on" "empty" )?
        RPAREN
        {
            f = new XmlQuery();
            f.addArgument(new Literal(JdbcDataTypes.CHAR, option));
            f.addArgument(x);
            copyArguments(attrs, f);
        }
    ;

xml_attributes returns [Function f = new XmlAttributes()]
    :   "xmlattributes" LPAREN xml_named_value[f] ( COMMA xml_named_value[f] )* RPAREN
    ;

xml_namespaces returns [Function f = new XmlNamespaces()]
    :   "xmlnamespaces" LPAREN xml_namespace[f] ( COMMA xml_namespace[f] )* RPAREN
    ;

xml_namespace[Function f]
{ String n = null; Token nt = null; }
    :   u:STRING_LITERAL "as" { nt = LT(1); } n = identifier
        { Literal l = new Literal(JdbcDataTypes.CHAR, u.getText()); at(l, u); f.addArgument(l); f.addArgument(SqlParser.nameLiteral(n, nt)); }
    |   "default" d:STRING_LITERAL
        { Literal l = new Literal(JdbcDataTypes.CHAR, d.getText()); at(l, d); f.addArgument(l); f.addArgument(SqlParser.notGiven()); }
    |   "no" "default"
        { f.addArgument(SqlParser.notGiven()); f.addArgument(SqlParser.notGiven()); }
    ;

/** value [AS name]: the value and its name, or a NULL-typed literal when no name is written. */
xml_named_value[Function f]
{ Selectable x = null; String n = null; Token nt = null; }
    :   x = expression ( "as" { nt = LT(1); } n = identifier )?
        { f.addArgument(x); f.addArgument(n != null ? SqlParser.nameLiteral(n, nt) : SqlParser.notGiven()); }
    ;

/** The name of a function: a name, or a keyword that also names a function (LEFT(s, n), ...). */
function_name returns [String s = null]
{ Token t = LT(1); }
    :   s = identifier
    |   ( "left" | "right" | "insert" | "repeat" | "if" ) { s = t.getText(); }
    ;

keep_order[KeepSpecificationFunction k]
{ Selectable x = null; String spec = null; }
    :   x = expression { spec = null; } ( "asc" { spec = "ASC"; } | "desc" { spec = "DESC"; } )? { k.addKeepOrderBy(x, spec); }
        ( COMMA x = expression { spec = null; } ( "asc" { spec = "ASC"; } | "desc" { spec = "DESC"; } )? { k.addKeepOrderBy(x, spec); } )*
    ;

window[AnalyticalFunction a]
{ Selectable x = null; String spec = null; }
    :   ( "partition" "by" x = expression { a.addPartitionBy(x); } ( COMMA x = expression { a.addPartitionBy(x); } )* )?
        ( "order" "by" x = expression { spec = null; } ( "asc" { spec = "ASC"; } | "desc" { spec = "DESC"; } )? { a.addOrderBy(x, spec); }
          ( COMMA x = expression { spec = null; } ( "asc" { spec = "ASC"; } | "desc" { spec = "DESC"; } )? { a.addOrderBy(x, spec); } )*
          ( window_frame[a] )?
        )?
    ;

window_frame[AnalyticalFunction a]
{ Literal unit = null; Object[] start = null; Object[] end = null; String exclusion = null; }
    :   ( r:"rows" { unit = new Literal(JdbcDataTypes.CHAR, "ROWS"); at(unit, r); }
        | g:"range" { unit = new Literal(JdbcDataTypes.CHAR, "RANGE"); at(unit, g); } )
        (   "between" start = frame_bound "and" end = frame_bound
        |   start = frame_bound { end = new Object[] {new Literal(JdbcDataTypes.CHAR, "CURRENT ROW"), null}; }
        )
        ( "exclude" ( "current" "row" { exclusion = "CURRENT ROW"; } | "group" { exclusion = "GROUP"; }
                    | "ties" { exclusion = "TIES"; } | "no" "others" { exclusion = "NO OTHERS"; } ) )?
        {
            a.setWindowFrame(unit, (Literal) start[0], (Selectable) start[1], (Literal) end[0], (Selectable) end[1]);
            a.setWindowFrameExclusion(exclusion);
        }
    ;

frame_bound returns [Object[] bound = null]
{ Selectable x = null; }
    :   "unbounded" ( "preceding" { bound = new Object[] {new Literal(JdbcDataTypes.CHAR, "UNBOUNDED PRECEDING"), null}; }
                    | "following" { bound = new Object[] {new Literal(JdbcDataTypes.CHAR, "UNBOUNDED FOLLOWING"), null}; } )
    |   "current" "row" { bound = new Object[] {new Literal(JdbcDataTypes.CHAR, "CURRENT ROW"), null}; }
    |   x = additive_expression
        ( "preceding" { bound = new Object[] {new Literal(JdbcDataTypes.CHAR, "PRECEDING"), x}; }
        | "following" { bound = new Object[] {new Literal(JdbcDataTypes.CHAR, "FOLLOWING"), x}; } )
    ;

/**
 * A column, written with up to three qualifiers (t.c, s.t.c, c.s.t.c) or after a resource path
 * (/a/b/t.c); t.* stands for all columns of t. Followed by [index] steps (and .field steps after
 * them) it is an element of a collection variable of a procedure.
 */
column_reference returns [Selectable e = null]
{ List names = new ArrayList(); String n = null; String[] path = null; Token start = LT(1); List parts = null; Selectable x = null; }
    :   (   path = slashed_path DOT n = identifier { names.add(n); }
        |   n = identifier { names.add(n); }
            ( DOT ( n = identifier { names.add(n); } | STAR { names.add("*"); } ) )*
        )
        (   LBRACK { parts = new ArrayList(names); } x = expression { parts.add(x); } RBRACK
            ( LBRACK x = expression { parts.add(x); } RBRACK | DOT n = identifier { parts.add(n); } )*
        )?
        {
            int size = names.size();
            String name = (String) names.get(size - 1);
            if (parts != null) {
                e = path != null ? new CollectionColumn(path, name, parts.toArray()) : new CollectionColumn(name, parts.toArray());
            } else if (path != null) {
                e = new Column(path, name);
            } else {
                e = new Column(name, size > 3 ? (String) names.get(size - 4) : null, size > 1 ? (String) names.get(size - 2) : null,
                    size > 2 ? (String) names.get(size - 3) : null, size > 4 ? (String) names.get(size - 5) : null);
            }
            at(e, start);
        }
    ;

identifier returns [String s = null]
    :   i:ID { s = i.getText(); }
    |   s = nonreserved_word
    ;

/** Keywords that can also be used as names. */
nonreserved_word returns [String s = null]
{ Token t = LT(1); }
    :   ( "year" | "month" | "day" | "hour" | "minute" | "second" | "first" | "last" | "next" | "row" | "rows"
        | "only" | "nulls" | "range" | "preceding" | "following" | "unbounded" | "ties" | "others" | "no" | "keep"
        | "within" | "partition" | "over" | "source" | "index" | "schema" | "recursive" | "replace" | "column"
        | "key" | "add" | "restrict" | "cascade" | "exclude" | "dense_rank" | "procedure" | "value" | "escape"
        | "date" | "time" | "timestamp" | "cursor" | "ignore" | "name" | "passing" | "returning" | "content"
        | "sequence" | "empty" | "ref" | "precision" | "xmlelement" | "xmlforest" | "xmlattributes" | "xmlnamespaces"
        | "xmlpi" | "xmlquery" | "timeseries" | "option"
        )
        { s = t.getText(); }
    ;

// ---------------------------------------------------------------- data types

data_type returns [DataType dt = null]
{ String name = null; String[] path = null; int length = -1; int scale = -1; DataType item = null; Token start = LT(1); }
    :   "interval" dt = interval_qualifier
    |   "row" LPAREN dt = row_elements RPAREN
    |   "vector" ( LPAREN item = data_type RPAREN | item = data_type ) { dt = DataTypeFactory.createArrayType("VECTOR", item); }
    |   "cursor" { dt = DataTypeFactory.createTableDataType("CURSOR"); }
        ( LPAREN dt = row_elements RPAREN { dt = cursorType((RecordDataType) dt); } )?
    |   ( "date" { dt = JdbcDataTypes.DATE; } | "time" { dt = JdbcDataTypes.TIME; } | "timestamp" { dt = JdbcDataTypes.TIMESTAMP; } )
    |   path = slashed_path DOT name = identifier { dt = namedType(name, ParserUtil.toPath(path), -1, -1); typeAt(dt, start); }
    |   name = identifier ( "precision" )?
        ( LPAREN n:NUMBER { length = Integer.parseInt(n.getText()); }
          ( COMMA s:NUMBER { scale = Integer.parseInt(s.getText()); } )? RPAREN )?
        { dt = namedType(name, null, length, scale); typeAt(dt, start); }
    ;

row_elements returns [DataType dt = null]
{ List names = new ArrayList(); List types = new ArrayList(); String n = null; DataType t = null; }
    :   n = identifier t = data_type { names.add(n); types.add(t); }
        ( COMMA n = identifier t = data_type { names.add(n); types.add(t); } )*
        {
            RecordDataType r = DataTypeFactory.createTreeDataType("ROW");
            r.setNumElements(names.size());
            for (int j = 0; j < names.size(); j++) {
                r.setElementName(j, (String) names.get(j));
                r.setElementType(j, (DataType) types.get(j));
            }
            dt = r;
        }
    ;

// ---------------------------------------------------------------- INSERT, UPDATE, DELETE

insert_statement returns [Insert i = null]
{ TableRef t = null; String c = null; Selectable e = null; QueryExpression q = null; }
    :   k:"insert" "into" t = table_name { i = new Insert((Table) t); at(i, k); }
        ( LPAREN c = identifier { i.addColumn(new Column(c)); } ( COMMA c = identifier { i.addColumn(new Column(c)); } )* RPAREN )?
        (   "values" values_row[i] ( COMMA values_row[i] )*
        |   "default" "values" { i.setHasDefaultValuesClause(true); }
        |   q = query_expression { i.setQueryExpression(q); }
        )
    ;

values_row[Insert i]
{ Selectable e = null; }
    :   LPAREN { i.addColumnRowValue(); } e = expression { i.addValue(e); } ( COMMA e = expression { i.addValue(e); } )* RPAREN
    ;

update_statement returns [Update u = null]
{ TableRef t = null; String alias = null; String c = null; Selectable e = null; WhereNode w = null; Token ct = null; }
    :   k:"update" t = table_name ( ( "as" )? alias = identifier { t.setAlias(alias); } )?
        { u = new Update((Table) t); at(u, k); }
        "set" { ct = LT(1); } c = identifier EQ e = expression { Column col = new Column(c); at(col, ct); u.addColumn(col, e); }
        ( COMMA { ct = LT(1); } c = identifier EQ e = expression { Column col = new Column(c); at(col, ct); u.addColumn(col, e); } )*
        ( "where" w = search_condition { u.setWherenode(w); } )?
    ;

/** DELETE [{OPTION ...}] FROM table [WHERE ...]; a DELETE keeps no options (nothing reads them). */
delete_statement returns [Delete d = null]
{ TableRef t = null; String alias = null; WhereNode w = null; }
    :   k:"delete" ( query_options )? "from" t = table_name ( ( "as" )? alias = identifier { t.setAlias(alias); } )?
        { d = new Delete((Table) t); at(d, k); }
        ( "where" w = search_condition { d.setWherenode(w); } )?
    ;

// ---------------------------------------------------------------- DDL

ddl_statement returns [DdlStatement d = null]
    :   ( "create" ( "or" "replace" )? "table" )=> d = create_table
    |   ( "create" ( "or" "replace" )? "schema" )=> d = create_schema
    |   d = create_index
    |   d = alter_table
    |   d = drop_statement
    |   d = use_source
    ;

create_table returns [CreateTable c = null]
{ TableRef t = null; List elements = new ArrayList(); TableElement e = null; boolean replace = false; }
    :   k:"create" ( "or" "replace" { replace = true; } )? "table" t = table_name
        LPAREN e = table_element { elements.add(e); } ( COMMA e = table_element { elements.add(e); } )* RPAREN
        { c = new CreateTable((Table) t, elements); c.setReplace(replace); at(c, k); }
    ;

table_element returns [TableElement e = null]
{ String name = null; List cols = new ArrayList(); String c = null; boolean primary = false; Token start = LT(1); }
    :   ( "constraint" name = identifier )?
        ( "primary" "key" { primary = true; } | "unique" )
        LPAREN c = identifier { cols.add(c); } ( COMMA c = identifier { cols.add(c); } )* RPAREN
        { e = new UniquePrimaryKeyConstraint(name, primary, cols); at(e, start); }
    |   e = column_definition
    ;

column_definition returns [ColumnDefinition d = null]
{ String name = null; DataType dt = null; Literal l = null; Token start = LT(1); }
    :   name = identifier dt = data_type { d = new ColumnDefinition(name, dt); at(d, start); }
        ( "default" ( l = literal | m:MINUS n:NUMBER { l = number(n); l.setIafValue(value(l.getDataType(), "-" + n.getText())); } )
          { d.setDefaultValue(l); } )?
        ( "not" "null" { d.setNotNull(true); } | "null" )?
        ( "primary" "key" { d.setPrimaryKey(true); } | "unique" { d.setUnique(true); } )?
    ;

create_index returns [CreateIndex c = null]
{ boolean replace = false; boolean unique = false; String name = null; TableRef t = null; List cols = new ArrayList(); }
    :   k:"create" ( "or" "replace" { replace = true; } )? ( "unique" { unique = true; } )? "index" name = identifier
        "on" t = table_name LPAREN index_column[cols] ( COMMA index_column[cols] )* RPAREN
        { c = new CreateIndex(name, (Table) t, cols, unique); c.setReplace(replace); at(c, k); }
    ;

index_column[List cols]
{ String n = null; Token start = LT(1); }
    :   n = identifier { Column c = new Column(n); at(c, start); cols.add(c); }
        ( "asc" { cols.add("ASC"); } | "desc" { cols.add("DESC"); } | { cols.add(null); } )
    ;

create_schema returns [CreateSchema c = null]
{ boolean replace = false; String a = null; String b = null; List tables = new ArrayList(); CreateTable t = null; }
    :   k:"create" ( "or" "replace" { replace = true; } )? "schema" a = identifier ( DOT b = identifier )?
        ( t = create_table { tables.add(t); } )*
        { c = b == null ? new CreateSchema(null, a, tables) : new CreateSchema(a, b, tables); c.setReplace(replace); at(c, k); }
    ;

alter_table returns [AlterTable a = null]
{ TableRef t = null; String c = null; ColumnDefinition d = null; Literal l = null; }
    :   k:"alter" "table" t = table_name { a = new AlterTable((Table) t); at(a, k); }
        (   "add" ( "column" )? d = column_definition { a.setColumnDefinition(d); }
        |   "drop" ( "column" )? c = identifier { a.setColumnName(c); a.setDropColumn(true); }
        |   "alter" ( "column" )? c = identifier { a.setColumnName(c); }
            (   "set" "default" l = literal { a.setDefaultLiteral(l); }
            |   "drop" "default" { a.setDropDefault(true); }
            )
        )
        ( "cascade" { a.setCascade(true); } | "restrict" { a.setRestrict(true); } )?
    ;

drop_statement returns [DropStatement d = null]
{ boolean ifExists = false; TableRef t = null; String n = null; String b = null; }
    :   k:"drop"
        (   "table" ( "if" "exists" { ifExists = true; } )? t = table_name { d = new DropTable((Table) t); }
        |   "index" ( "if" "exists" { ifExists = true; } )? n = identifier "on" t = table_name { d = new DropIndex(n, (Table) t); }
        |   "schema" ( "if" "exists" { ifExists = true; } )? n = identifier ( DOT b = identifier )?
            { d = b == null ? new DropSchema(null, n) : new DropSchema(n, b); }
        )
        ( "cascade" { d.setCascade(true); } | "restrict" { d.setRestrict(true); } )?
        { d.setIfExists(ifExists); at(d, k); }
    ;

use_source returns [UseSource u = null]
{ String[] path = null; }
    :   k:"use" "source" ( path = slashed_path | s:STRING_LITERAL { path = new com.telrator.common.repository.Path(s.getText()).toStringArray(); } )
        { u = new UseSource(path); at(u, k); }
    ;

/**
 * The SQL lexer: names (regular or "quoted"), 'strings', numbers, operators and comments. An
 * optimizer hint comment (slash-star-plus) is a HINT token when hints are kept, else a comment.
 */
class SqlLexer extends Lexer;

options {
    k = 3;
    importVocab = Sql;
    testLiterals = false;
    caseSensitiveLiterals = false;
    charVocabulary = '\u0000'..'\uFFFE';
}

{
    private boolean keepOracleHints;

    public void setKeepOracleHints(boolean keepOracleHints) {
        this.keepOracleHints = keepOracleHints;
    }
}

WS
    :   ( ' ' | '\t' | '\f' | '\r' ( options { greedy = true; } : '\n' )? { newline(); } | '\n' { newline(); } )
        { $setType(Token.SKIP); }
    ;

SL_COMMENT
    :   "--" ( ~('\n' | '\r') )* { $setType(Token.SKIP); }
    ;

ML_COMMENT
    :   "/*"
        (   { LA(2) != '/' }? '*'
        |   '\r' ( options { greedy = true; } : '\n' )? { newline(); }
        |   '\n' { newline(); }
        |   ~('*' | '\n' | '\r')
        )*
        "*/"
        {
            String comment = $getText;
            if (keepOracleHints && comment.startsWith("/*+")) {
                String hint = comment.substring(3, comment.length() - 2).trim();
                $setText(hint);
                $setType(HINT);
            } else {
                $setType(Token.SKIP);
            }
        }
    ;

ID options { testLiterals = true; }
    :   ( 'a'..'z' | 'A'..'Z' | '_' | '\u00c0'..'\ufffe' ) ( 'a'..'z' | 'A'..'Z' | '_' | '$' | '#' | '0'..'9' | '\u00c0'..'\ufffe' )*
    ;

QUOTED_ID
    :   '"'! ( ~('"' | '\n' | '\r') | '"'! '"' )* '"'!
        { $setType(ID); }
    ;

STRING_LITERAL
    :   '\''! ( ~('\'' | '\n' | '\r') | '\''! '\'' | '\r' ( options { greedy = true; } : '\n' )? { newline(); } | '\n' { newline(); } )* '\''!
    ;

NUMBER
    :   '.' { $setType(DOT); } ( ( '0'..'9' )+ ( EXPONENT )? { $setType(NUMBER); } )?
    |   ( '0'..'9' )+ ( '.' ( '0'..'9' )* )? ( EXPONENT )?
    ;

protected EXPONENT
    :   ( 'e' | 'E' ) ( '+' | '-' )? ( '0'..'9' )+
    ;
COMMA : ',' ;
SEMI : ';' ;
COLON : ':' ;
LPAREN : '(' ;
RPAREN : ')' ;
LBRACK : '[' ;
LCURLY : '{' ;
RCURLY : '}' ;
RBRACK : ']' ;
QUESTION : '?' ;
PLUS : '+' ;
MINUS : '-' ;
STAR : '*' ;
DIV : '/' ;
CONCAT : "||" ;
EQ : '=' ;
NE : "<>" ;
NOT_EQ : "!=" { $setType(NE); } ;
LT_ : '<' ;
LE : "<=" ;
GT : '>' ;
GE : ">=" ;
