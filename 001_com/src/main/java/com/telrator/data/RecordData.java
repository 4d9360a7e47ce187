package com.telrator.data;

public class RecordData
{
}
