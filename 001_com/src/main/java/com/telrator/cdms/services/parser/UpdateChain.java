/*
 * Assembles a chain of UPDATE filters, and an integer mode chooses which filters are added and in
 * what order. The filter objects are static, so every chain reuses the same instances. Modes 1 and
 * 2 end with the finished filter, while modes -1, 0 and 3 do not include it.
 */
package com.telrator.cdms.services.parser;

public class UpdateChain extends CommandChain
{
   private static final CommandFilter TABLE_FILTER = new UpdateCommandTableFilter();
   private static final CommandFilter FUNCTION_FILTER = new UpdateCommandFunctionFilter();
   private static final CommandFilter COLUMN_FILTER = new UpdateCommandColumnFilter();
   private static final CommandFilter VIEW_FILTER = new UpdateCommandViewFilter();
   private static final CommandFilter BIND_VARIABLE_POSITION_FILTER = new SetBindVariablePositionUpdateFilter();
   private static final CommandFilter PREPARED_STATEMENT_SUBQUERY_FILTER = new PreparedStatementUpdateSubqueryFilter();
   private static final CommandFilter PREPARED_STATEMENT_QUESTION_LITERAL_FILTER = new QuestionLiteralDataTypeGuesserFilter();
   private static final CommandFilter FINISHED_FILTER = new UpdateFinishedFilter();

   /**
    * The full sequence, used only by mode 2.
    */
   private void applyFilters()
   {
      addFilter(TABLE_FILTER);
      addFilter(FUNCTION_FILTER);
      addFilter(COLUMN_FILTER);
      addFilter(VIEW_FILTER);
      addFilter(FINISHED_FILTER);
   }

   /**
    * 
    * @param type the chain mode, from -1 to 3
    */
   public UpdateChain(int type)
   {
      // Modes 1 and 3 share a start, the prepared-statement subquery filter and then the function
      // filter, but diverge after it.
      switch(type)
      {  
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
            addFilter(COLUMN_FILTER);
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
         // Any value outside -1 to 3, such as 4, throws with the message "Unknown argument 4".
         default:
         {
            String msg = "Unknown argument " + type;
            throw new IllegalArgumentException(msg);
         }
      }
   }
}
