package com.telrator.cdms.services.parser;

/**
 * Chain for a use-source command. The resolve filter runs first, then the end filter.
 */
public class UseSourceChain extends CommandChain {

      private static final CommandFilter USE_FILTER     = new UseSourceFilter();          ///< The use source chain resolve filter.
      private static final CommandFilter END_FILTER     = new DdlEndFilter();             ///< The use source chain end filter.

      public UseSourceChain(final int flags)
      {
         addFilter(USE_FILTER);
         addFilter(END_FILTER);
      }
}
