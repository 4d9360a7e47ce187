/*
 * Checks every analytical function in a command and rejects any whose window frame start or end
 * expression lacks base type 265. A DefaultCommandVisitor walks the command and routes selectables
 * to a static analytical visitor. That visitor throws on a bad bound, so doFilter ends before the
 * chain continues.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * The Analytical Filter walks the Parse Tree and verifies that there are no occurrences of Analytical functions that are not valid.
 * 
 */
public class AnalyticalFilter implements CommandFilter {

    public void doFilter(Command command, Resolver resolver, CommandChain chain)
            throws CompositeException {

        command.accept(commandVisitor);

        chain.doFilter(command);
    }

    private static SelectableVisitor analyticalVisitor = new SelectableVisitor() {
        protected void visitAnalyticalFunction(AnalyticalFunction function) {
            // frame start and end must have the required base type
            if (function.hasWindowFrameStartSelectable()) {
                // Throws error 2930510 with the bound's parsed line and column; the start bound is
                // checked first, so it is the one reported when both fail.
                if (function.getWindowFrameStartSelectable().getDataType().getBaseType() != 265) {
                    Selectable sel = function.getWindowFrameStartSelectable();
                    Object[] objects = new Object[] {
                                                     Integer.valueOf(sel.getParsedLineNumber()),
                                                     Integer.valueOf(sel.getParsedColumnNumber())};
                    throw new ParserRuntimeException(2930510,
                                                     objects);
                }
            }
            if (function.hasWindowFrameEndSelectable()) {
                if (function.getWindowFrameEndSelectable().getDataType().getBaseType() != 265) {
                    Selectable sel = function.getWindowFrameEndSelectable();
                    Object[] objects = new Object[] {
                                                     Integer.valueOf(sel.getParsedLineNumber()),
                                                     Integer.valueOf(sel.getParsedColumnNumber())};
                    throw new ParserRuntimeException(2930510,
                                                     objects);
                }
            }
        }
    };

    private static CommandVisitor commandVisitor = new DefaultCommandVisitor(analyticalVisitor);

    static {
        // The back link is set here because commandVisitor needs analyticalVisitor at
        // construction; static initializers run in textual order, so this block must stay after
        // both fields.
        analyticalVisitor.setDefaultWhereNodeVisitor(commandVisitor);
    }
}
