package com.telrator.server.qe.util;

import com.telrator.server.request.TransactionContext;

/**
 * Small helpers of the query engine.
 */
public class Util {

  /** Names a transaction and the current thread in debug output: "tx 12 (#1a2b3c) on main". */
  public static String getHashThreadStamp(TransactionContext tcontext) {
    return "tx " + tcontext.getId() + " (#" + Integer.toHexString(System.identityHashCode(tcontext)) + ") on "
        + Thread.currentThread().getName();
  }
}
