/*
 * Creates one XML comment node from a string argument, using the transaction's node factory; a
 * null argument gives a null result.
 */
package com.telrator.cdms.function.xml;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlCommentFunction extends AbstractFunction implements FunctionConstants {
    
    private static Logger logger = Logger.getLogger(XmlCommentFunction.class.getName());
    
    public XmlCommentFunction(int identifier) {
        super(identifier);
    }
    
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();
        Value param0=values[paramCols[0]];
        if (param0.isNull()) {
            return;
        }
        String s=param0.toString();
        // "--" is not allowed inside an XML comment
        if(s.indexOf("--")>-1) {
            throw new FunctionException(3957000, new Object[] { s });
        }
        // A node from the shared factory with no parent can be appended as it is by
        // XmlElementFunction and XmlForestFunction, without cloning.
        Document nodeFactory=qec.getTransactionContext().getNodeFactory();
        Node node=nodeFactory.createComment(s);
        outValue.setNode(node);
    }
}
