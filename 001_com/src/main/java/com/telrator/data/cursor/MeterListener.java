package com.telrator.data.cursor;

public interface MeterListener
{
}
