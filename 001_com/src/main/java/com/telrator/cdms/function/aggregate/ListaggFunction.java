/*
 * Concatenates the non-null values of the first argument into one string, with rows ordered by the
 * ORDER BY triples that follow the value and delimiter arguments. The first compute call builds a
 * comparator from those triples and an empty row list. Each call with a non-null value copies the
 * row's value, delimiter and sort keys and re-sorts the whole list. Every call then rebuilds the
 * string from scratch, placing each row's delimiter after its value except for the last, and
 * checks the result against the output type's maximum length.
 */
package com.telrator.cdms.function.aggregate;

import com.telrator.cdms.function.FunctionException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.physical.util.ValueArrayComparator;
import com.telrator.server.qe.util.ValueArraySortArgument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ListaggFunction extends AggregateFunction {
	/**
	 * Copied rows kept for the group: the value, the delimiter, then one sort key per triple. Null
	 * until the first compute call.
	 */
	List<Value[]> data;
	ValueArrayComparator comparator;

    public ListaggFunction(int identifier) {
        super(identifier);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ListaggFunction cloned = (ListaggFunction) super.clone();
        cloned.data = null;
        cloned.comparator = null;
        return cloned;
    }

    @Override
    public void compute(final Value[] values, final int[] paramCols, final Value outValue, final QueryExecutionContext qec)
            throws FunctionException {
    	if (outValue.getBaseType() == 266) {
    		outValue.setNull();
    		return;
    	}
    	// Lazy setup on the first row, because the argument count and types are only known from
    	// the call. Arguments after the first two come in groups of three; the sort key is read
    	// from the first element of each group and the direction from the second.
    	if (comparator == null) {
			final Value[] args = new Value[paramCols.length];
			for (int i = 0; i < paramCols.length; i++) {
				args[i] = values[paramCols[i]];
			}
			comparator = getValueArrayCompartor(args, qec);

    		final RecordDataType rdt = DataTypeFactory.createTableDataType(null);
     		rdt.addElement("a0", values[paramCols[0]].getDataType(), 0);
     		rdt.addElement("a1", values[paramCols[1]].getDataType(), 0);
     		for (int j = 2; j < 2 + (paramCols.length - 2) / 3; j++) {
     			Value value = values[paramCols[2 + (j-2) * 3]];
         		rdt.addElement("a" + j, value.getDataType(), 0);
     		}
            data = new ArrayList<Value[]>();
    	}
		final Value first = values[paramCols[0]];
		final Value second = values[paramCols[1]];
		if (!first.isNull()) {
			// row copy: value, delimiter, then one entry per ORDER BY argument
			Value[] copy = new Value[2 + (paramCols.length - 2) / 3];
			copy[0] = values[paramCols[0]].getDataType().createDefaultValue();
			copy[0].copyFrom(values[paramCols[0]]);
			copy[1] = values[paramCols[1]].getDataType().createDefaultValue();
			copy[1].copyFrom(values[paramCols[1]]);

     		// With paramCols.length 8 there are (8-2)/3 = 2 triples, so copy has 4 slots, and j =
     		// 2 and 3 take the argument indexes 2 and 5.
     		for (int j = 2; j < copy.length; j++) {
     			Value value = values[paramCols[2 + (j-2) * 3]];
     			copy[j] = value.getDataType().createDefaultValue();
    			copy[j].copyFrom(value);
     		}
     		data.add(copy);
     		// The full list is re-sorted on every insert, so the running result follows the
     		// requested order at each step.
     		Collections.sort(data, comparator);
		}
		StringBuffer concatValue = new StringBuffer();
		boolean allNull = true;
		Iterator<Value[]> it = data.iterator();
		while (it.hasNext()) {
			Value[] output = it.next();

			if (!output[0].isNull()) {
				allNull = false;
				concatValue.append(output[0].toString());

				// The delimiter comes from the row being appended and is left off after the last
				// row.
				if (it.hasNext()) {
					String delimiter = output[1].isNull() ? "" : output[1].toString();
					concatValue.append(delimiter);
				}
			}
		}

		// A result longer than the output type's maximum length raises an error instead of being
		// truncated.
		if (concatValue.length() > ((PrimitiveDataType)outValue.getDataType()).getMaxLength()) {
			throw new FunctionException(3952065);
		}

		if (allNull) {
			outValue.setNull();
		} else {
			outValue.setString(concatValue.toString());
		}
    }

	/**
	 * Builds one sort argument per triple, keyed on slot j+2 of the copied row. The direction is 0
	 * when the spec is ASC (in any case) or empty, and 1 otherwise. Case sensitivity and
	 * trailing-space handling come from the query settings.
	 */
	private ValueArrayComparator getValueArrayCompartor(final Value[] values,
			final QueryExecutionContext qec) {
		final List<ValueArraySortArgument> vaArgs = new ArrayList<ValueArraySortArgument>((values.length - 2) / 3);
		for (int j = 0; j < (values.length - 2) / 3; j++) {
			final ValueArraySortArgument vasa = new ValueArraySortArgument();
			String orderSpec = values[2+j*3+1].toString();
			vasa.setDirection(!"ASC".equalsIgnoreCase(orderSpec) && !"".equals(orderSpec) ? 1 : 0);
			vasa.setPosition(j+2);
			vaArgs.add(vasa);
		}
		return new ValueArrayComparator(vaArgs, qec.getQueryMetaInfo().isComparisonsCaseSensitive(), qec.getQueryMetaInfo().getIgnoreTrailingSpaces());
	}
}
