package com.telrator.common.transform.model.function;

import com.telrator.common.transform.model.TmLanguage;

import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the function loaders registered at startup and merges their catalogs per language.
 */
public class TmFunctionManager {

  private static final CopyOnWriteArrayList<TmFunctionLoader> loaders = new CopyOnWriteArrayList<TmFunctionLoader>();

  private TmFunctionManager() {
  }

  public static void registerFunctionLoader(TmFunctionLoader loader) {
    loaders.addIfAbsent(loader);
  }

  /** The functions of every registered loader for the language; a later loader wins a clash. */
  public static Properties getFunctions(TmLanguage language) {
    Properties functions = new Properties();
    for (TmFunctionLoader loader : loaders) {
      Properties p = loader.getFunctions(language);
      if (p != null) {
        functions.putAll(p);
      }
    }
    return functions;
  }
}
