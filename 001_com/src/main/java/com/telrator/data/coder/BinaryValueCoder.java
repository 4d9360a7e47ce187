package com.telrator.data.coder;

import com.telrator.data.Value;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes values to a binary stream and reads them back into values of the same type. Scalars
 * are written natively or as their text; rows and arrays element by element. A table holds a
 * cursor, which cannot be written: it reads back as null.
 */
public class BinaryValueCoder
{
  public static void encode(DataOutput out, Value value) throws IOException
  {
    boolean isNull = value.isNull() || value.getBaseType() == 4097;
    out.writeBoolean(isNull);
    if (isNull)
      return;
    switch (value.getBaseType())
    {
      case 257: case 258: case 270:
      {
        byte[] b = value.getByteArray();
        out.writeInt(b.length);
        out.write(b);
        break;
      }
      case 259: out.writeBoolean(value.getBoolean()); break;
      case 264: out.writeDouble(value.getDouble()); break;
      case 265: out.writeLong(value.getLong()); break;
      case 4098: case 4099: case 4100:
        out.writeInt(value.getNumElements());
        for (int i = 0; i < value.getNumElements(); i++)
          encode(out, value.getValue(i));
        break;
      default:
        BinaryDataTypeCoder.writeString(out, value.toFullString());
    }
  }

  public static void decode(DataInput in, Value value) throws IOException
  {
    if (in.readBoolean())
    {
      value.setNull();
      return;
    }
    switch (value.getBaseType())
    {
      case 257: case 258: case 270:
      {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        value.setByteArray(b);
        break;
      }
      case 259: value.setBoolean(in.readBoolean()); break;
      case 264: value.setDouble(in.readDouble()); break;
      case 265: value.setLong(in.readLong()); break;
      case 4098: case 4099: case 4100:
      {
        int n = in.readInt();
        value.setNumElements(n);
        for (int i = 0; i < n; i++)
          decode(in, value.getValue(i));
        break;
      }
      default:
        value.setString(BinaryDataTypeCoder.readString(in));
    }
  }
}
