package com.lanlelix.discovery;

import com.telrator.server.repository.Metadata;
import com.lanlelix.discovery.index.TableIndexer;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * This iterator iterates over tables for a supplied hierarchy root that are ones
 * that will actually be indexed for discovery.
 *
 */
public class DiscoveryTableIterator implements Iterator {

	/**
	 * The stack holds the chain of nodes from the root down to the node being explored.
	 */
	private Stack<StackItem> stack;
	private Metadata current;

	class StackItem {
		Metadata metadata;
		List<Metadata> children;
		int currentChildIndex;
		StackItem(Metadata metadata) {
			this.metadata = metadata;
			this.children = metadata.getChildren();
			// Starting at -1 makes the first getNextChild() return child 0.
			this.currentChildIndex = -1;
			}
		/**
		 * A table never has its children visited, even if it has some.
		 */
		boolean isLeaf() {
			// If this is a table (type 2), we return true no matter whether
			// there are children or not.
			if (metadata.getType() == 2)
				return true;
			return (this.children == null) || (this.children.size() == 0);
			}
		Metadata getNextChild() {
			if (isLeaf()) return null;
			this.currentChildIndex++;
			if (this.currentChildIndex >= this.children.size())
				return null;
			return this.children.get(this.currentChildIndex);
			}
		} // class StackItem

    public DiscoveryTableIterator(Metadata metadata) {
    	this.stack = new Stack<StackItem>();
		stack.push(new StackItem(metadata));
		// Finding the first item up front lets hasNext() answer correctly before next() is ever
		// called. The root itself is returned if it is an indexable table.
		computeNext();
		}

    // Push downward until we reach a leaf and return the leaf.
    private Metadata pushUntilLeaf() {
    	if (this.stack.isEmpty()) return null;
    	StackItem stackItem = this.stack.peek();
    	if (stackItem.isLeaf()) {
    		// We're done with this branch, so pop it off
    		this.stack.pop();
			return stackItem.metadata;
    		} else {
        	// We have a non-leaf, so we'll look for the next child
    		Metadata nextChild = stackItem.getNextChild();
    		if (nextChild == null) {
    			// We're done recursing into this node, so see if the iterator of our
    			// parent has any children left. If so, we'll search them.  But first,
    			// we remove ourselves from the iterator stack.
    			this.stack.pop();
    			return this.pushUntilLeaf();
    			} else {
		        // We have a child, so go into it and keep looking
				while (nextChild != null) {
					// Don't bother with any system resources (type 1) or anything under them
					if (nextChild.getType() == 1) {
						// The path filter applies only to type 1 children below the root, and the
						// whole subtree is skipped.
						String path = nextChild.getPath().toString();
						if (path.startsWith("/system") ||
								path.startsWith("/lib") ||
								path.startsWith("/security") ||
					            path.startsWith("/services")) {
							nextChild = stackItem.getNextChild();
							continue;
							}
						} // if system resource
					stack.push(new StackItem(nextChild));
					Metadata leaf = pushUntilLeaf();
					// A null result means the child's subtree produced nothing, so the next
					// sibling is tried.
					if (leaf != null)
						return leaf;
					nextChild = stackItem.getNextChild();
					}
				}
    		// After all the children are exhausted, recurse for the next branch.
    		return pushUntilLeaf();
    		}
       	}

    private void computeNext() {
    	this.current = null;
    	while (this.current == null) {
			Metadata leaf = pushUntilLeaf();
			if (leaf == null) break; // We are quite done
			// Leaves that are not tables, such as empty containers, or tables rejected by
			// isTableToIndex are passed over.
			if ((leaf.getType() == 2) && TableIndexer.isTableToIndex(leaf))
				this.current = leaf;
    		}
    	}

    public boolean hasNext() {
    	return (this.current != null);
    	}

    public Metadata next() {
    	Metadata metadataToReturn = this.current;
    	if (metadataToReturn == null) {
    		throw new NoSuchElementException("there is no next item");
    		}
    	computeNext();
    	return metadataToReturn;
		}

	public void remove() {
    	throw new UnsupportedOperationException("Remove is not supported");
    }

	}
