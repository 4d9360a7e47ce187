/*
 * Resolves a two-branch set query and builds its output columns. Both branches take the query's
 * expand-view setting and are resolved first. Their column lists must have equal length, and each
 * column pair must share a compatible type. The query's selectables are then replaced by one
 * SetSelectable per position, named from the left branch, and the common types are pushed back
 * into both branches before the chain continues.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;

/**
 * Resolve select expression list.
 */
public class QueryResolveFilter implements CommandFilter 
{
    public void doFilter(Command command, Resolver resolver, CommandChain chain) throws CompositeException
    {
        NonJoinQueryExpression query = (NonJoinQueryExpression)command;
        // The setting is copied before resolving, so the branches are resolved with it.
        query.getLeft().setExpandViewSetting(query.getExpandViewSetting());
        query.getRight().setExpandViewSetting(query.getExpandViewSetting());
        query.getLeft().resolve(resolver);
        query.getRight().resolve(resolver);
        Selectable[] array1 = query.getLeft().getSelectables();
        Selectable[] array2 = query.getRight().getSelectables();
        // Error 2902120 carries the query type and its parse position.
        if (array1.length != array2.length)
        {
            Object[] array = {query.getType(), new Integer(query.getParsedLineNumber()),
                new Integer(query.getParsedColumnNumber())};
            throw new ParserException(2902120, array);
        }
        int length = array1.length;
        DataType[] dtArray = new DataType[length];
        for (int j = 0; j < length; j++)
        {
            dtArray[j] = NonJoinQueryExpression.getCompatibleType(array1[j], array2[j]);
            // getCompatibleType yields null when the two columns share no type; the error names
            // both columns and the left one's position.
            if (dtArray[j] == null)
            {
                Object[] array = {array1[j].toString(), array2[j].toString(), new Integer(array1[j].getParsedLineNumber()),
                                  new Integer(array1[j].getParsedColumnNumber())};
                throw new ParserException(2902130, array);
            }
            // Without ALL, duplicates are removed, so both columns' types must support distinct
            // comparison.
            if (!query.isAll())
            {
                if (!DataTypeComparator.canDistinct(array1[j].getDataType()))
                {
                    Object[] objects = {
                        ParserUtil.getBestDataTypeName(array1[j].getDataType()),
                        Integer.toString(array1[j].getParsedLineNumber()),
                        Integer.toString(array1[j].getParsedColumnNumber())};
                    throw new ParserException(2908015, objects);
                }
                if (!DataTypeComparator.canDistinct(array2[j].getDataType()))
                {
                    Object[] objects = {
                        ParserUtil.getBestDataTypeName(array2[j].getDataType()),
                        Integer.toString(array2[j].getParsedLineNumber()),
                        Integer.toString(array2[j].getParsedColumnNumber())};
                    throw new ParserException(2908015, objects);
                }
            }
            // When declared selectables exist, the right branch may not project one.
            if (resolver.hasDeclaredSelectables() && array2[j] instanceof DeclaredSelectable)
            {
                throw new ParserRuntimeException(2930250, new Object[]
                    {
                        array2[j].getName(), array2[j].getParsedLineNumber(), array2[j].getParsedColumnNumber()
                    });
            }
        }
        query.clearSelectables();
        for (int k = 0; k < length; k++)
        {
            // Output names come from the left branch: the alias if there is one, else the name.
            // Example: left SELECT a AS x, b + 1 gives x with a valid name, and the expression's
            // name marked invalid. A bare column, or a nested SetSelectable with a valid name,
            // also counts as valid.
            String name = !array1[k].hasAlias()? array1[k].getName() : array1[k].getAlias();
            NonJoinQueryExpression.SetSelectable selectable = new NonJoinQueryExpression.SetSelectable(name, dtArray[k]);
            boolean b = array1[k].hasAlias() || array1[k] instanceof Column || (array1[k] instanceof NonJoinQueryExpression.SetSelectable &&
                    ((NonJoinQueryExpression.SetSelectable)array1[k]).isValidName());
            selectable.setValidName(b);
            selectable.setProjectionIndex(k);
            selectable.setAliasId(resolver.getAliasId());
            selectable.setParsedLineNumber(array1[k].getParsedLineNumber());
            selectable.setParsedColumnNumber(array1[k].getParsedColumnNumber());
            query.addSelectable(selectable);
        }
        // Pushes the common types into both branches so their columns match the output types.
        DataTypeQueryExpressionVisitor visitor = new DataTypeQueryExpressionVisitor();
        visitor.setDataTypes(dtArray);
        query.getLeft().accept(visitor);
        query.getRight().accept(visitor);
        chain.doFilter(command); //invoke remainder of chain
    }
}
