package com.telrator.server.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.test.ServerHarness;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The server consoles behind the licence check: each computes its metadata, updates and status,
 * the trigger console with a row for the trigger the namespace's start makes
 * (NamespaceLoader.createTestDataSourceTrigger).
 */
public class ConsoleJobTest {

  @Test
  public void everyConsoleComputesTheTriggerConsoleWithEachTriggersStatus() throws Exception {
    ServerHarness h = ServerHarness.start("console_repo");
    h.moveToLevel(10);
    // the data source console reads the stored data sources, loaded behind the licence check
    h.cacheDataSourcesOnEveryConnection();
    RepositoryConnection c = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
    Console[] consoles = ConsoleManager.getInstance().getConsoles();
    assertEquals(11, consoles.length);
    String triggers = "";
    for (Console console : consoles) {
      console.getMetaData(Locale.US);
      Value update = console.getUpdates(c, 10, 0, true, Locale.US).update;
      if (console.hasStatus()) {
        console.getStatus(Locale.US);
      }
      if (console.getId() == 4) {
        TableCursor rows = update.getValue(update.getNumElements() - 1).getTableCursor();
        Value[] row = rows.createValueArray();
        while (rows.next(row)) {
          triggers += row[1] + "=" + row[3] + ";";
        }
      }
    }
    c.close(false);
    assertEquals("TestAllDataSources=Disabled;", triggers);
  }
}
