/*
 * Computes XMLAGG. Each row whose first parameter is non-null is copied, with all its parameters,
 * into a list that is kept sorted by the ORDER BY arguments. The output is a NodeSet that joins
 * every stored row's node list in that order. The comparator is built on the first call from the
 * parameter values and the query's comparison settings. clone returns a new instance with no rows
 * that shares the comparator, so the copy does not build one again.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.physical.util.ValueArrayComparator;
import com.telrator.server.qe.util.ValueArraySortArgument;

import java.util.ArrayList;
import java.util.List;

import org.apache.xpath.NodeSet;

public class XmlAggFunction extends AggregateFunction implements FunctionConstants {

    /**
     * Each entry holds copies of one row's parameters, and index 0 carries the XML node list.
     */
    private List<Value[]>                 data = new ArrayList<Value[]>();
    private boolean                       init;
    private ValueArrayComparator          vaComparator;

    // the constructor
    public XmlAggFunction(int identifier) {
        super(identifier);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        XmlAggFunction xml = new XmlAggFunction(getIdentifier());

        if (vaComparator != null) {
            xml.setVaComparator(vaComparator);
        }
        return xml;
    }

    private void initialize(Value[] values, int[] paramCols) {
        // initialize the sort director and check for ascending or descending
        int length = (paramCols.length - 1) % 2;
        List vaArgs = new ArrayList(length);
        // Sort arguments come from parameters 1, 3, 5 and so on. ASC in any letter case gives
        // direction 0 and anything else gives 1, and the position is that parameter's index.
        for (int i = 1; i < paramCols.length; i += 2) {
            Value expr = values[paramCols[i]];
            Value value = values[paramCols[i] + 1];
            ValueArraySortArgument vasa = new ValueArraySortArgument();
            vasa.setDirection(value.toString().equalsIgnoreCase("ASC") ? 0 : 1);
            vasa.setPosition(i);
            vaArgs.add(vasa);
        }
        vaComparator = new ValueArrayComparator(vaArgs, queryContext.getQueryMetaInfo().isComparisonsCaseSensitive(),
                        queryContext.getQueryMetaInfo().getIgnoreTrailingSpaces());
        init = true;
    }

    /**
     * Stable insertion sort: an element moves only when compare returns more than 0, so equal rows
     * keep their arrival order. Only the newly added last row is out of place, so each earlier row
     * stops after one comparison.
     */
    public void insertionSort() {
        for (int i = 1; i < data.size(); i++) {
            Value[] item = data.get(i);
            int j = i;
            while (j > 0 && vaComparator.compare(data.get(j - 1), item) > 0) {
                data.set(j, data.get(j - 1));
                j--;
            }
            data.set(j, item);
        }
    }

    // executes an aggregate XMLAGG function
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec)
            throws FunctionException {
        if (outValue.getBaseType() == 266) {
            // fill in null values for null parameters
            outValue.setNull();
            return;
        }


        if (!init)
            initialize(values, paramCols);

        Value param0 = values[paramCols[0]];
        // only add non null values to the NodeSet
        if (param0.isNull() == false)  {
            // make a copy of the data and store it
            Value param[] = new Value[paramCols.length];
            for (int j = 0; j < param.length; j++) {
                Value v = values[paramCols[j]];
                // The copies keep stored rows independent of the values array that was passed in.
                param[j] = v.getDataType().createValue();
                param[j].copyFrom(v);
            }
            data.add(param);
            insertionSort();
        }

        // copy aggregated results into the output
        NodeSet nodeSet = new NodeSet();
        // The NodeSet is rebuilt from all stored rows on every call, so each output is the
        // complete aggregate so far.
        for (Value[] array : data) {
            nodeSet.addNodes(array[0].getNodeList());
        }
        outValue.setNodeList(nodeSet);
    }

    private void setVaComparator(ValueArrayComparator vaComparator) {
        this.vaComparator = vaComparator;
        init = true;
    }
}
