package com.telrator.data.internal;

public class FloatingPointValue extends AbstractValue
{
}
