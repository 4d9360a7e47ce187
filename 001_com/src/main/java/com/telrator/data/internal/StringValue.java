package com.telrator.data.internal;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

/**
 * A character value (267 string, 260 clob). Other types read it by parsing its text.
 */
public class StringValue extends AbstractValue
{
  private String value;

  public StringValue(DataType dataType)
  {
    super(dataType);
  }

  /** A value of the generic string type. */
  public StringValue(String value)
  {
    super(DataTypeFactory.DATA_TYPE_STRING);
    this.value = value;
  }

  public boolean isNull() { return value == null; }
  public void setNull() { value = null; }
  public void setString(String value) { this.value = value; }

  public void copyFrom(Value v)
  {
    value = v == null || v.isNull() ? null : v.toFullString();
  }

  /**
   * Checks the length against the type's maximum; not strict, a longer value is cut to it.
   * CHAR values are padded with spaces to their length.
   */
  public void validate(boolean strict)
  {
    if (value == null || !(dataType instanceof PrimitiveDataType))
      return;
    int max = ((PrimitiveDataType) dataType).getMaxLength();
    if (max >= 0 && value.length() > max)
    {
      if (strict)
        throw new DataRuntimeException(1900013, value, max, JdbcDataTypes.getBestJdbcDataTypeName(dataType));
      value = value.substring(0, max);
    }
    if (max > 0 && JdbcDataTypes.getJdbcType(dataType) == java.sql.Types.CHAR && value.length() < max)
    {
      StringBuilder sb = new StringBuilder(value);
      while (sb.length() < max)
        sb.append(' ');
      value = sb.toString();
    }
  }

  public int sizeOf()
  {
    return super.sizeOf() + MemorySizeInfo.getMemorySizeOfString(value);
  }

  public int fastHash()
  {
    return value == null ? 0 : value.hashCode();
  }

  public String toString()
  {
    return value == null ? super.toString() : value;
  }
}
