/*
 * Holds the state that the data types share and the rules around it. Each type gets a base type, a
 * name and an id at construction; the other descriptive fields are set afterwards through setters
 * that refuse to run once setReadOnly has been called, while the key and the parsed position stay
 * settable. copyCommon lets a subclass take over another type's descriptive fields, and the
 * is-methods classify a type purely by comparing its base type against fixed numbers.
 */
package com.telrator.data.internal;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeKey;
import com.telrator.data.Value;

import java.util.IdentityHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

/**
 * The parts that all data types share: base type, subtype, id, names and references.
 */
public abstract class AbstractDataType implements DataType
{
  /**
   * Starts at 1 and is incremented atomically, so ids from newId are positive and concurrent
   * callers never receive the same one.
   */
  private static final AtomicInteger nextId = new AtomicInteger(1);

  protected String name;
  protected String namespace;
  protected int baseType;
  protected int subType;
  protected int id;
  protected String extendedName;
  protected String superTypeName;
  protected String superTypeNamespace;
  protected String referenceDefinitionSet;
  protected String referenceType;
  protected Value fixedValue;
  protected boolean readOnly;
  protected DataTypeKey key;
  private int parsedLineNumber;
  private int parsedColumnNumber;

  /** A new data type id; DataTypeFactory.getNewId() hands it out. */
  public static int newId()
  {
    return nextId.getAndIncrement();
  }

  protected AbstractDataType(String name, int baseType, int id)
  {
    this.name = name;
    this.baseType = baseType;
    this.id = id;
  }

  /** Copies the common parts of another type, keeping this type's id. */
  protected void copyCommon(DataType other)
  {
    namespace = other.getNamespace();
    // Name, base type, id, read-only flag, key and parsed position are left as they are; only the
    // namespace and these descriptive fields come from other, and fixedValue takes whatever
    // reference other returns.
    subType = other.getSubType();
    extendedName = other.getExtendedName();
    superTypeName = other.getSuperTypeName();
    superTypeNamespace = other.getSuperTypeNamespace();
    referenceDefinitionSet = other.getReferenceDefinitionSet();
    referenceType = other.getReferenceType();
    fixedValue = other.getFixedValue();
  }

  public int getBaseType() { return baseType; }
  public int getSubType() { return subType; }
  /**
   * Every setter of a descriptive field calls checkWritable first, so on a read-only type it
   * throws before anything changes.
   */
  public void setSubType(int subType) { checkWritable(); this.subType = subType; }
  public int getId() { return id; }
  public String getName() { return name; }
  public void setName(String name) { checkWritable(); this.name = name; }
  public String getNamespace() { return namespace; }
  public void setNamespace(String namespace) { checkWritable(); this.namespace = namespace; }

  /**
   * A null namespace becomes the empty namespace URI; a null name gives null instead of a QName.
   */
  public QName getQualifiedName()
  {
    return name == null ? null : new QName(namespace == null ? "" : namespace, name);
  }

  /** The name in the form {namespace}name, or the plain name without a namespace. */
  public String getQualifiedNameString()
  {
    if (name == null)
      return null;
    // Example: namespace "urn:a" and name "T" give "{urn:a}T"; a null or empty namespace gives
    // just "T".
    return namespace == null || namespace.length() == 0 ? name : "{" + namespace + "}" + name;
  }

  public String getExtendedName() { return extendedName; }
  public void setExtendedName(String extendedName) { checkWritable(); this.extendedName = extendedName; }
  public String getSuperTypeName() { return superTypeName; }
  public void setSuperTypeName(String superType) { checkWritable(); superTypeName = superType; }
  public String getSuperTypeNamespace() { return superTypeNamespace; }
  public void setSuperTypeNamespace(String namespace) { checkWritable(); superTypeNamespace = namespace; }
  public String getReferenceDefinitionSet() { return referenceDefinitionSet; }
  public void setReferenceDefinitionSet(String path) { checkWritable(); referenceDefinitionSet = path; }
  public String getReferenceType() { return referenceType; }
  public void setReferenceType(String typeName) { checkWritable(); referenceType = typeName; }
  public Value getFixedValue() { return fixedValue; }
  public void setFixedValue(Value value) { checkWritable(); fixedValue = value; }
  public boolean isReadOnly() { return readOnly; }
  /**
   * One-way: nothing in this class resets readOnly, so a type stays frozen once this is called.
   */
  public void setReadOnly() { readOnly = true; }
  public DataTypeKey getKey() { return key; }
  /**
   * setKey and the parsed-position setters skip checkWritable, so they still work on a read-only
   * type.
   */
  public void setKey(DataTypeKey key) { this.key = key; }

  public int getParsedLineNumber() { return parsedLineNumber; }
  public void setParsedLineNumber(int line) { parsedLineNumber = line; }
  public int getParsedColumnNumber() { return parsedColumnNumber; }
  public void setParsedColumnNumber(int column) { parsedColumnNumber = column; }

  /**
   * Every base type below 4097 counts as simple; 4100 is neither simple nor complex, so an array
   * answers true only to isArray.
   */
  public boolean isSimple() { return baseType < 4097; }
  public boolean isNumeric() { return baseType == 263 || baseType == 264 || baseType == 265; }
  public boolean isComplex() { return baseType == 4097 || baseType == 4098 || baseType == 4099; }
  public boolean isTable() { return baseType == 4097; }
  public boolean isArray() { return baseType == 4100; }

  /**
   * Without a fixed value the created value comes back as createValue made it; with one, the fixed
   * content is copied into the created value rather than the fixed value itself being returned.
   */
  public Value createDefaultValue()
  {
    Value v = createValue();
    if (fixedValue != null)
      v.copyFrom(fixedValue);
    return v;
  }

  /** A read-only type, such as the shared constants of the factory, may not be changed. */
  protected void checkWritable()
  {
    if (readOnly)
      throw new IllegalStateException(DataResources.getBundle().getMessage(1900002, new Object[] {name}));
  }

  /** The name shown for the kind of this type. */
  protected String getTypeDisplayName()
  {
    return com.telrator.data.types.JdbcDataTypes.getBestJdbcDataTypeName(this);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public int sizeof(IdentityHashMap isVisited)
  {
    // The map records types already counted: put returns the earlier entry for a type seen before,
    // so shared or cyclic references add 0 instead of counting twice; a null map turns that check
    // off.
    if (isVisited != null && isVisited.put(this, 1) != null)
      return 0;
    // Counts an object header, a fixed number of int and reference slots, and the two strings name
    // and namespace; the other strings and fixedValue are not added.
    int size = MemorySizeInfo.getMemorySize("Size.ObjectSize") + 4 * MemorySizeInfo.getMemorySize("Size.int")
      + 8 * MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize")
      + MemorySizeInfo.getMemorySizeOfString(name) + MemorySizeInfo.getMemorySizeOfString(namespace);
    return MemorySizeInfo.align8(size);
  }

  public String toString()
  {
    // An unnamed type shows the JDBC type name that getTypeDisplayName picks for it.
    return name != null ? name : getTypeDisplayName();
  }
}
