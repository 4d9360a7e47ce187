package com.telrator.data.internal;

public class BinaryValue extends AbstractValue
{
}
