package com.telrator.data;

public class TableCursorWrapper implements TableCursorFactory
{
}
