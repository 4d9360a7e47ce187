package com.telrator.data;

public class ValueComparator
{
}
