package com.telrator.cdms.function.json;

/**
 * The metadata of the JSON functions, one entry per function class in the form that
 * FunctionConstants describes; their category is "Json".
 */
public interface JsonMetadata {
  String[] JSON_METADATA = {
      "JsonPathFunction JSON_PATH 2 2 VARCHAR -"
  };
}
