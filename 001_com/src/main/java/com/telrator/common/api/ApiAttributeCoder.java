/*
 * Converts between the admin API's XML and Attribute and AttributeDef objects through XmlReader
 * and XmlWriter. The readers walk child elements with firstChildElement and nextSiblingElement and
 * collect the type code and the raw value into a two-slot array. They decode the value only after
 * all children are read, because the type element may come after the value. finishValue then turns
 * raw text, lists and maps into scalars, arrays, lists, sets or maps according to the type code.
 * The writers emit the type first, then a value shaped by the Java class of the value, recursing
 * into map entries and list items. Malformed text raises an ApiException of category
 * ProtocolError.
 */
package com.telrator.common.api;

import com.telrator.common.repository.AbstractAttributeCoder;
import com.telrator.common.security.EncryptedString;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes attributes and attribute definitions as the XML of the admin API, in the
 * common namespace. An attribute is its name, its configID if it has one, then a typed value: the
 * type, then a value (scalar), a valueArray of items (array), a valueList of typed items (list,
 * set) or a valueMap of entries with a typed key and value (map). No value element leaves the
 * attribute unset.
 */
public class ApiAttributeCoder extends AbstractCoder {

  public static final String NAMESPACE = "http://www.telrator.com/services/system/util/common";

  /** The type code of a value; an EncryptedString is a password (37). */
  public static int determineAttributeType(Object value) {
    // A password is checked before delegating so that it keeps code 37. writeTypedValue calls this
    // for every map key, map value and list item it writes.
    if (value instanceof EncryptedString)
      return 37;
    return AbstractAttributeCoder.determineAttributeType(value);
  }

  // ---------------------------------------------------------------- reading

  /** Reads the document's root element as an attribute list. */
  public static AttributeList readWrappedAttributeList(XmlReader reader) throws XmlException {
    // Moves from the document onto its root element, whose children readAttributeList then reads.
    // A document with no root element raises the missing-element error for attributes.
    if (!reader.firstChildElement())
      throwMissingElementException("attributes", NAMESPACE);
    return readAttributeList(reader);
  }

  /** Reads the attribute children of the element the reader stands on. */
  public static AttributeList readAttributeList(XmlReader reader) throws XmlException {
    AttributeList list = new AttributeList();
    // Each child must be named attribute, and any other child stops the read with an
    // unexpected-element error. Every attribute read here must have a type child.
    for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
      if (!"attribute".equals(reader.getName()))
        handleUnexpectedElement(reader);
      list.add(readAttribute(reader, true));
    }
    return list;
  }

  /**
   * Reads the attribute the reader stands on. With typeRequired false an attribute without a
   * type element is a string.
   */
  public static Attribute readAttribute(XmlReader reader, boolean typeRequired) throws XmlException {
    Attribute attr = new Attribute();
    // Slot 0 holds the Integer type code and slot 1 the raw value (a String, List or Map).
    // readTypeValuePart fills both slots whatever order the children come in.
    Object[] typeValue = new Object[2];
    boolean typed = false;
    // name and configID are kept as text, and every other child goes to readTypeValuePart, which
    // rejects unknown names. A repeated child overwrites the earlier one.
    for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
      if ("name".equals(reader.getName()))
        attr.setName(reader.getAllCharacters());
      else if ("configID".equals(reader.getName()))
        attr.setConfigId(reader.getAllCharacters());
      else
        typed |= readTypeValuePart(reader, typeValue);
    }
    // The name is checked only after the loop, so it may appear anywhere among the children.
    testNullObject(attr.getName(), "name", NAMESPACE);
    if (!typed) {
      if (typeRequired)
        throwMissingElementException("type", NAMESPACE);
      // Type 9 is the default readTypedValue also uses, so with typeRequired false an untyped
      // value is decoded as plain text.
      typeValue[0] = Integer.valueOf(9);
    }
    attr.setType(((Integer) typeValue[0]).intValue());
    // With no value child, slot 1 stays null and the attribute comes back unset.
    attr.setValue(finishValue(attr.getName(), typeValue));
    return attr;
  }

  /** Reads a type/value child into typeValue; true when it was the type. */
  private static boolean readTypeValuePart(XmlReader reader, Object[] typeValue) throws XmlException {
    String n = reader.getName();
    if ("type".equals(n)) {
      // Only this branch returns true, which tells readAttribute that a type was given.
      typeValue[0] = Integer.valueOf(ConvertApi.convertAttributeTypeStringToInt(reader.getAllCharacters()));
      return true;
    }
    if ("value".equals(n)) {
      String text = reader.getAllCharacters();
      // An empty value element gives "" rather than null, so the attribute is set. For a numeric
      // type, "" then fails in decodeValueFromString with ProtocolError.
      typeValue[1] = text == null ? "" : text;
    } else if ("valueArray".equals(n)) {
      List<String> items = new ArrayList<String>();
      // Array items stay as raw text; finishValue decodes them once the outer type is known.
      for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement())
        items.add(reader.getAllCharacters());
      typeValue[1] = items;
    } else if ("valueList".equals(n)) {
      List<Object> items = new ArrayList<Object>();
      // Each list item carries its own type and value children and is decoded at once.
      for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement())
        items.add(readTypedValue(reader));
      typeValue[1] = items;
    } else if ("valueMap".equals(n)) {
      Map<Object, Object> map = new HashMap<Object, Object>();
      // Every child of valueMap is taken as an entry, whatever its name. A missing key or value is
      // put as null, and a repeated key keeps the value of the last entry.
      for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
        Object key = null, value = null;
        for (boolean m2 = reader.firstChildElement(); m2; m2 = reader.nextSiblingElement()) {
          if ("key".equals(reader.getName()))
            key = readTypedValue(reader);
          else if ("value".equals(reader.getName()))
            value = readTypedValue(reader);
          else
            handleUnexpectedElement(reader);
        }
        map.put(key, value);
      }
      typeValue[1] = map;
    } else {
      handleUnexpectedElement(reader);
    }
    return false;
  }

  /** Reads the type and value children of the element the reader stands on. */
  private static Object readTypedValue(XmlReader reader) throws XmlException {
    // A nested value without a type child defaults to type 9; readTypedValue has no typeRequired
    // check.
    Object[] typeValue = new Object[] {Integer.valueOf(9), null};
    for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement())
      readTypeValuePart(reader, typeValue);
    // The name of the reader's current element labels any decode error.
    return finishValue(reader.getName(), typeValue);
  }

  /**
   * Decodes slot 1 by the type in slot 0. Text goes through decodeValueFromString and a map is
   * returned unchanged. A list becomes a HashSet for type 33, so duplicates fold together. It
   * stays a list for type 31 and becomes an array for any other type.
   */
  private static Object finishValue(String name, Object[] typeValue) {
    int type = ((Integer) typeValue[0]).intValue();
    Object raw = typeValue[1];
    if (raw == null)
      return null;
    if (raw instanceof String)
      return decodeValueFromString(name, (String) raw, type);
    if (raw instanceof Map)
      return raw;
    List items = (List) raw;
    if (type == 33)
      return new HashSet<Object>(items);
    if (type == 31)
      return items;
    // Array codes sit 20 above their element's scalar code. Type 26 builds an int[] whose items
    // decode as type 6, so the items "1" and " 2" give {1, 2} after trimming.
    int elementType = type - 20;
    Object array = Array.newInstance(elementClass(type), items.size());
    for (int i = 0; i < items.size(); i++)
      Array.set(array, i, decodeValueFromString(name, (String) items.get(i), elementType));
    return array;
  }

  /**
   * Codes outside 21 to 28 give a String array, whose items are decoded by the type minus 20.
   */
  private static Class<?> elementClass(int arrayType) {
    switch (arrayType) {
      case 21: return boolean.class;
      case 22: return byte.class;
      case 23: return java.util.Date.class;
      case 24: return double.class;
      case 25: return float.class;
      case 26: return int.class;
      case 27: return long.class;
      case 28: return short.class;
      default: return String.class;
    }
  }

  /**
   * The value of a scalar type from its text; a malformed text fails naming the element. A password
   * (type 37) is a client's clear text, or the encrypted text that writeAttribute writes.
   */
  public static Object decodeValueFromString(String elemName, String text, int type) {
    if (text == null)
      return null;
    try {
      switch (type) {
        // Numbers are trimmed before they are parsed. Booleans and dates go through ConvertApi.
        case 1: return Boolean.valueOf(ConvertApi.convertBooleanStringToBoolean(text));
        case 2: return Byte.valueOf(text.trim());
        case 3: return ConvertApi.convertXmlDateStringToCalendar(text).getTime();
        case 4: return Double.valueOf(text.trim());
        case 5: return Float.valueOf(text.trim());
        case 6: return Integer.valueOf(text.trim());
        case 7: return Long.valueOf(text.trim());
        case 8: return Short.valueOf(text.trim());
        case 37: return EncryptedString.getEncryptedString(text);
        default: return text;
      }
    } catch (ApiException e) {
      // Rethrown unchanged so that ConvertApi's own category and code are kept instead of being
      // wrapped below.
      throw e;
    } catch (RuntimeException e) {
      // Any other runtime failure is wrapped as ProtocolError with the element name and the text
      // as arguments, for example the NumberFormatException from "abc" as type 6.
      throw new ApiException(e, "ProtocolError", 9901202, new Object[] {elemName, text});
    }
  }

  /** Reads the document's root element as a list of attribute definitions. */
  public static AttributeDefList readWrappedAttributeDefList(XmlReader reader) throws XmlException {
    // Steps onto the root element as readWrappedAttributeList does; each child of the root must
    // then be an attributeDef.
    if (!reader.firstChildElement())
      throwMissingElementException("attributeDefs", NAMESPACE);
    AttributeDefList list = new AttributeDefList();
    for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
      if (!"attributeDef".equals(reader.getName()))
        handleUnexpectedElement(reader);
      list.add(readAttributeDef(reader));
    }
    return list;
  }

  private static AttributeDef readAttributeDef(XmlReader reader) throws XmlException {
    AttributeDef def = new AttributeDef();
    // These four are kept as raw text until the loop ends. They decode by the definition's type,
    // and the type child may come after them.
    String defaultText = null;
    String minText = null;
    List<String> allowed = null;
    List<String> suggested = null;
    for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
      String n = reader.getName();
      // Both lists collect their item text; the continue skips the single-text read below.
      if ("allowedValues".equals(n) || "suggestedValues".equals(n)) {
        List<String> items = new ArrayList<String>();
        for (boolean item = reader.firstChildElement(); item; item = reader.nextSiblingElement())
          items.add(reader.getAllCharacters());
        if ("allowedValues".equals(n)) allowed = items; else suggested = items;
        continue;
      }
      String text = reader.getAllCharacters();
      // updateRule and implementationType go through Integer.parseInt and editorHint through
      // AttributeEditorHint.valueOf. Malformed text there throws that parser's own exception
      // rather than ProtocolError.
      if ("name".equals(n)) def.setName(text);
      else if ("type".equals(n)) def.setType(ConvertApi.convertAttributeTypeStringToInt(text));
      else if ("updateRule".equals(n)) def.setUpdateRule(Integer.parseInt(text.trim()));
      else if ("required".equals(n)) def.setRequired(ConvertApi.convertBooleanStringToBoolean(text));
      else if ("defaultValue".equals(n)) defaultText = text;
      else if ("displayName".equals(n)) def.setDisplayName(text);
      else if ("annotation".equals(n)) def.setAnnotation(text);
      else if ("visible".equals(n)) def.setVisible(ConvertApi.convertBooleanStringToBoolean(text));
      else if ("editorHint".equals(n)) def.setEditorHint(AttributeEditorHint.valueOf(text.trim()));
      else if ("minValue".equals(n)) minText = text;
      else if ("configID".equals(n)) def.setConfigID(text);
      else if ("implementationType".equals(n)) def.setImplementationType(Integer.parseInt(text.trim()));
      else if ("implementationKey".equals(n)) def.setImplementationKey(text);
      else if ("canImport".equals(n)) def.setCanImport(ConvertApi.convertBooleanStringToBoolean(text));
      else handleUnexpectedElement(reader);
    }
    // The name is the only required child, and it is checked after all children are read.
    testNullObject(def.getName(), "name", NAMESPACE);
    if (defaultText != null)
      def.setDefaultValue(decodeValueFromString("defaultValue", defaultText, def.getType()));
    if (minText != null)
      def.setMinValue(Integer.parseInt(minText.trim()));
    // Allowed values are decoded by type so that AttributeDef.validate finds an Integer value with
    // contains. For type 6 the item "5" becomes Integer 5, which equals the value.
    if (allowed != null)
      def.setAllowedValues(decodeValues(allowed, def.getType()));
    if (suggested != null)
      def.setSuggestedValues(decodeValues(suggested, def.getType()));
    return def;
  }

  private static Object[] decodeValues(List<String> items, int type) {
    Object[] values = new Object[items.size()];
    for (int i = 0; i < values.length; i++)
      values[i] = decodeValueFromString("item", items.get(i), type);
    return values;
  }

  // ---------------------------------------------------------------- writing

  /** Writes the list as the element name (in namespace) holding one attribute element each. */
  public static void writeAttributeList(XmlWriter writer, String elemName, String namespace, AttributeList attrs)
      throws XmlException {
    // The wrapper takes the caller's name and namespace, and its children use NAMESPACE. A null
    // list writes an empty wrapper.
    writer.writeStartElement(elemName, namespace);
    if (attrs != null)
      for (Attribute a : attrs)
        writeAttribute(writer, a);
    writer.writeEndElement(elemName, namespace);
  }

  public static void writeAttribute(XmlWriter writer, Attribute attr) throws XmlException {
    // Writes name, configID, type and then the value; readAttribute accepts these children in any
    // order.
    writer.writeStartElement("attribute", NAMESPACE);
    writer.writeElement("name", NAMESPACE, attr.getName());
    writeElementUnlessNull(writer, "configID", NAMESPACE, attr.getConfigId());
    writeTypedValue(writer, attr.getType(), attr.getValue());
    writer.writeEndElement("attribute", NAMESPACE);
  }

  private static void writeTypedValue(XmlWriter writer, int type, Object value) throws XmlException {
    // The type is written even when the value is null. The missing value element then reads back
    // as an unset attribute.
    writer.writeElement("type", NAMESPACE, ConvertApi.convertAttributeTypeIntToString(type));
    if (value == null)
      return;
    if (value instanceof Map) {
      writer.writeStartElement("valueMap", NAMESPACE);
      // Each key and value gets its own type from its class, and a nested map or collection
      // recurses, so mixed maps read back with their types.
      for (Object o : ((Map) value).entrySet()) {
        Map.Entry e = (Map.Entry) o;
        writer.writeStartElement("entry", NAMESPACE);
        writer.writeStartElement("key", NAMESPACE);
        writeTypedValue(writer, determineAttributeType(e.getKey()), e.getKey());
        writer.writeEndElement("key", NAMESPACE);
        writer.writeStartElement("value", NAMESPACE);
        writeTypedValue(writer, determineAttributeType(e.getValue()), e.getValue());
        writer.writeEndElement("value", NAMESPACE);
        writer.writeEndElement("entry", NAMESPACE);
      }
      writer.writeEndElement("valueMap", NAMESPACE);
    } else if (value instanceof Collection) {
      // Any Collection, list or set alike, is written as valueList. The reader rebuilds a set only
      // when the type is 33.
      writer.writeStartElement("valueList", NAMESPACE);
      for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
        Object item = it.next();
        writer.writeStartElement("item", NAMESPACE);
        writeTypedValue(writer, determineAttributeType(item), item);
        writer.writeEndElement("item", NAMESPACE);
      }
      writer.writeEndElement("valueList", NAMESPACE);
    } else if (value.getClass().isArray()) {
      writer.writeStartElement("valueArray", NAMESPACE);
      // Array items are written as plain text with no type of their own, so the reader needs the
      // outer array type to rebuild them. A Date item is written in the ISO offset form of
      // writeElement.
      for (int i = 0, n = Array.getLength(value); i < n; i++)
        writeElement(writer, "item", NAMESPACE, Array.get(value, i));
      writer.writeEndElement("valueArray", NAMESPACE);
    } else if (value instanceof EncryptedString) {
      // Writes the encrypted text, which decodeValueFromString turns back into a password for type
      // 37.
      writer.writeElement("value", NAMESPACE, ((EncryptedString) value).getEncrypted());
    } else {
      writeElement(writer, "value", NAMESPACE, value);
    }
  }

  /** Writes the definitions as the element name (in namespace) holding one attributeDef each. */
  public static void writeAttributeDefsList(XmlWriter writer, String elemName, String namespace, AttributeDefList defs)
      throws XmlException {
    writer.writeStartElement(elemName, namespace);
    if (defs != null) {
      for (AttributeDef def : defs) {
        writer.writeStartElement("attributeDef", NAMESPACE);
        writer.writeElement("name", NAMESPACE, def.getName());
        writer.writeElement("type", NAMESPACE, ConvertApi.convertAttributeTypeIntToString(def.getType()));
        writer.writeElement("updateRule", NAMESPACE, Integer.toString(def.getUpdateRule()));
        writer.writeElement("required", NAMESPACE, Boolean.toString(def.isRequired()));
        // Only a scalar default is written, because readAttributeDef decodes defaultValue from a
        // single text.
        if (def.getDefaultValue() != null && !def.getDefaultValue().getClass().isArray()
            && !(def.getDefaultValue() instanceof Collection) && !(def.getDefaultValue() instanceof Map))
          writeElement(writer, "defaultValue", NAMESPACE, def.getDefaultValue());
        writeElementUnlessNull(writer, "displayName", NAMESPACE, def.getDisplayName());
        writeElementUnlessNull(writer, "annotation", NAMESPACE, def.getAnnotation());
        writer.writeElement("visible", NAMESPACE, Boolean.toString(def.isVisible()));
        writeElementUnlessNull(writer, "editorHint", NAMESPACE, def.getEditorHint());
        writeElementUnlessNull(writer, "minValue", NAMESPACE, def.getMinValue());
        writeElementUnlessNull(writer, "configID", NAMESPACE, def.getConfigID());
        // A null array writes nothing. An empty array writes an empty element, which reads back as
        // an empty array.
        writeValues(writer, "allowedValues", def.getAllowedValues());
        writeValues(writer, "suggestedValues", def.getSuggestedValues());
        writer.writeEndElement("attributeDef", NAMESPACE);
      }
    }
    writer.writeEndElement(elemName, namespace);
  }

  private static void writeValues(XmlWriter writer, String elemName, Object[] values) throws XmlException {
    if (values == null)
      return;
    writer.writeStartElement(elemName, NAMESPACE);
    for (Object v : values)
      writeElement(writer, "item", NAMESPACE, v);
    writer.writeEndElement(elemName, NAMESPACE);
  }
}
