package com.telrator.common.definition;

import com.telrator.server.repository.DefinitionSet;

/**
 * Gives code outside the repository the definition sets named by path, through the provider
 * that the server sets up.
 */
public class CommonDefinitionSetFactory {

  /** Finds a definition set by its path. */
  public interface Provider {
    DefinitionSet getDefinitionSet(String path);
  }

  private static volatile Provider provider;

  public static void setProvider(Provider p) {
    provider = p;
  }

  public static DefinitionSet getDefinitionSet(String path) {
    if (provider == null) {
      throw new IllegalStateException("No definition set provider");
    }
    return provider.getDefinitionSet(path);
  }
}
