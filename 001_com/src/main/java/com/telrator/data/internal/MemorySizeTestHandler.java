/*
 * Works out the JVM's object header size and reference size from the data model property and the
 * UseCompressedOops option. It passes them to MemorySizeInfo.setSizes, which recomputes the sizes
 * derived from them.
 */
package com.telrator.data.internal;

import com.telrator.common.logging.Logger;

import java.lang.management.ManagementFactory;

/**
 * Finds the object header and reference sizes of the running JVM and hands them to
 * MemorySizeInfo.
 */
public class MemorySizeTestHandler
{
  private static final Logger logger = Logger.getLogger(MemorySizeTestHandler.class);

  public void run()
  {
    // Only an explicit 32 counts as 32-bit; a missing property is taken as 64-bit.
    boolean is64 = !"32".equals(System.getProperty("sun.arch.data.model"));
    boolean compressed = is64;
    try
    {
      com.sun.management.HotSpotDiagnosticMXBean bean =
        ManagementFactory.getPlatformMXBean(com.sun.management.HotSpotDiagnosticMXBean.class);
      // If the bean is missing or the option cannot be read, a 64-bit JVM is assumed to use
      // compressed references.
      if (bean != null)
        compressed = is64 && Boolean.parseBoolean(bean.getVMOption("UseCompressedOops").getValue());
    }
    catch (RuntimeException e)
    {
      logger.debug("UseCompressedOops not readable, assuming " + compressed);
    }
    // There are three results: 32-bit gives an 8-byte header and 4-byte references, 64-bit
    // compressed gives 12 and 4, and 64-bit uncompressed gives 16 and 8.
    int ref = is64 && !compressed ? 8 : 4;
    int header = !is64 ? 8 : (compressed ? 12 : 16);
    MemorySizeInfo.setSizes(header, ref);
    logger.info("Memory size info: object header " + header + " bytes, reference " + ref + " bytes");
  }
}
