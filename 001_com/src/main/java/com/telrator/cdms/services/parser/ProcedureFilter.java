/*
 * Checks the arguments of stored procedures used as table sources in a Select, and coerces those
 * arguments to the parameter types. A TableRefVisitor walks each top-level FROM item and collects
 * the table references seen before each procedure. checkProcedure then resolves the procedure's
 * arguments against those tables, checks the argument count and assignability, and retypes
 * literals or wraps other mismatched arguments in a cast.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;

import java.util.ArrayList;
import java.util.List;

public class ProcedureFilter implements CommandFilter 
{
    /**
     * Shared zero-length array, passed when no tables precede a procedure.
     */
    private static final TableRef[] EMPTY_TABLE_REF_ARRAY = new TableRef[0];

    private void checkProcedure(Resolver resolver, StoredProcedure procedure, TableRef[] tables) 
        throws CompositeException
    {
        ResolveFunctionSelectableVisitor selectableVisitor = new ResolveFunctionSelectableVisitor(resolver);
        // Aggregate functions are not accepted as procedure arguments.
        selectableVisitor.setAggregateOk(false);
        int size = procedure.argSize();
        procedure.getDomain();
        procedure.getUser();
        procedure.getDatasource();
        procedure.getCatalog();
        procedure.getSchema();
        procedure.getName();

        boolean ispd = resolver.isPhysical(procedure);
        procedure.setPhysicalRepository(ispd);
        int trueSize = resolver.parameterInputCount(procedure);
        // A count mismatch reports the procedure name, the expected count, the given count and the
        // parse position.
        if (size != trueSize)
        {
            Object[] objects = {procedure.getName(), new Integer(trueSize), new Integer(size),
                new Integer(procedure.getParsedLineNumber()),
                new Integer(procedure.getParsedColumnNumber())};
            throw new ParserRuntimeException(2900900, objects);
        }
        for (int j = 0; j < size; j++)
        {
            Selectable s = procedure.getSelectable(j);
            // Table arguments are resolved as tables. Procedure arguments are resolved and then
            // checked recursively with no surrounding tables. Any other argument is resolved
            // against the preceding tables, and the first result replaces argument j.
            if (s instanceof TableSelectable) {
                TableSelectable ts = (TableSelectable)s;
                resolver.resolveTable(ts.getTable());
            } else if (s instanceof ProcedureSelectable) {
                ProcedureSelectable ps = (ProcedureSelectable)s;
                resolver.resolveTable(ps.getProcudure());
                checkProcedure(resolver, ps.getProcudure(), null);
            } else {
                Selectable[] array = resolver.resolve(s, tables, 0);
                procedure.setArg(j, array[0]);
                s = array[0];
            }
            selectableVisitor.visit(s);
            if (!selectableVisitor.getStatus())
            {
                CompositeException ce = selectableVisitor.getException();
                throw ce;
            }

            DataType argDt = s.getDataType();
            argDt = procedure.getSelectable(j).getDataType();
            DataType expectedDt = resolver.getParameterInputDataType(j, procedure);
            // The type compared is read back from argument j, which for plain expressions is the
            // resolved replacement stored above.
            boolean compatible = DataTypeComparator.canAssignInto(expectedDt, argDt);
            if (!compatible)
            {
                Object[] objects = {expectedDt, argDt, new Integer(procedure.getParsedLineNumber()),
                    new Integer(procedure.getParsedColumnNumber())};
                throw new ParserRuntimeException(2900950, objects);
            }
            // Example: for parameter type P and an assignable argument of a different type A, a
            // literal is retyped to P, while an expression becomes CAST(arg, literal of P), which
            // is resolved and replaces argument j.
            if (s instanceof Literal)
            {
                Literal literal = (Literal)s;
                literal.setDataType(expectedDt);
            }
            else if (!DataTypeComparator.equals(expectedDt, argDt))
            {
                CastFunction cast = new CastFunction();
                cast.addArgument(s);
                Literal literal = new Literal(expectedDt);
                literal.createValue();
                cast.addArgument(literal);
                selectableVisitor.visit(cast);
                procedure.setArg(j, cast);
            }
        }
    }


    public void doFilter(Command c, final Resolver resolver, CommandChain chain)
        throws CompositeException
    {
        // The list restarts empty for each top-level FROM item, so a procedure only sees tables
        // from its own item.
        Select s = (Select)c;
        ProcedureResolverTableVisitor v = new ProcedureResolverTableVisitor();
        v.resolver = resolver;
        for (TableRef t: s.getTableRefList())
        {
            v.reset();
            t.accept(v);
        }
        chain.doFilter(c); //invoke remainder of chain
    }

    private class ProcedureResolverTableVisitor extends TableRefVisitor
    {
        List list = new ArrayList();
        Resolver resolver;

        void reset()
        {
            list.clear();
        }


        protected void traverseJoinedTable(JoinedTable joinedTable)
        {
            List entriesBeforeJoin = new ArrayList(list);
            // In an ordinary join, the right side is walked with the list as it stood before the
            // join, so procedures on the right don't see the left side's tables. In a procedure
            // join, both sides share the list.
            boolean isProcedureJoin = joinedTable.isProcedureJoin();
            if (!isProcedureJoin)
            {
                joinedTable.getLeft().accept(this);
                List entriesAfterLeft = list;
                list = entriesBeforeJoin;
                joinedTable.getRight().accept(this);
                list.addAll(entriesAfterLeft);
            }
            else
            {
                joinedTable.getLeft().accept(this);
                joinedTable.getRight().accept(this);
            }
        }


        protected void visitStoredProcedure(StoredProcedure sp)
        {
            try {
                TableRef[] array = null;
                if (list.isEmpty())
                {
                    array = EMPTY_TABLE_REF_ARRAY;
                }
                else
                {
                    array = new TableRef[list.size()];
                    list.toArray(array);
                }
                checkProcedure(resolver, sp, array);
            }
            catch (CompositeException e)
            {
                throw new CompositeRuntimeException(e);
            }
            // Added only after its own check, so a procedure never sees itself, while later
            // procedures in the same item can.
            list.add(sp);
        }


        protected void visitTable(Table table)
        {
            list.add(table);
        }


        protected void visitDerivedTable(DerivedTable dt)
        {
            list.add(dt);
        }

    }

}
