package com.telrator.data.internal;

public class TableValue extends AbstractValue
{
}
