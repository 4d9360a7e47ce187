package com.telrator.common.definition;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the built-in data types and constants that a class declares (its public static final
 * fields), for the definition sets of the built-in types.
 */
public class CisTypeDefinitions {

  /** A named constant value. */
  public static class NameValue {
    private final String name;
    private final Value value;

    public NameValue(String name, Value value) {
      this.name = name;
      this.value = value;
    }

    public String getName() {
      return name;
    }

    public Value getValue() {
      return value;
    }
  }

  public static List<DataType> extractDataTypes(String defSetPath, Class<?> cls) {
    return extractDataTypes(defSetPath, cls, new DataType[0]);
  }

  /**
   * Copies of the data types the class declares, except the excluded ones, each referring to the
   * definition set at defSetPath.
   */
  public static List<DataType> extractDataTypes(String defSetPath, Class<?> cls, DataType[] excluded) {
    List<DataType> result = new ArrayList<DataType>();
    List<DataType> skip = Arrays.asList(excluded);
    for (Field f : cls.getFields()) {
      if (!isConstant(f) || !DataType.class.isAssignableFrom(f.getType())) {
        continue;
      }
      DataType t = (DataType) read(f);
      if (t == null || skip.contains(t)) {
        continue;
      }
      DataType copy = DataTypeFactory.createDataType(t.getName(), t);
      copy.setReferenceDefinitionSet(defSetPath);
      result.add(copy);
    }
    return result;
  }

  /** The int and long constants the class declares. */
  public static List<NameValue> extractConstants(Class<?> cls) {
    List<NameValue> result = new ArrayList<NameValue>();
    for (Field f : cls.getFields()) {
      if (!isConstant(f)) {
        continue;
      }
      if (f.getType() == int.class) {
        Value v = JdbcDataTypes.INTEGER.createValue();
        v.setInteger(((Integer) read(f)).intValue(), true);
        result.add(new NameValue(f.getName(), v));
      } else if (f.getType() == long.class) {
        Value v = JdbcDataTypes.BIGINT.createValue();
        v.setLong(((Long) read(f)).longValue());
        result.add(new NameValue(f.getName(), v));
      }
    }
    return result;
  }

  private static boolean isConstant(Field f) {
    int m = f.getModifiers();
    return Modifier.isPublic(m) && Modifier.isStatic(m) && Modifier.isFinal(m);
  }

  private static Object read(Field f) {
    try {
      return f.get(null);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
