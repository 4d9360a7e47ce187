package com.telrator.data.internal;

public class HookManagerArrayValue extends ArrayValue
{
}
