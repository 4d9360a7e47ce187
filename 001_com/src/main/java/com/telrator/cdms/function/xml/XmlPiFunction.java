/*
 * Creates one XML processing-instruction node, using the first parameter as its target and the
 * second as its data, made by the transaction's node factory. A null data argument gives a null
 * result.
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

public class XmlPiFunction extends AbstractFunction implements FunctionConstants {

    private static Logger logger=Logger.getLogger(XmlPiFunction.class.getName());

    public XmlPiFunction(int identifier) {
        super(identifier);
    }
    
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();
        Value param0=values[paramCols[0]];
        Value param1=values[paramCols[1]];
        if (param1.isNull()) {
            return;
        }
        String exp=param1.toString();
        // "?>" would end the processing instruction early
        if (exp.indexOf("?>")>-1) {
            throw new FunctionException(3957010, new Object[] { exp });
        }
        Document nodeFactory=qec.getTransactionContext().getNodeFactory();
        String name=param0.toString();
        // The target is the first argument's string form, used without conversion.
        Node node=nodeFactory.createProcessingInstruction(name, exp);
        outValue.setNode(node);
    }
}
