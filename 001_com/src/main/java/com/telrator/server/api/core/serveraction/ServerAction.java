/*
 * Contract for a named server operation that exposes its definition and required right, checks an
 * attribute list, and runs against a transaction context and request, filling a messages list.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.AttributeList;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public interface ServerAction extends Comparable {
    String getName();

    ServerActionDef getDefinition();

    void validateAttributes(AttributeList attributes);

    boolean performServerAction (final TransactionContext tcontext, final Request request,
                                 final AttributeList attrs, final List messages);

    int requiredRight();
}
