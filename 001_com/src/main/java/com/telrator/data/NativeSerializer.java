package com.telrator.data;

public interface NativeSerializer
{
}
