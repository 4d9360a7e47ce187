package com.telrator.data;

public class TableData implements TableCursorFactory
{
}
