/*
 * Holds the shared dispatch and expression resolution used by the script statement resolvers. A
 * static map pairs each statement class with one resolver instance, and composite resolvers look
 * up their children's resolvers here, passing the parent and the next sibling. Subclasses
 * implement resolve and use resolveWhereNode and resolveSelectable to resolve conditions and
 * single expressions against the context's Resolver. resolveWhereNode runs its visitor passes in a
 * fixed order and can return a different node from the one it was given.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.CaseExpression;
import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.ExistsPredicate;
import com.telrator.cdms.services.parser.Function;
import com.telrator.cdms.services.parser.InPredicate;
import com.telrator.cdms.services.parser.LeafWhereNode;
import com.telrator.cdms.services.parser.LikePredicate;
import com.telrator.cdms.services.parser.Literal;
import com.telrator.cdms.services.parser.NullPredicate;
import com.telrator.cdms.services.parser.ResolveFunctionWhereNodeVisitor;
import com.telrator.cdms.services.parser.ResolvePredicateWhereNodeVisitor;
import com.telrator.cdms.services.parser.ResolveWhereNodeVisitor;
import com.telrator.cdms.services.parser.Resolver;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.SelectableVisitor;
import com.telrator.cdms.services.parser.TableRef;
import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.cdms.services.parser.WhereNodeVisitor;
import com.telrator.common.CompositeException;
import com.telrator.server.qe.topology.ParseTreeVisitor;

import java.util.HashMap;
import java.util.Map;

public abstract class StatementResolver {

    /**
     * A single resolver instance per statement class is shared by every resolution, so
     * per-resolution state belongs in the ScriptResolutionContext rather than in resolver fields.
     */
    private static Map resolvers = new HashMap();
    static {
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.WhileStatement.class, new WhileStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.IfStatement.class, new IfStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.LoopStatement.class, new LoopStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.CompoundStatement.class, new CompoundStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.VariableDeclarationStatement.class, new VariableDeclarationResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.AssignmentStatement.class, new AssignmentStatementResolver());

        resolvers.put(com.telrator.cdms.services.parser.sqlscript.RepeatStatement.class, new RepeatStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.ForStatement.class, new ForStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.SelectSingleRowStatement.class, new SelectSingleRowStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.CaseStatement.class, new CaseStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.CursorDeclarationStatement.class, new CursorDeclarationStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.RollbackStatement.class, new RollbackStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.CommitStatement.class, new CommitStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.LeaveStatement.class, new LeaveStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.IterateStatement.class, new IterateStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.CallStatement.class, new CallStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.RaiseStatement.class, new RaiseStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.FetchStatement.class, new FetchStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.OpenStatement.class, new OpenStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.ExceptionDeclarationStatement.class, new ExceptionDeclarationStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.InsertStatement.class, new InsertStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.UpdateStatement.class, new UpdateStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.DeleteStatement.class, new DeleteStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.CloseStatement.class, new CloseStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.TypeDeclarationStatement.class, new TypeDeclarationStatementResolver());
        resolvers.put(com.telrator.cdms.services.parser.sqlscript.ExecuteImmediateStatement.class, new ExecuteImmediateStatementResolver());
    }

    /**
     * Lookup uses the exact runtime class. A subclass of a registered statement class therefore
     * gets null, just as an unregistered class does.
     */
    public static StatementResolver getStatementResolver(ScriptStatement statement) {
        return (StatementResolver) resolvers.get(statement.getClass());
    }

    // Resolves this statement in the given context.
    public abstract void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parentSt, ScriptStatement nextSt) throws CompositeException;

    /**
     * Returns the predicate's left side after resolution, not s itself, because the passes can put
     * a different object there. Callers store the returned value, as the RAISE resolver does with
     * its value.
     */
    public Selectable resolveSelectable(Selectable s, ScriptResolutionContext context) throws CompositeException {
        // Wraps the single selectable in a null predicate so it can be resolved as a where node.
        NullPredicate predicate = new NullPredicate();
        predicate.setLeft(s);
        this.resolveWhereNode(predicate, context);
        return predicate.getLeft();
    }

    /**
     * Runs name resolution, the function check, predicate resolution, alias-id stamping and a
     * ParseTreeVisitor pass, in that order. Each of the first three passes throws the exception
     * its visitor recorded and stops further passes. Callers must use the returned node, since
     * predicate resolution can replace the whole tree.
     */
    public WhereNode resolveWhereNode(WhereNode where, ScriptResolutionContext context) throws CompositeException {

        Resolver r = context.getResolver();

        ResolveWhereNodeVisitor visitor = new ResolveWhereNodeVisitor(r);
        visitor.setTableRefArray(new TableRef[0]);
        visitor.visit(where);
        if (visitor.hasError()) {
            throw visitor.getException();
        }

        // Check functions
        ResolveFunctionWhereNodeVisitor w = new ResolveFunctionWhereNodeVisitor(context.getResolver());
        w.visit(where);
        if (!w.getStatus()) {
            throw w.getException();
        }

        // Resolve predicates
        ResolvePredicateWhereNodeVisitor p = new ResolvePredicateWhereNodeVisitor(context.getResolver());
        p.visit(where);
        if (!p.getStatus()) {
            throw p.getException();
        }

        // replacement is read from the visitor and reset there. It stays null when the predicate
        // pass kept the original root.
        if (p.replacement != null) {
            // The whole where node was replaced.
            where = p.replacement;
            p.replacement = null;
        }

        // Stamps the resolver's current alias id on each function, column, literal and CASE
        // expression the walk reaches, using r captured from this method.
        SelectableVisitor selectableVisitor = new SelectableVisitor() {
            {
                // Runs in the instance initializer, so the default where-node visitor is in place
                // before the first visit call.
                super.setDefaultWhereNodeVisitor();
            }

            @Override
            protected void visitFunction(Function function) {
                function.setAliasId(r.getAliasId());
                return;
            }

            protected void visitColumn(Column column) {
                column.setAliasId(r.getAliasId());
            }

            protected void visitLiteral(Literal literal) {
                literal.setAliasId(r.getAliasId());
            }

            @Override
            protected void visitCase(CaseExpression caseExpression) {
                caseExpression.setAliasId(r.getAliasId());
                // We want to call super as well
                super.visitCase(caseExpression);
            }
        };

        // Feeds each predicate's operands to selectableVisitor. EXISTS predicates are skipped, an
        // IN value list is walked only when the IN has no subquery, and a LIKE escape character is
        // visited only when present.
        WhereNodeVisitor whereVisitor = new WhereNodeVisitor() {
            protected void visitLeafWhereNode(LeafWhereNode node) {
                selectableVisitor.visit(node.getLeft());
                selectableVisitor.visit(node.getRight());
            }
            
            protected void visitExistsPredicate(ExistsPredicate existsPredicate) {}

            protected void visitInPredicate(InPredicate inPredicate) {
                selectableVisitor.visit(inPredicate.getValue());
                if (!inPredicate.hasSubquery()) {
                    Selectable[] valueList = inPredicate.getValueList();
                    for (int k = 0; k < valueList.length; k++) {
                        selectableVisitor.visit(valueList[k]);
                    }
                }
            }

            protected void visitLikePredicate(LikePredicate likePredicate) {
                selectableVisitor.visit(likePredicate.getMatchValue());
                selectableVisitor.visit(likePredicate.getPattern());
                if (likePredicate.getEscapeCharacter() != null) {
                    selectableVisitor.visit(likePredicate.getEscapeCharacter());
                }
            }

            protected void visitNullPredicate(NullPredicate nullPredicate) {
                selectableVisitor.visit(nullPredicate.getValue());
            }

        };

        // Stamping runs on the final node, after any replacement, so the tree that is returned is
        // the one that carries the alias ids.
        whereVisitor.visit(where);

        ParseTreeVisitor parseTreeVisitor = new ParseTreeVisitor();

        parseTreeVisitor.visitWhereNode(where);

        return where;
    }

}
