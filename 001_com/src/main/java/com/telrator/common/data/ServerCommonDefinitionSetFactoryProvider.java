/*
 * Resolves a definition set path through the repository connection that the current thread
 * registered with ServerDefinitionSetProviderRepoConn, failing at once when the thread registered
 * none.
 */
package com.telrator.common.data;

import com.telrator.common.definition.CommonDefinitionSetFactory;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;

/**
 * Finds definition sets in the repository, through the connection set for the thread by
 * ServerDefinitionSetProviderRepoConn.
 */
public class ServerCommonDefinitionSetFactoryProvider implements CommonDefinitionSetFactory.Provider {

  public DefinitionSet getDefinitionSet(String path) {
    RepositoryConnection repoConn = ServerDefinitionSetProviderRepoConn.getThreadLocal();
    // A thread that never set a connection, or cleared it with null, ends here.
    if (repoConn == null) {
      throw new IllegalStateException("No repository connection for definition set " + path);
    }
    return (DefinitionSet) repoConn.getResource(new Path(path), (short) 10);
  }
}
