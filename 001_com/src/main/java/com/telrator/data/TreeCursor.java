package com.telrator.data;

public class TreeCursor
{
}
