package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.CollectionColumn;
import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.RowSelectable;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.RecordDataType;
import com.telrator.server.script.util.ScriptDataType;

/**
 * Resolves the target first, rejecting variables that are missing, constant, IN parameters or of
 * subtype 4229, and then resolves the source and checks that its type fits the target.
 */
public class AssignmentStatementResolver extends StatementResolver {

   @Override
   public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
      AssignmentStatement assignmentSt = (AssignmentStatement) st;

      Column c = (Column) assignmentSt.getTarget();
      VariableSelectable variable = null;

      // An indexed target such as x[1] goes through the general selectable resolution instead of a
      // plain scope lookup.
      if( c instanceof CollectionColumn ) {
         // Unfortunately the grammer does not clearly differentiate between a collection
         // and a simple target. E.g., x := y; and x[1] := y; are effectively the same thing.
         // So we need to check if this is a collection here and treat it differently if so.
         variable = (VariableSelectable) super.resolveSelectable( c, context );
      } else {
         // With a schema string the lookup uses three name parts, otherwise table and name only.
         variable =
            c.hasSchemaString()
               ? context.getScopedVariable( c.getSchema(), c.getTable(), c.getName(), c )
               : context.getScopedVariable( c.getTable(), c.getName(), c )
            ;
      }

      if( variable == null ) {
         // The target name was not found in any visible scope.
         throw new ScriptException( 1910013, c.getName(), new Integer( st.getParsedLineNumber() ), proc.getName(), "");
      }

      if( variable.isConstant() ) {
         throw new ScriptException( 1910077, c.getName(), new Integer( c.getParsedLineNumber() ), new Integer( c.getParsedColumnNumber() ), proc.getName(), "");
      }

      if( variable.isInParameter() ) {
         throw new ScriptException( 1910067, variable.getName(), new Integer( st.getParsedLineNumber() ), new Integer( st.getParsedColumnNumber() ), proc.getName(), "");
      }

      // Targets whose data type has subtype 4229 cannot be assigned; OUT and INOUT call arguments
      // follow the same rule.
      if( variable.getDataType().getSubType() == 4229 ) {
         throw new ScriptException( 1910108, c.getName(), Integer.valueOf(c.getParsedLineNumber()),Integer.valueOf(c.getParsedColumnNumber()), proc.getName(), "");
      }

      // The target is replaced before the self-assignment early return, so even a skipped
      // assignment holds the resolved variable.
      assignmentSt.setTarget( variable );

      Selectable source = assignmentSt.getSource();
      source = super.resolveSelectable( source, context );
      assignmentSt.setSource( source );

      // The source must be resolved first, because only a resolved source can compare equal to the
      // target variable. A self-assignment skips all type checks.
      if( source instanceof VariableSelectable && variable.equals( (VariableSelectable) source ) ) {
         // Assignment is to itself, ignore
         return;
      }

      DataType dt1 = variable.getDataType();
      DataType dt2 = source.getDataType();

      if(    dt1.getBaseType() == 4098
          && dt1.getSubType() == 4225
          && dt2.getBaseType() == 4098
          && dt2.getSubType() == 4225 ) {
         // Assigning the results of a select to a record. Compare the row level variable to the rows
         // of the record.
         dt1 = ((RecordDataType) dt1).getElementType(3);
         // From here on, dt1 and dt2 hold element type 3 of each record, so the final check
         // compares those instead of the records.
         dt2 = ((RecordDataType) dt2).getElementType(3);

         if(    ((RecordDataType)dt1).getNumElements() == 0
             || ((RecordDataType)dt2).getNumElements() == 0 ) {
            // One or both records are not yet initialized, so we don't necessarily know what their types are.
            // Just assume that these can be assigned to each other at runtime.
            return;
         }
      } else if( dt1.getBaseType() == 4098
            && dt1.getSubType() == 0
            && dt2.getBaseType() != 266
            && DataTypeComparator.isSelectable( dt2 ) ) {
         // If we are assigning a single value to a record, assume that the first element of the record
         // should be set. We do this by wrapping source in a RowSelectable. Granted, this can not detect when
         // the source is the correct type determined by the tuple conversion (String Table, Tuple).
         // We will do that at runtime. Just make sure that if we have a string table, we don't do this.
         RowSelectable rs = new RowSelectable();
         // For example, x := 5 on a record x becomes a one-value row holding 5.
         rs.addValue( source );
         source = rs;
         // The new row is resolved so it gets a data type. dt2 is then refreshed so the final
         // check sees the row type and not the single value.
         source = super.resolveSelectable( source, context );
         assignmentSt.setSource( source );
         dt2 = source.getDataType();
      }

      // Fails only when the source is neither assignable to the target nor implicitly castable to
      // it.
      if( !DataTypeComparator.isAssignableFrom( dt1, dt2 ) && !DataTypeComparator.canImplicitlyCastTo( dt2, dt1 ) ) {
         // The data types are not compatible.
         throw new ScriptException( 1910016, variable.getName(), ScriptDataType.getBestScriptDataTypeName(dt1), ScriptDataType.getBestScriptDataTypeName(dt2), new Integer(st.getParsedLineNumber()), proc.getName(), "");
      }
   }
}
