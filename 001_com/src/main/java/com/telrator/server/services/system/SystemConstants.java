package com.telrator.server.services.system;

/**
 * SystemService constants class.
 *
 */
public interface SystemConstants {

   /** MODULE_ID is a unique ID used system wide to index this module. */
   static final int MODULE_ID = 1006;

   /** MODULE_NAME is a unique name used to identify this module. */
   static final String MODULE_NAME = "system";

   /** A user readable display name for this module. */
   static final String MODULE_DISPLAY_NAME = "Server";

}
