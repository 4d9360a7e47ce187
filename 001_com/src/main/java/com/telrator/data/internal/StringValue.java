package com.telrator.data.internal;

public class StringValue extends AbstractValue
{
}
