package com.telrator.server.cursors;

import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

import java.util.HashSet;
import java.util.Set;

/**
 * The rows of its source without repeats: a row whose key (all its columns, unless given) was
 * seen before is skipped. Rows come out in the order of the source.
 */
public class DistinctCursor extends AbstractHashCursor {
  private final Set<Object> seen = new HashSet<Object>();

  public DistinctCursor(TableCursor source, int[] keyPositions, QueryExecutionContext qec) {
    super(source, keyPositions != null ? keyPositions : all(source), qec);
  }

  private static int[] all(TableCursor source) {
    int[] positions = new int[source.getDataType().getNumElements()];
    for (int i = 0; i < positions.length; i++)
      positions[i] = i;
    return positions;
  }

  public boolean next(Value[] record) {
    while (source.next(record)) {
      if (seen.add(key(record)))
        return true;
    }
    return false;
  }

  public void close() {
    seen.clear();
    super.close();
  }
}
