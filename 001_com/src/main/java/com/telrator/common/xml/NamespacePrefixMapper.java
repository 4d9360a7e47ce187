package com.telrator.common.xml;

// SKELETON
public class NamespacePrefixMapper {
}
