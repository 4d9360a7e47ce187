/*
 * Accumulates timing and row figures in ProfileEntry objects. These are kept in one global map and
 * in per-owner maps for requests, sessions, users, groups and SQL texts. Each setTime or
 * setTimeAndRows variant finds or creates its entry through getEntry (global) or entryOf (per
 * owner) and adds to it. Both create with putIfAbsent, so concurrent callers share one entry.
 * Global entries also form a tree by dotted key. reset zeroes global entries in place but drops
 * every per-owner map, and getProfileString prints everything sorted by key.
 */
package com.telrator.common;

import com.telrator.common.config.NewConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Profiling figures: the global entries, a tree by dotted key, and the entries per request,
 * session, user, group and SQL text.
 */
public class CommonProfile {

  /**
   * Global entries by full dotted key; this class only adds to and resets them, never removes, so
   * entries handed out by getEntry stay in the map.
   */
  private static final ConcurrentMap<String, ProfileEntry> entries = new ConcurrentHashMap<String, ProfileEntry>();

  protected static final ConcurrentMap<Long, ConcurrentMap<String, ProfileEntry>> requestProfiles =
      new ConcurrentHashMap<Long, ConcurrentMap<String, ProfileEntry>>();
  protected static final ConcurrentMap<Long, ConcurrentMap<String, ProfileEntry>> sessionProfiles =
      new ConcurrentHashMap<Long, ConcurrentMap<String, ProfileEntry>>();
  protected static final ConcurrentMap<String, ConcurrentMap<String, ProfileEntry>> userProfiles =
      new ConcurrentHashMap<String, ConcurrentMap<String, ProfileEntry>>();
  protected static final ConcurrentMap<String, ConcurrentMap<String, ProfileEntry>> groupProfiles =
      new ConcurrentHashMap<String, ConcurrentMap<String, ProfileEntry>>();
  protected static final ConcurrentMap<String, ConcurrentMap<String, ProfileEntry>> sqlProfiles =
      new ConcurrentHashMap<String, ConcurrentMap<String, ProfileEntry>>();

  /**
   * The global entry of the key; a new one is made a child of the entry of the key's parent
   * (the key up to its last dot).
   */
  public static ProfileEntry getEntry(String key) {
    ProfileEntry entry = entries.get(key);
    if (entry == null) {
      ProfileEntry made = new ProfileEntry(key);
      // putIfAbsent settles a race: only the thread whose new entry was stored links it under its
      // parent, so each child is added once; a losing thread uses the stored entry.
      entry = entries.putIfAbsent(key, made);
      if (entry == null) {
        entry = made;
        int dot = key.lastIndexOf('.');
        // Example: "db.query.exec" finds or creates "db.query" (and through recursion "db") and
        // becomes its child; a key like ".x" with its dot at index 0 has no parent and stays a
        // root.
        if (dot > 0) {
          getEntry(key.substring(0, dot)).addChild(entry);
        }
      }
    }
    return entry;
  }

  /**
   * Two-level find-or-create: first the owner's map, then the key's entry in it, each through
   * putIfAbsent, so a thread that loses a race adopts the stored object instead of its own.
   */
  private static <K> ProfileEntry entryOf(ConcurrentMap<K, ConcurrentMap<String, ProfileEntry>> profiles, K owner, String key) {
    ConcurrentMap<String, ProfileEntry> profile = profiles.get(owner);
    if (profile == null) {
      ConcurrentMap<String, ProfileEntry> made = new ConcurrentHashMap<String, ProfileEntry>();
      profile = profiles.putIfAbsent(owner, made);
      if (profile == null) {
        profile = made;
      }
    }
    ProfileEntry entry = profile.get(key);
    if (entry == null) {
      ProfileEntry made = new ProfileEntry(key);
      entry = profile.putIfAbsent(key, made);
      if (entry == null) {
        entry = made;
      }
    }
    return entry;
  }

  public static void setTime(String key, long time) {
    getEntry(key).addTime(time);
  }

  public static void setTime(Long requestId, String key, long time) {
    entryOf(requestProfiles, requestId, key).addTime(time);
  }

  /** Records a time of a key for the SQL text. */
  public static void setTime(String sql, String key, long time) {
    entryOf(sqlProfiles, sql, key).addTime(time);
  }

  public static void setTimeAndRows(String key, long time, int rows, int cols) {
    ProfileEntry entry = getEntry(key);
    entry.addTime(time);
    entry.addRows(rows, cols);
  }

  public static void setTimeAndRows(Long requestId, String key, long time, int rows, int cols) {
    ProfileEntry entry = entryOf(requestProfiles, requestId, key);
    entry.addTime(time);
    entry.addRows(rows, cols);
  }

  public static void setSessionTime(long sessionId, String key, long time) {
    entryOf(sessionProfiles, sessionId, key).addTime(time);
  }

  public static void setUserTime(String user, String key, long time) {
    entryOf(userProfiles, user, key).addTime(time);
  }

  public static void setGroupTime(String group, String key, long time) {
    entryOf(groupProfiles, group, key).addTime(time);
  }

  /**
   * Drops the whole map of the request; apart from this, per-request maps go only on reset.
   */
  public static void clearRequestProfiles(long requestId) {
    requestProfiles.remove(requestId);
  }

  public static boolean isDetailedProfilingOn() {
    // An unset configuration value counts as off.
    Boolean on = NewConfig.getBoolean("/server/config/debug/enableDetailedProfiling");
    return on != null && on.booleanValue();
  }

  public static long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  /** The entries sorted by key. */
  public static List<ProfileEntry> getSortedEntries(List<ProfileEntry> list) {
    List<ProfileEntry> sorted = new ArrayList<ProfileEntry>(list);
    Collections.sort(sorted, new Comparator<ProfileEntry>() {
      public int compare(ProfileEntry a, ProfileEntry b) {
        // String.compareTo orders by char values, so the sort is case-sensitive ("Z" before "a").
        return a.getKey().compareTo(b.getKey());
      }
    });
    return sorted;
  }

  /** Sets all figures back to zero. */
  public static void reset() {
    // Global entries are zeroed rather than removed, so the parent-child links built by getEntry
    // stay intact; per-owner maps are discarded whole.
    for (ProfileEntry entry : entries.values()) {
      entry.reset();
    }
    requestProfiles.clear();
    sessionProfiles.clear();
    userProfiles.clear();
    groupProfiles.clear();
    sqlProfiles.clear();
  }

  /** All figures as text, one entry a line. */
  public static String getProfileString() {
    StringBuilder sb = new StringBuilder();
    // The TreeMap copy is a key-sorted snapshot, so concurrent additions don't disturb the walk;
    // entries with no recorded time and no rows are skipped.
    for (ProfileEntry entry : new TreeMap<String, ProfileEntry>(entries).values()) {
      if (entry.getTimeCount() > 0 || entry.getRowsCount() > 0) {
        sb.append(entry).append('\n');
      }
    }
    // Per-owner sections follow, with every entry printed unfiltered and indented two spaces;
    // owners come in hash-map order, not sorted.
    append(sb, "Session", sessionProfiles);
    append(sb, "User", userProfiles);
    append(sb, "Group", groupProfiles);
    append(sb, "SQL", sqlProfiles);
    append(sb, "Request", requestProfiles);
    return sb.toString();
  }

  private static <K> void append(StringBuilder sb, String title, Map<K, ConcurrentMap<String, ProfileEntry>> profiles) {
    for (Map.Entry<K, ConcurrentMap<String, ProfileEntry>> e : profiles.entrySet()) {
      sb.append(title).append(' ').append(e.getKey()).append(":\n");
      for (ProfileEntry entry : new TreeMap<String, ProfileEntry>(e.getValue()).values()) {
        sb.append("  ").append(entry).append('\n');
      }
    }
  }
}
