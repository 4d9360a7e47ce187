package com.telrator.data.types;

public class XsDataTypes
{
}
