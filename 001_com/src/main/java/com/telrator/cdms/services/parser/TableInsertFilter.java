/*
 * Validates an INSERT and passes it down the filter chain only when every check succeeds. It
 * rejects a target under services/databases/system, checking both the name as written and the name
 * after resolution. It resolves the target with the table security code temporarily set to 32, and
 * fills in every table column when no column list was given. Each row of values, or the query
 * expression, must then match the column count, with each value resolved in place. An explicit
 * column list must also resolve against the target table with no column repeated.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.data.DataType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * This is a filter that validates the command and, if successfully validated, will pass the command on to the next filter in the chain.
 * It checks the table being inserted into and then resolves the metadata ID's and datatypes of selectables resolved if a query expression exists.
 */
public class TableInsertFilter implements CommandFilter {
   /**
    * VALUES are resolved against this empty array, so a value can never bind to a column of a
    * table.
    */
   private final static TableRef[] EMPTY_TABLEREF_ARRAY = new TableRef[0];

   public void doFilter( final Command command, final Resolver resolver, final CommandChain chain ) throws CompositeException {
      Insert insert = (Insert)command;
      Table table = insert.getTable();
      boolean hasSlashedName = table.hasSlashedName();
      // This check catches names written in slashed form; the matching check after resolution
      // catches tables whose slashed name only becomes available once they are resolved.
      if ( hasSlashedName && table.getSlashedName().length>=3 && table.getSlashedName()[0].equalsIgnoreCase( "services" ) && table.getSlashedName()[1].equalsIgnoreCase( "databases" ) && table.getSlashedName()[2].equalsIgnoreCase( "system" ) ) {
         throw new ParserRuntimeException(2909020, new Object[]{Integer.toString(command.getParsedLineNumber()), Integer.toString(command.getParsedColumnNumber())});
      }

      Table tables[] = {table};
      // The resolver's table security is saved and restored so the temporary code applies only to
      // resolving the target table.
      int oldSec = resolver.getTableSecurity();
            resolver.setTableSecurity( 32 );
            resolver.resolve( tables );
            resolver.setTableSecurity( oldSec );
            
      if ( !hasSlashedName && table.getSlashedName().length>=3 && table.getSlashedName()[0].equalsIgnoreCase( "services" ) && table.getSlashedName()[1].equalsIgnoreCase( "databases" ) && table.getSlashedName()[2].equalsIgnoreCase( "system" ) ) {
         throw new ParserRuntimeException(2909020, new Object[]{Integer.toString(command.getParsedLineNumber()), Integer.toString(command.getParsedColumnNumber())});
      }
            
      boolean columnsResolved = false;
      List columnList = insert.getColumns();
      // No column list was given, so the insert targets all of the table's columns.
      if ( columnList.size() == 0 ) {
               
         boolean unauthorizedRemoval = resolver.isRemoveUnauthorizedColumns();
         // Unauthorized columns are kept so the column list matches the full table, and the
         // previous removal setting is restored right after.
         resolver.setRemoveUnauthorizedColumns( false ); // Don't remove any columns
         Selectable[] selectables = resolver.getAllColumns( table, table.getParsedLineNumber(), table.getParsedColumnNumber() );
         resolver.setRemoveUnauthorizedColumns( unauthorizedRemoval );

         for (int z=0, length = selectables.length; z<length; z++) {
            Column column = (Column)selectables[z];
            insert.addColumn( column );
         }

         // The list is fetched again so it reflects the columns just added.
         columnList = insert.getColumns();
         // These columns came straight from the resolver, so the per-column validation further
         // down is skipped.
         columnsResolved = true;
      }
            
      if ( insert.isHasDefaultValuesClause() ) {
               
         // DEFAULT VALUES becomes one row with a DefaultLiteral for each column, so a three-column
         // table gets one row of three defaults.
         insert.addColumnRowValue();
         int size = columnList.size();
         for (int j=0; j<size; j++) {
            insert.addValue( new DefaultLiteral() );
         }
      } else if ( insert.getQueryExpression() == null ) {
               
         List valueList = insert.getValues();
         int columnListSize = columnList.size();
         for ( Iterator it=valueList.iterator(); it.hasNext(); ) {
            List values = (List)it.next();
            // Each row must have exactly one value per column; for columns (a, b) a row (1, 2, 3)
            // fails with 2 and 3 as message arguments and the position of the row's first value.
            if ( values.size() != columnListSize ) {
               Selectable s = (Selectable)values.get( 0 );
               throw new ParserException( 2902040, new Object[] {new Integer(columnListSize), new Integer(values.size()), new Integer(s.getParsedLineNumber()), new Integer(s.getParsedColumnNumber())} );
            }
                     
            for ( ListIterator it2=values.listIterator(); it2.hasNext(); ) {
               Selectable selectable = (Selectable)it2.next();
                        
               Selectable[] s = null;
               try {
                  // Values are resolved with no tables in scope, and any failure is rewrapped with
                  // the value's position.
                  s = resolver.resolve( selectable, EMPTY_TABLEREF_ARRAY, 0 );
               } catch (CompositeException ce) {
                  Object[] args = new Object[] {new Integer( selectable.getParsedLineNumber() ), new Integer( selectable.getParsedColumnNumber() )};
                  throw new ParserException( 2909655, args, ce );
               }
                        
               // A value must resolve to exactly one selectable; a value that expands to several
               // or to none is rejected.
               if ( s.length != 1 ) {
                  Object[] args = new Object[] {selectable.getName(), new Integer( selectable.getParsedLineNumber() ), new Integer( selectable.getParsedColumnNumber() )};
                  throw new ParserException( 2909650, args );
               }
                        
               // The parsed value is replaced in the row by its resolved form.
               it2.set( s[0] );
            }
         }
      } else {
               
         QueryExpression query = insert.getQueryExpression();
         // The query is resolved with the same resolver, and its select-list size must equal the
         // column count.
         query.resolve( resolver );
         if ( query.selectableSize() != columnList.size() ) {
            Selectable s = query.getSelectables()[0];
            throw new ParserException( 2902040, new Object[] {new Integer( columnList.size() ), new Integer( query.selectableSize()), new Integer( s.getParsedLineNumber()), new Integer( s.getParsedColumnNumber())} );
         }
      }
            
      DataType[] dtArray = new DataType[columnList.size()];
      int i=0;
      if ( !columnsResolved ) {
               
         // Metadata ids detect the same column listed twice, even when it is written differently
         // each time.
         Set<Integer> columnIds = new HashSet<Integer>();
         for (Iterator it=columnList.iterator(); it.hasNext();) {
            Column column = (Column)it.next();
                     
            Selectable[] selectableArray = resolver.resolve( column, tables, 0 );
                     
            // The column must resolve against the target table alone and come back as the same
            // object; otherwise it is reported as an unknown column.
            if (selectableArray == null || selectableArray.length != 1 || selectableArray[0] != column) {
               throw new ParserException(2900650, new Object[] {column.getName(), new Integer(column.getParsedLineNumber()), new Integer(column.getParsedColumnNumber())});
            }
                     
            Integer integer = new Integer( column.getMetadataId() );
            boolean added = columnIds.add( integer );
            if ( !added ) {
               Object[] namearray = {column.getName(), new Integer(column.getParsedLineNumber()), new Integer(column.getParsedColumnNumber())};
               throw new ParserException(2902042, namearray);
            }
                     
            dtArray[i++] = column.getDataType();
         }
      }

      chain.doFilter(command);
   }
}
