package com.telrator.data.console;

public class ConsoleGraphValue
{
}
