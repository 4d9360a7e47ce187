/*
 * Collects SQL text from a compiled query as Saxon optimizes it: each string literal passed
 * straight to the executeQuery extension function of SaxonExtensions is recorded. XQueryEngine
 * creates it with make, runs the optimize pass over the main expression, then reads the strings
 * with getSqls to look up table dependencies.
 */
package com.telrator.server.xquery;

import com.telrator.server.transform.SaxonExtensions;
import com.saxonica.expr.JavaExtensionFunctionCall;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class XQueryExpressionVisitor extends ExpressionVisitor
{
    private List<String> sqls;

    public static XQueryExpressionVisitor make(StaticContext env)
    {
        XQueryExpressionVisitor visitor = new XQueryExpressionVisitor();
        // The static context and configuration come from the module being optimized, so the
        // visitor works against that query's own settings.
        visitor.setStaticContext(env);
        visitor.setConfiguration(env.getConfiguration());
        return visitor;
    }

    public XQueryExpressionVisitor()
    {
        sqls = new ArrayList<String>();
    }

    /**
     * The literal is taken only when the current expression on the visitor's stack is the
     * executeQuery call; SQL built from variables or concatenation is not seen, and a repeated
     * literal is added once per occurrence.
     */
    public Expression optimize(Expression exp, ItemType contextItemType) throws XPathException
    {
        // collect literal SQL passed to the executeQuery extension function
        if (exp != null && (exp instanceof StringLiteral) &&
                    !getExpressionStack().empty()) {
            Expression curExp = getCurrentExpression();
            if (curExp != null && (curExp instanceof JavaExtensionFunctionCall)) {
                if (isCISExtFunctionCall((JavaExtensionFunctionCall)curExp)
                        && ("executeQuery".equals(((JavaExtensionFunctionCall)curExp).getFunctionName().getLocalPart())) ) {
                    this.getSqls().add(((StringLiteral)exp).getStringValue());
                }
            }
        }

        ContextItemStaticInfo type = new ContextItemStaticInfo(contextItemType, true);
        return super.optimize(exp, type);
     }

    private boolean isCISExtFunctionCall(JavaExtensionFunctionCall  call)
    {
        // Class identity, so executeQuery functions on other extension classes are ignored.
        return  SaxonExtensions.class == call.getTargetClass();
    }

    public List<String> getSqls()
    {
        return sqls;
    }

}
