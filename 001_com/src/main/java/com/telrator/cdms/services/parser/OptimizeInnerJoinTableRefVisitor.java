/*
 * Walks a table-reference tree to find two given base table references (a plain table, stored
 * procedure or derived table), matched by object identity, and records where each one sits among
 * the joins above it. Each join is pushed onto a stack on entry and popped after its right side,
 * so when a target is reached the stack holds its join path from the root down. From that path the
 * visitor derives the directly containing join, the first non-CROSS join met from the root
 * together with the CROSS joins just above it, and the CROSS joins along the path. The walk stops
 * once both targets are found, which done() reports; callers then read the results through the
 * getters.
 */
package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * TableRefVisitor implementation used to walk a table 
 * rooted at a join condition node looking for 2 tables.
 */
public class OptimizeInnerJoinTableRefVisitor extends TableRefVisitor {

    /**
     * Targets are matched with ==, so they must be the very instances in the traversed tree; an
     * equal but distinct copy is never found.
     */
    private TableRef left;
    private TableRef right;

    // NEAREST ANCESTOR JOIN THAT IS NOT A CROSS JOIN, WITH THE CROSS JOINS ABOVE IT
    private JoinedTable leftAncestorNonCrossJoin;
    private JoinedTable rightAncestorNonCrossJoin;
    /**
     * The CROSS join directly above the non-CROSS ancestor, and in the grandparent fields the
     * CROSS join above that one. Both stay null when the ancestor has no CROSS joins above it, for
     * example when it is the root.
     */
    private JoinedTable leftAncestorParent;
    private JoinedTable rightAncestorParent;
    
    private JoinedTable leftAncestorGrandParent;
    private JoinedTable rightAncestorGrandParent;
    
    // JOINED TABLES DIRECTLY CONTAINING THE LEFT AND RIGHT TABLES
    private JoinedTable leftParent;
    private JoinedTable rightParent;

    /**
     * Set only when every join on the path is CROSS: the join containing the direct parent, which
     * is the second-innermost entry of the stack.
     */
    private JoinedTable leftGrandParent;
    private JoinedTable rightGrandParent;
    
    /**
     * Left null when every join on the path is CROSS. Otherwise holds the CROSS joins above the
     * non-CROSS ancestor other than its parent and grandparent, then those below it down to the
     * first join that is neither CROSS nor INNER. INNER joins in between are passed over and not
     * collected.
     */
    private List leftCrossJoins;
    private List rightCrossJoins;
    
    /**
     * Join path from the root to the node being visited; the first element is the outermost join
     * and the last is the innermost.
     */
    private LinkedList joinedTableStack = new LinkedList();
    
    /**
     * Targets in the order they were found, so indexOfTableRef gives 0 for whichever target comes
     * first in left-to-right order and 1 for the other.
     */
    private List baseTableList = new ArrayList();
    
    private JoinedTable tmpNonCross;
    private JoinedTable tmpNonCrossParent;
    private JoinedTable currentJoinedTable;

    private boolean foundLeft, foundRight;
  
    public OptimizeInnerJoinTableRefVisitor(TableRef left, TableRef right) {
        this.left = left;
        this.right = right;
    }
    
    @Override
    public void visit(TableRef tableRef) {
        // Once both targets are found, no further nodes are entered, so neither the recorded
        // results nor the stack change.
        if (foundLeft && foundRight) return;
        super.visit(tableRef);
    }

    /**
     * The order push, visit left, visit right, pop keeps joinedTableStack equal to the current
     * node's ancestor path. After an early stop the pushed entries remain, and the found flags are
     * never cleared, so one instance serves one search.
     */
    protected void traverseJoinedTable(JoinedTable joinedTable) {
        if (foundLeft && foundRight) return;
        visitJoinedTable(joinedTable);
        visit(joinedTable.getLeft());
        // Skip the right subtree when the left subtree already held both targets.
        if (foundLeft && foundRight) return;
        visit(joinedTable.getRight());
        joinedTableStack.removeLast();
    }

    @Override
    protected void visitJoinedTable(JoinedTable joinedTable) {
    	joinedTableStack.add(joinedTable);
    }
    
    /**
     * Uses the same matching as visitTable and visitDerivedTable. The target must lie inside at
     * least one joined table, because getLast on an empty LinkedList throws
     * NoSuchElementException.
     */
    protected void visitStoredProcedure(StoredProcedure storedProcedure) {
    	if (!foundLeft && storedProcedure == left) {
    		foundLeft = true;
    		baseTableList.add(storedProcedure);
    		leftParent = (JoinedTable)joinedTableStack.getLast();
    		// Walk the path from the root downward, collecting CROSS joins into myStack until the
    		// first non-CROSS join. Example: path [CROSS A, CROSS B, INNER C, CROSS D] with the
    		// table under D gives parent D, ancestor C, ancestor parent B, ancestor grandparent A
    		// and cross joins [D].
    		Iterator i = joinedTableStack.iterator();
    		LinkedList myStack = new LinkedList();
        	while (i.hasNext()) {
        		JoinedTable jt = (JoinedTable)i.next();
        		// we found our non-cross join ancestor
        		if (!jt.getJoinType().equals("CROSS")) {
        			leftAncestorNonCrossJoin = jt;
        			int size = myStack.size();
        			if (size > 0) {
        				// Pop the two nearest CROSS joins above the ancestor so that they are not
        				// also listed among the cross joins.
        				leftAncestorParent = (JoinedTable)myStack.removeLast();
        				if (size > 1) {
        					leftAncestorGrandParent = (JoinedTable)myStack.removeLast();
        				}
        			}
        			// Continue below the ancestor toward the table, gathering CROSS joins, passing
        			// over INNER ones and stopping at any other join type.
        			while(i.hasNext()) {
        				jt = (JoinedTable)i.next();
        				if (jt.getJoinType().equals("CROSS")) {
        					myStack.add(jt);
        				} else if (!jt.getJoinType().equals("INNER")) {
                            break;
        				}
        			}
        			leftCrossJoins = myStack;
        			return;
        		}
        		myStack.add(jt);
        	}
        	// Reached only when the whole path is CROSS. Example: path [CROSS A, CROSS B] gives
        	// parent B and grandparent A, while the ancestor fields and the cross-join list stay
        	// null.
        	int lastIndex = joinedTableStack.size();
        	if (lastIndex > 1) {
        	    leftGrandParent = (JoinedTable)joinedTableStack.get(lastIndex - 2);
        	}
    	}
    	// Right-side mirror of the block above, writing the right fields instead.
    	if (!foundRight && storedProcedure == right) {
    		foundRight = true;
    		baseTableList.add(storedProcedure);
       		rightParent = (JoinedTable)joinedTableStack.getLast();
    		Iterator i = joinedTableStack.iterator();
    		LinkedList myStack = new LinkedList();
        	while (i.hasNext()) {
        		JoinedTable jt = (JoinedTable)i.next();
        		// we found our non-cross join ancestor
        		if (!jt.getJoinType().equals("CROSS")) {
        			rightAncestorNonCrossJoin = jt;
        			int size = myStack.size();
        			if (size > 0) {
        				rightAncestorParent = (JoinedTable)myStack.removeLast();
        				if (size > 1) {
        					rightAncestorGrandParent = (JoinedTable)myStack.removeLast();
        				}
        			}
        			while(i.hasNext()) {
        				jt = (JoinedTable)i.next();
        				if (jt.getJoinType().equals("CROSS")) {
        					myStack.add(jt);
        				} else if (!jt.getJoinType().equals("INNER")) {
                            break;
        				}
        			}
        			rightCrossJoins = myStack;
        			return;
        		}
        		myStack.add(jt);
        	}
            int lastIndex = joinedTableStack.size();
            if (lastIndex > 1) {
                rightGrandParent = (JoinedTable)joinedTableStack.get(lastIndex - 2);
            }
    	}
    }

    /**
     * Each matching branch here ends in a return, so one table fills at most one side per call.
     */
    protected void visitTable(Table table) {
    	if (!foundLeft && table == left) {
    		foundLeft = true;
    		baseTableList.add(table);
    		leftParent = (JoinedTable)joinedTableStack.getLast();
    		Iterator i = joinedTableStack.iterator();
    		LinkedList myStack = new LinkedList();
        	while (i.hasNext()) {
        		JoinedTable jt = (JoinedTable)i.next();
        		// we found our non-cross join ancestor
        		if (!jt.getJoinType().equals("CROSS")) {
        			leftAncestorNonCrossJoin = jt;
        			int size = myStack.size();
        			if (size > 0) {
        				leftAncestorParent = (JoinedTable)myStack.removeLast();
        				if (size > 1) {
        					leftAncestorGrandParent = (JoinedTable)myStack.removeLast();
        				}
        			}
        			while(i.hasNext()) {
        				jt = (JoinedTable)i.next();
        				if (jt.getJoinType().equals("CROSS")) {
        					myStack.add(jt);
        				} else if (!jt.getJoinType().equals("INNER")) {
                            break;
        				}
        			}
        			leftCrossJoins = myStack;
        			return;
        		}
        		myStack.add(jt);
        	}
            int lastIndex = joinedTableStack.size();
            if (lastIndex > 1) {
                leftGrandParent = (JoinedTable)joinedTableStack.get(lastIndex - 2);
            }
    	    return;
    	}
    	if (!foundRight && table == right) {
    		foundRight = true;
    		baseTableList.add(table);
       		rightParent = (JoinedTable)joinedTableStack.getLast();
    		Iterator i = joinedTableStack.iterator();
    		LinkedList myStack = new LinkedList();
        	while (i.hasNext()) {
        		JoinedTable jt = (JoinedTable)i.next();
        		// we found our non-cross join ancestor
        		if (!jt.getJoinType().equals("CROSS")) {
        			rightAncestorNonCrossJoin = jt;
        			int size = myStack.size();
        			if (size > 0) {
	        			rightAncestorParent = (JoinedTable)myStack.removeLast();
	        			if (size > 1) {
	        				rightAncestorGrandParent = (JoinedTable)myStack.removeLast();
	        			}
        			}
        			while(i.hasNext()) {
        				jt = (JoinedTable)i.next();
        				if (jt.getJoinType().equals("CROSS")) {
        					myStack.add(jt);
        				} else if (!jt.getJoinType().equals("INNER")) {
                            break;
        				}
        			}
        			rightCrossJoins = myStack;
        			return;
        		}
        		myStack.add(jt);
        	}
            int lastIndex = joinedTableStack.size();
            if (lastIndex > 1) {
                rightGrandParent = (JoinedTable)joinedTableStack.get(lastIndex - 2);
            }
        	return;
    	}
    }
    
    /**
     * True once both targets have been reached; until then the getters for the missing side return
     * null.
     */
    public boolean done() {
    	return (foundLeft && foundRight);
    }

    public JoinedTable getLeftAncestorNonCrossJoin() {
        return leftAncestorNonCrossJoin;
    }

    public JoinedTable getLeftAncestorParent() {
		return leftAncestorParent;
	}
    public JoinedTable getLeftParent() {
		return leftParent;
	}

    public JoinedTable getRightAncestorNonCrossJoin() {
        return rightAncestorNonCrossJoin;
    }
    
    public JoinedTable getRightAncestorParent() {
		return rightAncestorParent;
	}
    public JoinedTable getRightParent() {
		return rightParent;
	}
    
    /**
     * Returns 0 or 1 for a found target in discovery order, and -1 for any other reference.
     */
    public int indexOfTableRef(TableRef tableRef) {
    	return baseTableList.indexOf(tableRef);
    }

	public JoinedTable getLeftAncestorGrandParent() {
		return leftAncestorGrandParent;
	}

	public JoinedTable getLeftGrandParent() {
		return leftGrandParent;
	}

	public JoinedTable getRightAncestorGrandParent() {
		return rightAncestorGrandParent;
	}

	public JoinedTable getRightGrandParent() {
		return rightGrandParent;
	}

	/**
	 * Returns the collected list itself, so changes made by the caller alter the visitor's result.
	 */
	public List getLeftCrossJoins() {
		return leftCrossJoins;
	}

	public List getRightCrossJoins() {
		return rightCrossJoins;
	}
	
	/**
	 * Applies the same matching as visitTable to derived tables; a derived table given as a target
	 * is matched as a whole by identity.
	 */
	protected void visitDerivedTable(DerivedTable dt) {
    	if (!foundLeft && dt == left) {
    		foundLeft = true;
    		baseTableList.add(dt);
    		leftParent = (JoinedTable)joinedTableStack.getLast();
    		Iterator i = joinedTableStack.iterator();
    		LinkedList myStack = new LinkedList();
        	while (i.hasNext()) {
        		JoinedTable jt = (JoinedTable)i.next();
        		// we found our non-cross join ancestor
        		if (!jt.getJoinType().equals("CROSS")) {
        			leftAncestorNonCrossJoin = jt;
        			int size = myStack.size();
        			if (size > 0) {
        				leftAncestorParent = (JoinedTable)myStack.removeLast();
        				if (size > 1) {
        					leftAncestorGrandParent = (JoinedTable)myStack.removeLast();
        				}
        			}
        			while(i.hasNext()) {
        				jt = (JoinedTable)i.next();
        				if (jt.getJoinType().equals("CROSS")) {
        					myStack.add(jt);
        				} else if (!jt.getJoinType().equals("INNER")) {
                            break;
        				}
        			}
        			leftCrossJoins = myStack;
        			return;
        		}
        		myStack.add(jt);
        	}
            int lastIndex = joinedTableStack.size();
            if (lastIndex > 1) {
                leftGrandParent = (JoinedTable)joinedTableStack.get(lastIndex - 2);
            }
    	    return;
    	}
    	// Right-side mirror, reached only when the left branch did not match.
    	if (!foundRight && dt == right) {
    		foundRight = true;
    		baseTableList.add(dt);
       		rightParent = (JoinedTable)joinedTableStack.getLast();
    		Iterator i = joinedTableStack.iterator();
    		LinkedList myStack = new LinkedList();
        	while (i.hasNext()) {
        		JoinedTable jt = (JoinedTable)i.next();
        		// we found our non-cross join ancestor
        		if (!jt.getJoinType().equals("CROSS")) {
        			rightAncestorNonCrossJoin = jt;
        			int size = myStack.size();
        			if (size > 0) {
	        			rightAncestorParent = (JoinedTable)myStack.removeLast();
	        			if (size > 1) {
	        				rightAncestorGrandParent = (JoinedTable)myStack.removeLast();
	        			}
        			}
        			while(i.hasNext()) {
        				jt = (JoinedTable)i.next();
        				if (jt.getJoinType().equals("CROSS")) {
        					myStack.add(jt);
        				} else if (!jt.getJoinType().equals("INNER")) {
                            break;
        				}
        			}
        			rightCrossJoins = myStack;
        			return;
        		}
        		myStack.add(jt);
        	}
            int lastIndex = joinedTableStack.size();
            if (lastIndex > 1) {
                rightGrandParent = (JoinedTable)joinedTableStack.get(lastIndex - 2);
            }
        	return;
    	}
	}

}
