package com.telrator.data.cursor;

public class ListTableCursor extends AbstractTableCursor
{
}
