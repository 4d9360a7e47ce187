/*
 * Builds data types and copies of them, each with a fresh id from AbstractDataType.newId. The
 * create methods make blank primitive, record, array and XML types, either from JdbcDataTypes
 * templates or from base type codes. createDataType(name, type) copies one level by class, so an
 * array copy shares its item type. cloneDataType copies records deeply.
 * cloneDataTypeWithoutNativeTypes then walks the copy and replaces each primitive with its best
 * JDBC type. The static constants are built in field order while the class initializes.
 */
package com.telrator.data;

import com.telrator.data.internal.AbstractDataType;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.data.types.JdbcDataTypes;

import java.sql.Types;
import java.util.IdentityHashMap;

/**
 * Creates and copies data types. Each type gets an id of its own from getNewId().
 */
public class DataTypeFactory
{
  /**
   * Every create and copy path below takes its id from here.
   */
  public static int getNewId()
  {
    return AbstractDataType.newId();
  }

  /**
   * Each constant comes from the same factory methods, so each takes its own id during class
   * initialization. These instances are then shared by every caller.
   */
  public static final PrimitiveDataType DATA_TYPE_STRING = createStringDataType("STRING");
  public static final PrimitiveDataType DATA_TYPE_INTEGER = createIntegerDataType("INTEGER");
  /**
   * INT32 copies JDBC INTEGER, whereas DATA_TYPE_INTEGER copies BIGINT.
   */
  public static final PrimitiveDataType DATA_TYPE_INT32 = (PrimitiveDataType) createDataType("INT32", JdbcDataTypes.INTEGER);
  public static final PrimitiveDataType DATA_TYPE_DECIMAL = createDecimalDataType("DECIMAL");
  public static final PrimitiveDataType DATA_TYPE_BOOLEAN = createBooleanDataType("BOOLEAN");
  public static final PrimitiveDataType DATA_TYPE_DATE = createDateDataType("DATE");
  public static final PrimitiveDataType DATA_TYPE_DATETIME = createDateTimeDataType("DATETIME");
  public static final PrimitiveDataType DATA_TYPE_BINARY = (PrimitiveDataType) createDataType("BINARY", JdbcDataTypes.VARBINARY);
  public static final PrimitiveDataType DATA_TYPE_NULL = (PrimitiveDataType) createDataType("NULL", JdbcDataTypes.NULL);
  public static final PrimitiveDataType DATA_TYPE_INTERVAL_DAY = (PrimitiveDataType) createDataType("INTERVAL DAY TO SECOND", JdbcDataTypes.INTERVAL_DAY_TO_SECOND);
  public static final XmlDataType DATA_TYPE_XML = createXmlType("XML");
  public static final RecordDataType DATA_TYPE_TREE = createTreeDataType("TREE");

  public static PrimitiveDataType createStringDataType(String name)
  {
    // Each primitive creator copies a JdbcDataTypes template under the given name through
    // createDataType. The cast assumes the copy is a PrimitiveDataType and throws
    // ClassCastException if it is not.
    return (PrimitiveDataType) createDataType(name, JdbcDataTypes.VARCHAR);
  }

  public static PrimitiveDataType createStringDataType(String name, int maxLength)
  {
    PrimitiveDataType t = createStringDataType(name);
    t.setMaxLength(maxLength);
    return t;
  }

  public static PrimitiveDataType createStringDataType(String name, int minLength, int maxLength)
  {
    // maxLength is set before minLength, both on the fresh copy, and neither is checked against
    // the other here.
    PrimitiveDataType t = createStringDataType(name, maxLength);
    t.setMinLength(minLength);
    return t;
  }

  public static PrimitiveDataType createIntegerDataType(String name)
  {
    return (PrimitiveDataType) createDataType(name, JdbcDataTypes.BIGINT);
  }

  public static PrimitiveDataType createDecimalDataType(String name)
  {
    return (PrimitiveDataType) createDataType(name, JdbcDataTypes.DECIMAL);
  }

  public static PrimitiveDataType createBooleanDataType(String name)
  {
    return (PrimitiveDataType) createDataType(name, JdbcDataTypes.BOOLEAN);
  }

  public static PrimitiveDataType createDateDataType(String name)
  {
    return (PrimitiveDataType) createDataType(name, JdbcDataTypes.DATE);
  }

  public static PrimitiveDataType createDateTimeDataType(String name)
  {
    return (PrimitiveDataType) createDataType(name, JdbcDataTypes.TIMESTAMP);
  }

  /**
   * Tables, trees and procedures are all RecordDataTypeImpl, told apart only by base type 4097,
   * 4098 or 4099.
   */
  public static RecordDataType createTableDataType(String name)
  {
    return new RecordDataTypeImpl(name, 4097, getNewId());
  }

  public static RecordDataType createTreeDataType(String name)
  {
    return new RecordDataTypeImpl(name, 4098, getNewId());
  }

  public static RecordDataType createProcedureDataType(String name)
  {
    return new RecordDataTypeImpl(name, 4099, getNewId());
  }

  public static ArrayDataType createArrayType(String name, DataType itemType)
  {
    // The item type is stored as given, and it may be null.
    return new ArrayDataType(name, itemType, getNewId());
  }

  public static XmlDataType createXmlType(String name)
  {
    return new XmlDataType(name, getNewId());
  }

  /** An XML type of a component (1 type, 0 element) of the definition set at referenceDefinitionSet. */
  public static XmlDataType createXmlType(String name, String referenceDefinitionSet, int componentType, String referenceType)
  {
    XmlDataType t = createXmlType(name);
    t.setReferenceDefinitionSet(referenceDefinitionSet);
    t.setComponentType(componentType);
    t.setReferenceType(referenceType);
    return t;
  }

  /** An XML type bound to the schema text. */
  public static XmlDataType createXmlType(String name, String referenceDefinitionSet, String schema)
  {
    XmlDataType t = createXmlType(name);
    t.setReferenceDefinitionSet(referenceDefinitionSet);
    t.setSchemaString(schema);
    return t;
  }

  /**
   * An XML type named name for type: a copy of type when it is XML, else an XML type whose
   * schema data type is type.
   */
  public static XmlDataType createXmlType(String name, DataType type)
  {
    // An XML source is copied with its XML settings. Any other type, a primitive or a record,
    // becomes the schema data type of a new XML type.
    if (type instanceof XmlDataType)
      return new XmlDataType(name, (XmlDataType) type, getNewId());
    XmlDataType t = createXmlType(name);
    t.setSchemaDataType(type);
    return t;
  }

  /** A new, changeable copy of type named name, with its own id; null for a null type. */
  public static DataType createDataType(String name, DataType type)
  {
    if (type == null)
      return null;
    // The XML test comes before the primitive test, so an XML type is always copied as an
    // XmlDataType.
    if (type instanceof XmlDataType)
      return new XmlDataType(name, (XmlDataType) type, getNewId());
    if (type instanceof PrimitiveDataType)
      return new PrimitiveDataType(name, (PrimitiveDataType) type, getNewId());
    if (type instanceof ArrayDataType)
    {
      // The copy keeps the original's item type object, so both arrays share it; stripNativeTypes
      // splits them through own().
      ArrayDataType a = createArrayType(name, ((ArrayDataType) type).getItemType());
      a.setMinLength(((ArrayDataType) type).getMinLength());
      a.setMaxLength(((ArrayDataType) type).getMaxLength());
      return a;
    }
    if (type instanceof RecordDataType)
      return new RecordDataTypeImpl(name, (RecordDataType) type, getNewId());
    // Any other class of type fails with code 1900001 and the class name.
    throw new DataRuntimeException(1900001, type.getClass().getName());
  }

  /** A blank type of the base type, with the subtype set. */
  public static DataType createDataType(String name, int baseType, int subType)
  {
    // Record, array and XML codes build blank types directly. Primitive codes copy the template
    // that defaultType picks, so 265, for example, copies BIGINT. An unknown code throws
    // DataRuntimeException from defaultType before setSubType is reached.
    DataType t;
    switch (baseType)
    {
      case 4097: t = createTableDataType(name); break;
      case 4098: t = createTreeDataType(name); break;
      case 4099: t = createProcedureDataType(name); break;
      case 4100: t = createArrayType(name, null); break;
      case 269: t = createXmlType(name); break;
      default: t = createDataType(name, defaultType(baseType));
    }
    // The subtype is set last, overwriting whatever the template copy carried.
    t.setSubType(subType);
    return t;
  }

  private static DataType defaultType(int baseType)
  {
    switch (baseType)
    {
      case 257: return JdbcDataTypes.VARBINARY;
      case 258: return JdbcDataTypes.BLOB;
      case 259: return JdbcDataTypes.BOOLEAN;
      case 260: return JdbcDataTypes.CLOB;
      case 261: return JdbcDataTypes.DATE;
      case 262: return JdbcDataTypes.TIMESTAMP;
      case 263: return JdbcDataTypes.DECIMAL;
      case 264: return JdbcDataTypes.DOUBLE;
      case 265: return JdbcDataTypes.BIGINT;
      case 266: return JdbcDataTypes.NULL;
      case 267: return JdbcDataTypes.VARCHAR;
      case 268: return JdbcDataTypes.TIME;
      case 270: return JdbcDataTypes.OTHER;
      case 271: return JdbcDataTypes.INTERVAL_YEAR_TO_MONTH;
      case 272: return JdbcDataTypes.INTERVAL_DAY_TO_SECOND;
      default: throw new DataRuntimeException(1900001, baseType);
    }
  }

  /** A deep copy of type: nested record types are copied too, each once. */
  @SuppressWarnings("rawtypes")
  public static DataType cloneDataType(DataType type)
  {
    // Only records get the deep copy with a fresh identity map. Any other type falls back to
    // createDataType, so a cloned array still shares its item type.
    if (type instanceof RecordDataType)
      return new RecordDataTypeImpl(type.getName(), (RecordDataType) type, getNewId(), true, true, true, new IdentityHashMap());
    return createDataType(type.getName(), type);
  }

  public static RecordDataType cloneDataType(RecordDataType type)
  {
    return (RecordDataType) cloneDataType((DataType) type);
  }

  /**
   * A deep copy of type in which every primitive type is replaced by the JDBC type it stands
   * for, so no data-source-specific (native) type names remain.
   */
  public static DataType cloneDataTypeWithoutNativeTypes(DataType type)
  {
    // The clone is stripped in place. A top-level primitive is replaced afterwards, because
    // stripNativeTypes rewrites only record elements and array items. Records and arrays are
    // returned as the stripped clone.
    DataType copy = cloneDataType(type);
    stripNativeTypes(copy, new IdentityHashMap<DataType, DataType>());
    return copy instanceof RecordDataType || copy instanceof ArrayDataType ? copy : withoutNative(copy);
  }

  public static RecordDataType cloneDataTypeWithoutNativeTypes(RecordDataType type)
  {
    return (RecordDataType) cloneDataTypeWithoutNativeTypes((DataType) type);
  }

  private static void stripNativeTypes(DataType type, IdentityHashMap<DataType, DataType> done)
  {
    // The map serves two purposes: visited types map to themselves, and own() maps shared
    // originals to their copies. A type already present returns early, so shared or cyclic types
    // are walked only once.
    if (done.put(type, type) != null)
      return;
    if (type instanceof RecordDataType)
    {
      RecordDataType rdt = (RecordDataType) type;
      for (int i = 0; i < rdt.getNumElements(); i++)
      {
        DataType et = rdt.getElementType(i);
        if (et == null)
          continue;
        // Array elements are swapped for their own() copies before the walk, so the strip does not
        // write into an array object the clone may share with the original.
        if (et instanceof ArrayDataType)
          rdt.setElementType(i, et = own(et, done));
        stripNativeTypes(et, done);
        // The element is set after the recursion, so its contents are already stripped when it is
        // replaced. Records and arrays pass through withoutNative unchanged.
        rdt.setElementType(i, withoutNative(et));
      }
    }
    else if (type instanceof ArrayDataType && ((ArrayDataType) type).getItemType() != null)
    {
      ArrayDataType adt = (ArrayDataType) type;
      // Only record and array items are copied before the recursion. A primitive item is replaced
      // by a new object rather than changed, so it needs no copy.
      if (adt.getItemType() instanceof RecordDataType || adt.getItemType() instanceof ArrayDataType)
        adt.setItemType(own(adt.getItemType(), done));
      stripNativeTypes(adt.getItemType(), done);
      adt.setItemType(withoutNative(adt.getItemType()));
    }
  }

  /** The copy of a type a copy shares with its original (arrays and their items), made once per type. */
  private static DataType own(DataType shared, IdentityHashMap<DataType, DataType> done)
  {
    // The first call clones the shared type, and later calls with the same original get that same
    // copy. So two elements that shared one array still share one copy.
    DataType copy = done.get(shared);
    if (copy == null)
      done.put(shared, copy = cloneDataType(shared));
    return copy;
  }

  private static DataType withoutNative(DataType type)
  {
    // Non-primitives and XML types are returned untouched.
    if (!(type instanceof PrimitiveDataType) || type instanceof XmlDataType)
      return type;
    PrimitiveDataType jdbc = (PrimitiveDataType) JdbcDataTypes.getBestJdbcDataType(type);
    // No copy is made when the name already equals the best JDBC type's name, or when the JDBC
    // code is Types.OTHER. Otherwise a copy is built from the original with the JDBC name and a
    // new id.
    if (jdbc.getName().equals(type.getName()) || JdbcDataTypes.getJdbcType(type) == Types.OTHER)
      return type;
    PrimitiveDataType copy = new PrimitiveDataType(jdbc.getName(), (PrimitiveDataType) type, getNewId());
    copy.setName(jdbc.getName());
    return copy;
  }
}
