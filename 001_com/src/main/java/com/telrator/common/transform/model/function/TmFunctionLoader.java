package com.telrator.common.transform.model.function;

import com.telrator.common.transform.model.TmLanguage;

import java.util.Properties;

/**
 * Supplies the function catalog of a language: each key is a function signature, each value its
 * syntax. Returns null for a language it has no catalog for.
 */
public interface TmFunctionLoader {

  Properties getFunctions(TmLanguage language);
}
