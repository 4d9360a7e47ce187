/*
 * Turns a data type into bytes and back. The bytes are a VERSION byte followed by a preorder walk
 * of the type. Each type is a kind tag, a common header and a kind-specific block, with nested
 * types written recursively in place. encode keeps an identity map of types already written, and
 * decode keeps a list in the same order. A type met a second time is written only as its index in
 * that order, so self-containing records end. decode(byte[], DataTypeCache) shares one instance
 * per identical encoding. The reader must consume fields in exactly the order write produces them.
 */
package com.telrator.data.coder;

import com.telrator.data.ArrayDataType;
import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.DataTypeKey;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.data.XmlDataType;
import com.telrator.data.console.ConsoleDataType;
import com.telrator.data.internal.RecordDataTypeImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Writes data types to bytes and reads them back. A type met again within one type (a record
 * that contains itself) is written as a reference to its first occurrence.
 */
public class BinaryDataTypeCoder
{
  /**
   * The first byte of every encoding. Decoding any other value throws a DataRuntimeException.
   */
  private static final int VERSION = 1;
  /**
   * Kind tags, one byte in front of every type entry. NULL stands for an absent type. REFERENCE is
   * followed by an int index of a type already written in this encoding.
   */
  private static final int NULL = 0, PRIMITIVE = 1, XML = 2, ARRAY = 3, RECORD = 4, CONSOLE = 5, REFERENCE = 6;

  public static byte[] encode(DataType dataType) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    encode(new DataOutputStream(bytes), dataType);
    return bytes.toByteArray();
  }

  public static void encode(DataOutput out, DataType dataType) throws IOException
  {
    out.writeByte(VERSION);
    // A fresh map per call, so references reach only within this one encoding. It compares by
    // identity: two equal but distinct instances are both written out in full.
    write(out, dataType, new IdentityHashMap<DataType, Integer>());
  }

  public static DataType decode(byte[] data) throws IOException
  {
    return decode(new DataInputStream(new ByteArrayInputStream(data)));
  }

  /** As decode(byte[]), sharing the instance that cache holds for equal bytes. */
  public static DataType decode(byte[] data, DataTypeCache cache) throws IOException
  {
    // Without a cache this is plain decoding, with a new instance each time.
    if (cache == null)
      return decode(data);
    DataTypeKey key = cache.createKey(data);
    DataType cached = cache.getCached(key);
    // On a miss the bytes are decoded and offered to the cache. If another thread cached the same
    // key meanwhile, ensureCached returns that instance and the newly decoded one is dropped.
    return cached != null ? cached : cache.ensureCached(key, decode(data));
  }

  public static DataType decode(DataInput in) throws IOException
  {
    // Read as a signed byte, matching the single byte writeByte wrote.
    int version = in.readByte();
    if (version != VERSION)
      throw new DataRuntimeException(1900016, "version " + version);
    // This list mirrors the writer's map: position i holds the i-th type first met, which is what
    // a REFERENCE index points to.
    return read(in, new ArrayList<DataType>());
  }

  static void writeString(DataOutput out, String s) throws IOException
  {
    if (s == null)
    {
      // Length -1 marks null. The reader treats any negative length as null.
      out.writeInt(-1);
      return;
    }
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    // The length counts UTF-8 bytes, not characters. For "ab" the output is int 2 followed by two
    // bytes.
    out.writeInt(b.length);
    out.write(b);
  }

  static String readString(DataInput in) throws IOException
  {
    int n = in.readInt();
    if (n < 0)
      return null;
    byte[] b = new byte[n];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  private static void writeValue(DataOutput out, Value v) throws IOException
  {
    // A missing value and a value that is null both write a null string, so both read back as no
    // value at all.
    writeString(out, v == null || v.isNull() ? null : v.toFullString());
  }

  private static Value readValue(DataInput in, DataType type) throws IOException
  {
    String s = readString(in);
    // The text has already been consumed even when type is null, so the stream stays aligned for
    // the next field.
    if (s == null || type == null)
      return null;
    Value v = type.createValue();
    v.setString(s);
    return v;
  }

  private static void write(DataOutput out, DataType t, Map<DataType, Integer> seen) throws IOException
  {
    if (t == null)
    {
      out.writeByte(NULL);
      return;
    }
    Integer ref = seen.get(t);
    if (ref != null)
    {
      out.writeByte(REFERENCE);
      out.writeInt(ref);
      return;
    }
    // The index is recorded before any field is written. A self-containing record therefore finds
    // itself in the map while its elements are written. For a record R with one element of type R,
    // R gets index 0, and the element's type is written as REFERENCE 0.
    seen.put(t, seen.size());
    // Order matters. XmlDataType is tested before PrimitiveDataType, which it extends, and
    // ConsoleDataType is tested first. Anything not primitive or array falls through to RECORD.
    int kind = t instanceof ConsoleDataType ? CONSOLE : t instanceof XmlDataType ? XML : t instanceof PrimitiveDataType
      ? PRIMITIVE : t instanceof ArrayDataType ? ARRAY : RECORD;
    out.writeByte(kind);
    // Only plain records carry their class name, so the reader can rebuild the same subclass.
    if (kind == RECORD)
      writeString(out, t.getClass().getName());
    writeString(out, t.getName());
    out.writeInt(t.getBaseType());
    out.writeInt(t.getSubType());
    writeString(out, t.getNamespace());
    writeString(out, t.getExtendedName());
    writeString(out, t.getSuperTypeName());
    writeString(out, t.getSuperTypeNamespace());
    writeString(out, t.getReferenceDefinitionSet());
    writeString(out, t.getReferenceType());
    if (t instanceof PrimitiveDataType)
    {
      PrimitiveDataType p = (PrimitiveDataType) t;
      out.writeInt(p.getJdbcType());
      out.writeLong(p.getMaxLength());
      out.writeLong(p.getMinLength());
      out.writeInt(p.getMaxDigits());
      out.writeInt(p.getMaxFractionalDigits());
      out.writeLong(p.getMinIntegerValue());
      out.writeLong(p.getMaxIntegerValue());
      out.writeDouble(p.getMaxFloatValue());
      out.writeInt(p.getIntervalMode());
      out.writeBoolean(p.hasTrailingSpaces());
      if (t instanceof XmlDataType)
      {
        XmlDataType x = (XmlDataType) t;
        out.writeInt(x.getComponentType());
        // What is written is getComponentName with its fallbacks: the schema type's qualified
        // name, or one built from namespace and reference type. The reader stores that result as
        // the explicit component name.
        QName c = x.getComponentName();
        writeString(out, c == null ? null : c.toString());
        writeString(out, x.getSchemaString());
        // The schema type goes through write, so it can be NULL or a REFERENCE to a type met
        // earlier.
        write(out, x.getSchemaDataType(), seen);
      }
    }
    else if (t instanceof ArrayDataType)
    {
      ArrayDataType a = (ArrayDataType) t;
      // Array bounds are ints here, while primitive lengths are written as longs. The reader must
      // read them the same way.
      out.writeInt(a.getMinLength());
      out.writeInt(a.getMaxLength());
      write(out, a.getItemType(), seen);
    }
    else
    {
      RecordDataType r = (RecordDataType) t;
      // Console fields come before the record fields common to every record kind, and the reader
      // reads them in that position.
      if (t instanceof ConsoleDataType)
      {
        ConsoleDataType c = (ConsoleDataType) t;
        writeString(out, c.getDisplayName());
        out.writeBoolean(c.isEnabled());
        writeString(out, c.getIcon());
        writeString(out, c.getActionHint());
        writeString(out, c.getTableName());
        writeString(out, c.getValidatorClassName());
        out.writeInt(c.getRows());
      }
      out.writeBoolean(r.isCaseSensitive());
      int[] pk = r.getPrimaryKey();
      // -1 stands for no primary key, so it is kept apart from a key of length 0.
      out.writeInt(pk == null ? -1 : pk.length);
      if (pk != null)
        for (int k : pk)
          out.writeInt(k);
      // The count comes from getNumElements, while the loop walks getElements. The two must agree,
      // or the reader reads the wrong number of elements.
      out.writeInt(r.getNumElements());
      for (RecordElement e : r.getElements())
      {
        writeString(out, e.getName());
        writeString(out, e.getQualifiedName());
        writeString(out, e.getNamespace());
        out.writeInt(e.getId());
        out.writeByte(e.isNullable());
        out.writeInt(e.getCategory());
        out.writeInt(e.getMinOccurs());
        out.writeInt(e.getMaxOccurs());
        out.writeInt(e.getDirection());
        writeString(out, e.getAnnotation());
        writeString(out, e.getDefaultValueExpression());
        writeString(out, e.getConsoleDataHint());
        out.writeInt(e.getConsoleDisplayHint());
        // The element type is written before its default and fixed values, because the reader
        // needs that type to rebuild them from text.
        write(out, e.getDataType(), seen);
        writeValue(out, e.getDefaultValue());
        writeValue(out, e.getFixedValue());
      }
    }
  }

  private static DataType read(DataInput in, List<DataType> seen) throws IOException
  {
    int kind = in.readByte();
    if (kind == NULL)
      return null;
    // Taken from the list without any new read, so the returned instance is shared with its first
    // occurrence.
    if (kind == REFERENCE)
      return seen.get(in.readInt());
    String className = kind == RECORD ? readString(in) : null;
    String name = readString(in);
    int baseType = in.readInt();
    int subType = in.readInt();
    DataType t;
    switch (kind)
    {
      // Built with JDBC type 0; the real JDBC type is set further down from the stream.
      case PRIMITIVE: t = new PrimitiveDataType(name, baseType, 0, DataTypeFactory.getNewId()); break;
      // XML and array types come from the factory by name only. The array's item type is filled in
      // below.
      case XML: t = DataTypeFactory.createXmlType(name); break;
      case ARRAY: t = DataTypeFactory.createArrayType(name, null); break;
      case CONSOLE: t = new ConsoleDataType(name, baseType, subType); break;
      default: t = newRecordType(className, name, baseType, subType);
    }
    // Added before any nested type is read. This keeps list positions in the same preorder as the
    // writer's map indices, so REFERENCE indices resolve correctly.
    seen.add(t);
    // Set for every kind, including the record classes whose constructor does not take a subtype.
    t.setSubType(subType);
    t.setNamespace(readString(in));
    t.setExtendedName(readString(in));
    t.setSuperTypeName(readString(in));
    t.setSuperTypeNamespace(readString(in));
    t.setReferenceDefinitionSet(readString(in));
    t.setReferenceType(readString(in));
    if (t instanceof PrimitiveDataType)
    {
      PrimitiveDataType p = (PrimitiveDataType) t;
      p.setJdbcType(in.readInt());
      p.setMaxLength(in.readLong());
      p.setMinLength(in.readLong());
      p.setMaxDigits(in.readInt());
      p.setMaxFractionalDigits(in.readInt());
      // Min is read first because it was written first. setIntegerRange needs both at once.
      long min = in.readLong();
      p.setIntegerRange(min, in.readLong());
      p.setMaxFloatValue(in.readDouble());
      p.setIntervalMode(in.readInt());
      p.setTrailingSpaces(in.readBoolean());
      if (t instanceof XmlDataType)
      {
        XmlDataType x = (XmlDataType) t;
        x.setComponentType(in.readInt());
        String c = readString(in);
        x.setComponentName(c == null ? null : QName.valueOf(c));
        x.setSchemaString(readString(in));
        x.setSchemaDataType(read(in, seen));
      }
    }
    else if (t instanceof ArrayDataType)
    {
      ArrayDataType a = (ArrayDataType) t;
      a.setMinLength(in.readInt());
      a.setMaxLength(in.readInt());
      a.setItemType(read(in, seen));
    }
    else
    {
      // The type built for RECORD or CONSOLE must be a RecordDataTypeImpl, or this cast throws
      // ClassCastException.
      RecordDataTypeImpl r = (RecordDataTypeImpl) t;
      if (t instanceof ConsoleDataType)
      {
        String displayName = readString(in);
        // Display name and enabled are read into locals first. The four strings then follow as
        // arguments, which Java evaluates left to right: icon, action hint, table name, validator
        // class name, as written.
        boolean enabled = in.readBoolean();
        ((ConsoleDataType) t).setAction(displayName, enabled, readString(in), readString(in), readString(in), readString(in));
        ((ConsoleDataType) t).setRows(in.readInt());
      }
      r.setCaseSensitive(in.readBoolean());
      int n = in.readInt();
      // A negative count leaves the primary key unset.
      if (n >= 0)
      {
        int[] pk = new int[n];
        for (int i = 0; i < n; i++)
          pk[i] = in.readInt();
        r.setPrimaryKey(pk);
      }
      int count = in.readInt();
      for (int i = 0; i < count; i++)
      {
        // Name then qualified name, read left to right as arguments. The element's data type is
        // supplied from the stream further down.
        RecordElement e = r.addElement(readString(in), readString(in), null, (byte) 0);
        e.setNamespace(readString(in));
        e.setId(in.readInt());
        e.setNullable(in.readByte());
        e.setCategory(in.readInt());
        e.setMinOccurs(in.readInt());
        e.setMaxOccurs(in.readInt());
        e.setDirection(in.readInt());
        e.setAnnotation(readString(in));
        e.setDefaultValueExpression(readString(in));
        e.setConsoleDataHint(readString(in));
        e.setConsoleDisplayHint(in.readInt());
        e.setDataType(read(in, seen));
        // Default and fixed values are rebuilt from text with the element type just read. If that
        // type is null, both come back null.
        e.setDefaultValue(readValue(in, e.getDataType()));
        e.setFixedValue(readValue(in, e.getDataType()));
      }
    }
    return t;
  }

  /**
   * A record type of the class it was written from; a subclass of RecordDataTypeImpl (as the
   * script types) is made through its (name, base type, subtype, id) constructor.
   */
  private static DataType newRecordType(String className, String name, int baseType, int subType)
  {
    // A missing or plain class name gives the base implementation directly. Its subtype is set
    // later by the caller.
    if (className == null || className.equals(RecordDataTypeImpl.class.getName()))
      return new RecordDataTypeImpl(name, baseType, DataTypeFactory.getNewId());
    try
    {
      // A subclass must offer a public constructor taking name, base type, subtype and id, in that
      // order.
      return (DataType) Class.forName(className).getConstructor(String.class, int.class, int.class, int.class)
        .newInstance(name, baseType, subType, DataTypeFactory.getNewId());
    }
    catch (ReflectiveOperationException e)
    {
      // Any reflective failure falls back to the factory: class not found, no such constructor, or
      // a constructor that throws. A loaded class that is not a DataType still fails on the cast
      // above.
      return DataTypeFactory.createDataType(name, baseType, subType);
    }
  }
}
