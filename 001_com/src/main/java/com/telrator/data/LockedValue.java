package com.telrator.data;

public class LockedValue extends ValueProxy
{
}
