/*
 * Joins the node lists of its arguments into one node set, in argument order. Null arguments are
 * skipped, and the result is null only when every argument is null.
 */
package com.telrator.cdms.function.xml;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import org.apache.xpath.NodeSet;

public class XmlConcatFunction extends AbstractFunction implements FunctionConstants {
    
    public XmlConcatFunction(int identifier) {
        super(identifier);
    }
    
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();
        // This first pass only checks whether any argument is set; with no parameters at all
        // allNull stays true and the result is null.
        boolean allNull=true;
        for (int i = 0; i < paramCols.length; i++) {
            if (!values[paramCols[i]].isNull()) {
                allNull=false;
                break;
            }
        }
        if (allNull) {
            return;
        } 
        NodeSet nodeSet=new NodeSet();
        for (int i = 0; i < paramCols.length; i++) {
            if (!values[paramCols[i]].isNull()) {
                // Each non-null argument must carry a node list, and its nodes are added in the
                // order they come.
                nodeSet.addNodes(values[paramCols[i]].getNodeList());
            }
        }
        outValue.setNodeList(nodeSet);
    }
}
