package com.telrator.data;

public class ValueFactory
{
}
