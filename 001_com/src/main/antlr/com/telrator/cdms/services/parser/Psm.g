header {
package com.telrator.cdms.services.parser;

import com.telrator.cdms.services.parser.sqlscript.*;
import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
}

/**
 * The grammar of SQL script procedures (PSM): PROCEDURE name(parameters) followed by a statement,
 * usually a BEGIN ... END block with PATH, DECLARE, the control statements, cursors, CALL, RAISE,
 * EXECUTE IMMEDIATE, COMMIT, ROLLBACK and the SQL statements of the SQL grammar it extends.
 */
class PsmParser extends SqlParser;

options {
    k = 2;
    importVocab = Sql;
    exportVocab = Psm;
    defaultErrorHandler = false;
}

{
    /** The INTO targets of the last SELECT ... INTO. */
    protected Selectable[] intoTargets;

    // the helpers of the SQL rules, which are copied into this parser

    private static void at(ParsedObject po, Token t) {
        ParserSupport.at(po, t);
    }

    private static String[] toArray(List list) {
        return ParserSupport.toArray(list);
    }

    private static Value value(DataType dt, String text) {
        return ParserSupport.value(dt, text);
    }

    private static DataType namedType(String name, String path, int length, int scale) {
        return ParserSupport.namedType(name, path, length, scale);
    }

    private static Literal number(Token t) {
        return ParserSupport.number(t);
    }

    private static StoredProcedure procedureByName(List names) {
        return ParserSupport.procedureByName(names);
    }

    private static void copyArguments(Function from, Function to) {
        ParserSupport.copyArguments(from, to);
    }

    private static void copyKeep(Selectable from, AnalyticalFunction to) {
        ParserSupport.copyKeep(from, to);
    }

    private static WhereNode and(WhereNode a, WhereNode b, boolean isAnd, Token t) {
        return ParserSupport.and(a, b, isAnd, t);
    }

    private static void typeAt(DataType dt, Token t) {
        ParserSupport.typeAt(dt, t);
    }

    private static DataType cursorType(RecordDataType row) {
        return ParserSupport.cursorType(row);
    }

    private static ProcedureStatement[] toStatements(List list) {
        return (ProcedureStatement[]) list.toArray(new ProcedureStatement[list.size()]);
    }

    private static void atToken(ParsedObject po, Token t) {
        if (po != null && t != null) {
            po.setParsedPosition(t.getLine(), t.getColumn());
        }
    }
}

procedure_eof returns [SqlScriptProcedure p = null]
{ String name = null; List params = new ArrayList(); ScriptParameter sp = null; ScriptStatement body = null; Token n = null; }
    :   "procedure" { n = LT(1); } name = procedure_name
        LPAREN ( sp = parameter { params.add(sp); } ( COMMA sp = parameter { params.add(sp); } )* )? RPAREN
        body = procedure_statement ( SEMI )? EOF
        {
            p = new SqlScriptProcedure(name, (ScriptParameter[]) params.toArray(new ScriptParameter[params.size()]), body);
            atToken(p, n);
        }
    ;

procedure_name returns [String name = null]
    :   name = identifier ( DOT name = identifier )*
    ;

value_expression_eof returns [Selectable e = null]
    :   e = expression EOF
    ;

parameter returns [ScriptParameter p = null]
{ int direction = 1; String name = null; DataType dt = null; boolean pipe = false; Token start = LT(1); }
    :   ( "in" | "out" { direction = 4; } | "inout" { direction = 2; } )?
        name = identifier
        (   "pipe" { pipe = true; } ( LPAREN dt = row_elements RPAREN | dt = data_type )
        |   dt = data_type
        )
        {
            p = new ScriptParameter(name, direction, dt, pipe, dt != null && dt.getBaseType() == 4097);
            atToken(p, start);
        }
    ;

// ---------------------------------------------------------------- statements

procedure_statement returns [ProcedureStatement s = null]
{ String label = null; Token start = LT(1); }
    :   (   ( identifier COLON )=> label = identifier COLON
            (   s = compound_statement
            |   s = loop_statement
            |   s = while_statement
            |   s = repeat_statement
            |   s = for_statement
            )
            { ((LabeledStatement) s).setLabel(label); }
        |   s = compound_statement
        |   s = loop_statement
        |   s = while_statement
        |   s = repeat_statement
        |   s = for_statement
        |   s = simple_statement
        )
        { atToken(s, start); }
    ;

simple_statement returns [ProcedureStatement s = null]
{ Selectable target = null; Selectable source = null; TableRef t = null; List args = null; WhereNode w = null;
  String label = null; String name = null; Command c = null; Selectable e = null; }
    :   "set" target = column_reference EQ source = expression { s = new AssignmentStatement(target, source); }
    |   "call" t = named_table
        {
            StoredProcedure p = t instanceof StoredProcedure ? (StoredProcedure) t
                : t.hasSlashedName() ? new StoredProcedure(t.getSlashedName()) : new StoredProcedure(t.getCatalog(), t.getSchema(), t.getName());
            p.setParsedPosition(t);
            s = new CallStatement(p);
        }
    |   s = if_statement
    |   s = case_statement
    |   "leave" label = identifier { s = new LeaveStatement(label); }
    |   "iterate" label = identifier { s = new IterateStatement(label); }
    |   s = open_statement
    |   s = fetch_statement
    |   "close" ( ( identifier DOT )=> label = identifier DOT )? name = identifier { s = new CloseStatement(label, name); }
    |   s = raise_statement
    |   "execute" "immediate" e = expression { s = new ExecuteImmediateStatement(e); }
    |   "commit" { s = new CommitStatement(); }
    |   "rollback" { s = new RollbackStatement(); }
    |   { intoTargets = null; } c = statement
        {
            if (c instanceof Select && intoTargets != null) {
                s = new SelectSingleRowStatement((Select) c, intoTargets);
                intoTargets = null;
            } else if (c instanceof Insert) {
                InsertStatement i = new InsertStatement();
                i.setInsert((Insert) c);
                s = i;
            } else if (c instanceof Update) {
                s = new UpdateStatement((Update) c);
            } else if (c instanceof Delete) {
                s = new DeleteStatement((Delete) c);
            } else {
                throw new RecognitionException("A query in a procedure needs INTO, a cursor or a FOR loop",
                    getFilename(), c.getParsedLineNumber(), c.getParsedColumnNumber());
            }
        }
    ;

statement_list returns [ProcedureStatement[] array = null]
{ List list = new ArrayList(); ProcedureStatement s = null; }
    :   ( s = procedure_statement SEMI { list.add(s); } )+
        { array = toStatements(list); }
    ;

compound_statement returns [CompoundStatement cs = new CompoundStatement()]
{ List paths = new ArrayList(); List declares = new ArrayList(); List statements = new ArrayList(); PathStatement p = null;
  DeclarationStatement d = null; ProcedureStatement s = null; List names = null; VariableException v = null;
  ProcedureStatement[] handler = null; }
    :   b:"begin" { atToken(cs, b); }
        ( ( "independent" )? "transaction" { cs.setTransaction(true); cs.setTransactionOptions(new HashSet()); } )?
        ( p = path_statement SEMI { paths.add(p); } )*
        ( d = declaration SEMI { declares.add(d); } )*
        ( s = procedure_statement SEMI { statements.add(s); } )*
        (   "exception"
            (   "when" { names = new ArrayList(); } v = exception_reference { names.add(v); }
                ( "or" v = exception_reference { names.add(v); } )*
                "then" handler = statement_list
                { cs.addExceptionBlock((VariableException[]) names.toArray(new VariableException[names.size()]), handler); }
            )*
            ( "else" handler = statement_list { cs.setExceptionElseStatements(handler); } )?
        )?
        "end" ( identifier )?
        {
            cs.setPaths(paths);
            cs.setDeclares((DeclarationStatement[]) declares.toArray(new DeclarationStatement[declares.size()]));
            cs.setStatements(toStatements(statements));
        }
    ;

path_statement returns [PathStatement p = null]
{ List paths = new ArrayList(); List points = new ArrayList(); String[] path = null; Token start = LT(1); Token t = null; }
    :   "path" { t = LT(1); } path = slashed_path { paths.add(path); points.add(new Point(t.getLine(), t.getColumn())); }
        ( COMMA { t = LT(1); } path = slashed_path { paths.add(path); points.add(new Point(t.getLine(), t.getColumn())); } )*
        { p = new PathStatement(paths, points); atToken(p, start); }
    ;

declaration returns [DeclarationStatement d = null]
{ boolean isPublic = false; boolean constant = false; String name = null; List names = new ArrayList(); DataType dt = null;
  QueryExpression q = null; Selectable e = null; Token start = LT(1); }
    :   "declare" ( "public" { isPublic = true; } )?
        (   ( identifier "exception" )=> name = identifier "exception"
            { d = new ExceptionDeclarationStatement(new String[] {name}); }
        |   ( identifier "cursor" )=> name = identifier "cursor"
            ( LPAREN dt = row_elements RPAREN )? ( "for" q = query_expression )?
            { d = new CursorDeclarationStatement(name, dt, q); }
        |   "type" name = identifier dt = data_type
            { d = new TypeDeclarationStatement(name, dt); }
        |   ( "constant" { constant = true; } )?
            name = identifier { names.add(name); } ( COMMA name = identifier { names.add(name); } )*
            dt = data_type
            ( "default" e = expression )?
            {
                VariableDeclarationStatement v = new VariableDeclarationStatement((String[]) names.toArray(new String[names.size()]), dt);
                v.setConstant(constant);
                v.setDefaultExpression(e);
                d = v;
            }
        )
        { d.setPublic(isPublic); atToken(d, start); }
    ;

if_statement returns [IfStatement s = null]
{ WhereNode w = null; ProcedureStatement[] then = null; }
    :   "if" w = search_condition "then" then = statement_list { s = new IfStatement(w, then); }
        ( "elseif" w = search_condition "then" then = statement_list { s.addElseIf(w, then); } )*
        ( "else" then = statement_list { s.setElseStatements(then); } )?
        "end" "if"
    ;

case_statement returns [CaseStatement s = new CaseStatement()]
{ Selectable operand = null; Selectable v = null; WhereNode w = null; ProcedureStatement[] then = null; }
    :   "case"
        (   ( "when" )=>
            ( "when" w = search_condition "then" then = statement_list { s.addWhenClause(w, then); } )+
        |   operand = expression
            ( t:"when" v = expression "then" then = statement_list
              { LeafWhereNode eq = new LeafWhereNode(operand.cloneSelectable(), "=", v); atToken(eq, t); s.addWhenClause(eq, then); } )+
        )
        ( "else" then = statement_list { s.setElse(then); } )?
        "end" "case"
    ;

loop_statement returns [LoopStatement s = new LoopStatement()]
{ ProcedureStatement[] body = null; }
    :   "loop" body = statement_list "end" "loop" ( identifier )?
        { s.setStatements(body); }
    ;

while_statement returns [WhileStatement s = new WhileStatement()]
{ WhereNode w = null; ProcedureStatement[] body = null; }
    :   "while" w = search_condition "do" body = statement_list "end" "while" ( identifier )?
        { s.setWhere(w); s.setStatements(body); }
    ;

repeat_statement returns [RepeatStatement s = new RepeatStatement()]
{ WhereNode w = null; ProcedureStatement[] body = null; }
    :   "repeat" body = statement_list "until" w = search_condition "end" "repeat" ( identifier )?
        { s.setWhere(w); s.setStatements(body); }
    ;

for_statement returns [ForStatement s = null]
{ String var = null; String label = null; String name = null; QueryExpression q = null; ProcedureStatement[] body = null; }
    :   "for" var = identifier { s = new ForStatement(var); } "as"
        (   ( "select" | "with" | LPAREN )=> q = query_expression { s.setCursorSpecification(q); }
        |   ( ( identifier DOT )=> label = identifier DOT )? name = identifier { s.setCursor(label, name); }
        )
        "do" body = statement_list "end" "for" ( identifier )?
        { s.setStatements(body); }
    ;

open_statement returns [OpenStatement s = null]
{ String label = null; String name = null; QueryExpression q = null; Selectable e = null; }
    :   "open" ( ( identifier DOT )=> label = identifier DOT )? name = identifier
        (   "for"
            (   ( "select" | "with" | LPAREN ( "select" | "with" ) )=> q = query_expression
            |   e = expression
            )
        )?
        { s = new OpenStatement(label, name, q, e, false); }
    ;

fetch_statement returns [FetchStatement s = null]
{ int orientation = 0; String label = null; String name = null; Selectable[] targets = null; }
    :   "fetch" ( "next" | "first" { orientation = 1; } )? ( "from" )?
        ( ( identifier DOT )=> label = identifier DOT )? name = identifier
        "into" targets = target_list
        { s = new FetchStatement(orientation, label, name, targets); }
    ;

raise_statement returns [RaiseStatement s = null]
{ VariableException v = null; Selectable e = null; }
    :   "raise" ( v = exception_reference ( "value" e = expression )? )?
        { s = new RaiseStatement(v, e); }
    ;

/**
 * An exception by name: [label.]name, /path/of/procedure.name for one declared public elsewhere, or
 * ROLLBACK (the handler run when the transaction rolls back).
 */
exception_reference returns [VariableException v = null]
{ String[] path = null; String label = null; String name = null; Token start = LT(1); }
    :   (   path = slashed_path DOT name = identifier
        |   ( ( identifier DOT )=> label = identifier DOT )? name = identifier
        |   "rollback" { name = "ROLLBACK"; }
        )
        {
            v = new VariableException(label, name, null);
            v.setPath(path);
            atToken(v, start);
        }
    ;

/** Names that are keywords of procedures but may still name columns and variables. */
nonreserved_word returns [String s = null]
{ Token t = LT(1); }
    :   ( "year" | "month" | "day" | "hour" | "minute" | "second" | "first" | "last" | "next" | "row" | "rows"
        | "only" | "nulls" | "range" | "preceding" | "following" | "unbounded" | "ties" | "others" | "no" | "keep"
        | "within" | "partition" | "over" | "source" | "index" | "schema" | "recursive" | "replace" | "column"
        | "key" | "add" | "restrict" | "cascade" | "exclude" | "dense_rank" | "procedure" | "value" | "escape"
        | "date" | "time" | "timestamp" | "type" | "path" | "public" | "constant" | "immediate" | "independent"
        | "transaction" | "pipe" | "inout" | "out" | "cursor" | "ignore" | "name" | "passing" | "returning" | "content"
        | "sequence" | "empty" | "ref" | "precision" | "xmlelement" | "xmlforest" | "xmlattributes" | "xmlnamespaces"
        | "xmlpi" | "xmlquery" | "timeseries" | "option"
        )
        { s = t.getText(); }
    ;

/**
 * The lexer of procedures: the SQL lexer with the keywords of procedures.
 */
class PsmLexer extends SqlLexer;

options {
    importVocab = Psm;
}

// The colon ends the label of a block or loop (label: BEGIN ... END label).
COLON : ':' ;
