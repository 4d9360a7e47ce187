/*
 * Turns the statistics of one executed query (QueryStats) into a tree of GraphNode objects for
 * display, and also sums or picks data source read times across the same plan. Plan nodes are
 * addressed by integer id, with node 0 as the root; each node can have a first child and an other
 * child (negative means none) plus a list of subquery children, and every recursive method here
 * walks that same shape. getQueryPlan builds the summary root, then calls visit, which fills one
 * GraphNode per plan node and adds foreground and background times into a per-call Env. Those Env
 * totals are read back only after visit returns, to fill the root's concurrency and percentage
 * figures.
 */
package com.telrator.cdms.webapi.support;

import com.telrator.common.FormatUtil;
import com.telrator.common.config.NewConfig;
import com.telrator.common.graphnode.GraphNode;
import com.telrator.common.graphnode.GraphRelationType;
import com.telrator.common.logging.Logger;
import com.telrator.server.qe.QueryPlanNode;
import com.telrator.server.qe.QueryStats;
import com.telrator.server.qe.physical.operator.Scan;
import com.telrator.server.request.Request;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public class QueryPlan {

	private static final Logger logger = Logger.getLogger(QueryPlan.class);

	/**
	 * Sums the recorded total time of every SCAN node reachable from the root node 0.
	 */
	public static long getDataSourceReadTime(QueryStats qs) {
		return getDataSourceReadTime(qs,0,0);
	}

	/**
	 * Adds a node's own time when it is a SCAN, then recurses into its children. A SCAN node's
	 * children are still visited and added too.
	 */
	private static long getDataSourceReadTime(QueryStats qs, int nodeId, int level) {
	    int time = 0;

    	QueryPlanNode node = qs.getPlanNode(nodeId);

    	if ("SCAN".equals(node.getType())) {
    		// add its read time
    		time += (node.getTotalTime() == -1 ? 0 : node.getTotalTime());
    	}

		if (node.getChild() >= 0) {
			time += getDataSourceReadTime(qs,node.getChild(),level + 1);

			// The other child is only checked inside the first-child branch, so it is reached only
			// when a first child exists.
			if (node.getOtherChild() >= 0) {
				time += getDataSourceReadTime(qs,node.getOtherChild(),level + 1);
			}
		}

    	List<Integer> subQueryChildren = node.getSubQueryChildren();
    	if (subQueryChildren != null && subQueryChildren.size()>0) {
    		// Subquery children are summed whether or not the node has plan children.
    		for (Integer sqNode : subQueryChildren) {
    			time += getDataSourceReadTime(qs,sqNode,level + 1);
    		}
    	}

        return time;
	}

    /** Find the minimum of the first-row timestamps of all nodes that are DS reads. */
    public static long getDataSourceFirstRowReadTime(long startTime, QueryStats qs) {
        // Long.MAX_VALUE comes back when no SCAN in the tree reported a first-row timestamp, and
        // that case yields 0. Example: start 1000 and earliest scan first row at 1250 gives 250.
        long t = getDataSourceFirstRowReadTime(qs, 0, 0);

        // Subtract the query start from it to give the result.
        return (t == Long.MAX_VALUE ? 0 : t - startTime);
    }

	/**
	 * Returns the earliest first-row timestamp found in the subtree of nodeId, or Long.MAX_VALUE
	 * if there is none. Using MAX_VALUE as the "none" value lets Math.min ignore branches without
	 * data.
	 */
	private static long getDataSourceFirstRowReadTime(QueryStats qs, int nodeId, int level) {
	    long time = Long.MAX_VALUE;

    	QueryPlanNode node = qs.getPlanNode(nodeId);

    	if ("SCAN".equals(node.getType())) {
            // add its first row time
            // A return value of -1 will force a lookup further down-plan.
            time = ((Scan) node.getSelectNode()).getFirstRowTimestamp();
            // A SCAN with a real timestamp ends the search for its subtree without looking at
            // descendants. A -1 is reset to MAX_VALUE so its children decide instead.
            if (time != -1) return time;
            time = Long.MAX_VALUE;
    	}

    	if (node.getChild() >= 0) {
    	    long t = getDataSourceFirstRowReadTime(qs, node.getChild(), level + 1);
    	    time = Math.min(t, time);

			if (node.getOtherChild() >= 0) {
                t = getDataSourceFirstRowReadTime(qs, node.getOtherChild(), level + 1);
                time = Math.min(t, time);
			}
		}

    	List<Integer> subQueryChildren = node.getSubQueryChildren();
    	if (subQueryChildren != null && subQueryChildren.size()>0) {
    		for (Integer sqNode : subQueryChildren) {
    		    long t = getDataSourceFirstRowReadTime(qs, sqNode, level + 1);
                time = Math.min(t, time);
    		}
    	}

        return time;
	}

	/**
	 * Returns null when the request has no query stats. Otherwise the root node carries summary
	 * properties and has the visited plan tree as its single child.
	 */
	public static GraphNode getQueryPlan(TransactionContext tcontext, String rsrcName, Request request,
			boolean showTimes) throws Exception {
		QueryStats qs = request.getQueryStats();
		if (qs == null) {
			return null;
		}
		String sql = request.getSourceCode();

		GraphNode gnode = new GraphNode();
		gnode.setDisplayName(rsrcName == null ? "Execution Plan" : rsrcName);
		gnode.setType((short) 1);
		gnode.getProperties().put("Server Version",NewConfig.getString("/server/config/info/versionFullDetail"));

		// Client and shutdown time are removed from the elapsed time. Example: elapsed 1000,
		// client 200, shutdown 50 gives 750. This value is the 100% base for the root's
		// percentages.
		long elapsedTime = qs.getElapsedTime()-qs.getClientTime()-qs.getShutdownTime();
		if (logger.isDebug()) {
			logger.debug("The elapsed time is " + qs.getElapsedTime());
			logger.debug("The changed elapsed time is " + elapsedTime);
			logger.debug("The shutdown time is " + qs.getShutdownTime());
			logger.debug("The client time is " + qs.getClientTime());
			logger.debug("The setup time is " + qs.getSetupTime());
		}

		// isSelect is probed once inside a try. If it throws, isReady turns false, which skips the
		// timing block and the resolved-SQL lookup below, because those call isSelect again
		// without protection.
		boolean isReady = true;
		try {
			if (request instanceof SqlRequest) {
				((SqlRequest) request).isSelect();
			}
		}
		catch (Exception ex) {
			isReady = false;
		}

		if (showTimes && isReady) {

			// Row counts come from root node 0: "Rows Returned" for a select, "Rows Modified" for
			// anything else.
			if (request instanceof SqlRequest) {
				if (((SqlRequest) request).isSelect()) {
					gnode.getProperties().put("Rows Returned", "" + qs.getPlanNode(0).getNumRows());
				} else {
					gnode.getProperties().put("Rows Modified", "" + qs.getPlanNode(0).getNumRows());
				}
			}

			// The reset count is only shown when the root was reset at least once.
			if (qs.getPlanNode(0).getResetCount() > 0) {
				gnode.getProperties().put("Reset Count", "" + qs.getPlanNode(0).getResetCount());
			}

			gnode.getProperties().put("Elapsed Execution Time", FormatUtil.formatDuration(elapsedTime)
			        + " (100%)");

			// Setup time as a share of elapsed time, with a zero elapsed time forced to 0%.
			// Example: setup 150 of 750 shows "20%". If the result is infinite or NaN, only the
			// duration is shown.
			double pct = (elapsedTime == 0 ? 0 : qs.getSetupTime() * 100.0 / elapsedTime);
			if (Double.isInfinite(pct) || Double.isNaN(pct)) {
				gnode.getProperties().put("Query Initialization Time",
				        FormatUtil.formatDuration(qs.getSetupTime()));
			}
			else {
				gnode.getProperties().put(
				        "Query Initialization Time",
				        FormatUtil.formatDuration(qs.getSetupTime())
				                + " ("
				                + FormatUtil.format(elapsedTime == 0 ? 0.0 : qs.getSetupTime()
				                        * 100.0 / elapsedTime, 0) + "%)");
			}
			// The data transfer time is only shown when positive.
			if (qs.getDataTransferTime() > 0) {
				gnode.getProperties().put("Data Ship Data Transfer Time",
				        FormatUtil.formatDuration(qs.getDataTransferTime()));
			}
		}

		// The Env lives for this call only. execTime (the data time) is the base for the per-node
		// percentages, and running tells visit whether unfinished nodes may still be in progress.
		Env env = new Env();
		env.stats = qs;
		env.execTime = qs.getDataTime();
		env.showTimes = showTimes;
		env.running = !request.isClosed();
		// The root is visited at level 0, as foreground, with no parent (-1) and a revised total
		// time of -1.
		GraphNode child = visit(env, 0, 0, false, -1, -1);
		gnode.addRelatedNode(GraphRelationType.RELATION_CHILD, child);

		// These totals were filled by the visit call above, so this block must stay after it; they
		// are reported only for select requests.
		if (showTimes && isReady && request instanceof SqlRequest && ((SqlRequest) request).isSelect()) {
			double pPct = elapsedTime == 0 ? 0 : env.fgProcTime * 100.0 / elapsedTime;
			if (Double.isInfinite(pPct) || Double.isNaN(pPct)) {
				gnode.getProperties().put("Foreground Server Processing Time",
				        FormatUtil.formatDuration(env.fgProcTime));
			}
			else {
				gnode.getProperties().put(
				        "Foreground Server Processing Time",
				        FormatUtil.formatDuration(env.fgProcTime)
				                + " ("
				                + FormatUtil.format(elapsedTime == 0 ? 0.0 : env.fgProcTime * 100.0
				                        / elapsedTime, 0) + "%)");
			}

			double dPct = elapsedTime == 0 ? 0 : env.fgDataTime * 100.0 / elapsedTime;
			if (Double.isInfinite(dPct) || Double.isNaN(dPct)) {
				gnode.getProperties().put("Foreground Data Source Read Time",
				        FormatUtil.formatDuration(env.fgDataTime));
			}
			else {
				gnode.getProperties().put(
				        "Foreground Data Source Read Time",
				        FormatUtil.formatDuration(env.fgDataTime)
				                + " ("
				                + FormatUtil.format(elapsedTime == 0 ? 0.0 : env.fgDataTime * 100.0
				                        / elapsedTime, 0) + "%)");
			}

			gnode.getProperties().put("Background Server Processing Time",
			        FormatUtil.formatDuration(env.bgProcTime));
			gnode.getProperties().put("Background Data Source Read Time",
			        FormatUtil.formatDuration(env.bgDataTime));

			String s = "All work was done in the background.";
			// The ratio is background over foreground work, computed as exp(log bg - log fg),
			// which equals bg/fg for positive sums. Example: bg 300 and fg 200 give "150%". If
			// either sum is not positive, the default sentence is kept.
			if (env.fgProcTime + env.fgDataTime > 0 && env.bgProcTime + env.bgDataTime > 0) {
				double ratio = Math.exp(Math.log(env.bgProcTime + env.bgDataTime)
				        - Math.log(env.fgProcTime + env.fgDataTime));
				s = "" + FormatUtil.format(100.0 * ratio, 0) + "%";
			}
			gnode.getProperties().put("Speed Up due to Concurrency", s);

            gnode.getProperties().put("Peak memory reserved", "" + qs.getMaxMemoryReserved());
		}

		if (request instanceof SqlRequest) {
			gnode.getProperties().put("Submitted SQL", sql);

			// The resolved SQL is compared case-insensitively with the submitted text; if they
			// match, only "Same as submitted SQL" is shown.
			if (isReady) {
				String resolvedSql = qs.getQueryResult().getQueryExecutionContext().getQueryMetaInfo().getResolvedSql();
				if (sql.equalsIgnoreCase(resolvedSql)) {
					gnode.getProperties().put("Resolved SQL", "Same as submitted SQL");
				} else {
					gnode.getProperties().put("Resolved SQL", resolvedSql);
				}
			}
		}

		return gnode;
	}

	/**
	 * Mutable accumulator shared by all recursive visit calls of one getQueryPlan call. The four
	 * time fields only grow through visit and are read by the caller afterwards.
	 */
	private static class Env {

		QueryStats stats;
		double fgDataTime;
		double bgDataTime;
		double fgProcTime;
		double bgProcTime;
		boolean showTimes;
		boolean running;
		/**
		 * Denominator for the per-node percentage placed in each display name.
		 */
		double execTime;
	}

	/**
	 * Builds the GraphNode for plan node nodeId and recurses into its children.
	 * isBgThreadedInitial says this node runs under background threading inherited from an
	 * ancestor or set by its parent. parentNodeId -1 marks the root. revisedTotalTime is handed to
	 * the QueryStats timing calculations.
	 */
	private static GraphNode visit(Env env, int nodeId, int level, boolean isBgThreadedInitial, int parentNodeId, double revisedTotalTime) {
		GraphNode gnode = new GraphNode();
		QueryPlanNode node = env.stats.getPlanNode(nodeId);
		QueryPlanNode parentNode = null;
		if (parentNodeId != -1) {
			parentNode = env.stats.getPlanNode(parentNodeId);
		}

		String name = QueryPlanNode.getNodeName(node);

		gnode.getProperties().put("Name", name);

		// This opens "   (rows" in the display name. It is closed by printfgProcessingTimePct in
		// the block at 300, which uses the same condition, so the two conditions must stay
		// identical or the parenthesis is left unbalanced.
		if (env.showTimes && node.getNumRows() >= 0) {
			name = name + "   (" + node.getNumRows();
			// Write node types label their count by operation. All other types get "Rows
			// Returned", plus a status when they have not finished.
			if ("TABLE_INSERT".equals(node.getType()) || "INSERT".equals(node.getType())) {
				gnode.getProperties().put("Rows Inserted", "" + node.getNumRows());
			} else if ("TABLE_DELETE".equals(node.getType()) || "DELETE".equals(node.getType())) {
				gnode.getProperties().put("Rows Deleted", "" + node.getNumRows());
			} else if ("TABLE_UPDATE".equals(node.getType())|| "UPDATE".equals(node.getType())) {
				gnode.getProperties().put("Rows Updated", "" + node.getNumRows());
			} else {
				// An unfinished node that is still running shows partial results. If it is not
				// running, zero rows means it never ran, and more than zero means it stopped
				// early.
				if (!node.isDone()) {
					if (node.isRunning(env.running)) {
						gnode.getProperties().put(
								"Execution Status",
								"PARTIAL RESULTS.  "
								+ "This operation is in progress.");
					}
					else if (node.getNumRows() == 0) {
						gnode.getProperties().put(
								"Execution Status",
								"NOT EXECUTED.  "
								+ "This operation was determined unnecessary "
								+ "or was cancelled before any rows were retrieved.");
					}
					else {
						gnode.getProperties().put(
								"Execution Status",
								"PARTIAL RESULTS.  "
								+ "This operations was determined unnecessary "
								+ "or was cancelled before all rows were retrieved.");
					}
				}
				// put row count and reset count into the node
				gnode.getProperties().put("Rows Returned", "" + node.getNumRows());
				if (node.getResetCount() > 0) {
					gnode.getProperties().put("Reset Count", "" + node.getResetCount());
				}
			}
		}
		gnode.setType(QueryPlanNode.getNodeType(node));

		if (node.getEstimatedCardinality() != null)
			gnode.getProperties().put("Estimated Rows Returned", node.getEstimatedCardinality());

		if (env.showTimes && node.getNumRows() >= 0) {
			if (logger.isDebug()) {
				logger.log("node's revised total time: " + name + " - " + revisedTotalTime);
				logger.log("node's processing time: " + name + " - " + node.getProcessingTime());
				logger.log("node's waiting time: " + name + " - " + node.getWaitTime());
				logger.log("node's total time: " + name + " - " + node.getTotalTime());
				logger.log("node's bg total time: " + name + " - " + node.getBgTotalTime());
				logger.log("node's bg processing time: " + name + " - " + node.getBgProcessingTime());
				logger.log("node's level: " + level);
			}

			// ptime is the node's full processing time, foreground plus any positive background
			// part.
			double ptime = node.getProcessingTime();
			if (node.getBgProcessingTime() > 0) {
				ptime += node.getBgProcessingTime();
			}
			double thisActualProcessingTime = env.stats.calcfgAccumulatedTime(node, nodeId,
			        parentNode, isBgThreadedInitial, revisedTotalTime);
			// now just show the foreground
			name = printfgProcessingTimePct(env, name, thisActualProcessingTime);
			// diff is the part of ptime not counted as foreground. Example: ptime 500 with a
			// foreground share of 300 gives 200 of background time.
			double diff = ptime - thisActualProcessingTime;

			// SCAN and PROCEDURE nodes count as data source reads and table writes as foreground
			// data time. Plain INSERT/UPDATE/DELETE add to no total, and every other type counts
			// as node processing.
			if ("SCAN".equals(node.getType()) ||"PROCEDURE".equals(node.getType())) {
				gnode.getProperties().put("Foreground Data Source Read Time",
				        FormatUtil.formatDuration(thisActualProcessingTime));
				env.fgDataTime += thisActualProcessingTime;

				if (diff > 0) {
					gnode.getProperties().put("Background Data Source Read Time",
					        FormatUtil.formatDuration(diff));
				}
				env.bgDataTime += diff;
			} else if ("TABLE_INSERT".equals(node.getType()) || "TABLE_UPDATE".equals(node.getType()) || "TABLE_DELETE".equals(node.getType())) {
				gnode.getProperties().put("Data Source Write Time",
				        FormatUtil.formatDuration(thisActualProcessingTime));
				env.fgDataTime += thisActualProcessingTime;
			} else if ("INSERT".equals(node.getType()) || "UPDATE".equals(node.getType()) || "DELETE".equals(node.getType())) {
				// no timing details are shown for these
			} else {
				gnode.getProperties().put("Foreground Node Processing Time",
				        FormatUtil.formatDuration(thisActualProcessingTime));
				env.fgProcTime += thisActualProcessingTime;

				if (diff > 0) {
					gnode.getProperties().put("Background Node Processing Time",
					        FormatUtil.formatDuration(diff));
				}
				env.bgProcTime += diff;
			}


			// "Peak memory used" appears only for non-SELECT nodes that reserved memory; the
			// reserved figure is always shown in this block.
			if (node.getMaxMemoryReserved() > 0) {
				if(!"SELECT".equals(node.getType())) {
					gnode.getProperties().put("Peak memory used", "" + node.getMaxMemoryUsed());
				}
			}
            gnode.getProperties().put("Peak memory reserved", "" + node.getMaxMemoryReserved());
		}

		String sql = null;

		if ("SELECT".equals(node.getType())) {
			// With a derived table alias the projection list is wrapped. Example: info {"a","b"}
			// with alias "t" gives "(a, b) AS t".
			if (node.getDerivedTableAlias() != null)
				gnode.getProperties().put("Projection", "(" + join(node.getInfo(), ", ") + ") AS " + node.getDerivedTableAlias());
			else
				gnode.getProperties().put("Projection", join(node.getInfo(), ", "));

			if (node.getOffset() != null) {
					gnode.getProperties().put("Offset rows", node.getOffset());
			}
			if (node.getFetch() != null) {
				gnode.getProperties().put("Fetch rows", node.getFetch());
			}
			// Keys are numbered from the second one on: "CandidateKey", "CandidateKey2",
			// "CandidateKey3"; UniqueIndex uses the same pattern.
			for (int i = 0; node.getCandiateKeys() != null && i < node.getCandiateKeys().length; i++) {
				gnode.getProperties()
				        .put("CandidateKey" + (i > 0 ? i + 1 : ""),
				                node.getCandiateKeys()[i]);
			}
			for (int i = 0; node.getUniqueIndexes() != null && i < node.getUniqueIndexes().length; i++) {
				gnode.getProperties().put("UniqueIndex" + (i > 0 ? i + 1 : ""),
				        node.getUniqueIndexes()[i]);
			}
			if (node.dsqGetNotes() != null) {
				gnode.getProperties().put("Data Ship Notes",
				        node.dsqGetNotes());
			}
		} else if ("UNION".equals(node.getType())) {
			gnode.getProperties().put("Algorithm", node.getAlgorithm());
		} else if ("UNION_ALL".equals(node.getType())) {
			gnode.getProperties().put("Algorithm", node.getAlgorithm());
		} else if ("INTERSECT".equals(node.getType()) || "INTERSECT_ALL".equals(node.getType())
		        || "EXCEPT".equals(node.getType()) || "EXCEPT_ALL".equals(node.getType())) {
			// Detailed info is shown in Algorithm
		} else if ("DISTINCT".equals(node.getType())) {
			// Detailed info is shown in Algorithm
		} else if ("ORDER_BY".equals(node.getType())) {
			gnode.getProperties().put("Criteria", join(node.getInfo(), ", "));
		} else if ("GROUP_BY".equals(node.getType())) {
			gnode.getProperties().put("Algorithm", node.getAlgorithm());
			// An aggregation group lists its info as functions; any other group-by algorithm lists
			// it as criteria.
			if ("Aggregation group".equals(node.getAlgorithm())) {
				gnode.getProperties().put("Functions", join(node.getInfo(), ", "));
			}
			else {
				gnode.getProperties().put("Criteria", join(node.getInfo(), ", "));
			}
		} else if ("FUNCTION".equals(node.getType())) {
			gnode.getProperties().put("Functions", join(node.getInfo(), ", "));
		} else if ("SELECTION".equals(node.getType())) {
			gnode.getProperties().put("Criteria", join(node.getInfo(), ", "));
		} else if ("JOIN".equals(node.getType())) {
			// Only the first info entry is shown as a join's criteria.
			if (node.getInfo().length > 0) {
				gnode.getProperties().put("Criteria", node.getInfo()[0]);
			}
			gnode.getProperties().put("Algorithm", node.getAlgorithm());
			if (node.getSemiJoinID() != null) {
				gnode.getProperties().put("SemiJoinID", node.getSemiJoinID());
			}
		} else if ("SCAN".equals(node.getType())) {
			// SCAN info is positional: 0 SQL, 1 path, 2 type, 3 driver, 4 semi-join partition
			// count, 5 semi-join criteria, 6 connection id, 7 base DN. At least eight entries are
			// needed. Several keys end in a space, and that space is part of the property name.
			sql = node.getInfo()[0];
			if (node.getInfo()[1] != null)
				gnode.getProperties().put("Data source path ",
				        node.getInfo()[1]);
			if (node.getInfo()[2] != null)
				gnode.getProperties().put("Data source type ",
				        node.getInfo()[2]);
			if (node.getInfo()[3] != null)
				gnode.getProperties().put("Data source driver name ",
				        node.getInfo()[3]);
			if (node.getInfo()[4] != null)
				gnode.getProperties().put("Semi-Join Partition Count",
						node.getInfo()[4]);
			if (node.getInfo()[5] != null)
				gnode.getProperties().put("Semi-Join Criteria",
				        node.getInfo()[5]);
			if (node.getInfo()[6] != null)
				gnode.getProperties().put("Connection ID",
						node.getInfo()[6]);
			if (node.getInfo()[7] != null)
				gnode.getProperties().put("Base DN",
						node.getInfo()[7]);

			if (node.dsqGetTargetPath() != null) {
				gnode.getProperties().put("Data Ship target", node.dsqGetTargetPath());
			}
			if (node.dsqGetNoShipReason() != null) {
				gnode.getProperties().put("Data Ship Notes", node.dsqGetNoShipReason());
			}
			if (node.dsqGetDataTransferTime() != null) {
				gnode.getProperties().put("Data Ship Data Transfer Time", node.dsqGetDataTransferTime());
			}
			if (node.dsqGetSql() != null) {
				gnode.getProperties().put("Data Ship SQL", node.dsqGetSql());
			}
		} else if ("WITH_SCAN".equals(node.getType())) {
			// with scan node include only the name of the node and few
			// parameters, not much information
		} else if ("TABLE_UPDATE".equals(node.getType()) || "TABLE_INSERT".equals(node.getType()) || "TABLE_DELETE".equals(node.getType())) {
			// For table writes, info 0 is the SQL and info 3 the connection id.
			sql = node.getInfo()[0];
			if (node.getInfo()[3] != null) {
				gnode.getProperties().put("Connection ID", node.getInfo()[3]);
			}
		} else if ("WITH_PLACEHOLDER".equals(node.getType())) {
			// with placeholder node include only the name of the node and few
			// parameters, not much information
		} else if ("WITH_SUBQUERY".equals(node.getType())) {
			gnode.getProperties().put("WITH Name", node.getInfo()[0]);
		} else if ("IN_SUBQUERY".equals(node.getType())) {
			// Nothing to show for IN subqueries.
		} else if ("EXISTS_SUBQUERY".equals(node.getType())) {
			// Nothing to show for EXISTS subqueries.
		} else if ("CALL".equals(node.getType())) {
			// CALL info: 0 procedure path, 1 call count, 2 child request id.
			gnode.getProperties().put("Procedure Path", node.getInfo()[0]);

			if (node.getInfo()[1] != null) {
				gnode.getProperties().put("Call Count", node.getInfo()[1]);
			}

			if (node.getInfo()[2] != null) {
				gnode.getProperties().put("Child Request ID", node.getInfo()[2]);
			}

		} else if ("PROCEDURE".equals(node.getType())) {
			// PROCEDURE info: 0 SQL, 1 path, 2 type, 3 driver, 4 invoke count.
			sql = node.getInfo()[0];

			String procType = node.getProcedureType();
			if (procType != null) {
				gnode.getProperties().put("Procedure Type", procType);
			}

			if (node.getInfo()[1] != null)
				gnode.getProperties().put("Data source path ",
				        node.getInfo()[1]);
			if (node.getInfo()[2] != null)
				gnode.getProperties().put("Data source type ",
				        node.getInfo()[2]);
			if (node.getInfo()[3] != null)
				gnode.getProperties().put("Data source driver name ",
				        node.getInfo()[3]);
			if (node.getInfo()[4] != null)
				gnode.getProperties().put("Procedure join number of invokes ",
				        node.getInfo()[4]);
		} else if ("OPEN".equals(node.getType())) {
			// OPEN info: 0 SQL, 1 open count, 2 child request id; EXECUTE below uses 0 SQL and 1
			// execute count.
			sql = node.getInfo()[0];

			if (node.getInfo()[1] != null) {
				gnode.getProperties().put("Open Count", node.getInfo()[1]);
			}

			if (node.getInfo()[2] != null) {
				gnode.getProperties().put("Child Request ID", node.getInfo()[2]);
			}

		} else if ("EXECUTE".equals(node.getType())) {
			sql = node.getInfo()[0];

			if (node.getInfo()[1] != null) {
				gnode.getProperties().put("Execute Count", node.getInfo()[1]);
			}
		} else if ("INCOMPLETE".equals(node.getType())) {
            gnode.getProperties().put("Details", "This request is either still being planned or it failed "
                    + "in execution prior to generating a valid plan, so no plan details are available.");
        } else if ("PRE_DATA_SHIP_PLAN".equals(node.getType())) {
			// there is no additional information for this node
		}

		// These runtime notes and the earlier estimated rows can be overwritten by the native
		// query list below.
		if (node.getRuntimeNotes() != null)
			gnode.getProperties().put("Runtime Notes", node.getRuntimeNotes());
		gnode.setDisplayName(name);

		if (sql != null)
			gnode.getProperties().put("SQL", sql);

		if (node.getNoPushReason() != null)
			gnode.getProperties().put("No Push Reason", node.getNoPushReason());
		if (node.getAlgorithmNotes() != null)
			gnode.getProperties().put("Algorithm Notes", node.getAlgorithmNotes());

		if (node.getEstimatedJoinLeftCardinality() != null)
			gnode.getProperties().put("Estimated Left Cardinality", node.getEstimatedJoinLeftCardinality());
		if (node.getEstimatedJoinRightCardinality() != null)
			gnode.getProperties().put("Estimated Right Cardinality", node.getEstimatedJoinRightCardinality());

		// native query and its estimated Rows return and notes
		List<String> nativeQueryList = node.getNativeQuery();
		// List layout: 0 native query, 1 estimated rows, 2 runtime notes. Only sizes 2 and 3
		// override earlier values. A non-null native query replaces the SQL property.
		if (nativeQueryList != null && nativeQueryList.size() != 0) {
			if (nativeQueryList.size() == 3) {
				gnode.getProperties().put("Runtime Notes", nativeQueryList.get(2));
				gnode.getProperties().put("Estimated Rows Returned", nativeQueryList.get(1));
			} else if (nativeQueryList.size() == 2) {
				gnode.getProperties().put("Estimated Rows Returned", nativeQueryList.get(1));
			}

			if (nativeQueryList.get(0) != null) {
				gnode.getProperties().put("Native Query", nativeQueryList.get(0));
				// native query overrides sql, so remove sql information.
				gnode.getProperties().remove("SQL");
			}
		}

		// be sure to walk both children
		if (node.getChild() >= 0) {
			// The revised time is computed only for the first child; the other child and subquery
			// children get this node's revisedTotalTime unchanged.
			double revisedChildTotalTime = env.stats.calcRevisedKidTotalTime(isBgThreadedInitial, revisedTotalTime, node);

			GraphNode cnode = null;
			// The first child runs as background when bit 0x1 or 0x4 of the thread type is set, or
			// when this node already is background. Once set, the flag passes to the whole
			// subtree.
			if ((node.getBgThreadType() & 0x1) == 1 || (node.getBgThreadType() & 0x4) == 4 || isBgThreadedInitial) {
				cnode = visit(env, node.getChild(), level + 1, true, nodeId, revisedChildTotalTime);
			} else {
				cnode = visit(env, node.getChild(), level + 1, false, nodeId, revisedChildTotalTime);
			}
			gnode.addRelatedNode(GraphRelationType.RELATION_CHILD, cnode);

			if (node.getOtherChild() >= 0) {
				// The other child becomes background on bit 0x2, an inherited flag, or the full
				// outer nested loop algorithm.
				if ((node.getBgThreadType() & 0x2) == 2 || isBgThreadedInitial || "Full outer join/Nested loop".equals(node.getAlgorithm())) {
					cnode = visit(env, node.getOtherChild(), level + 1, true, nodeId, revisedTotalTime);
				} else {
					cnode = visit(env, node.getOtherChild(), level + 1, false, nodeId, revisedTotalTime);
				}
				gnode.addRelatedNode(GraphRelationType.RELATION_CHILD, cnode);
			}
		}

		// walk subquery children
		List<Integer> subQueryChildren = node.getSubQueryChildren();
		if (subQueryChildren != null && subQueryChildren.size()>0) {
			for (Integer sqNode : subQueryChildren) {
				// Subquery children are always visited as foreground, whatever this node's flag.
				GraphNode cnode = visit(env, sqNode, level + 1, false, nodeId, revisedTotalTime);
				gnode.addRelatedNode(GraphRelationType.RELATION_CHILD, cnode);
			}
		}

		return gnode;
	}

	/**
	 * Appends this node's foreground share of env.execTime, then the closing ")" opened in visit.
	 * When execTime is 0 the division is infinite or NaN, and only ")" is added.
	 */
	private static String printfgProcessingTimePct(Env env, String name,
	        double thisRealProcessingTime) {
		String per = null;
		// print the pct that this node takes; background time is not printed
		if (!Double.isInfinite(thisRealProcessingTime * 100.0 / env.execTime)
		        && !Double.isNaN(thisRealProcessingTime * 100.0 / env.execTime)) {
			per = FormatUtil.format(thisRealProcessingTime * 100.0 / env.execTime, 1);
			// When a positive time rounds to "0" at one decimal, it is formatted again with three
			// decimals so a tiny share is not hidden. A result still equal to "0" is left out of
			// the name.
			if (thisRealProcessingTime > 0 && per.equals("0")) {
				per = FormatUtil.format(thisRealProcessingTime * 100.0 / env.execTime, 3);
			}
			if (!per.equals("0")) {
				name = name + ", " + per + "%";
			}

			name = name + ")";
			return name;
		} else {
			name = name + ")";
			return name;
		}
	}

	/**
	 * Sums foreground plus non-negative background processing time over the first and other child
	 * subtrees. A negative index yields 0. SCAN and PROCEDURE nodes return 0 without descending,
	 * and subquery children are not counted.
	 */
	static long getTotalProcTime(QueryStats stats, int nodeIx) {

		if (nodeIx < 0)
			return 0;

		QueryPlanNode node = stats.getPlanNode(nodeIx);
		if ("SCAN".equals(node.getType()) || "PROCEDURE".equals(node.getType()))
			return 0; // if it is a scan then the entire thing is wait time
		long total = node.getProcessingTime();
		if (node.getBgProcessingTime() >= 0) {
			total += node.getBgProcessingTime();
		}
		// Foreach child of this node sum its times
		total += getTotalProcTime(stats, node.getChild());
		total += getTotalProcTime(stats, node.getOtherChild());
		return total;

	}


	/**
	 * Puts the delimiter only between elements: an empty array gives "", and a null element is
	 * appended as "null".
	 */
	static String join(String[] arr, String delim) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			if (i > 0)
				buf.append(delim);
			buf.append(arr[i]);
		}
		return buf.toString();
	}

}
