package com.telrator.data.internal;

public class DateTimeValue extends AbstractValue
{
}
