/*
 * Checks the two converters between the server's JDBC data types and OData EDM. ODTypeConverter
 * maps types in both directions, and ODValueConverter turns a typed value into the Java object
 * that goes into an OData entity.
 */
package com.telrator.server.odata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telrator.data.ValueFactory;
import com.telrator.data.types.JdbcDataTypes;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.odata4j.edm.EdmSimpleType;

public class ODConverterTest {

  @Test
  public void columnTypesMapToEdmTypes() {
    // Each integer width keeps its own EDM type: TINYINT to BYTE, SMALLINT to INT16, INTEGER to
    // INT32 and BIGINT to INT64.
    assertEquals(EdmSimpleType.BYTE, ODTypeConverter.toEdmType(JdbcDataTypes.TINYINT));
    assertEquals(EdmSimpleType.INT16, ODTypeConverter.toEdmType(JdbcDataTypes.SMALLINT));
    assertEquals(EdmSimpleType.INT32, ODTypeConverter.toEdmType(JdbcDataTypes.INTEGER));
    assertEquals(EdmSimpleType.INT64, ODTypeConverter.toEdmType(JdbcDataTypes.BIGINT));
    // DATE maps to DATETIME.
    assertEquals(EdmSimpleType.DATETIME, ODTypeConverter.toEdmType(JdbcDataTypes.DATE));
    assertEquals(EdmSimpleType.STRING, ODTypeConverter.toEdmType(JdbcDataTypes.VARCHAR));
    // The reverse mapping gives back the server's shared type instances.
    assertEquals(JdbcDataTypes.INTEGER, ODTypeConverter.toDataType(EdmSimpleType.INT32));
    assertEquals(JdbcDataTypes.DOUBLE, ODTypeConverter.toDataType(EdmSimpleType.DOUBLE));
  }

  @Test
  public void valuesTakeTheNarrowestJavaType() {
    // Values built from the same text 12 come back as Short, Integer or Long according to the
    // column type, and equality checks the exact boxed class.
    assertEquals(Short.valueOf((short) 12), ODValueConverter.toODValue(ValueFactory.createValue(JdbcDataTypes.SMALLINT, "12")));
    assertEquals(Integer.valueOf(12), ODValueConverter.toODValue(ValueFactory.createValue(JdbcDataTypes.INTEGER, "12")));
    assertEquals(Long.valueOf(12), ODValueConverter.toODValue(ValueFactory.createValue(JdbcDataTypes.BIGINT, "12")));
    // DECIMAL keeps its scale, giving 1.50 and not 1.5, since BigDecimal.equals compares scale.
    assertEquals(new BigDecimal("1.50"), ODValueConverter.toODValue(ValueFactory.createValue(JdbcDataTypes.DECIMAL, "1.50")));
    assertEquals("abc", ODValueConverter.toODValue(ValueFactory.createValue(JdbcDataTypes.VARCHAR, "abc")));
    // A value created from null converts to Java null.
    assertNull(ODValueConverter.toODValue(ValueFactory.createValue(JdbcDataTypes.INTEGER, null)));
  }
}
