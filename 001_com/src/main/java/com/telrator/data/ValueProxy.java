package com.telrator.data;

public abstract class ValueProxy implements Value
{
}
