package com.telrator.data.coder;

public class DataTypeCache
{
}
