package com.telrator.data;

public class XmlDataType extends com.telrator.data.internal.AbstractDataType
{
}
