/*
 * Pushes join equalities from the WHERE clause of a select, whose FROM holds a single join tree,
 * into that tree. doFilter splits the WHERE into its AND conjuncts and offers each to
 * moveIntoJoin. moveIntoJoin checks the equality and asks OptimizeInnerJoinTableRefVisitor where
 * its two tables sit, and lowestCommonJoin picks the join that receives it. doFilter then rebuilds
 * the WHERE from the conjuncts that stay, and the command always goes on down the chain, changed
 * or not.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves each equality of the WHERE clause between columns of two tables of a join tree into the
 * join that joins them, when only CROSS joins lie above it: the CROSS join becomes an INNER join
 * on that condition (an INNER join gets it added to its condition).
 */
public class OptimizeInnerJoinFilter implements CommandFilter {

    public void doFilter(Command command, Resolver resolver, CommandChain chain) throws CompositeException {
        Select select = (Select) command;
        // Only a single FROM item that is itself a join tree qualifies; a select with several FROM
        // items or no WHERE passes through untouched.
        if (select.hasWherenode() && select.tableSize() == 1 && select.getTableRef(0) instanceof JoinedTable) {
            JoinedTable root = (JoinedTable) select.getTableRef(0);
            List<WhereNode> conjuncts = new ArrayList<WhereNode>();
            split(select.getWherenode(), conjuncts);
            List<WhereNode> kept = new ArrayList<WhereNode>();
            for (WhereNode node : conjuncts) {
                if (!moveIntoJoin(root, node)) {
                    kept.add(node);
                }
            }
            // The WHERE is rebuilt only when something moved, as a left-deep AND of the kept
            // conjuncts in their original order; for FROM a CROSS JOIN b WHERE a.x = b.y AND a.z >
            // 1 the join becomes INNER on a.x = b.y and the WHERE keeps a.z > 1 alone.
            if (kept.size() != conjuncts.size()) {
                WhereNode where = null;
                for (WhereNode node : kept) {
                    where = where == null ? node : new BinaryWhereNode(where, true, node);
                }
                // Every conjunct moved into a join, so no WHERE is left to set.
                if (where == null) {
                    select.clearWherenode();
                } else {
                    select.setWherenode(where);
                }
            }
        }
        chain.doFilter(command);
    }

    private static void split(WhereNode node, List<WhereNode> conjuncts) {
        // A negated AND is kept whole, since NOT (p AND q) is not the pair p, q; an OR is likewise
        // one conjunct.
        if (node instanceof BinaryWhereNode && ((BinaryWhereNode) node).isAnd() && !node.isNot()) {
            split(((BinaryWhereNode) node).getLeft(), conjuncts);
            split(((BinaryWhereNode) node).getRight(), conjuncts);
        } else {
            conjuncts.add(node);
        }
    }

    private static boolean moveIntoJoin(JoinedTable root, WhereNode node) {
        if (!(node instanceof LeafWhereNode) || node.isNot()) {
            return false;
        }
        LeafWhereNode leaf = (LeafWhereNode) node;
        if (!"=".equals(leaf.getOp()) || leaf.isALL() || leaf.isSomeAny()
            || !(leaf.getLeft() instanceof Column) || !(leaf.getRight() instanceof Column)) {
            return false;
        }
        Column l = (Column) leaf.getLeft();
        Column r = (Column) leaf.getRight();
        // Correlated columns, columns without a table reference and two sides on the same table
        // reference cannot become a join condition here.
        if (l.isCorrelated() || r.isCorrelated() || l.getTableRef() == null || r.getTableRef() == null
            || l.getTableRef() == r.getTableRef()) {
            return false;
        }
        OptimizeInnerJoinTableRefVisitor visitor = new OptimizeInnerJoinTableRefVisitor(l.getTableRef(), r.getTableRef());
        visitor.visit(root);
        // both tables must be in the tree, with nothing but CROSS joins above them
        if (!visitor.done() || visitor.getLeftAncestorNonCrossJoin() != null || visitor.getRightAncestorNonCrossJoin() != null) {
            return false;
        }
        JoinedTable join = lowestCommonJoin(root, l.getTableRef(), r.getTableRef());
        if (join.isProcedureJoin()) {
            return false;
        }
        join.setJoinType("INNER");
        // The equality is ANDed after any condition the join already has.
        join.setSearchCondition(join.hasSearchCondition() ? new BinaryWhereNode(join.getSearchCondition(), true, leaf) : leaf);
        return true;
    }

    private static JoinedTable lowestCommonJoin(JoinedTable join, TableRef a, TableRef b) {
        while (true) {
            TableRef next = null;
            for (TableRef side : new TableRef[] {join.getLeft(), join.getRight()}) {
                // Descends into a child join while it holds both tables, so the loop stops at the
                // deepest join above both; if both children held them, the right one would be
                // taken, being checked last.
                if (side instanceof JoinedTable && contains((JoinedTable) side, a) && contains((JoinedTable) side, b)) {
                    next = side;
                }
            }
            if (next == null) {
                return join;
            }
            join = (JoinedTable) next;
        }
    }

    private static boolean contains(JoinedTable join, TableRef t) {
        for (TableRef k : join.getNonjoinKids()) {
            if (k == t) {
                return true;
            }
        }
        return false;
    }
}
