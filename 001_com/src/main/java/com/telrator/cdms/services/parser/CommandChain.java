package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of filters that resolves a command; each filter hands the command to the next one
 * through doFilter. A chain is used for one command at a time.
 */
public class CommandChain {

    /**
     * A chain with no filters, for running a single filter on its own.
     */
    public static final CommandChain NoOpCommandChain = new CommandChain() {
        public void doFilter(Command command) {
        }
    };

    private final List<CommandFilter> filters = new ArrayList<CommandFilter>();
    private Resolver resolver;
    private int position;

    public void addFilter(CommandFilter filter) {
        filters.add(filter);
    }

    /**
     * Sets the resolver the filters that follow work with.
     */
    public void init(Resolver resolver) {
        this.resolver = resolver;
    }

    public Resolver getResolver() {
        return resolver;
    }

    public void doFilter(Command command) throws CompositeException {
        if (position < filters.size()) {
            CommandFilter filter = filters.get(position++);
            filter.doFilter(command, resolver, this);
        }
    }
}
