package com.telrator.data.cursor;

public abstract class AbstractTableCursor implements com.telrator.data.TableCursor
{
}
