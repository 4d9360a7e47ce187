package com.telrator.common.definition;

// SKELETON
public class DefinitionTypeResolver {
}
