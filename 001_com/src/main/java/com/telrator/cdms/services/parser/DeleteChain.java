/*
 * Builds the filter chain for DELETE commands; the mode picks which of the shared static filters
 * are added and in what order.
 */
package com.telrator.cdms.services.parser;

public class DeleteChain extends CommandChain {
	
	private static final CommandFilter	TABLE_FILTER = new TableDeleteFilter();
	private static final CommandFilter	FUNCTION_FILTER = new DeleteCommandFunctionFilter();	
	private static final CommandFilter	VIEW_FILTER = new DeleteCommandViewFilter();
	
	private static final CommandFilter BIND_VARIABLE_POSITION_FILTER=
			new SetBindVariablePositionDeleteFilter();
	private static final CommandFilter PREPARED_STATEMENT_SUBQUERY_FILTER=
			new PreparedStatementDeleteSubqueryFilter();
	private static final CommandFilter PREPARED_STATEMENT_QUESTION_LITERAL_FILTER=
			new QuestionLiteralDataTypeGuesserFilter();

	private static final CommandFilter	FINISHED_FILTER = new DeleteFinishedFilter();

	private void applyFilters() {
		addFilter(TABLE_FILTER);
		addFilter(FUNCTION_FILTER); 
		addFilter(VIEW_FILTER);
		addFilter(FINISHED_FILTER);
	}
	
	public DeleteChain(final int mode) {
		// Mode -1 only sets bind-variable positions, and 0 adds the table and view filters. Mode 1
		// handles prepared-statement subqueries, functions and finishing, and 2 adds table,
		// function, view and finishing. Mode 3 adds subquery, function and question-literal type
		// guessing, and any other mode throws IllegalArgumentException.
		switch (mode) {
		case -1:
			addFilter(BIND_VARIABLE_POSITION_FILTER);
			break;
		case 0:
			addFilter(TABLE_FILTER);
			addFilter(VIEW_FILTER);	
			break;
		case 1:
			addFilter(PREPARED_STATEMENT_SUBQUERY_FILTER);
			addFilter(FUNCTION_FILTER);
			addFilter(FINISHED_FILTER);			
			break;
		case 2:
			applyFilters();
			break;
		case 3:
			addFilter(PREPARED_STATEMENT_SUBQUERY_FILTER);
			addFilter(FUNCTION_FILTER);
			addFilter(PREPARED_STATEMENT_QUESTION_LITERAL_FILTER);
			break;

		default:
			throw new IllegalArgumentException("Unknown argument "+mode);
		}

	}
}
