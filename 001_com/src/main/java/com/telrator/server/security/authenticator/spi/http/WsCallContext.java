package com.telrator.server.security.authenticator.spi.http;

import com.telrator.server.repository.RepositoryConnection;

/**
 * <pre>
 * Used by some WsAuthenticatorProviders to call other ServiceProviders/get access to the DB, etc. via arguments
 * specific to a WS invocation: repoConn, wsContext, wsPath, wsQuery.
 * </pre>
 */
public class WsCallContext {
   private RepositoryConnection repoConn;
   private String wsContext;
   private String wsPath;
   private String wsQuery;

   /**
    * Expects exactly four arguments, in this order: repository connection, WS context, path and
    * query. The length is checked only by assert, so with assertions off, fewer arguments fail
    * with ArrayIndexOutOfBoundsException. A null path or query leaves that field null.
    */
   public WsCallContext(Object... argv) {
      // NOTE: Even if some of these values aren't used, they should still be supplied
      assert (argv.length == 4);

      repoConn = (RepositoryConnection) argv[0];
      wsContext = (String) argv[1];
      if (argv[2] != null) {
         wsPath = (String) argv[2];
      }
      if (argv[3] != null) {
         wsQuery = (String) argv[3];
      }
   }

   public RepositoryConnection getRepoConn() {
      return repoConn;
   }

   public String getWsContext() {
      return wsContext;
   }

   public String getWsPath() {
      return wsPath;
   }

   public String getWsQuery() {
      return wsQuery;
   }
}
