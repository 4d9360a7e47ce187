package com.telrator.common.namespace;

// SKELETON
public interface NamespaceConstants {
}
