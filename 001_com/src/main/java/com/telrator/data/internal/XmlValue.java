package com.telrator.data.internal;

public class XmlValue extends AbstractValue
{
}
