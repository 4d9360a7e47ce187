/*
 * Declares interning a TermRecord's words and building commit records from a base index.
 */
package com.lanlelix.discovery.util;

public interface TermSetTermMapInterface {

  public void internWords(TermRecord termRecord);

  public TermRecord createTermRecordForCommit(int baseIndex);
}
