/*
 * Walks a stylesheet's expressions during optimization and records each string literal used in a
 * call to the executeQuery function of SaxonExtensions. make sets up the visitor for a static
 * context. getSqls returns the strings collected by the time it is read, in the order they were
 * met.
 */
package com.telrator.server.xslt;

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

public class XSLTExpressionVisitor extends ExpressionVisitor {
    private List<String> sqls;

    public XSLTExpressionVisitor(){
        sqls = new ArrayList<String>();
    }

    public static XSLTExpressionVisitor make(StaticContext env) {
        XSLTExpressionVisitor visitor = new XSLTExpressionVisitor();
        visitor.setStaticContext(env);
        visitor.setConfiguration(env.getConfiguration());
        return visitor;
    }

    @Override
    public Expression optimize(Expression exp, ContextItemStaticInfo contextItemType) throws XPathException {

        // Collect string literals passed to the executeQuery extension function.
        if (exp!= null && exp instanceof StringLiteral && !getExpressionStack().empty()){
            Expression curExp = getCurrentExpression();
            if (curExp != null && curExp instanceof JavaExtensionFunctionCall){
                if (isCISExtFunctionCall((JavaExtensionFunctionCall)curExp) && "executeQuery".equals(((JavaExtensionFunctionCall)curExp).getFunctionName().getLocalPart())) {
                    getSqls().add(((StringLiteral)exp).getStringValue());
                }
            }
        }
        return super.optimize(exp, contextItemType);
    }

    private boolean isCISExtFunctionCall(JavaExtensionFunctionCall efc) {
        // Compares the target class by identity, so an executeQuery call on any other extension
        // class is ignored.
        return SaxonExtensions.class == efc.getTargetClass();
    }

    public List<String> getSqls(){
        return sqls;
    }
}
