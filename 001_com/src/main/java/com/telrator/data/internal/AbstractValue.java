package com.telrator.data.internal;

public abstract class AbstractValue implements com.telrator.data.Value
{
}
