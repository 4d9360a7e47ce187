package com.telrator.data.cursor;

public class TypeMapMeterCursor extends MeterCursor
{
}
