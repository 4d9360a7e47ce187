package com.telrator.data;

public class DataTypeFactory
{
}
