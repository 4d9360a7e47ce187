/*
 * Checks that ShuntFactory.fromValue chooses the shunt by the JDBC data type of the value it is
 * given. For each type the test makes a fresh value and compares the shunt that comes back with
 * the expected one.
 */
package com.telrator.server.dbchannel;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.dbchannel.shunt.BitShunt;
import com.telrator.server.dbchannel.shunt.ClobShunt;
import com.telrator.server.dbchannel.shunt.DoubleShunt;
import com.telrator.server.dbchannel.shunt.FloatShunt;
import com.telrator.server.dbchannel.shunt.IntegerShunt;
import com.telrator.server.dbchannel.shunt.IntervalShunt;
import com.telrator.server.dbchannel.shunt.LongShunt;
import com.telrator.server.dbchannel.shunt.NullShunt;
import com.telrator.server.dbchannel.shunt.ShuntFactory;

import org.junit.jupiter.api.Test;

public class ShuntFactoryTest {

  /**
   * Only the type of the value matters to fromValue here.
   */
  private static Value value(DataType type) {
    return type.createValue();
  }

  @Test
  public void eachColumnTypeGetsItsWireWriter() {
    // REAL maps to the float shunt and FLOAT to the double shunt, so the JDBC type name does not
    // match the Java width. assertSame shows that these shunts are shared instances.
    assertSame(FloatShunt.getInstance(), ShuntFactory.fromValue(value(JdbcDataTypes.REAL)));
    assertSame(DoubleShunt.getInstance(), ShuntFactory.fromValue(value(JdbcDataTypes.FLOAT)));
    assertSame(BitShunt.getInstance(), ShuntFactory.fromValue(value(JdbcDataTypes.BIT)));
    // SMALLINT uses the integer shunt, while BIGINT has its own long shunt.
    assertSame(IntegerShunt.getInstance(), ShuntFactory.fromValue(value(JdbcDataTypes.SMALLINT)));
    assertSame(LongShunt.getInstance(), ShuntFactory.fromValue(value(JdbcDataTypes.BIGINT)));
    assertSame(ClobShunt.getInstance(), ShuntFactory.fromValue(value(JdbcDataTypes.CLOB)));
    assertSame(NullShunt.getInstance(), ShuntFactory.fromValue(value(JdbcDataTypes.NULL)));
    // For intervals the test checks only the class, so it does not depend on a single shared
    // IntervalShunt instance.
    assertTrue(ShuntFactory.fromValue(value(JdbcDataTypes.INTERVAL_DAY_TO_SECOND)) instanceof IntervalShunt);
    // A type with no matching shunt, such as OTHER, makes fromValue throw IllegalStateException.
    assertThrows(IllegalStateException.class, () -> ShuntFactory.fromValue(value(JdbcDataTypes.OTHER)));
  }
}
