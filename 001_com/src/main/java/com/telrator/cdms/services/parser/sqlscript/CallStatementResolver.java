package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.ParserException;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.StoredProcedure;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.RecordDataType;
import com.telrator.server.script.util.ScriptDataType;

/**
 * Checks a CALL against the called procedure: argument count, that OUT and INOUT arguments are
 * writable variables, and type compatibility in each direction the argument flows.
 */
public class CallStatementResolver extends StatementResolver {

   @Override
   public void resolve(SqlScriptProcedure proc, ScriptResolutionContext context, ScriptStatement st, ScriptStatement parent, ScriptStatement nextSt) throws CompositeException {
      CallStatement callSt = (CallStatement) st;
      StoredProcedure storedProcedure = callSt.getStoredProcedure();

      com.telrator.cdms.services.parser.Resolver resolver = context.getResolver();

      // The procedure must be visited before its parameter directions and data types are read from
      // the resolver.
      resolver.visitProcedure(storedProcedure);

      // A hidden request variable is reserved for every call, including calls without arguments.
      int hidden = context.addHiddenProcedureRequestVariable();
      callSt.setProcedureRequestIndex( hidden );
      int [] directions = resolver.getProcedureParameterDirections(storedProcedure);

      if (callSt.hasArguments()) {
         DataType [] dt = resolver.getParameterDataTypes(storedProcedure);
         // Expected types are stored before the count check, so they are set even when that check
         // throws.
         callSt.setExepctedDatatypes(dt);

         Selectable[] array = callSt.getArguments();

         if( directions.length != array.length ) {
            // The number of parameters on the called procedure do not match the
            // number of arguments in the call statement.
            throw new ScriptException( 1910020, storedProcedure.getName(), new Integer( directions.length ), new Integer( array.length ), "" );
         }
         callSt.setArgumentDirections( directions );

         for( int j = 0; j < array.length; j++ ) {
            // The unresolved argument is kept because the error positions below come from it.
            Selectable original = array[j];
            Selectable s = super.resolveSelectable(array[j], context);
            // The array is updated in place, so callSt sees resolved arguments even if a later
            // argument fails.
            array[j] = s;

            if( directions[j] != 1 ) {
               // This argument is OUT or INOUT, meaning it receives the value
               // of the paramter when the procedure is done. At that point we
               // assign the value of that parameter to the given variable context.
               if( !(s instanceof VariableSelectable) ) {
                  // We need to make sure that all out values are always variable selectables.
                  throw new ScriptException( 1910021, new Integer( st.getParsedLineNumber() ), proc.getName(), "" );
               }

               VariableSelectable vs = (VariableSelectable)s;

               if( vs.isInParameter() ) {
                  // We cannot assign a value to a function parameter passed as IN
                  throw new ScriptException( 1910068, s.getName(), new Integer(original.getParsedLineNumber()), new Integer( original.getParsedColumnNumber()), proc.getName(), "" );
               }

               if( vs.isConstant() ) {
                  // We cannot assign a value to a constant
                  throw new ScriptException( 1910077, vs.getName(), new Integer( vs.getParsedLineNumber() ), new Integer( vs.getParsedColumnNumber() ), proc.getName() );
               }

               if( vs.getDataType().getSubType() == 4229 ) {
                  throw new ScriptException( 1910108, s.getName(), Integer.valueOf( vs.getParsedLineNumber() ), Integer.valueOf( vs.getParsedColumnNumber() ), proc.getName(), "");
               }
            }

            boolean sourceIsCursor = false;
            boolean targetIsCursor = false;

            // Source type, that is, the argument's type
            DataType dt1 = s.getDataType();

            // Target type, that is, the procedure's parameter
            DataType dt2 = dt[j];

            if(    dt1.getBaseType() == 4098
                && (    dt1.getSubType() == 4225
                    ||  dt1.getSubType() == 4229 ) ) {
               // Source is a cursor.
               dt1 = ((RecordDataType) dt1).getElementType(3);
               sourceIsCursor = true;
            }

            if(    dt2.getBaseType() == 4098
                && dt2.getSubType() == 4225 ) {
               // Target of source variable is a cursor parameter.
               dt2 = ((RecordDataType) dt2).getElementType(3);
               targetIsCursor = true;
            } else if( dt2.getBaseType() == 4097 ) {
               // Target is a REFCURSOR
               targetIsCursor = true;
            }

            // Both sides are cursors and at least one has no elements yet. The type check is
            // skipped, but the argument is still stored.
            if(    sourceIsCursor
                && targetIsCursor
                && (    ((RecordDataType) dt2).getNumElements() == 0
                     || ((RecordDataType) dt1).getNumElements() == 0 ) ) {
               // If one or both of the types are not refined, exit and assume
               // that they can be assigned to one another at runtime.
               callSt.setArgument( j, s );
               continue;
            }

            boolean compatible = true;

            // Direction 1 matches only this mask, so IN arguments are checked one way: the
            // parameter must accept the argument.
            if( (directions[j] & 3)  > 0 ) {
               compatible = DataTypeComparator.isAssignableFrom( dt2, dt1 ) || DataTypeComparator.canImplicitlyCastTo( dt1, dt2 );
            }

            // Any direction with a bit in 0xe also needs the reverse check, because the parameter
            // value is written back to the argument. A direction matching both masks must pass
            // both checks.
            if( compatible && (directions[j] & 0xe)  > 0 ) {
               compatible = DataTypeComparator.isAssignableFrom( dt1, dt2 ) || DataTypeComparator.canImplicitlyCastTo( dt2, dt1 );
            }

            if( !compatible ) {
               Object[] objects = new Object[] {
                  ScriptDataType.getBestScriptDataTypeName(dt2),
                  ScriptDataType.getBestScriptDataTypeName(dt1),
                  new Integer(original.getParsedLineNumber()),
                  new Integer(original.getParsedColumnNumber())
               };
               // The message lists the parameter type before the argument type.
               throw new ParserException( 2900950, objects );
            }

            callSt.setArgument( j, s );
         }
      } else {
         // Without arguments the procedure must declare no parameters at all.
         if (directions.length != 0) {
            // The number of parameters on the called procedure do not match the
            // number of arguments in the call statement.
            throw new ScriptException( 1910020, storedProcedure.getName(), new Integer(directions.length), new Integer(0), "");
         }
      }
   }
}
