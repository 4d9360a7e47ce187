package com.telrator.data.coder;

public class JavaObjectCoder
{
}
