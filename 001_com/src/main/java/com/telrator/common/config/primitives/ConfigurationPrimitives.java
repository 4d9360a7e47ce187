package com.telrator.common.config.primitives;

// SKELETON
public class ConfigurationPrimitives {
}
