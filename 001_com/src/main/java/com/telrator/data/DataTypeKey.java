package com.telrator.data;

public class DataTypeKey
{
}
