package com.telrator.data.coder;

public class XmlValueDecoder2
{
}
