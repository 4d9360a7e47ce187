package com.telrator.xml;

public class DefaultErrorHandler {
}
