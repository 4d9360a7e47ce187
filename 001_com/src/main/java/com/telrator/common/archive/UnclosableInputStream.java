package com.telrator.common.archive;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Hands an archive entry's stream to a reader that closes what it reads: close does nothing, so
 * the archive stays open for the next entry.
 */
public class UnclosableInputStream extends FilterInputStream {

  public UnclosableInputStream(InputStream in) {
    super(in);
  }

  @Override
  public void close() {
    // the underlying stream stays open
  }
}
