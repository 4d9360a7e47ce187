package com.telrator.data.coder;

public class Base64Coder
{
}
