package com.telrator.data;

public class ArrayDataType extends com.telrator.data.internal.AbstractDataType
{
}
