package com.telrator.common.config;

import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDef;

/**
 * Reads and writes the settings that the program computes at run time (implementation type 1)
 * instead of storing them.
 */
public interface NewConfigAccess {

  Attribute getAccessAttribute(AttributeDef def);

  void setAccessAttribute(AttributeDef def, Attribute attr);
}
