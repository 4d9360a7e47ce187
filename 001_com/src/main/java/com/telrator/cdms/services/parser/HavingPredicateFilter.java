/*
 * Resolves predicates inside a Select's HAVING tree with the chain's resolver and throws the
 * visitor's exception when it reports failure. When resolution produces a replacement tree, that
 * tree becomes the new HAVING node before the chain continues.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class HavingPredicateFilter implements CommandFilter {

    public void doFilter(Command command, Resolver resolver, CommandChain chain)
            throws CompositeException {
         Select select = (Select) command;
         WhereNode where = select.getHavingnode();
         if(where != null) {
            ResolvePredicateWhereNodeVisitor visitor = new ResolvePredicateWhereNodeVisitor(resolver);
            visitor.visit(where);
            if(!visitor.getStatus()) {
               throw visitor.getException();
            }
            if(visitor.replacement != null){
               select.setHavingnode(visitor.replacement);
               visitor.replacement = null;
            }
         }
         chain.doFilter(command);
    }

}
