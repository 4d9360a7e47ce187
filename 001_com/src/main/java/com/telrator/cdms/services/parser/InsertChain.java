/*
 * Builds the filter sequence an Insert passes through, chosen by the integer mode given to the
 * constructor. Any mode other than -1 to 3 raises IllegalArgumentException. The filters are static
 * instances, so every chain of a given mode runs the same filter objects, in the order they are
 * added.
 */
package com.telrator.cdms.services.parser;

public class InsertChain extends CommandChain {
    private static final CommandFilter TABLE_FILTER = new TableInsertFilter();
    private static final CommandFilter ALIAS_FILTER = new AliasInsertFilter();
    private static final CommandFilter VIEW_FILTER = new InsertCommandViewFilter();
    private static final CommandFilter BIND_VARIABLE_POSITION_FILTER = new SetBindVariablePositionInsertFilter();
    private static final CommandFilter FINISHED_FILTER = new InsertFinishedFilter();
    private static final CommandFilter PREPARED_STAEMENT_SUBQUERY_FILTER = new PreparedStatementInsertSubqueryFilter();
    private static final CommandFilter PREPARED_STATEMENT_QUESTION_LITERAL_FILTER = new QuestionLiteralDataTypeGuesserFilter();
    private static final CommandFilter DATA_TYPE_FILTER = new InsertDataTypeFilter();

    /**
     * Sequence for mode 2: table, data type, alias and view filters, then the filter that marks
     * the insert resolved.
     */
    private void applyFilters() {
        addFilter(TABLE_FILTER);
        addFilter(DATA_TYPE_FILTER);
        addFilter(ALIAS_FILTER);
        addFilter(VIEW_FILTER);
        addFilter(FINISHED_FILTER);
    }

    public InsertChain(int mode) {
        switch(mode) {
           case 2:
              applyFilters();
              break;
           // Modes 0 and 1 split most of mode 2's filters into two passes, and mode 1 puts the
           // prepared-statement subquery filter first.
           case 0:
              addFilter(TABLE_FILTER);
              addFilter(ALIAS_FILTER);
              addFilter(VIEW_FILTER);
              break;
           case 1:
              addFilter(PREPARED_STAEMENT_SUBQUERY_FILTER);
              addFilter(DATA_TYPE_FILTER);
              addFilter(FINISHED_FILTER);
              break;
           case -1:
              addFilter(BIND_VARIABLE_POSITION_FILTER);
              break;
           case 3:
              addFilter(PREPARED_STAEMENT_SUBQUERY_FILTER);
              addFilter(PREPARED_STATEMENT_QUESTION_LITERAL_FILTER);
              break;
           default: {
             String msg = "Unknown argument "+mode;
             throw new IllegalArgumentException(msg);
           }
        }
    }
}
