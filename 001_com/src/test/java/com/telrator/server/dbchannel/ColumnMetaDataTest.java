/*
 * Builds a three-column row type by hand (an INTEGER key, a DECIMAL(10,2) and a VARBINARY(100))
 * and checks what ColumnMetaData reports for each column index: label, JDBC type, precision,
 * scale, display size, signedness, primary-key membership and nullability.
 */
package com.telrator.server.dbchannel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.data.types.JdbcDataTypes;

import java.sql.DatabaseMetaData;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import org.junit.jupiter.api.Test;

public class ColumnMetaDataTest {

  @Test
  public void describesTheColumnsOfAResult() {
    RecordDataType row = DataTypeFactory.createTableDataType("T");
    PrimitiveDataType dec = (PrimitiveDataType) DataTypeFactory.createDataType("DECIMAL", JdbcDataTypes.DECIMAL);
    dec.setMaxDigits(10);
    dec.setMaxFractionalDigits(2);
    // Nullability is stored as a byte taken from the DatabaseMetaData constants, while the checks
    // below compare against the ResultSetMetaData constants.
    row.addElement("ID", DataTypeFactory.createDataType("INTEGER", JdbcDataTypes.INTEGER), (byte) DatabaseMetaData.columnNoNulls);
    row.addElement("PRICE", dec, (byte) DatabaseMetaData.columnNullable);
    PrimitiveDataType bin = (PrimitiveDataType) DataTypeFactory.createDataType("VARBINARY", JdbcDataTypes.VARBINARY);
    bin.setMaxLength(100);
    row.addElement("CODE", bin, (byte) DatabaseMetaData.columnNullableUnknown);
    ((RecordDataTypeImpl) row).setPrimaryKey(new int[] {0});

    ColumnMetaData id = new ColumnMetaData(row, 0);
    assertEquals("ID", id.getColumnLabel());
    assertEquals(Types.INTEGER, id.getColumnType());
    assertEquals(10, id.getPrecision());
    // The display size 11 is one more than the precision 10.
    assertEquals(11, id.getColumnDisplaySize());
    assertTrue(id.isSigned() && id.isPrimaryKey());
    assertEquals(ResultSetMetaData.columnNoNulls, id.isNullable());

    ColumnMetaData price = new ColumnMetaData(row, 1);
    assertEquals(Types.DECIMAL, price.getColumnType());
    assertEquals(10, price.getPrecision());
    assertEquals(2, price.getScale());
    // The display size 12 is two more than the precision 10 when the scale is 2.
    assertEquals(12, price.getColumnDisplaySize());
    assertEquals(ResultSetMetaData.columnNullable, price.isNullable());
    // PRICE is index 1, which is not in the primary-key array {0}.
    assertFalse(price.isPrimaryKey());

    ColumnMetaData code = new ColumnMetaData(row, 2);
    assertEquals(100, code.getPrecision());
    // The display size 200 is twice the maximum length of 100.
    assertEquals(200, code.getColumnDisplaySize());
    assertFalse(code.isSigned());
    // A column added as columnNullableUnknown is still reported as columnNoNulls.
    assertEquals(ResultSetMetaData.columnNoNulls, code.isNullable());
  }
}
