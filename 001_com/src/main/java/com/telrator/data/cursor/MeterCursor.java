package com.telrator.data.cursor;

public class MeterCursor implements com.telrator.data.TableCursor
{
}
