package com.telrator.common.services.security;

import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;

/**
 * Holds who the current thread acts for.
 */
public interface IdentityService extends Provided {

  SingletonProvider<IdentityService> Provider = new SingletonProvider<IdentityService>(IdentityService.class);

  /** Installs the context in this thread and returns the previous one. */
  SecurityContext setContext(SecurityContext sc);

  /** Makes this thread act for the user id and returns the previous context. */
  SecurityContext beginContext(int userId);

  void clearCurrentContext();

  /** The user id in the current context, -1 if none. */
  int getUserIdInContext();

  SecurityContext getCurrentContext();
}
