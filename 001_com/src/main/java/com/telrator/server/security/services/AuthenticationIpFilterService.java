package com.telrator.server.security.services;

import com.telrator.common.logging.Logger;

/**
 * The filter of authentication attempts by client address, set up when the server starts
 * running. The configuration names no address rules, so every address may authenticate.
 */
public class AuthenticationIpFilterService
{
  private final static Logger logger = Logger.getLogger(AuthenticationIpFilterService.class);

  private static volatile boolean initialized;

  public static void initialize()
  {
    if (!initialized)
    {
      initialized = true;
      if (logger.isDebug())
        logger.debug("Authentication address filter started: no address rules are configured.");
    }
  }
}
