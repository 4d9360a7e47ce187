package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * This is a filter that validates the command and, if successfully validated, will pass the command on to the next filter in the chain.
 * It checks the table to be deleted from and resolves any columns in the supplied where node.
 */
public class TableDeleteFilter implements CommandFilter {
   public void doFilter(final Command command, final Resolver resolver, final CommandChain chain) throws CompositeException {
      Delete delete = (Delete) command;
      Table t = delete.getTable();

      boolean hasSlashedName = t.hasSlashedName();
      // A name written with slashes is checked against the system database path before resolution.
      // Error 2909010 carries the command's line and column.
      if (hasSlashedName
          && t.getSlashedName().length >= 3
          && t.getSlashedName()[0].equalsIgnoreCase("services")
          && t.getSlashedName()[1].equalsIgnoreCase("databases")
          && t.getSlashedName()[2].equalsIgnoreCase("system")) {
         throw new ParserRuntimeException(2909010, new Object[]{Integer.toString(command.getParsedLineNumber()),
               Integer.toString(command.getParsedColumnNumber())});
      }

      Table tables[] = {t};
      // Resolution runs at table security level 64, and the caller's level is put back for the
      // rest of the chain.
      int oldSec = resolver.getTableSecurity();
      resolver.setTableSecurity(64);
      resolver.resolve(tables);
      resolver.setTableSecurity(oldSec);

      // A name not written with slashes is checked the same way, but on its path after resolution.
      if ( ! hasSlashedName
           && t.getSlashedName().length >= 3
           && t.getSlashedName()[0].equalsIgnoreCase("services")
           && t.getSlashedName()[1].equalsIgnoreCase("databases")
           && t.getSlashedName()[2].equalsIgnoreCase("system")) {
         throw new ParserRuntimeException(2909010, new Object[]{Integer.toString(command.getParsedLineNumber()),
               Integer.toString(command.getParsedColumnNumber())});
      }

      if (delete.hasWhereNode()) {
         WhereNode n = delete.getWherenode();
         ResolveWhereNodeVisitor visitor = new ResolveWhereNodeVisitor(resolver, tables);
         visitor.visit(n);
         if (visitor.hasError()) {
            throw visitor.getException();
         }
      }

      chain.doFilter(command);
   }
}
