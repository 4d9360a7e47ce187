package com.telrator.common.repository;

/**
 * Shared by the repository's metadata interfaces and the introspectors that build metadata.
 */
public interface MetadataConstants {
}
