package com.telrator.common.model;

import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Points SQL, scripts and designed data types at the new places of moved resources.
 */
public class Rebinder {

  /** The SQL with each reference to a moved resource (as a path or dotted name) changed. */
  public static String rebindSql(String sql, RebindConvertor convertor) {
    String result = sql;
    Map<String, String> marks = new LinkedHashMap<>();
    for (Map.Entry<Path, Path> e : convertor.getPaths().entrySet()) {
      String sqlMark = mark(marks.size());
      marks.put(sqlMark, e.getValue().toSqlString());
      result = replace(result, e.getKey().toSqlString(), sqlMark);
      String nameMark = mark(marks.size());
      marks.put(nameMark, e.getValue().toString());
      result = replace(result, e.getKey().toString(), nameMark);
    }
    for (Map.Entry<String, String> m : marks.entrySet()) {
      result = result.replace(m.getKey(), m.getValue());
    }
    return result;
  }

  /** A placeholder made only of private-use characters, unique for n. */
  private static String mark(int n) {
    StringBuilder sb = new StringBuilder("\uE000");
    for (char c : Integer.toString(n).toCharArray()) {
      sb.append((char) ('\uE001' + (c - '0')));
    }
    return sb.append('\uE000').toString();
  }

  /** As rebindSql, for the text of a SQL script. */
  public static String rebindScript(String script, RebindConvertor convertor) {
    return rebindSql(script, convertor);
  }

  private static String replace(String text, String from, String to) {
    if (from.length() == 0) {
      return text;
    }
    StringBuilder sb = new StringBuilder();
    int start = 0;
    int i;
    while ((i = text.indexOf(from, start)) >= 0) {
      int end = i + from.length();
      // only whole names: the next character must not continue the name
      if ((end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'))
          || (i > 0 && (Character.isLetterOrDigit(text.charAt(i - 1)) || text.charAt(i - 1) == '_'))) {
        sb.append(text, start, end);
      } else {
        sb.append(text, start, i).append(to);
      }
      start = end;
    }
    return sb.append(text.substring(start)).toString();
  }

  /**
   * A copy of the data type referring to the new place of the moved definition set it refers
   * to, its elements rebound the same way; null when nothing in it refers to a moved set.
   */
  public static DataType rebindExplicitlyDesignedDatatype(DataType dt, RebindConvertor convertor, Map mdrMap,
      Set<DataType> visited) {
    if (dt == null || !visited.add(dt)) {
      return null;
    }
    DataType result = null;
    String ref = dt.getReferenceDefinitionSet();
    if (ref != null) {
      Path to = convertor.convert(new Path(ref));
      if (to != null) {
        result = DataTypeFactory.createDataType(dt.getName(), dt);
        result.setReferenceDefinitionSet(to.toString());
      }
    }
    if (dt instanceof RecordDataType) {
      RecordDataType rdt = (RecordDataType) dt;
      for (int i = 0; i < rdt.getNumElements(); i++) {
        DataType e = rebindExplicitlyDesignedDatatype(rdt.getElementType(i), convertor, mdrMap, visited);
        if (e != null) {
          if (result == null) {
            result = DataTypeFactory.createDataType(dt.getName(), dt);
          }
          ((RecordDataType) result).setElementType(i, e);
        }
      }
    }
    return result;
  }
}
