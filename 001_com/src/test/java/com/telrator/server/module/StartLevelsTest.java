package com.telrator.server.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.server.namespace.NamespaceLoader;
import com.telrator.server.services.structlog.LoggerManager;
import com.telrator.test.ServerHarness;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The start's levels below the licence stop, on a fresh conf folder and repository database. */
public class StartLevelsTest {

  @Test
  public void modulesReachTheirLevelsAndTheStructuredLoggersRegister() throws Exception {
    ServerHarness h = ServerHarness.start("t_start_levels");
    assertEquals(4, h.moduleManager.getCurrentLevel());
    // the start wrote the structured loggers' settings into the conf folder and registered them
    assertTrue(new File(h.confDir, "conf/server/structlogger.xml").isFile());
    LoggerManager.getInstance().log("statistics", new Object[] {"t", 1});
    LoggerManager.getInstance().log("resource", new Object[] {"t", "r", 1});
    assertTrue(NamespaceLoader.isNamespaceLoaded());
    h.moveToLevel(8);
    assertEquals(8, h.moduleManager.getCurrentLevel());
  }
}
