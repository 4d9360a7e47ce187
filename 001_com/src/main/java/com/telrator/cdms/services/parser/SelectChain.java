/*
 * Builds an ordered list of filters that resolve a parsed SELECT, with one list per construction
 * mode. The no-argument constructor and mode 2 both add the full list through addNormalFilters.
 * Modes -1, 0, 1 and 3 add shorter lists for bind variable numbering, a partial resolve, prepared
 * statements and a brief prepared pass. Each filter in this package passes control on by calling
 * chain.doFilter on the chain it is given.
 */
package com.telrator.cdms.services.parser;

/**
 * This is a chain of filters that is used to resolve select commands.
 * This chain conforms to the pattern from the "Intercepting Filters Pattern".
 *
 */
public class SelectChain extends CommandChain {


    /**
     * Filters are created once when the class loads and are reused by every SelectChain, so any
     * state a filter keeps is shared across commands.
     */
    private static final CommandFilter TABLE_FILTER                         = new TableRefFilter();
    private static final CommandFilter ORDERBY_FILTER                       = new OrderBySelectFilter();
    private static final CommandFilter ORDERBY_DISTINCT_FILTER              = new OrderBySelectDistinctFilter();
    private static final CommandFilter FUNCTION_FILTER                      = new FunctionFilter();
    private static final CommandFilter ORDERBY_REMOVAL_FILTER               = new OrderByRemovalSelectFilter();
    private static final CommandFilter VIEW_FILTER                          = new ViewFilter();
    private static final CommandFilter PROCEDURE_FILTER                     = new ProcedureFilter();
    private static final CommandFilter NORMALIZE_CROSSJOIN_FILTER           = new NormalizeCrossJoinFilter();
    private static final CommandFilter OPTIMIZE_INNER_JOIN_FILTER           = new OptimizeInnerJoinFilter();
    private static final CommandFilter PREDICATE_FILTER                     = new PredicateFilter();
    private static final CommandFilter GROUPBY_ORDINAL_FILTER               = new GroupByOrdinalPositionFilter();
    private static final CommandFilter GROUPBY_FILTER                       = new GroupByFilter();
    private static final CommandFilter ALIAS_FILTER                         = new AliasSelectFilter();
    private static final CommandFilter HAVING_FILTER                        = new HavingFilter();
    private static final CommandFilter HAVING_PREDICATE_FILTER              = new HavingPredicateFilter();
    private static final CommandFilter PREPARED_STATEMENT_DERIVED_TABLE_FILTER  = new PreparedStatementDerivedTableFilter();
    private static final CommandFilter PREPARED_STATEMENT_SUBQUERY_FILTER   = new PreparedStatementSubqueryFilter();
    /**
     * Gives each question-mark literal whose bind position is still 0 the next position from the
     * resolver; it is the only filter in mode -1.
     */
    private static final CommandFilter BIND_VARIABLE_POSITION_FILTER        = new SetBindVariablePositionSelectFilter();
    private static final CommandFilter PREPARED_STATEMENT_QUESTION_LITERAL_FILTER = new QuestionLiteralDataTypeGuesserFilter();
    /**
     * Sets the Select's resolved flag and passes control on; only the no-argument, mode 1 and mode
     * 2 lists include it.
     */
    private static final CommandFilter FINISHED_FILTER                      = new SelectFinishedFilter();
    private static final CommandFilter PUSH_FILTER                          = new PushDeclaredSelectablesFilter();
    private static final CommandFilter POP_FILTER                           = new PopDeclaredSelectablesFilter();
    private static final CommandFilter WITH_FILTER                          = new WithFilter();
    private static final CommandFilter WITH_NAME_FILTER                     = new WithElementNameFilter();
    private static final CommandFilter WITH_REMOVAL_FILTER                  = new WithRemovalFilter();
    private static final CommandFilter WITH_PREPARED_STATEMENT_FILTER       = new PreparedStatementWithFilter();
    /**
     * Throws ParserException 2908010 when a DISTINCT select lists a data type that cannot be made
     * distinct.
     */
    private static final CommandFilter DISTINCT_FILTER                      = new SelectDistinctFilter();
    private static final CommandFilter REMOVE_OPTIONS_FILTER                = new RemoveGlobalSelectOptionFilter();
    private static final CommandFilter ADD_OPTIONS_FILTER                = new AddGlobalSelectOptionFilter();
    private static final CommandFilter PREPARED_STATEMENT_DECLARED_SELECTABLE_FILTER  = new PreparedStatementDeclaredSelectableFilter();
    private static final CommandFilter PAGINATION_FILTER                    = new PaginationFilter();
    private static final CommandFilter PREPARED_STATEMENT_ANALYTICAL_FILTER = new AnalyticalFilter();
    private static final CommandFilter TIMESERIES_FILTER                     = new TimeseriesClauseFilter();
    private static final CommandFilter ORACLE_HINT_FILTER                   = new OracleHintFilter();
    private static final CommandFilter DUAL_FILTER                          = new DualFilter();


    /**
     * Construct and setup a chain for a "normal" select command.
     */
    public SelectChain() {
        addNormalFilters();
    }

    /**
     * Add the filters for a "normal" select command.
     */
    private void addNormalFilters() {
        // Global select options are added first and removed near the end by REMOVE_OPTIONS_FILTER,
        // so the filters in between sit inside that pair.
        addFilter( ADD_OPTIONS_FILTER );
        // PUSH_FILTER pairs with POP_FILTER after the alias filter, bracketing the table, view,
        // grouping, predicate and HAVING filters.
        addFilter( PUSH_FILTER );
        // WITH element names and WITH expressions are handled before any table filter, and
        // WITH_REMOVAL_FILTER comes only after POP_FILTER.
        addFilter( WITH_NAME_FILTER );
        addFilter( WITH_FILTER );
        addFilter( DUAL_FILTER );
        addFilter( TABLE_FILTER );
        addFilter( ORDERBY_FILTER );
        addFilter( ORDERBY_DISTINCT_FILTER );
        addFilter( VIEW_FILTER );
        addFilter( FUNCTION_FILTER );
        // The DISTINCT data type check comes after the table, ORDER BY, view and function filters
        // in this list.
        addFilter( DISTINCT_FILTER );
        addFilter( ORDERBY_REMOVAL_FILTER );
        addFilter( GROUPBY_ORDINAL_FILTER );
        addFilter( GROUPBY_FILTER );
        addFilter( NORMALIZE_CROSSJOIN_FILTER );
        addFilter( OPTIMIZE_INNER_JOIN_FILTER );
        addFilter( PREDICATE_FILTER );
        addFilter( PROCEDURE_FILTER );

        addFilter( HAVING_FILTER );
        addFilter( HAVING_PREDICATE_FILTER );

        addFilter( ALIAS_FILTER );

        addFilter( POP_FILTER );
        addFilter( WITH_REMOVAL_FILTER );

        addFilter( REMOVE_OPTIONS_FILTER );
        addFilter( PAGINATION_FILTER );
        addFilter( TIMESERIES_FILTER ); 
        addFilter( ORACLE_HINT_FILTER );
        // The finished filter comes last, after pagination, timeseries and hint handling.
        addFilter( FINISHED_FILTER );
    }


    /**
     * Construct a SelectChain.
     *
     * @param mode selects the set of filters; one of -1, 0, 1, 2 or 3
     * @throws IllegalArgumentException for any other mode
     */
    public SelectChain(int mode) {
        // Example: new SelectChain(2) gives the same list as new SelectChain(), while new
        // SelectChain(5) throws IllegalArgumentException without adding any filter.
        switch(mode) {
            case -1: {
                addFilter( BIND_VARIABLE_POSITION_FILTER );
                break;
            }

            // Mode 0 stops after the table, ORDER BY, join normalisation, view and WITH removal
            // filters; it has no DISTINCT, grouping, predicate, HAVING, alias or finished filter,
            // so this list never sets the Select's resolved flag.
            case 0: {
                addFilter( ADD_OPTIONS_FILTER );
                addFilter( PUSH_FILTER );
                addFilter( WITH_NAME_FILTER );
                addFilter( WITH_FILTER );
                addFilter( DUAL_FILTER );
                addFilter( TABLE_FILTER );
                addFilter( ORDERBY_FILTER );
                addFilter( NORMALIZE_CROSSJOIN_FILTER );
                addFilter( OPTIMIZE_INNER_JOIN_FILTER );
                addFilter( VIEW_FILTER );
                addFilter( WITH_REMOVAL_FILTER );
                addFilter( REMOVE_OPTIONS_FILTER );
                break;
            }

            // Mode 1 replaces the table and view filters with the prepared-statement WITH,
            // derived-table and subquery filters, and adds the declared-selectable and analytical
            // filters; here pagination, timeseries and hint filters come before the alias filter,
            // unlike the normal list.
            case 1: {
                addFilter( ADD_OPTIONS_FILTER );
                addFilter( WITH_FILTER );
                addFilter( WITH_PREPARED_STATEMENT_FILTER );
                addFilter( PREPARED_STATEMENT_DERIVED_TABLE_FILTER );
                addFilter( PREPARED_STATEMENT_SUBQUERY_FILTER );
                addFilter( ORDERBY_DISTINCT_FILTER );
                addFilter( FUNCTION_FILTER );

                addFilter( DISTINCT_FILTER );
                addFilter( ORDERBY_REMOVAL_FILTER );
                addFilter( GROUPBY_ORDINAL_FILTER );
                addFilter( GROUPBY_FILTER );

                addFilter( PREDICATE_FILTER );
                addFilter( PROCEDURE_FILTER );

                addFilter( HAVING_FILTER );
                addFilter( HAVING_PREDICATE_FILTER );

                addFilter( PREPARED_STATEMENT_DECLARED_SELECTABLE_FILTER );
                addFilter( PAGINATION_FILTER );
                addFilter( TIMESERIES_FILTER ); 
                addFilter( ORACLE_HINT_FILTER );  
                addFilter( PREPARED_STATEMENT_ANALYTICAL_FILTER );

                addFilter( ALIAS_FILTER );

                addFilter( POP_FILTER );

                addFilter( WITH_REMOVAL_FILTER );

                addFilter( REMOVE_OPTIONS_FILTER );

                addFilter( FINISHED_FILTER );
                break;
            }

            case 2: {
                addNormalFilters();
                break;
            }

            // Mode 3 only wraps the prepared-statement derived-table, subquery, function and
            // question-literal data type filters between the add and remove option filters.
            case 3: {
                addFilter( ADD_OPTIONS_FILTER );
                addFilter( PREPARED_STATEMENT_DERIVED_TABLE_FILTER );
                addFilter( PREPARED_STATEMENT_SUBQUERY_FILTER );
                addFilter( FUNCTION_FILTER );

                addFilter( PREPARED_STATEMENT_QUESTION_LITERAL_FILTER );

                addFilter( REMOVE_OPTIONS_FILTER );
                break;
            }

            // Any mode other than -1, 0, 1, 2 and 3 is rejected here.
            default: {
                String msg = "Unknown argument " + mode;
                throw new IllegalArgumentException(msg);
            }
        }
    }

}
