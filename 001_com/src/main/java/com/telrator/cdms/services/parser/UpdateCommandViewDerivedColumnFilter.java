package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.data.DataType;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks an update through a view. Each SET column must trace down to a plain column. A null value
 * needs every column on that path to accept nulls. Columns used in a value must come from the same
 * source as the target column.
 */
public class UpdateCommandViewDerivedColumnFilter implements CommandFilter {

    /**
     * Follows the given column through (possibly chains of) derived tables.
     * Returns true if it maps to a plain column, false if it maps to an
     * expression. Throws if the column is not found in the select list.
     */
    private boolean filter(final Select select, final Column column, final Map selectMap) throws CompositeException {

        // The cache holds one index per Select, mapping lower-cased output name (the alias if
        // present) to selectable. For example, "SELECT a AS X, b" maps "x" and "b". With duplicate
        // names the later selectable wins.
        Map columnMap = (Map)selectMap.get(select);

        if (columnMap == null) {
            columnMap = new HashMap();
            final int i = select.selectableSize();
            for (int k=0; k<i; k++) {
                final Selectable s = select.getSelectable(k);
                final String name = (!s.hasAlias()) ? s.getName() : s.getAlias();
                columnMap.put(name.toLowerCase(),s);
            }
            selectMap.put(select,columnMap);
        }

        // The lookup ignores case. A name missing from the select list throws rather than
        // returning false.
        Selectable selectable = (Selectable)columnMap.get(column.getName().toLowerCase());
        if (selectable == null) {
            final Object[] array = { column.getName(),
                                     Integer.valueOf(column.getParsedLineNumber()),
                                     Integer.valueOf(column.getParsedColumnNumber())
            };
            throw new ParserException(2902090, array);
        }

        // An expression cannot take the assigned value, so the caller reports it.
        if (!(selectable instanceof Column))
            return false;

        final TableRef tableref = ((Column)selectable).getTableRef();
        // A column of a derived table is followed into that table's select under its own name. The
        // recursion ends at a column of a table that is not derived.
        if (tableref instanceof DerivedTable) {
            final Select derivedSelect = (Select)((DerivedTable)tableref).getQueryExpression();
            return filter(derivedSelect,(Column)selectable,selectMap);
        }

        return true;
    }

    /**
     * Follows the given column through (possibly chains of) derived tables.
     * Returns false if any column on the way does not accept nulls.
     */
    private boolean filterNullable(final Select select, final Column column, final Resolver resolver, final Map selectMap) throws CompositeException {

        Map columnMap = (Map)selectMap.get(select);

        if (columnMap == null) {
            columnMap = new HashMap();
            final int i = select.selectableSize();
            for (int k=0; k<i; k++) {
                final Selectable s = select.getSelectable(k);
                final String name = (!s.hasAlias()) ? s.getName() : s.getAlias();
                columnMap.put(name.toLowerCase(),s);
            }
            selectMap.put(select,columnMap);
        }

        Selectable selectable = (Selectable)columnMap.get(column.getName().toLowerCase());
        if (selectable == null) {
            final Object[] array = { column.getName(),
                                     Integer.valueOf(column.getParsedLineNumber()),
                                     Integer.valueOf(column.getParsedColumnNumber())
            };
            throw new ParserException(2902090, array);
        }

        // The cast holds because doFilter runs this only after filter returned true for the same
        // column, which means every step was a plain column.
        final Column c = (Column)selectable;
        final int code = c.getNullable();
        // 2 means the column does not accept nulls
        if (code == 2) {
            return false;
        }

        // Keeps descending. One non-null column anywhere on the path refuses the null.
        final TableRef tableref = c.getTableRef();
        if (tableref instanceof DerivedTable) {
            final Select derivedSelect = (Select)((DerivedTable)tableref).getQueryExpression();
            return filterNullable(derivedSelect,c,resolver,selectMap);
        }

        return true;
    }

    /**
     * Checks whether two view columns come from the same source, following
     * derived tables as long as both columns resolve to the same one.
     * Returns true if both columns are the same column, come from the same
     * table under the same name, or come from tables of the same datasource.
     * Throws if either column is not found in the select list.
     */
    private boolean filterDatasource(Select lastSelect, final Column column, final Column c, final Resolver resolver, final Map selectMap) throws CompositeException {

        // same source column implies same datasource
        if (c.getMetadataId() == column.getMetadataId())
            return true;

        // Both names are looked up in the same select list. The recursion swaps the two columns,
        // which is harmless because every test below is symmetric.
        final Select select = lastSelect;

        // perform filter
        Map columnMap = (Map)selectMap.get(select);
        if (columnMap == null) {
            columnMap = new HashMap();
            final int i = select.selectableSize();
            for (int k=0; k<i; k++) {
                final Selectable s = select.getSelectable(k);
                final String name = (!s.hasAlias()) ? s.getName() : s.getAlias();
                columnMap.put(name.toLowerCase(),s);
            }
            selectMap.put(select,columnMap);
        }

        Selectable sourceSelectable = (Selectable)columnMap.get(column.getName().toLowerCase());
        if (sourceSelectable == null) {
            final Object[] array = { column.getName(),
                                     Integer.valueOf(column.getParsedLineNumber()),
                                     Integer.valueOf(column.getParsedColumnNumber())
            };
            throw new ParserException(2902090, array);
        }

        Selectable targetSelectable = (Selectable)columnMap.get(c.getName().toLowerCase());
        if (targetSelectable == null) {
            final Object[] array = { c.getName(),
                                     Integer.valueOf(c.getParsedLineNumber()),
                                     Integer.valueOf(c.getParsedColumnNumber())
            };
            throw new ParserException(2902090, array);
        }

        if (!(sourceSelectable instanceof Column) || !(targetSelectable instanceof Column))
            return false;

        final Column sourceC = (Column)sourceSelectable;
        final Column targetC = (Column)targetSelectable;

        final TableRef sourceTableRef = sourceC.getTableRef();
        final TableRef targetTableRef = targetC.getTableRef();

        if ((sourceTableRef instanceof DerivedTable) ||
            (targetTableRef instanceof DerivedTable)) {

            // Recursion needs both columns to come from the one derived table. A derived and a
            // non-derived source, or two different derived tables, fail.
            if (sourceTableRef != targetTableRef) {

                // the columns do not come from the same derived table
                return false;
            }

            final Select derivedSelect = (Select)((DerivedTable)sourceTableRef).getQueryExpression();
            return filterDatasource(derivedSelect,targetC,sourceC,resolver,selectMap);
        }

        // same table: the references must also use the same name
        if (((Table)sourceTableRef).getMetadataId() ==
            ((Table)targetTableRef).getMetadataId()) {

            // Two references to the same table fail when their names differ other than by case.
            return (sourceTableRef.getName().toLowerCase().equals(targetTableRef.getName().toLowerCase()));
        }

        // different tables: they must belong to the same datasource
        return (((Table)sourceTableRef).getDatasourceMetaDataId() ==
                ((Table)targetTableRef).getDatasourceMetaDataId());
    }

    @Override
    public void doFilter(final Command c, final Resolver resolver, final CommandChain chain) throws CompositeException {

        // Holds one name index per Select, seeded with the view's own list and shared by all three
        // checks for this command.
        final Map selectMap = new HashMap();
        final Update update = (Update)c;
        final Select compositeView = (Select)update.getCompositeView();

        final Map columnMap = new HashMap();
        final int i = compositeView.selectableSize();
        for (int k=0; k<i; k++) {
            final Selectable selectable = compositeView.getSelectable(k);
            final String name = (!selectable.hasAlias()) ? selectable.getName() : selectable.getAlias();
            columnMap.put(name.toLowerCase(),selectable);
        }
        selectMap.put(compositeView,columnMap);

        final int size = update.getColumnSize();
        for (int j=0; j<size; j++) {

            final Column column = update.getColumn(j);
            // filter throws for an unknown name and returns false for an expression.
            boolean status = filter(compositeView,column,selectMap);
            if (!status) {
                final int code = 2902080;
                final Object[] objs = { column.getName(), Integer.valueOf(column.getParsedLineNumber()), Integer.valueOf(column.getParsedColumnNumber()) };
                throw new ParserException(code, objs);
            }

            // verify that view column is nullable if setting null
            final Selectable value = update.getValue(j);

            // Only the null literal is checked here. Other literals need no source check, since
            // they mention no columns.
            if (value instanceof Literal) {
                final Literal literal = (Literal)value;
               final DataType datatype = literal.getDataType();       
               // base type 266 is the null literal
               if (datatype.getBaseType() == 266) {
                   status = filterNullable(compositeView,column,resolver,selectMap);
                   if (!status) {
                       final Object[] array = {column.getName(), Integer.valueOf(column.getParsedLineNumber()), Integer.valueOf(column.getParsedColumnNumber()) };
                       throw new ParserException(2902100, array);
                   }
               }
            }
            else {
                // verify that the columns used in the value come from the same source as the view column
                final CollectColumnsSelectableVisitor visitor = new CollectColumnsSelectableVisitor();
                visitor.visit(value);
                final Column[] array = visitor.getColumns();
                // Every column the value mentions must pass. A value that mentions no columns
                // passes.
                for (int k=0; k<array.length; k++) {
                    status = filterDatasource(compositeView,column,array[k],resolver,selectMap);
                    if (!status) {
                        final int code = 2902110;
                        final Object[] objs = { column.getName(), array[k].getName(), Integer.valueOf(column.getParsedLineNumber()), Integer.valueOf(column.getParsedColumnNumber()) };
                        throw new ParserException(code, objs);
                    }
                }
            }
        }
        chain.doFilter(c);
    }
}
