/*
 * For a physical table, it passes the command on unchanged. For a view, it parses and resolves the
 * stored view query and stores it on the update as the composite view. It then checks the update
 * against that view with a fresh chain: UpdateCommandUnionFilter first, then
 * UpdateCommandViewDerivedColumnFilter. A blank query and any parse or resolve failure are all
 * reported as error 2902050.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class UpdateCommandViewFilter implements CommandFilter {

    private static final CommandFilter COLUMN_FILTER = new UpdateCommandViewDerivedColumnFilter();
    private static final CommandFilter UNION_FILTER = new UpdateCommandUnionFilter();

    @Override
    public void doFilter(final Command c, final Resolver resolver, final CommandChain chain) throws CompositeException {
        
        final Update update = (Update)c;
        final Table table = update.getTable();
        
        // A physical table needs no view expansion, so nothing below runs for it.
        if (resolver.isPhysical(table)) {
            chain.doFilter(c);
            return;
        }
        
        final String query = resolver.getViewQuery(table);
        // A query of only whitespace counts as missing, just like null.
        if (query==null || query.trim().equals("")) {
            final String msg = "View is newly created and has not been saved.";
            final Object[] objects = {table.getName(),
                                      Integer.toString(table.getParsedLineNumber()),
                                      Integer.toString(table.getParsedColumnNumber()),
                                      msg };
            throw new ParserException(2902050,objects);
        }

        final String parentPath = ParserUtil.toPath(table.getSlashedName());

        final SqlParser parser = ParserImpl.getParser(query);

        QueryExpression queryExp = null;
        try {
            // Parse failures of any kind are wrapped with the view path, its position in the
            // update, and the parser message.
            queryExp = (QueryExpression)parser.start_rule();
        }
        catch (Exception e) {
            final Object[] objects = {parentPath,
                                      Integer.toString(table.getParsedLineNumber()),
                                      Integer.toString(table.getParsedColumnNumber()),
                                      e.getMessage() };
            throw new ParserException(2902050,objects,e);
        }

        queryExp.setExpandViewSetting(1);
        // The view's id is pushed only while its query resolves. The pop and the phase restore
        // follow the resolve, whether or not it succeeds.
        resolver.push(table.getMetadataId());

        int phase = resolver.getPhase();
        resolver.setPhase(2);

        try {
            queryExp.resolve(resolver);
        }
        catch (Exception e) {
            final Object[] objects = {parentPath,
                                      Integer.toString(table.getParsedLineNumber()),
                                      Integer.toString(table.getParsedColumnNumber()),
                                      e.getMessage() };
            throw new ParserException(2902050,objects);
        }
        finally {
            resolver.setPhase(phase);
            resolver.pop();
        }

        update.setCompositeView(queryExp);

        // The caller's chain is not continued here; the update proceeds only through this new
        // chain, with union checks before column checks.
        final CommandChain newchain = new CommandChain();
        newchain.init(resolver);
        newchain.addFilter(UNION_FILTER);
        newchain.addFilter(COLUMN_FILTER);
        newchain.doFilter(c);
    }
}
