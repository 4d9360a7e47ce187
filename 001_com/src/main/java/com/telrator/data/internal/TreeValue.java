package com.telrator.data.internal;

public class TreeValue extends AbstractValue
{
}
