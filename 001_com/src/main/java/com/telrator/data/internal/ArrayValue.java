package com.telrator.data.internal;

public class ArrayValue extends AbstractValue
{
}
