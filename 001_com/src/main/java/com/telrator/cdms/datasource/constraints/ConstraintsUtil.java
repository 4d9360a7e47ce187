/*
 * Validates a row of values against the target columns before an insert or update.
 * checkInputDataTypes checks that the counts match, that each value's type fits its column, and
 * that the column's native type is not on a configured list of types that cannot be updated.
 * applyNotNullConstraint rejects a missing value for any column whose nullable code is 2. Both
 * methods walk the two arrays in parallel by index, so values must line up with columns position
 * for position.
 */
package com.telrator.cdms.datasource.constraints;

import com.telrator.cdms.datasource.IafException;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.Value;
import com.telrator.server.repository.Column;

public class ConstraintsUtil {

	public static void checkInputDataTypes(Column[] columns, 
										   Value[] values,
										   Capabilities metaInfo)
											   throws IafException {
		// Too few columns and too many columns raise different error codes, and both carry the two
		// counts; for example, 3 columns and 4 values give 2911080 with "3" and "4".
		if (columns.length < values.length) {
			throw new IafException(2911080,
				new Object[] {String.valueOf(columns.length),
						String.valueOf(values.length)});
		}
		if (columns.length > values.length) {
			throw new IafException(2911081,
				new Object[] {String.valueOf(columns.length),
						String.valueOf(values.length)});
		}
		// The list is read once per call, before the loop, so every column is checked against the
		// same list; null means no type is restricted.
		String[] notSupportedDts = getUpdateNotSupportedNativeDataTypes(metaInfo);
		for (int ndx = 0; ndx < columns.length; ndx++) {
			DataType columnDt = columns[ndx].getDataType();
			DataType valueDt  = values[ndx].getDataType();

			// A value with a different base type is accepted only when canInsertInto allows it,
			// and a value with the same base type skips that call.
			if (columnDt.getBaseType() != valueDt.getBaseType()
					&& !DataTypeComparator.canInsertInto(columnDt, valueDt)) {
				throw new IafException(2911082, new Object[] {
						values[ndx].toString(), columns[ndx].getName(), columnDt.getName(),
						valueDt.getName() });
			}
			// Unlike the other checks, a blocked native type raises an unchecked
			// IllegalArgumentException instead of an IafException.
			if (!isSupportedUpdateDataType(notSupportedDts,
					columns[ndx].getDataType())) {
				throw new IllegalArgumentException("Native data type "
						+ columns[ndx].getDataType().getName().toUpperCase()
						+ " is not supported for insert or update to column "
						+ columns[ndx].getName());
			}
		}
	}
	
	public static void applyNotNullConstraint(Column[] columns, Value[] values)
			throws IafException {
		for (int ndx = 0; ndx < columns.length; ndx++) {
			// A null array entry and a Value whose isNull() is true are treated the same.
			if ((values[ndx] == null || values[ndx].isNull())
					&& columns[ndx].getNullable() == 2) {

				throw new IafException(2911084, 
						new Object[] { 
								columns[ndx].getName()
					});
			}    
		}
	}
	
	private static String[] getUpdateNotSupportedNativeDataTypes(Capabilities metaInfo) throws IafException {
		String typesStr = metaInfo.getString("jdbcds.update_not_supported_native_datatype");
		if (typesStr != null) {
			// The capability is a comma-separated list, and entries are compared exactly as split
			// returns them, with no trimming.
			return typesStr.split(",");
		}
		return null;
	}
	
	private static boolean isSupportedUpdateDataType(String[] notSupported, DataType dt) {
		if (notSupported == null) {
			return true;  // nothing specified
		}
		String nativeDt = dt.getName();
		for (int ndx = 0; ndx < notSupported.length; ndx++) {
			// Matching ignores case, so "blob" in the list blocks a type named BLOB.
			if (notSupported[ndx].equalsIgnoreCase(nativeDt)) {
				return false;
			}
		}
		return true;
	}
	
}
