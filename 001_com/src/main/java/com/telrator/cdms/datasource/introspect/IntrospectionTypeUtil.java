/*
 * Turns a DataType into display text for introspection output. getDataTypeString chooses the
 * format from the base type: records other than cursors print their extended name; the character,
 * binary and DECIMAL branches print a JDBC name with sizes; cursors and vectors of rows list their
 * elements as name-type pairs; anything else uses the best extended name. vectorToString and
 * rowToString call each other, so a row can hold a vector that holds a row, all appending to one
 * shared StringBuilder. The recursion stops at any element that is neither a vector nor a row.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.types.ExtendedDataTypes;
import com.telrator.data.types.JdbcDataTypes;

public class IntrospectionTypeUtil
{
	/**
	 * Builds the type text used in introspection output. Records other than cursors give their
	 * extended name; other primitive types are cast to PrimitiveDataType, and a null argument
	 * throws NullPointerException at the switch.
	 */
	public static String getDataTypeString(final DataType dataType)
	{
		final StringBuilder builder = new StringBuilder();

		// Checked before the cast below, so record types other than cursors never reach the switch.
		if (dataType instanceof RecordDataType && dataType.getBaseType() != 4097) {
			builder.append(dataType.getExtendedName());
			return builder.toString();
		}

		// pdt is null for non-primitive types, and only the 267, 263 and 257 branches dereference
		// it.
		final PrimitiveDataType pdt = (dataType instanceof PrimitiveDataType) ? (PrimitiveDataType)dataType : null;
		switch(dataType.getBaseType()) {
			case 267:
				// character type: fixed length when min and max length match
				final String compositeTypeName = ((pdt.getMaxLength() ==
						pdt.getMinLength()) ? JdbcDataTypes.CHAR.getName() : JdbcDataTypes.VARCHAR.getName());
				// Example: maxLength 10 and minLength 10 give the CHAR name followed by (10),
				// while minLength 1 gives the VARCHAR name with (10).
				builder.append(compositeTypeName);
				builder.append("(");
				builder.append(pdt.getMaxLength());
				builder.append(")");
				break;

			case 263:
				builder.append(JdbcDataTypes.DECIMAL.getName());
				builder.append("(");
				// Precision comes first and scale second, so 12 digits with 2 fractional digits
				// gives the DECIMAL name followed by (12,2).
				builder.append(pdt.getMaxDigits());
				builder.append(",");
				builder.append(pdt.getMaxFractionalDigits());
				builder.append(")");
				break;

			case 4100 :
				// vector; a vector of rows lists its row elements
				final ArrayDataType adt1 = (ArrayDataType)dataType;
				// Only a top-level vector of rows is spelled out inline here. Element vectors are
				// passed to vectorToString, and a vector of any other item type falls to the best
				// extended name.
				if (adt1.getItemType().getBaseType() == 4098) {
					builder.append("VECTOR ROW (");
					final RecordDataType rdt1 = (RecordDataType)adt1.getItemType();
					final RecordElement[] elements = rdt1.getElements();
					for (int j = 0; j < elements.length; j++) {
						final String name = ParserUtil.convert(elements[j].getName());
						final DataType data = elements[j].getDataType();
						builder.append(name);
						builder.append(' ');
						if (data.getBaseType() == 4100) {
							vectorToString(builder, (ArrayDataType)data);
						} else {
							builder.append((ParserUtil.getBestDataTypeName(data)));
						}
						// The separator goes only between elements, so the last element is
						// followed directly by the closing parenthesis.
						if (j + 1 < elements.length) {
							builder.append(", ");
						}
					}
					builder.append(')');

				} else {
					final String extendedName = ExtendedDataTypes.getBestExtendedDataTypeName(dataType);
					builder.append(extendedName);
				}
				break;

			case 4097:
				// cursor
				final RecordDataType rdt = (RecordDataType)dataType;
				final RecordElement[] elements = rdt.getElements();
				// A cursor with no elements prints only CURSOR. Element types here go straight to
				// getBestDataTypeName, with no vector expansion as in the vector branch.
				if (elements.length == 0) {
					builder.append("CURSOR");
				} else {
					builder.append("CURSOR (");
					for (int j = 0; j < elements.length; j++) {
						final String name = ParserUtil.convert(elements[j].getName());
						final DataType data = elements[j].getDataType();
						builder.append(name);
						builder.append(' ');
						builder.append((ParserUtil.getBestDataTypeName(data)));
						if (j + 1 < elements.length) {
							builder.append(", ");
						}
					}
					builder.append(')');
				}
				break;

			case 257:
				// binary type: fixed length when min and max length match
				final String compositeTypeName1 = ((pdt.getMaxLength() ==
						pdt.getMinLength()) ? JdbcDataTypes.BINARY.getName() : JdbcDataTypes.VARBINARY.getName());
				builder.append(compositeTypeName1);
				builder.append("(");
				builder.append(pdt.getMaxLength());
				builder.append(")");
				break;

			case 269:
				// default is the name
				builder.append(dataType.getName());
				break;

			default :
				final String extendedName = ExtendedDataTypes.getBestExtendedDataTypeName(dataType);
				builder.append(extendedName);
				break;
		}

		return builder.toString();
	}

	/**
	 * Wraps the item text in " VECTOR (" and ")", and hands a row item to rowToString.
	 */
	private static void vectorToString(final StringBuilder builder, final ArrayDataType adt)
	{
		builder.append(" VECTOR ").append('(');
		// 4098: row item type
		if (adt.getItemType().getBaseType() == 4098) {
			rowToString(builder, (RecordDataType)adt.getItemType());
		} else {
			builder.append((ParserUtil.getBestDataTypeName(adt.getItemType())));
		}
		builder.append(')');
	}

	/**
	 * Writes " ROW (" and each element as a name-type pair, sending vector elements back to
	 * vectorToString.
	 */
	private static void rowToString(final StringBuilder builder, final RecordDataType rdt)
	{
		builder.append(" ROW (");
		final RecordElement[] elements = rdt.getElements();
		for (int j = 0; j < elements.length; j++) {
			final String name = ParserUtil.convert(elements[j].getName());
			final DataType data = elements[j].getDataType();
			builder.append(name);
			builder.append(' ');
			// 4100: nested vector
			if (data.getBaseType() == 4100) {
				vectorToString(builder, (ArrayDataType)data);
			} else {
				builder.append((ParserUtil.getBestDataTypeName(data)));
			}
			if (j + 1 < elements.length) {
				builder.append(", ");
			}
		}
		builder.append(')');
	}
}
