/*
 * Stores the settings of a delimited file table as named attributes on the wrapped table metadata:
 * location, delimiter, qualifier, line ending, charset, headers and start row. Each getter reads
 * one key and its setter writes the same key. Most getters cast to String, so values under those
 * keys must be Strings or null.
 */
package com.telrator.server.repository;

import com.telrator.cdms.datasource.file.FileConstants;

public class DelimitedTable extends TableDecorator implements FileConstants
{

   public DelimitedTable(final Metadata metadata)
   {
      super(metadata);
   }// DelimitedTable

   public String getUrl()
   {
      // Uses toString rather than a cast, so a non-String url is still returned as text, and a
      // missing value gives null.
      final Object url = getAttribute("url");
      return url != null ? url.toString() : null;
   }// getUrl

   public void setUrl(final String url)
   {
      setAttribute("url", url);
   }// setUrl

   public String getDelimiter()
   {
      return (String) getAttribute("delimiter");
   }// getDelimiter

   public void setDelimiter(final String delimiter)
   {
      setAttribute("delimiter", delimiter);
   }// setDelimiter

   public String getQualifier()
   {
      return (String) getAttribute("qualifier");
   }// getQualifier

   public void setQualifier(final String qualifier)
   {
      setAttribute("qualifier", qualifier);
   }// setQualifier

   public String getEOL()
   {
      return (String) getAttribute("eol");
   }// getEOL

   public void setEOL(final String eol)
   {
      setAttribute("eol", eol);
   }// setEOL

   public String getCharset()
   {
      return (String) getAttribute("charset");
   }// getCharset

   public void setCharset(final String charset)
   {
      setAttribute("charset", charset);
   }// setCharset

   public String getFilePath()
   {
      return (String) getAttribute("path");
   }// getFilePath

   public void setFilePath(final String path)
   {
      setAttribute("path", path);
   }// setFilePath

   public boolean hasHeaders()
   {
      // A missing value or a non-Boolean value counts as false.
      return Boolean.TRUE.equals(getAttribute("hasHeaders"));
   }// hasHeaders

   public void setHasHeaders(final boolean hasHeaders)
   {
      setAttribute("hasHeaders", hasHeaders);
   }// setHasHeaders

   public boolean ignoreTrailingDelimiter()
   {
      // Reads the parent's attributes, not this table's. When the parent has no value, the result
      // defaults to true.
      final Boolean b = (Boolean) getParent().getAttribute("ignoreTrailingDelimiter");
      if(b != null) return b;
      return true;
   }// ignoreTrailingDelimiter

   public int getStartRow()
   {
      // A missing value or an unrecognised type gives row 0. A String such as "5" is parsed to 5
      // and throws NumberFormatException if it is not numeric.
      Object obj = getAttribute("startRow");
      if(obj == null)
         return 0;
      else if(obj instanceof String)
         return Integer.parseInt((String)obj);
      else if(obj instanceof Integer)
         return (Integer)obj;
      return 0;
   }// getStartRow

   public void setStartRow(int startRow)
   {
      // Stored as text, so setStartRow(5) saves "5" and getStartRow parses it back to 5.
      setAttribute("startRow", String.valueOf(startRow));
   }// setStartRow

}// class DelimitedTable
