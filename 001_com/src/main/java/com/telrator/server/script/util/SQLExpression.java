/*
 * Holds a SQL statement from a script both as text and, once resolved, as a parsed command.
 * resolve or setCommand must supply the command before getPreparedCommand or getDataType use it.
 * resolve parses sqlString and then resolves the command against the transaction's repository
 * connection. It routes INSERT through the script statement resolver, so an insert into a pipe is
 * also compiled into an InsertIntoPipeStep. At run time getPreparedCommand lets a visitor fill in
 * the current script variable values on a clone of the resolved command, so the stored command can
 * be reused across executions.
 */
package com.telrator.server.script.util;

import com.telrator.cdms.services.parser.Command;
import com.telrator.cdms.services.parser.Delete;
import com.telrator.cdms.services.parser.Insert;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.Resolver;
import com.telrator.cdms.services.parser.ResolverPsm;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.Update;
import com.telrator.cdms.services.parser.sqlscript.InsertStatement;
import com.telrator.cdms.services.parser.sqlscript.ScriptResolutionContext;
import com.telrator.cdms.services.parser.sqlscript.StatementResolver;
import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.compiler.StepCompiler;
import com.telrator.server.script.steps.InsertIntoPipeStep;

/**
 * The <code>SQLExpression</code> contains a SQL expression and a method that builds or updates
 * the expression by replacing any script variables with corresponding values.
 */
public class SQLExpression
{
    /** The SQL string, either the input string or the result of serialization of the <code>command</code> object. */
    protected String sqlString;
    /** The SQL command, i.e. SELECT, DELETE, INSERT, UPDATE. */
    protected Command command;
    /** Insert Into pipe step for INSERT INTO pipe commands. */
    protected InsertIntoPipeStep insertPipeStep;


    /**
     * Default constructor. Properties are set by calling set methods.
     */
    public SQLExpression()
    {
    }

    /**
     * Constructs a new <code>SQLExpression</code> with the given <code>sqlString</code>.
     */
    public SQLExpression(String sqlString)
    {
        this.sqlString = sqlString;
    }

    public String getSqlString()
    {
        return this.sqlString;
    }

    public void setSqlString(String sqlString)
    {
        this.sqlString = sqlString;
    }

    public Command getCommand()
    {
        return this.command;
    }

    public void setCommand(Command command)
    {
        this.command = command;
        // The text is derived from the command only when no SQL string was given, so an explicit
        // string takes precedence over serialization; the command must not be null when this
        // branch runs.
        if (this.sqlString == null) {
            this.sqlString = command.toString();
        }
    }

    public void resolve(TransactionContext tcontext, RecordDataType variablesDataType, ScriptResolutionContext context)
    {
        try {
            // resolve always reparses sqlString, replacing any command set earlier through
            // setCommand; a parse failure becomes a ScriptException with code 1900022 carrying the
            // SQL text and the parser message.
            this.command = ParserImpl.parsePsmSql(this.sqlString);
        } catch(CompositeException ex) {
            throw new ScriptException(ex, 1900022, this.sqlString, ex.getMessage(), "");
        }

        try {
            Resolver resolver = null;
            // The resolver is bound to the script resolution context and to the repository
            // connection of the given transaction, so names resolve within that transaction.
            resolver = new ResolverPsm(context, tcontext.getRepositoryConnection());
            // INSERT is resolved as a script InsertStatement instead of through command.resolve,
            // which is what lets a piped insert be detected below.
            if (this.command instanceof Insert) {
                InsertStatement insert = new InsertStatement();
                insert.setInsert((Insert) this.command);
                // The context is given the resolver before the statement resolver is invoked with
                // that same context.
                context.setResolver(resolver);
                StatementResolver.getStatementResolver(insert).resolve(context.getProc(), context, insert, null, null);
                if (insert.isPipedInsert()) {
                    // Only a piped insert gets a compiled step; keeping it here is what makes
                    // isInsertPipe return true for this expression.
                    this.insertPipeStep = (InsertIntoPipeStep) StepCompiler.getCompiler(insert).compileStep(null, null, context, insert);
                }
            } else {
                this.command.resolve(resolver);
            }

        } catch(CompositeRuntimeException ex) {
            // Resolution failures of either exception kind are reported the same way, with code
            // 1900023 plus the SQL text and message.
            throw new ScriptException(ex, 1900023, this.sqlString, ex.getMessage(), "");
        } catch(CompositeException ex) {
            throw new ScriptException(ex, 1900023, this.sqlString, ex.getMessage(), "");
        }
    }

    public Command getPreparedCommand(Request request, TransactionContext tcontext, ScriptVariables vars)
    {
        // Each call substitutes variables into its own clone, so the resolved command held by this
        // object is never altered by one execution's values.
        Command command = this.command.cloneCommand();
        Value[] array = vars.getValueArray();

        // Four command kinds get a matching visitor; any other kind of command is returned as an
        // unmodified clone.
        if (command instanceof QueryExpression) {
            QueryExpression queryExpression = (QueryExpression) command;
            SetVariableSelectableQueryExpressionVisitor visitor = new SetVariableSelectableQueryExpressionVisitor(array, request, tcontext);
            queryExpression.accept(visitor);

        } else if (command instanceof Delete) {
            Delete delete = (Delete) command;
            SetVariableSelectableDeleteVisitor visitor = new SetVariableSelectableDeleteVisitor(array, request, tcontext);
            visitor.visit(delete);

        } else if (command instanceof Update) {
            Update update = (Update) command;
            SetVariableSelectableUpdateVisitor visitor = new SetVariableSelectableUpdateVisitor(array, request, tcontext);
            visitor.visit(update);

        } else if (command instanceof Insert) {
            Insert insert = (Insert) command;
            SetVariableSelectableInsertVisitor visitor = new SetVariableSelectableInsertVisitor(array, request, tcontext);
            visitor.visit(insert);
        }
        return command;
    }

    public RecordDataType getDataType()
    {
        // Only a query has a result record type; DELETE, UPDATE and INSERT yield null.
        if (this.command instanceof QueryExpression) {
            QueryExpression queryExpression = (QueryExpression) command;
            Selectable[] selectables = queryExpression.getSelectables();

            RecordDataType type = DataTypeFactory.createTableDataType(null);
            type.setNumElements(selectables.length);
            for (int i = 0; i < selectables.length; i++) {
                // Each column takes the selectable's alias, falling back to its getName() when the
                // alias is null or empty; for example, a column aliased x is named x.
                String label = selectables[i].getAlias();
                if (label == null || "".equals(label))
                    label = selectables[i].getName();
                type.setElementName(i, label);
                type.setElementType(i, selectables[i].getDataType());
            }
            return type;

        } else {
            return null;
        }
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        appendToBuf(buf, 0, false);
        return buf.toString();
    }

    /**
     * Provides the verbose form of toString; for SQL expressions this is the same SQL string.
     */
    public String toVerboseString()
    {
        StringBuffer buf = new StringBuffer();
        appendToBuf(buf, 0, true);
        return buf.toString();
    }

    /**
     * The SQL string is appended unchanged whatever level and verbose are, so toString and
     * toVerboseString return the same text.
     */
    public void appendToBuf(StringBuffer buf, int level, boolean verbose)
    {
        // The SQL string is returned as-is.
        buf.append(this.sqlString);
    }

    public InsertIntoPipeStep getInsertPipeStep()
    {
        return insertPipeStep;
    }

    /**
     * Returns true only after resolve has compiled a piped insert for this expression.
     */
    public boolean isInsertPipe() {
        return this.insertPipeStep != null;
    }
}
