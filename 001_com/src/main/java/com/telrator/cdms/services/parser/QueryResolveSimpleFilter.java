/*
 * Resolves both branches of a set query and adds one output SetSelectable per column without
 * working out column types. After the branches are resolved with the query's expand-view setting,
 * their column counts must match. No type-compatibility, distinct or declared-selectable checks
 * are made.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

public class QueryResolveSimpleFilter implements CommandFilter 
{
    public void doFilter(Command command, Resolver resolver, CommandChain chain) throws CompositeException
    {
        NonJoinQueryExpression query = (NonJoinQueryExpression)command;
        query.getLeft().setExpandViewSetting(query.getExpandViewSetting());
        query.getRight().setExpandViewSetting(query.getExpandViewSetting());
        query.getLeft().resolve(resolver);
        query.getRight().resolve(resolver);
        Selectable[] array1 = query.getLeft().getSelectables();
        Selectable[] array2 = query.getRight().getSelectables();
        // Same error code and arguments as QueryResolveFilter uses when the column counts differ.
        if (array1.length != array2.length)
        {
            Object[] array = {query.getType(), new Integer(query.getParsedLineNumber()),
                new Integer(query.getParsedColumnNumber())};
            throw new ParserException(2902120, array);
        }
        int length = array1.length;        
        for (int k = 0; k < length; k++)
        {
            String name = !array1[k].hasAlias()? array1[k].getName() : array1[k].getAlias();
            // The data type is left null. The name, valid-name flag, projection index, alias id
            // and parse position follow the left branch column, as in QueryResolveFilter.
            NonJoinQueryExpression.SetSelectable selectable = new NonJoinQueryExpression.SetSelectable(name, null);
            boolean b = array1[k].hasAlias() || array1[k] instanceof Column || (array1[k] instanceof NonJoinQueryExpression.SetSelectable &&
                    ((NonJoinQueryExpression.SetSelectable)array1[k]).isValidName());
            selectable.setValidName(b);
            selectable.setProjectionIndex(k);
            selectable.setAliasId(resolver.getAliasId());
            selectable.setParsedLineNumber(array1[k].getParsedLineNumber());
            selectable.setParsedColumnNumber(array1[k].getParsedColumnNumber());
            query.addSelectable(selectable);
        }
        chain.doFilter(command);
    }
}
