package com.telrator.data.wrapper;

public class ElementWrapper
{
}
