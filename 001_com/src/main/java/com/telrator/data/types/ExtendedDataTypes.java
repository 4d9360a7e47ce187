package com.telrator.data.types;

public class ExtendedDataTypes
{
}
