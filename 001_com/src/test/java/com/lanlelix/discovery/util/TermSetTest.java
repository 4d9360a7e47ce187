package com.lanlelix.discovery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlelix.discovery.DiscoveryManager;
import com.telrator.common.memory.MemoryResourceInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TermSetTest {

  /** The term stores charge their memory to the discovery manager, which a discovery licence sets up: begin behind it. */
  @BeforeAll
  public static void memory() {
    MemoryResourceInfo memory = new MemoryResourceInfo(64L * 1024 * 1024);
    DiscoveryManager.Provider.register((DiscoveryManager) Proxy.newProxyInstance(DiscoveryManager.class.getClassLoader(),
        new Class<?>[] {DiscoveryManager.class},
        (proxy, m, args) -> m.getName().equals("getMemoryResourceInfo") ? memory : null));
  }

  @TempDir
  File dir;

  private TermSet fill(String id, int from, int to) throws Exception {
    TermSet set = new TermSet(dir, id);
    set.open(TermSet.DEFAULT_INITIAL_ENTRY_CAPACITY, TermSet.DEFAULT_LOAD_FACTOR);
    TermRecord record = set.createTermRecordForCommit(2);
    for (int i = from; i < to; i++) {
      // each value twice: a set keeps one term per distinct value
      record.words[0] = "v" + i;
      record.words[1] = "v" + i;
      set.internWords(record);
    }
    set.commit(record);
    return set;
  }

  @Test
  public void columnsMatchOnTheirCommonValues() throws Exception {
    TermSet a = fill("1_2", 0, 40);
    TermSet b = fill("1_3", 30, 100);
    assertEquals(40, a.size());
    assertEquals(70, b.size());
    assertEquals(10, a.numMatches(b));
    assertEquals(10, b.numMatches(a));

    Set<Long> terms = new HashSet<Long>();
    for (TermIterator it = a.iterator(); it.hasNext();)
      terms.add(it.next());
    assertEquals(40, terms.size());
    assertTrue(terms.contains(TermRecord.hashWord("v7")));

    // large sets grow out of the in-memory sets into hashed storage and still match
    TermSet c = fill("2_1", 0, 20000);
    TermSet d = fill("2_2", 15000, 40000);
    assertEquals(20000, c.size());
    assertEquals(5000, c.numMatches(d));
    assertEquals(40, c.numMatches(a));
    c.closeForWriting();
    d.closeForWriting();
  }

  private TermRecord record(TermSetTermMapInterface store, boolean numeric, String... values) {
    TermRecord record = store.createTermRecordForCommit(values.length);
    System.arraycopy(values, 0, record.words, 0, values.length);
    record.needStringConvertedToNumber = numeric;
    return record;
  }

  @Test
  public void singleColumnsAreProfiledAndMatched() {
    TermMap a = new TermMap(dir, "7");
    a.open(TermMap.DEFAULT_INITIAL_ENTRY_CAPACITY);
    TermRecord r = record(a, true, "3", "10", "3", "2", "10", "3", "");
    a.internWords(r);
    assertEquals(7, a.getNumTotalInsertedEntries());
    assertEquals(4, a.getNumDistinctEntries());
    assertEquals(2, a.getNumUniqueEntries());
    assertEquals(3, a.getValByKey(TermRecord.hashWord("3")));
    assertEquals(0, a.getValByKey(TermRecord.hashWord("4")));
    // numbers are ordered as numbers, text as text; the mode is the most frequent value
    assertEquals("2", r.minStr);
    assertEquals("10", r.maxStr);
    assertEquals("3", r.modeStr);

    TermMap b = new TermMap(dir, "8");
    b.open(TermMap.DEFAULT_INITIAL_ENTRY_CAPACITY);
    r = record(b, false, "b", "10", "9", "b", "");
    b.internWords(r);
    assertEquals("10", r.minStr);
    assertEquals("b", r.maxStr);
    assertEquals(2, a.numMatches(b));
    assertEquals(2, b.numMatches(a));
  }

  @Test
  public void modeSurvivesTheMapGrowing() throws Exception {
    TermMap map = new TermMap(dir, "9");
    map.open(TermMap.DEFAULT_INITIAL_ENTRY_CAPACITY);
    // the map writes its file at the first flush; an empty one stands in for the rehash to delete
    assertTrue(new File(dir, "9A.terms").createNewFile());
    TermRecord r = record(map, false, "m", "m", "m");
    map.internWords(r);
    assertEquals("m", r.modeStr);
    // values seen once never become the mode, also not once the map has doubled its size
    long grown = 2 * map.hashRegionSize;
    for (int i = 0; map.hashRegionSize < grown; i++)
      assertEquals(1, map.add(TermRecord.hashWord("v" + i)), "v" + i);
    assertEquals(1, map.add(TermRecord.hashWord("w")));
  }
}
