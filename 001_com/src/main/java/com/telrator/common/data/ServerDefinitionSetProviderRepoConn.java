package com.telrator.common.data;

import com.telrator.server.repository.RepositoryConnection;

/**
 * The repository connection through which definition sets are looked up on this thread.
 */
public class ServerDefinitionSetProviderRepoConn {

  private static final ThreadLocal<RepositoryConnection> connection = new ThreadLocal<RepositoryConnection>();

  /** Sets the connection of this thread; null removes it. */
  public static void setThreadLocal(RepositoryConnection repoConn) {
    if (repoConn == null) {
      connection.remove();
    } else {
      connection.set(repoConn);
    }
  }

  public static RepositoryConnection getThreadLocal() {
    return connection.get();
  }
}
