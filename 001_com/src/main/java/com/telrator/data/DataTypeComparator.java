package com.telrator.data;

public class DataTypeComparator
{
}
