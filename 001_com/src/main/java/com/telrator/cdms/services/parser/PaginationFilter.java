/*
 * Checks the OFFSET and FETCH pagination clauses of a query before the command moves on down the
 * filter chain. For each clause present, it first rejects where the clause is placed: one error
 * code applies when the resolver is saving to a view and another when the command is not top
 * level. It then rejects a clause whose data type has any base type other than 265, naming the
 * best JDBC type name in the error. Each error carries the clause's parsed line and column.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.data.types.JdbcDataTypes;

public class PaginationFilter implements CommandFilter {

    @Override
    public void doFilter(final Command c, final Resolver r, final CommandChain chain)
    throws CompositeException {

        // While question-literal data types are still being guessed, nothing is checked and the
        // command passes straight on.
        if (r.guessingQuestionLiteralDataTypes()) {
            chain.doFilter(c);
            return;
        }

        final QueryExpression query = (QueryExpression)c;

        if (query.hasOffsetPagination()) {
            int code = -1;

            // The view test wins, so a nested command that is being saved to a view gets 2930300,
            // not 2930280.
            if (r.isSavingToView()) {
                code = 2930300;
            } else if (!r.isTopLevelCommand()) {
                code = 2930280;
            }
            if (code != -1) {
                throw new ParserRuntimeException(code,
                    query.getOffsetPagination().getParsedLineNumber(),
                    query.getOffsetPagination().getParsedColumnNumber());
            }
            // The type test runs only after the placement test passes, so a misplaced clause of
            // the wrong type reports the placement code.
            if (query.getOffsetPagination().getDataType().getBaseType() != 265) {
                throw new ParserRuntimeException(2930260,
                    JdbcDataTypes.getBestJdbcDataTypeName(
                    query.getOffsetPagination().getDataType()),
                    query.getOffsetPagination().getParsedLineNumber(),
                    query.getOffsetPagination().getParsedColumnNumber());
            }
        }

        // Offset is checked first, so a query with both clauses invalid reports only the offset
        // error.
        if (query.hasFetchPagination()) {
            int code = -1;

            if (r.isSavingToView()) {
                code = 2930310;
            } else if (!r.isTopLevelCommand()) {
                code = 2930290;
            }
            if (code != -1) {
                throw new ParserRuntimeException(code,
                    query.getFetchPagination().getParsedLineNumber(),
                    query.getFetchPagination().getParsedColumnNumber());
            }
            if (query.getFetchPagination().getDataType().getBaseType() != 265) {
                throw new ParserRuntimeException(2930270,
                    JdbcDataTypes.getBestJdbcDataTypeName(
                    query.getFetchPagination().getDataType()),
                    query.getFetchPagination().getParsedLineNumber(),
                    query.getFetchPagination().getParsedColumnNumber());
            }
        }

        chain.doFilter(c);
    }

}
