package com.telrator.data.coder;

public class BinaryValueCoder
{
}
