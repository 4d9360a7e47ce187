/*
 * Gives a spreadsheet-backed table typed access to its settings, each kept as a named attribute of
 * the wrapped metadata through setAttribute and getAttribute.
 */
package com.telrator.server.repository;

import com.telrator.cdms.datasource.excel.poi.ExcelPOIConstants;

public class POISheetTable extends TableDecorator implements ExcelPOIConstants
{
	public POISheetTable(Metadata metadata)
	{
		super(metadata);
	}

	public String getUrl()
	{
		// String settings are cast directly and return null when unset.
		return (String) getAttribute("url");
	}

	public void setUrl(String url)
	{
		setAttribute("url", url);
	}

	public String getBlankColumnType()
	{
		return (String) getAttribute("blankColumnType");
	}

	public void setBlankColumnType(String blankColumnType)
	{
		setAttribute("blankColumnType", blankColumnType);
	}

	public boolean isBlankValueAsNull()
	{
		// Boolean settings use Boolean.TRUE.equals, so an unset attribute or one holding anything
		// but TRUE reads as false.
		return Boolean.TRUE.equals(getAttribute("blankAsNull"));
	}

	public void setBlankValueAsNull(boolean blankValueAsNull)
	{
		// The stored key is blankAsNull, not the method's name; readers of the attribute map must
		// use that key.
		setAttribute("blankAsNull", blankValueAsNull);
	}

	public String getCharset()
	{
		return (String) getAttribute("charset");
	}

	public void setCharset(String charset)
	{
		setAttribute("charset", charset);
	}

	public boolean isDataWysiwyg()
	{
		return Boolean.TRUE.equals(getAttribute("dataWysiwyg"));
	}

	public void setDataWysiwyg(boolean isDataWysiwyg)
	{
		setAttribute("dataWysiwyg", isDataWysiwyg);
	}

	public String getFilePath()
	{
		return (String) getAttribute("path");
	}

	public void setFilePath(String path)
	{
		setAttribute("path", path);
	}

	public boolean isFirstRowCategoryEnable()
	{
		return Boolean.TRUE.equals(getAttribute("firstRowCategory"));
	}

	public void setFirstRowCategoryEnable(boolean isFirstRowCategoryEnable)
	{
		setAttribute("firstRowCategory", isFirstRowCategoryEnable);
	}

	public boolean isIgnoreInvalidateData()
	{
		return Boolean.TRUE.equals(getAttribute("ignoreInvalidateDataFetch"));
	}

	public void setIgnoreInvalidateData(boolean isIgnoreInvalidateData)
	{
		setAttribute("ignoreInvalidateDataFetch", isIgnoreInvalidateData);
	}

	public boolean hasHeaders()
	{
		return Boolean.TRUE.equals(getAttribute("hasHeaders"));
	}

	public void setHasHeaders(boolean hasHeaders)
	{
		setAttribute("hasHeaders", hasHeaders);
	}

	public int getSheetIndex()
	{
		// No default is applied: the sheetIndex attribute must hold an Integer, since an unset
		// value makes the unboxing throw NullPointerException; no setter for it appears in this
		// class.
		return ((Integer)getAttribute("sheetIndex")).intValue();
	}
	
	public String getDataRange()
	{
		// An unset range falls back to "A1".
		Object obj = getAttribute("dataRange");
		return obj == null ? "A1" : (String) obj;
	}
}
