package com.telrator.client.internal;

import com.telrator.common.api.ConvertApi;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * An object of the admin API read from its XML. Each child element fills the field of the same
 * name: text for a String, a number, a Boolean, a Calendar (xsd:dateTime), a byte[] (Base64), a
 * QName ("{namespace}local" or a local name), a URI, a CaToken or an enum (by its token); a
 * nested object for a CaJavaXmlCoder (its kind chosen by xsi:type); one item per child for a
 * List. Elements without a field are not allowed.
 */
public abstract class CaJavaXmlCoder {

  public void parseXml(XmlReader reader) throws XmlException {
    for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement()) {
      Field f = findField(getClass(), reader.getName());
      if (f == null)
        throw new XmlException("Unexpected element {" + reader.getNamespaceURI() + "}" + reader.getName()
            + " in " + getClass().getSimpleName());
      Object value = read(reader, f.getType(), f.getGenericType());
      try {
        f.set(this, value);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static Field findField(Class<?> c, String name) {
    for (; c != null && c != Object.class; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        if (!Modifier.isStatic(f.getModifiers())) {
          f.setAccessible(true);
          return f;
        }
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    return null;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  static Object read(XmlReader reader, Class<?> type, Type genericType) throws XmlException {
    if (CaJavaXmlCoder.class.isAssignableFrom(type)) {
      CaJavaXmlCoder o = CaDerivedTypeFactory.newInstance((Class<CaJavaXmlCoder>) type, reader);
      o.parseXml(reader);
      return o;
    }
    if (List.class.isAssignableFrom(type)) {
      Type item = genericType instanceof ParameterizedType
          ? ((ParameterizedType) genericType).getActualTypeArguments()[0] : String.class;
      Class<?> itemClass = item instanceof Class ? (Class<?>) item : String.class;
      List list = new ArrayList();
      for (boolean more = reader.firstChildElement(); more; more = reader.nextSiblingElement())
        list.add(read(reader, itemClass, item));
      return list;
    }
    String text = reader.getAllCharacters();
    if (text == null)
      return type == String.class ? "" : null;
    String t = text.trim();
    try {
      if (type == String.class) return text;
      if (type == Integer.class) return Integer.valueOf(t);
      if (type == Long.class) return Long.valueOf(t);
      if (type == Boolean.class) return Boolean.valueOf(ConvertApi.convertBooleanStringToBoolean(t));
      if (type == Calendar.class) return ConvertApi.convertXmlDateStringToCalendar(t);
      if (type == byte[].class) return Base64.getMimeDecoder().decode(t);
      if (type == QName.class) return QName.valueOf(t);
      if (type == URI.class) return new URI(t);
      if (type == CaToken.class) return new CaToken(t);
      if (type.isEnum()) {
        for (Object c : type.getEnumConstants())
          if (c.toString().equals(t))
            return c;
        throw new IllegalArgumentException("no " + type.getSimpleName() + " \"" + t + "\"");
      }
    } catch (URISyntaxException | IllegalArgumentException e) {
      throw new XmlException("Malformed value \"" + t + "\" of element " + reader.getName() + ": " + e.getMessage());
    }
    throw new IllegalStateException("no reader for " + type);
  }
}
