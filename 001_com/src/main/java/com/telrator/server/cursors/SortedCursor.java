package com.telrator.server.cursors;

import com.telrator.data.TableCursor;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.physical.util.ValueArrayComparator;
import com.telrator.server.qe.util.ValueArraySortArgument;

import java.util.Collections;
import java.util.List;

/**
 * The rows of its source in the order of the sort keys, comparing text as the query's settings
 * say. The sort is stable, so rows with equal keys keep their order.
 */
public class SortedCursor extends SeekableCursor {

  public SortedCursor(TableCursor source, List<ValueArraySortArgument> keys, QueryExecutionContext qec) {
    super(source);
    Collections.sort(rows, new ValueArrayComparator(keys,
        qec.getQueryMetaInfo().isComparisonsCaseSensitive(), qec.getQueryMetaInfo().getIgnoreTrailingSpaces()));
  }
}
