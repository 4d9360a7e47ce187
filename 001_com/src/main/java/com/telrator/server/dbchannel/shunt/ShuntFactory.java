/*
 * Chooses the Shunt that writes a value. It selects first by base type and, for base types 264 and
 * 265, also by the JDBC type of the value's data type. Most branches return a shared instance, but
 * base types 271 and 272 get a fresh IntervalShunt built from the value.
 */
package com.telrator.server.dbchannel.shunt;

import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

public class ShuntFactory {

  public static Shunt fromValue(Value value) {
    Shunt shunt = null;
    
    switch (value.getBaseType()) {
      case 257 : shunt = BinaryShunt.getInstance();  break;
      case 258 : shunt = BlobShunt.getInstance();    break;
      case 259 : shunt = BooleanShunt.getInstance(); break;
      case 260 :
      case 269 :
        shunt = ClobShunt.getInstance(); break;
      case 261 : shunt = DateShunt.getInstance();    break;
      case 262 : shunt = DateTimeShunt.getInstance(); break;
      case 263 : shunt = DecimalShunt.getInstance(); break;
      case 264 :
        // A REAL JDBC type gives FloatShunt; every other JDBC type, including ones unrelated to
        // floating point, falls through to DoubleShunt.
        switch (JdbcDataTypes.getJdbcType(value.getDataType())) {
          case java.sql.Types.REAL   : shunt = FloatShunt.getInstance();  break;
          default                    : shunt = DoubleShunt.getInstance(); break;
        }
        break;
      case 265 :
        // For example, JDBC type BIGINT takes the default branch and gives LongShunt, while BIT
        // gives BitShunt.
        switch (JdbcDataTypes.getJdbcType(value.getDataType())) {
          case java.sql.Types.BIT      : shunt = BitShunt.getInstance();  break;
          case java.sql.Types.TINYINT  :
          case java.sql.Types.SMALLINT :
          case java.sql.Types.INTEGER  :
             shunt = IntegerShunt.getInstance(); break;
          default                      :
            shunt = LongShunt.getInstance(); break;
        }
        break;
      case 266 : shunt = NullShunt.getInstance();    break;
      case 267 : shunt = StringShunt.getInstance();  break;
      case 268 : shunt = TimeShunt.getInstance();    break;
      case 271 :
      case 272 :
        shunt = IntervalShunt.getInstance(value); break;
      default:
        // An unlisted base type, such as 270, throws instead of returning null.
        throw new IllegalStateException("Unknown value type: " + value.getBaseType());
    }

    return shunt;
  }
  
}
