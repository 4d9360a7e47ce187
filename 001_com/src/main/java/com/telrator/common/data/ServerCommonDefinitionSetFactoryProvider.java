package com.telrator.common.data;

// SKELETON
public class ServerCommonDefinitionSetFactoryProvider {
}
