package com.telrator.data.internal;

public class IntervalValue extends AbstractValue
{
}
