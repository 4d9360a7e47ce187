package com.telrator.server.cursors;

import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.Arrays;

/**
 * The base of the operators that match rows by the values at some positions (their key) through
 * a hash table. Keys compare as SQL does: numbers by value, dates and times by time, text folded
 * to one case unless comparisons are case sensitive and without trailing spaces where those are
 * ignored; nulls match each other.
 */
public abstract class AbstractHashCursor implements TableCursor {
  protected final TableCursor source;
  protected final int[] keyPositions;
  private final boolean caseSensitive;
  private final boolean ignoreTrailingSpaces;

  protected AbstractHashCursor(TableCursor source, int[] keyPositions, QueryExecutionContext qec) {
    this.source = source;
    this.keyPositions = keyPositions;
    this.caseSensitive = qec.getQueryMetaInfo().isComparisonsCaseSensitive();
    this.ignoreTrailingSpaces = qec.getQueryMetaInfo().getIgnoreTrailingSpaces();
  }

  /** The key of a row, fit to be a hash table key. */
  protected final Object key(Value[] row) {
    return key(row, keyPositions);
  }

  /** The values at the positions of a row as a hash table key. */
  protected final Object key(Value[] row, int[] positions) {
    Object[] parts = new Object[positions.length];
    for (int i = 0; i < parts.length; i++)
      parts[i] = part(row[positions[i]]);
    return Arrays.asList(parts);
  }

  private Object part(Value v) {
    if (v.isNull())
      return null;
    switch (v.getBaseType()) {
      case 263:
      case 264:
      case 265:
        return v.getBigDecimal().stripTrailingZeros();
      case 261:
      case 262:
      case 268:
        return v.getTimestamp();
      case 259:
        return Boolean.valueOf(v.getBoolean());
      default:
        String s = v.toString();
        if (ignoreTrailingSpaces)
          s = s.replaceAll(" +$", "");
        return caseSensitive ? s : s.toUpperCase();
    }
  }

  public RecordDataType getDataType() {
    return source.getDataType();
  }

  public Value[] createValueArray() {
    return getDataType().createValueArray();
  }

  public void cancel() {
    source.cancel();
  }

  public boolean isClosed() {
    return source.isClosed();
  }

  public void close() {
    source.close();
  }

  public boolean isResettable() {
    return false;
  }

  public void reset() {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be reset");
  }
}
