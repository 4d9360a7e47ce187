/*
 * Holds bytes either as an in-memory array or as a pending InputStream, with at most one of the
 * two set. makeDurable turns a pending stream into the array, and getByteArray, fastHash and the
 * text forms go through it, so reading them consumes the stream. Text goes in as hexadecimal with
 * an optional 0x prefix and comes out as upper-case hexadecimal, shortened by toString but not by
 * toFullString.
 */
package com.telrator.data.internal;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A binary value (257 binary, 258 blob, 270 other). A blob may be set as a stream, read into
 * memory by makeDurable or the first getByteArray. As text it is written in hexadecimal.
 */
public class BinaryValue extends AbstractValue
{
  /** The hex text that toString shows at most; toFullString shows all. */
  private static final int MAX_SHOWN = 256;
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private byte[] value;
  private InputStream stream;

  public BinaryValue(DataType dataType)
  {
    super(dataType);
  }

  /** A value of the generic binary type. */
  public BinaryValue(byte[] value)
  {
    super(DataTypeFactory.DATA_TYPE_BINARY);
    this.value = value;
  }

  /**
   * A pending stream counts as a value even before any byte of it is read.
   */
  public boolean isNull() { return value == null && stream == null; }
  public void setNull() { value = null; stream = null; }
  public boolean isDurable() { return stream == null; }

  public void makeDurable()
  {
    if (stream == null)
      return;
    try (InputStream s = stream)
    {
      // The try closes the stream once it has been read to its end.
      value = s.readAllBytes();
      stream = null;
    }
    catch (IOException e)
    {
      throw new DataRuntimeException(e, 1900053, e.getMessage());
    }
  }

  public byte[] getByteArray()
  {
    makeDurable();
    return value;
  }

  public void setByteArray(byte[] value) { this.value = value; stream = null; }

  public InputStream getInputStream()
  {
    // The stream is handed out once and then forgotten; value is already null at that point, so
    // afterwards this value reads as null.
    if (stream != null)
    {
      InputStream s = stream;
      stream = null;
      return s;
    }
    return value == null ? null : new ByteArrayInputStream(value);
  }

  public void setInputStream(InputStream value) { this.value = null; stream = value; }

  /** Takes hexadecimal text. */
  public void setString(String s)
  {
    if (s == null)
    {
      setNull();
      return;
    }
    String t = s.trim();
    // Example: "0x0aFF" loses its prefix and becomes the bytes 0A and FF; odd-length text or any
    // non-hex digit throws message 1900011.
    if (t.startsWith("0x") || t.startsWith("0X"))
      t = t.substring(2);
    if (t.length() % 2 != 0)
      throw new DataRuntimeException(1900011, s, JdbcDataTypes.getBestJdbcDataTypeName(dataType));
    byte[] b = new byte[t.length() / 2];
    for (int i = 0; i < b.length; i++)
    {
      int hi = Character.digit(t.charAt(2 * i), 16), lo = Character.digit(t.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0)
        throw new DataRuntimeException(1900011, s, JdbcDataTypes.getBestJdbcDataTypeName(dataType));
      // The first digit fills the upper four bits: 'A' and 'F' give the byte 0xAF.
      b[i] = (byte) (hi << 4 | lo);
    }
    setByteArray(b);
  }

  public void copyFrom(Value v)
  {
    if (v == null || v.isNull())
      setNull();
    else if (v instanceof BinaryValue)
      setByteArray(v.getByteArray());
    else if (v.getBaseType() == 267 || v.getBaseType() == 260)
      setString(v.toString());
    else
      setByteArray(v.getByteArray());
  }

  /** Checks the length against the type's maximum; not strict, a longer value is cut to it. */
  public void validate(boolean strict)
  {
    if (value == null || !(dataType instanceof PrimitiveDataType))
      return;
    int max = ((PrimitiveDataType) dataType).getMaxLength();
    // A negative maximum skips the check; when not strict, a 10-byte value with a maximum of 8 is
    // cut to its first 8 bytes.
    if (max >= 0 && value.length > max)
    {
      if (strict)
        throw new DataRuntimeException(1900013, toString(), max, JdbcDataTypes.getBestJdbcDataTypeName(dataType));
      value = Arrays.copyOf(value, max);
    }
  }

  public int sizeOf()
  {
    // Adds one array object's header, an int and the byte count; a pending stream counts as no
    // bytes.
    return super.sizeOf() + MemorySizeInfo.align8(MemorySizeInfo.getMemorySize("Size.ObjectSize")
                                                  + MemorySizeInfo.getMemorySize("Size.int") + (value == null ? 0 : value.length));
  }

  public int fastHash()
  {
    return isNull() ? 0 : Arrays.hashCode(getByteArray());
  }

  private static String hex(byte[] b, int max)
  {
    int n = Math.min(b.length, max);
    StringBuilder sb = new StringBuilder(2 * n + 3);
    for (int i = 0; i < n; i++)
      sb.append(HEX[(b[i] >> 4) & 0xf]).append(HEX[b[i] & 0xf]);
    if (n < b.length)
      sb.append("...");
    return sb.toString();
  }

  public String toFullString()
  {
    return isNull() ? super.toString() : hex(getByteArray(), Integer.MAX_VALUE);
  }

  public String toString()
  {
    // Shows at most 128 bytes, that is 256 hex digits, followed by "..." if more bytes remain.
    return isNull() ? super.toString() : hex(getByteArray(), MAX_SHOWN / 2);
  }
}
