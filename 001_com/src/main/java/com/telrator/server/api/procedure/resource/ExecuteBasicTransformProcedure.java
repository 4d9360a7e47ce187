/*
 * Built-in procedure that turns an XML input into a table output. It wraps the XML node in a
 * BasicTransformTableCursor, wraps that in a TableCursorWrapper and then a TableValue, and copies
 * the table into the single output, so the cursor produces the rows rather than this method.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursorWrapper;
import com.telrator.data.Value;
import com.telrator.data.internal.TableValue;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.transform.BasicTransformTableCursor;
import com.telrator.server.transform.TransformManager;

public class ExecuteBasicTransformProcedure
extends ColumnAnalyzer {

	// built-in procedure definitions
	@Override
    public String getPath() {
		return "/lib/resource/ExecuteBasicTransform";
	}

	/**
	 * Built once per instance and used here only to declare the record type of the outputs
	 * parameter.
	 */
	private final RecordDataType resultDataType = TransformManager.createBasicTransformOutputType();

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {

		final BuiltInProcedureInfo bpInfo = createInfo("ExecuteBasicTransform", 3);

		bpInfo.addParameter("inputXmlValue", (byte) 1, JdbcDataTypes.XML, (byte) 2);
		bpInfo.addParameter("outputs", (byte) 4, resultDataType, (byte) 2);

		return bpInfo;
	}

	@Override
	public int invokeInternal(final Request request, final TransactionContext tcontext, final Value[] args, final Value[] outValues) {

		final Value inputXmlValue = args[0];
		// No argument count or type check is done; only a null reference or a value whose isNull()
		// is true is refused, with IllegalArgumentException.
		if (inputXmlValue == null || inputXmlValue.isNull()) {
			throw new IllegalArgumentException("input xml value must be specified.");
		}

		BasicTransformTableCursor btc = new BasicTransformTableCursor(inputXmlValue.getNode(), TransformManager.createBasicTransformOutputType());
		TableCursorWrapper cursorFactory = new TableCursorWrapper(btc);
		TableValue tableValue = new TableValue(TransformManager.createBasicTransformOutputType(), cursorFactory);
		outValues[0].copyFrom(tableValue);
		return 0;
	}

}
