/*
 * When an insert targets a view rather than a physical table, parses the view's stored query,
 * resolves it in the view's own context and stores it on the Insert as its composite view. It then
 * checks that the view can take an insert, and physical tables skip all of this. The check walks
 * the composite view and each nested derived table, throwing a ParserRuntimeException at the first
 * rejected construct. Rejected constructs are NonJoinQueryExpression nodes, DISTINCT, joins,
 * stored procedures, GROUP BY, HAVING, time-series clauses, scalar subqueries, queries inside
 * WHERE, and derived tables stored under services/databases/system. A stack of derived-table
 * metadata ids lets each error name the innermost one.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.Metadata;

import java.util.Iterator;
import java.util.LinkedList;

public class InsertCommandViewFilter implements CommandFilter {

    public void doFilter(Command command, Resolver resolver, CommandChain chain) throws CompositeException {
       Insert insert = (Insert)command;
       Table table = insert.getTable();
       if(resolver.isPhysical(table) == true) {
          chain.doFilter(command);
          return;
       }

       String query = resolver.getViewQuery(table);
       // An empty or blank stored query is reported with the table path, position and a fixed
       // message instead of being parsed.
       if((query == null) || (query.trim().equals(""))) {
          Object[] objects = {
                ParserUtil.toPath(table.getSlashedName()),
                Integer.toString(table.getParsedLineNumber()),
                Integer.toString(table.getParsedColumnNumber()),
                "View is newly created and has not been saved."
          };
          throw new ParserException(2902050, objects);
       }

       SqlParser parser = ParserImpl.getParser(query);
       QueryExpression queryExp;
       // Any exception from parsing, not only parser errors, is wrapped in the same error code
       // with the cause attached.
       try {
         queryExp = (QueryExpression)parser.start_rule();
       } catch(Exception e) {
          Object[] objects = {
                ParserUtil.toPath(table.getSlashedName()),
                Integer.toString(table.getParsedLineNumber()), 
                Integer.toString(table.getParsedColumnNumber()),
                e.getMessage()
          };
          throw new ParserException(2902050, objects, e);
       }
       query = null;
       queryExp.setExpandViewSetting(1);
       // The view's metadata id is pushed and the phase set to 2 only while resolving, then both
       // are put back so later filters see the resolver as before.
       resolver.push(table.getMetadataId());
       int phase = resolver.getPhase();
       resolver.setPhase(2);
       queryExp.resolve(resolver);
       resolver.setPhase(phase);
       resolver.pop();
       insert.setCompositeView(queryExp);

       checkCompositeView(insert,resolver); 
       chain.doFilter(command);
    }

    private void checkCompositeView(final Insert insert,final Resolver resolver) throws CompositeException {
       // Metadata ids of the derived tables being visited, innermost last. When it is empty,
       // errors are reported against the insert's own table.
       final LinkedList stack = new LinkedList();

       // The checks run in a fixed order, so a view breaking several rules reports the first one
       // met: DISTINCT, then table refs, GROUP BY, HAVING, WHERE, and time series.
       DefaultCommandVisitor commandVisitor = new DefaultCommandVisitor() {
          public void visitNonJoinQueryExpression(NonJoinQueryExpression query) {
             createException(insert,stack,2902240,2902241,resolver);
          }

          public void visitSelect(Select select) {
             if(select.getDistinct() == true) {
                createException(insert,stack,2902242,2902243,resolver);
             }
             Iterator it = select.getTableRefList().iterator();
             while(it.hasNext()) {
                TableRef tr = (TableRef)it.next();
                tableVisitor.visit(tr);
             }
             if(select.hasGroupBy() == true) {
                createException(insert,stack,2902253,2902254,resolver);
             }
             if(select.hasHavingnode() == true) {
                createException(insert,stack,2902255,2902256,resolver);
             }
             if(select.hasWherenode() == true) {
                select.getWherenode().accept(visitor.getWhereVisitor());
             }
             if(select.hasTimeseriesClause() == true) {
                createException(insert,stack,2902257,2902258,resolver);
             }
          }
       };

       // Rejects scalar subqueries wherever this selectable visitor is applied, including the
       // WHERE walk.
       commandVisitor.visitor = new SelectableVisitor() {
          protected void visitScalarSubquery(SubquerySelectable sub) {
             createException(insert,stack,2902244,2902245,resolver);
          }
       };
       DefaultCommandVisitor tempVisitor = new DefaultCommandVisitor() {
          public void visitNonJoinQueryExpression(NonJoinQueryExpression query) {
             createException(insert,stack,2902249,2902250,resolver);
          }
          public void visitSelect(Select select) {
             createException(insert,stack,2902249,2902250,resolver);
          }
       };
       // Any query met while walking WHERE predicates reaches tempVisitor and is rejected,
       // whatever its shape.
       commandVisitor.visitor.setDefaultWhereNodeVisitor(tempVisitor);
       commandVisitor.tableVisitor = new TableRefVisitor() {
          protected void visitJoinedTable(JoinedTable joinedTable) {
             createException(insert,stack,2902246,2902247,resolver);
          }

          protected void visitStoredProcedure(StoredProcedure sp) {
             createException(insert,stack,2902251,2902252,resolver);
          }

          protected void visitDerivedTable(DerivedTable dt) {
             // A derived table backed by a repository resource is checked against the system path
             // and pushed, so errors inside it name its path. It is popped once its query has been
             // walked.
             if(dt.hasMetadataId() == true) {
                Metadata m = ((ResolverImpl)resolver).getRepository().getResource(dt.getMetadataId());
                Path p = m.getPath();
                // Compares the first three path parts case-insensitively, so a resource under
                // Services/Databases/System is rejected too.
                if((p.getNumParts() >= 3) && (p.getPart(0).equalsIgnoreCase("services") == true) &&
                   (p.getPart(1).equalsIgnoreCase("databases") == true) && (p.getPart(2).equalsIgnoreCase("system") == true)) {
                   createException(insert,stack,2909021,2909022,resolver);
                }
                stack.add(new Integer(dt.getMetadataId()));
             }
             dt.getQueryExpression().accept(commandVisitor);
             if(dt.hasMetadataId() == true) {
                stack.removeLast();
             }
          }
       };
       insert.getCompositeView().accept(commandVisitor);
    }

    /**
     * Uses code1 with the table path and position when the stack is empty. Otherwise it uses
     * code2, adding the innermost derived table's repository path. It always throws, so no caller
     * continues past it.
     */
    private static void createException(Insert insert, LinkedList stack, int code1, int code2, Resolver resolver) {
       int code = -1;
       Object[] objects = null;
       if(stack.isEmpty() == true) {
          code = code1;
          objects = new Object[] {
             ParserUtil.toPath(insert.getTable().getSlashedName()),
             Integer.toString(insert.getTable().getParsedLineNumber()),
             Integer.toString(insert.getTable().getParsedColumnNumber())
          };   
       } else {
          code = code2;
          int id = ((Integer)stack.getLast()).intValue();
          Metadata m = ((ResolverImpl)resolver).getRepository().getResource(id);
          Path p = m.getPath();
          objects = new Object[] {
             ParserUtil.toPath(insert.getTable().getSlashedName()),
             p,
             Integer.toString(insert.getTable().getParsedLineNumber()),
             Integer.toString(insert.getTable().getParsedColumnNumber())
          };
       }

       throw new ParserRuntimeException(code, objects);
    }

}
