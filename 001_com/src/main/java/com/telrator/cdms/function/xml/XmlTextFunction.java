/*
 * Wraps a single value as an XML text node: a null argument gives a null result, and any other
 * value is encoded by XsdValueCoder and placed in a text node.
 */
package com.telrator.cdms.function.xml;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.logging.Logger;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.xml.xsd.XsdValueCoder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlTextFunction extends AbstractFunction implements FunctionConstants {
    private static Logger logger = Logger.getLogger("com.telrator.cdms.function.xml.XmlTextFunction");

    public XmlTextFunction(int identifier) {
        super(identifier);
    }

    /* (non-Javadoc)
     * @see com.telrator.cdms.function.AbstractFunction#compute(com.telrator.data.Value[], int[], com.telrator.data.Value, com.telrator.server.qe.QueryExecutionContext)
     */
    @Override
    public void compute(final Value[] values, final int[] paramCols, final Value outValue, final QueryExecutionContext qec) throws FunctionException {
        // Clearing the output first means a null argument needs no further branch to give a null
        // result.
        outValue.setNull();

        final Value param0 = values[paramCols[0]];
        if (!param0.isNull()) {
            // The text node is created by the transaction's node-factory document, so that
            // document owns the node placed in the output.
            final Document nodeFactory = qec.getTransactionContext().getNodeFactory();
            final Node node = nodeFactory.createTextNode(XsdValueCoder.encode(param0));
            outValue.setNode(node);
        }
    }
}
