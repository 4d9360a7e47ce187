package com.telrator.xml.util;

public class DefinitionsResolver {
}
