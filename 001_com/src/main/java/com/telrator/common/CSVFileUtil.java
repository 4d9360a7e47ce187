package com.telrator.common;

import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the rows of a table cursor to a CSV file.
 */
public class CSVFileUtil {

  /**
   * Writes a line of column names, then one line per row (nulls as empty fields), closes the
   * cursor and returns the number of rows.
   */
  public static int writeCursorToFile(TableCursor cursor, File file) throws IOException {
    int rows = 0;
    Writer out = null;
    try {
      out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
      RecordDataType type = cursor.getDataType();
      String[] fields = new String[type.getNumElements()];
      for (int i = 0; i < fields.length; i++) {
        fields[i] = type.getElementName(i);
      }
      out.write(StringUtil.formatCsv(fields));
      out.write("\r\n");
      Value[] record = cursor.createValueArray();
      while (cursor.next(record)) {
        for (int i = 0; i < fields.length; i++) {
          fields[i] = record[i].isNull() ? "" : record[i].toString();
        }
        out.write(StringUtil.formatCsv(fields));
        out.write("\r\n");
        rows++;
      }
    } finally {
      if (out != null) {
        out.close();
      }
      cursor.close();
    }
    return rows;
  }
}
