package com.telrator.server.api.core;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.api.Schedule;
import com.telrator.common.api.WSPipelineStep;
import com.telrator.common.cache.CacheUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.repository.Path;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.data.RecordDataType;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.TimerEntry;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.WsDataSourcePort;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsOperation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.listener.ImpactApiListenerNew;
import com.telrator.server.trigger.TriggerManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * For each resource kind there are two checks. The older one takes a RepositoryConnection and
 * writes level and message onto the resource; the _NEW one returns the impactError result of the
 * first failure, or null.
 */
@SuppressWarnings({"unchecked", "boxing"})
public class ImpactApi implements AuthorizationConstants {
	// When set, the older entry points return false at once and leave the resource untouched; the
	// _NEW entry points ignore this flag.
	public static boolean IS_DISABLE = false;
	static Logger logger = Logger.getLogger(ImpactApi.class.getName());


    // Both column sets must resolve to an existing table and columns. The to side is checked only
    // when the from side passed, so only the first failure is reported.
    public static Boolean testRelationshipImpact_NEW (final Relationship relationship) {
        RepositoryConnection repoConn = relationship.getConnection();
        String msg;
        // Dependencies on both table namespaces are added only when recomputation is requested.
        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(relationship);
        if (recomputeDependencies) {
            List<Dependency> deps = Arrays.asList(new Dependency((short) 2, new Path(relationship.getFromColumns().getNamespace())),
                                                  new Dependency((short) 2, new Path(relationship.getToColumns()  .getNamespace())));
            relationship.addDependencies(deps);
        }
        msg = checkImpactOfColumnSet(repoConn, relationship, relationship.getFromColumns());
        if (msg == null) {
            msg = checkImpactOfColumnSet(repoConn, relationship, relationship.getToColumns());
        }
        if (msg != null) {
            return impactError(relationship, 8, msg);
        }
        return null;
    }

    // Returns null when the table named by the subtype exists and has every element id; an empty
    // set with an existing table also gives null. Otherwise it names the first missing column or
    // the missing table.
    private static String checkImpactOfColumnSet (final RepositoryConnection repoConn, final Relationship relationship, final RecordDataType columnSet) {
        String msg = null;
        Table table = (Table) repoConn.getResource(columnSet.getSubType());
        if (table != null) {
            for( int i=0; i<columnSet.getNumElements(); i++ ) {
                Column column = table.getColumnById(columnSet.getElementId(i));
                if (column == null) {
                    msg = "The relationship '"+relationship.getId()+"' references a column '"+columnSet.getElementId(i)+"' that does not exist.";
                    break;
                }
            }
        } else {
            msg = "The relationship '"+relationship.getId()+"' references a table '"+columnSet.getSubType()+"' that does not exist.";
        }
        return msg;
    }

    // Recomputes the container's impact level, message and dependencies in place and always
    // returns false, even when something changed. Checks run in priority order, and each later one
    // runs only while the level is still 0: instantiation, the data source's own test, statistics
    // trigger, cache config. A missing checkout procedure is the exception and overwrites any
    // earlier level with 8.
    public static boolean testDataSourceImpact (final RepositoryConnection repoConn, final Container dataSource) {
        if (IS_DISABLE)  return false;
        // The old values are kept so the setters run only when a value actually changes.
        int oldLevel = dataSource.getImpactLevel();
        String oldImpact = dataSource.getImpactMessage();
        int newLevel = 0;
        String newImpact = null;
        DataSource cswDataSource = null;
        try {
            cswDataSource = ((DataSourceManager)DataSourceManager.Provider.getInstance()).getDataSource(dataSource.getId(), repoConn);
        } catch (DataSourceException e) {
            newLevel = 32;
            newImpact = "Cannot instantiate data source: "+e.getMessage();
        }
        // Non-physical data sources are skipped entirely and keep their previous level, message
        // and dependencies.
        if (cswDataSource != null && !cswDataSource.isPhysical()) return false;
        if (newLevel == 0) {
            if (cswDataSource.testImpact()) {   // returns true when it has set an impact on the resource
                newLevel = dataSource.getImpactLevel();
                newImpact = dataSource.getImpactMessage();
            }
        }
        if (newLevel == 0) {                    // check if any Statistic triggers with non-zero impact level
            Trigger trigger = StatisticsApi.getResourceStatsTrigger(dataSource, false);
            if (trigger != null) {
                if (trigger.getImpactLevel() != 0) {
                    newLevel = trigger.getImpactLevel();
                }
                // The message is taken even when the trigger's level is 0. While the level stays
                // 0, the cache config check below replaces it whenever a status or tracking table
                // is named.
                if (trigger.getImpactMessage() != null) {
                    newImpact = "Statistics Gathering: "+trigger.getImpactMessage();
                }
            }
        }
        String statusTableString = CacheApi.getDataSourceStatusTable(dataSource);
        String trackingTableString = CacheApi.getDataSourceTrackingTable(dataSource);
        // Cache config is checked only when a status or tracking table is named. A failure is
        // recorded at level 1 here, while testDataSourceImpact_NEW reports it at 32.
        if ((newLevel == 0) && ((statusTableString != null && statusTableString.length() > 0) || (trackingTableString != null && trackingTableString.length() > 0))) {
            newImpact = CacheApi.checkDataSourceConfig(repoConn, dataSource, CacheUtil.CacheVersion.V1);
            if (newImpact != null) {
                newLevel = 1;
            }
        }
        String procPath = (String)dataSource.getAttribute("connCheckOutProcedure");
        Procedure checkoutProc = null;
        if (procPath != null && procPath.trim().length() > 0) {
            checkoutProc = (Procedure)repoConn.getResource(new Path(procPath), (short) 3);
            if (checkoutProc == null) {
                newLevel = 8;
                newImpact = "Connection checkout procedure "+procPath+" does not exist.";
            }
            // The signature checks run only while no level is set. Input and output must each have
            // exactly one element of base type 267, and either failure gives level 16 with the
            // same message.
            if ((newLevel == 0)) {
                RecordDataType inputType = checkoutProc.getSignatureDataType().getInputType();
                if ((inputType == null) || (inputType.getNumElements() != 1) ||
                    (inputType.getElement(0).getDataType().getBaseType() != 267) ) {
                    newLevel = 16;
                    newImpact = "Connection checkout procedure "+procPath+
                                " must have one input argument of type VARCHAR and one output argument of type VARCHAR.";
                }
            }
            if ((newLevel == 0)) {
                RecordDataType outputType = checkoutProc.getSignatureDataType().getOutputType();
                if ((outputType == null) || (outputType.getNumElements() != 1) ||
                    (outputType.getElement(0).getDataType().getBaseType() != 267) ) {
                    newLevel = 16;
                    newImpact = "Connection checkout procedure "+procPath+
                                " must have one input argument of type VARCHAR and one output argument of type VARCHAR.";
                }
            }
        }
        // Rebuilds dependencies from the status table, tracking table and checkout procedure, and
        // replaces the stored ones only when they differ.
        List          oldDeps = dataSource.getDependencies();
        Set<Dependency> newDeps = new HashSet<Dependency>();
        // Added only when the status table resolves, carrying its data type. Any exception from
        // the path or the lookup just drops this dependency.
        if (statusTableString != null && statusTableString.trim().length() > 0) {
            try {
                Path p = new Path(statusTableString);
                Table statusTable = (Table)repoConn.getResource(p, (short) 2);
                if (statusTable != null) {
                    newDeps.add(new Dependency((short) 2, p, statusTable.getTableDataType()));
                }
            } catch (Exception ex) { }
        }
        // The tracking table is not looked up; the dependency carries the fixed tracking
        // signature.
        if (trackingTableString != null && trackingTableString.trim().length() > 0) {
            try {
                Path p = new Path(trackingTableString);
                newDeps.add(new Dependency((short) 2, p, CacheUtil.getTrackingTableSignature()));
            } catch (Exception ex) { }
        }
        if (checkoutProc != null) {
            newDeps.add(Dependency.create(checkoutProc));
        }
        // Equal size plus containment of every stored entry counts as unchanged; only then is the
        // stored list left as it is.
        if (newDeps.size() != oldDeps.size() || !newDeps.containsAll(oldDeps)) {
            dataSource.removeDependencies();
            for( Iterator ii = newDeps.iterator(); ii.hasNext(); ) {
                dataSource.addDependency((Dependency)ii.next());
            }
        }
        if (newLevel != oldLevel) {
            dataSource.setImpactLevel(newLevel);
        }
        // Null-aware comparison, so the message is written only on a real change, including a
        // change to null.
        if ((newImpact == null && oldImpact != null) || (newImpact != null && oldImpact == null) || (newImpact != null && !newImpact.equals(oldImpact))) {
            dataSource.setImpactMessage(newImpact);
        }
        return false;
    }

    // Returns the impactError result of the first failed check, or null when nothing is impacted.
    // Any early return skips the dependency recomputation further down.
    public static Boolean testDataSourceImpact_NEW (final Container dataSource) {
        RepositoryConnection repoConn = dataSource.getConnection();
        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(dataSource);
        DataSource cswDataSource;
        try {
            cswDataSource = ((DataSourceManager)DataSourceManager.Provider.getInstance()).getDataSource(dataSource.getId(), repoConn);
        } catch (DataSourceException e) {
            return impactError(dataSource, 32, "Cannot instantiate data source: "+e.getMessage());
        }
        // A non-physical data source counts as not impacted.
        if (cswDataSource != null && !cswDataSource.isPhysical()) return null;
        if (cswDataSource.testImpact()) {   // returns true when it has set an impact on the resource
            return impactError(dataSource, dataSource.getImpactLevel(), dataSource.getImpactMessage());
        }
        Trigger trigger = StatisticsApi.getResourceStatsTrigger(dataSource, false);
        // A statistics trigger at level 0 is ignored here even if it carries a message.
        if (trigger != null && (trigger.getImpactLevel() != 0)) {
            return impactError(dataSource, trigger.getImpactLevel(), "Statistics Gathering: "+trigger.getImpactMessage());
        }
        String       statusTableString = CacheApi.getDataSourceStatusTable(dataSource);
        String     trackingTableString = CacheApi.getDataSourceTrackingTable(dataSource);
        String  connCheckOutProcedure = (String)dataSource.getAttribute("connCheckOutProcedure");
        String    ddlContainerPath = (String)dataSource.getAttribute("ddlContainerPath");
        // Dependencies are added from the raw attribute paths without resolving them, so a missing
        // target still gets a dependency. The DDL container path gets two, with type codes 8 and
        // 1.
        if (recomputeDependencies) {
            if (!StringPrimitives.isNullOrEmpty(statusTableString)) {
                dataSource.addDependency(new Dependency((short) 2, new Path(statusTableString)));
            }
            if (!StringPrimitives.isNullOrEmpty(trackingTableString)) {
                dataSource.addDependency(new Dependency((short) 2, new Path(trackingTableString), CacheUtil.getTrackingTableSignature()));
            }
            if (!StringPrimitives.isNullOrEmpty(connCheckOutProcedure)) {
                dataSource.addDependency(new Dependency((short) 3, new Path(connCheckOutProcedure)));
            }
            if (!StringPrimitives.isNullOrEmpty(ddlContainerPath)) {
                dataSource.addDependency(new Dependency((short) 8, new Path(ddlContainerPath)));
                dataSource.addDependency(new Dependency((short) 1, new Path(ddlContainerPath)));
            }
        }
        if (!StringPrimitives.isNullOrEmpty(statusTableString)  ||  !StringPrimitives.isNullOrEmpty(trackingTableString)) {
            String newImpact = CacheApi.checkDataSourceConfig(repoConn, dataSource, CacheUtil.CacheVersion.V1);
            if (newImpact != null) {
                return impactError(dataSource, 32, newImpact);
            }
        }
        if (!StringPrimitives.isNullOrEmpty(connCheckOutProcedure)) {
            Procedure checkoutProc = (Procedure) repoConn.getResource(new Path(connCheckOutProcedure), (short) 3);
            if (checkoutProc == null) {
                return impactError(dataSource, 8, "Connection checkout procedure "+connCheckOutProcedure+
                                                  " does not exist.");
            }
            RecordDataType inputType = checkoutProc.getSignatureDataType().getInputType();
            if ((inputType == null) || (inputType.getNumElements() != 1) ||
                (inputType.getElement(0).getDataType().getBaseType() != 267) ) {
                return impactError(dataSource, 16, "Connection checkout procedure "+connCheckOutProcedure+
                                                   " must have one input argument of type VARCHAR and one output argument of type VARCHAR.");
            }
            RecordDataType outputType = checkoutProc.getSignatureDataType().getOutputType();
            if ((outputType == null) || (outputType.getNumElements() != 1) ||
                (outputType.getElement(0).getDataType().getBaseType() != 267) ) {
                return impactError(dataSource, 16, "Connection checkout procedure "+connCheckOutProcedure+
                                                   " must have one input argument of type VARCHAR and one output argument of type VARCHAR.");
            }
        }
        return null;
    }

	// Returns true only when the trigger's level or message was written. Dependencies are
	// refreshed before any validation, so every return path below follows that refresh.
	public static boolean testTriggerImpact (final RepositoryConnection repoConn, final Trigger trigger) throws Exception {
        if (IS_DISABLE) return false;
		String              oldImpact = trigger.getImpactMessage();
		List            savedDeps = trigger.getDependencies();
		List              newDeps = ((TriggerManager)TriggerManager.Provider.getInstance()).getDependencies(repoConn, trigger);
		updateDependencies(trigger, savedDeps, newDeps);
		String        conditionType = trigger.getConditionType();
		// Timer triggers skip condition validation; their stored run times are merged into the
		// schedule instead.
		if (!"TIMER".equals(conditionType)) {
			String conditionTest = ((TriggerManager)TriggerManager.Provider.getInstance()).validateConditionDefinition(repoConn, conditionType, trigger.getConditionDefinition());
			if (conditionTest != null) {
				// The same error as last time writes nothing and returns false, so repeated checks
				// do not report a change.
				if (conditionTest.equals(oldImpact)) {
					return false;
				} else {
					trigger.setImpactLevel(2);
					trigger.setImpactMessage(conditionTest);
					return true;
				}
			}
		} else {
			mergeTriggerWithTimerEntries(trigger);
		}
		String        actionType = trigger.getActionType();
		String      actionTest = ((TriggerManager)TriggerManager.Provider.getInstance()).validateActionDefinition(repoConn, actionType, trigger.getActionDefinition());
		if (actionTest != null) {
			if (actionTest.equals(oldImpact)) {
				return false;
			} else {
				trigger.setImpactLevel(2);
				trigger.setImpactMessage(actionTest);
				return true;
			}
		} else if (trigger.getParent() != null && trigger.getParent().getType() != 1) {

			// Reached only when the action validated and the parent exists with a type other than
			// 1.
			Resource childTrigger = trigger.getParent().getTrigger(false);

			// Only the parent's own timer trigger that calls the cache refresh procedure is
			// adjusted: cluster mode off for AUTOMATIC storage, on for any other. A new Schedule
			// is built from the map form and set back. These changes do not affect the return
			// value.
			if (childTrigger != null && childTrigger.getId() == trigger.getId() &&
					conditionType.equals("TIMER") && actionType.equals("PROCEDURE")) {

				Map              actionMap = trigger.getActionDefinition();
				if (actionMap != null) {
					Object        procPath = actionMap.get("PATH");
					if ("/lib/resource/RefreshResourceCache".equals(procPath)) {
						Object   storageType = trigger.getParent().getAttribute("cacheStorageType");
						Schedule schedule = trigger.getConditionSchedule();
						if ("AUTOMATIC".equals(storageType)) {
							if (schedule.getIsCluster()) {
								Schedule newSchedule = new Schedule(schedule.convertToMap());
								newSchedule.setIsCluster(false);
								trigger.setConditionSchedule(newSchedule);
							}
						} else { // any other storage type
							if (!schedule.getIsCluster()) {
								Schedule newSchedule = new Schedule(schedule.convertToMap());
								newSchedule.setIsCluster(true);
								trigger.setConditionSchedule(newSchedule);
							}
						}
					}
				}
			}
		} else if (trigger.getParent() == null) {
			trigger.setImpactLevel(2);
			trigger.setImpactMessage("Trigger has a null parent");
			logger.log("Discovered that impacted Trigger resource " + trigger.getPath() + " (" + trigger.getId() + ") has a null parent.");
			return true;
		}

		// All checks passed. A previous message is cleared to level 0 and reported as a change;
		// otherwise nothing changed.
		if (oldImpact != null) {
			trigger.setImpactLevel(0);
			trigger.setImpactMessage(null);
			return true;
		} else {
			return false;
		}
	}

    // Same checks as testTriggerImpact, but the first failure returns the impactError result at
    // level 32. The schedule's cluster flag may still change when null is returned.
    public static Boolean testTriggerImpact_NEW (final Trigger trigger) {
        RepositoryConnection repoConn = trigger.getConnection();
        ImpactApiListenerNew.Util.recomputeDependencies(trigger);
        if (ImpactApiListenerNew.Util.recomputeDependencies(trigger)) {
            // Only a non-empty dependency list is added.
            List newDeps = ((TriggerManager)TriggerManager.Provider.getInstance()).getDependencies(repoConn, trigger);
            if (newDeps != null  &&  newDeps.size() > 0) {
                trigger.addDependencies(newDeps);
            }
        }
        String conditionType = trigger.getConditionType();
        if (!"TIMER".equals(conditionType)) {
            String conditionTest = ((TriggerManager)TriggerManager.Provider.getInstance()).validateConditionDefinition(repoConn, conditionType, trigger.getConditionDefinition());
            if (conditionTest != null) {
                return impactError(trigger, 32, conditionTest);
            }
        } else {
            mergeTriggerWithTimerEntries(trigger);
        }
        String actionType = trigger.getActionType();
        String actionTest = ((TriggerManager)TriggerManager.Provider.getInstance()).validateActionDefinition(repoConn, actionType, trigger.getActionDefinition());
        if (actionTest != null) {
            return impactError(trigger, 32, actionTest);
        } else if (trigger.getParent() == null) {
            String impactMessage = "Trigger has a null parent";
            logger.log("Discovered that impacted Trigger resource " + trigger.getPath() + " (" + trigger.getId() + ") has a null parent.");
            return impactError(trigger, 32, impactMessage);
        } else if (trigger.getParent().getType() != 1) {
            Resource childTrigger = trigger.getParent().getTrigger(false);

            if (childTrigger != null && childTrigger.getId() == trigger.getId() &&
                    conditionType.equals("TIMER") && actionType.equals("PROCEDURE")) {

                Map              actionMap = trigger.getActionDefinition();
                Object        procPath = actionMap.get("PATH");
                if ("/lib/resource/RefreshResourceCache".equals(procPath)) {
                    Object storageType = trigger.getParent().getAttribute("cacheStorageType");
                    Schedule schedule = trigger.getConditionSchedule();
                    if ("AUTOMATIC".equals(storageType)) {
                        if (schedule.getIsCluster()) {
                            Schedule newSchedule = new Schedule(schedule.convertToMap());
                            newSchedule.setIsCluster(false);
                            trigger.setConditionSchedule(newSchedule);
                        }
                    } else { // any other storage type
                        if (!schedule.getIsCluster()) {
                            Schedule newSchedule = new Schedule(schedule.convertToMap());
                            newSchedule.setIsCluster(true);
                            trigger.setConditionSchedule(newSchedule);
                        }
                    }
                }
            }
        }
    	return null;
	}

	// Copies the last scheduled and last run times from stored timer entries whose id matches the
	// trigger. The scan does not stop at a match, so with several matches the last one wins.
	private static void mergeTriggerWithTimerEntries (final Trigger t) {
		List<TimerEntry> entries = ((RepositoryManager)RepositoryManager.Provider.getInstance()).getRepository().getTimerEntries();

		for (TimerEntry te : entries) {
			int tid = t.getId();
            int teid = te.id;
            if (tid == teid) {
				if (logger.isDebug())
					logger.debug("Loaded last times for " + t.getPath() + " as " + new Date(te.lastRunTime) + " and " + new Date(te.lastScheduledTime));

				Schedule s = t.getConditionSchedule();
				s.setLastScheduledTime(te.lastScheduledTime);
				s.setLastRunTime(te.lastRunTime);

				if (t.isEnabled() == false && t.getConditionType().equals("TIMER") && t.getConditionSchedule().getMode() == "NONE") {
					s.setLastRunTime(0l);
					List updateEntries = new ArrayList<TimerEntry>();
					// The stored entry keeps its last scheduled time; only the last run time is
					// written as 0.
					updateEntries.add(new TimerEntry(Integer.valueOf(te.id).intValue(), te.lastScheduledTime, 0L));
					// A failed write is only logged; the merged schedule is still set on the
					// trigger.
					try {
						((RepositoryManager)RepositoryManager.Provider.getInstance()).getRepository().writeTimerEntries(updateEntries);
					} catch (Exception ex) {
						logger.log(ex);
					}
				}

				t.setConditionSchedule(s);
			}
		}
	}

	// A signature problem is recorded at level 32 only when the pipeline check left the level at
	// 0, so it never replaces an existing impact.
	public static boolean testOperationImpact (final RepositoryConnection repoConn, final WsOperation operation) {
        if (IS_DISABLE) return false;
		boolean changed = false;

		changed = testWSPipelineImpact(repoConn, operation, operation.getEffectiveInputPipeline(), operation.getEffectiveOutputPipeline());
		String signatureImpact = operation.getSignatureImpact();
		if (signatureImpact != null && operation.getImpactLevel() == 0) {
			operation.setImpactLevel(32);
			operation.setImpactMessage(operation.getSignatureImpact());
			changed = true;
		}

		return changed;
	}

    // A non-null pipeline result is returned as it is, so the signature is checked only when both
    // pipelines pass.
    public static Boolean testOperationImpact_NEW (final WsOperation operation) {
        Boolean impacted = testWSPipelineImpact_NEW(operation, operation.getEffectiveInputPipeline(), operation.getEffectiveOutputPipeline());
        if (impacted != null) return impacted;

        String signatureImpact = operation.getSignatureImpact();
        if (signatureImpact != null) {
            return impactError(operation, 32, signatureImpact);
        }
        return null;
    }

	// Both pipelines are decoded from the stored XML on every call.
	public static boolean testImplementationImpact (final RepositoryConnection repoConn, final WsImplementation implementation) {
        if (IS_DISABLE) return false;
		return testWSPipelineImpact(repoConn, implementation,
				WSPipelineStep.decodeFromXmlString(implementation.getInputPipelineXml()),
				WSPipelineStep.decodeFromXmlString(implementation.getOutputPipelineXml()));
	}

    public static Boolean testImplementationImpact_NEW (final WsImplementation implementation) {
        return testWSPipelineImpact_NEW(implementation,
                                        WSPipelineStep.decodeFromXmlString(implementation.getInputPipelineXml()),
                                        WSPipelineStep.decodeFromXmlString(implementation.getOutputPipelineXml()));
    }

	// Ports under the services path are data service ports. Any other port must be a
	// WsDataSourcePort, or the cast throws ClassCastException.
	public static boolean testPortImpact (final RepositoryConnection repoConn, final WsPort port) {
        if (IS_DISABLE) return false;
		if( port.getPath().startsWith(NamespaceConstants.PATH_SERVICES) ) {
			return testDataServicePortImpact(repoConn, port);
		} else {
			WsDataSourcePort sourcePort = (WsDataSourcePort)port;
			return testWSPipelineImpact(repoConn, port,
					WSPipelineStep.decodeFromXmlString(sourcePort.getInputPipelineXml()),
					WSPipelineStep.decodeFromXmlString(sourcePort.getOutputPipelineXml()));
		}
	}

    // Same split as testPortImpact: any port outside the services path is cast to
    // WsDataSourcePort.
    public static Boolean testPortImpact_NEW (final WsPort port) {
        if (port.getPath().startsWith(NamespaceConstants.PATH_SERVICES)) {
            return testDataServicePortImpact_NEW(port);
        } else {
            WsDataSourcePort sourcePort = (WsDataSourcePort)port;
            return testWSPipelineImpact_NEW(port, WSPipelineStep.decodeFromXmlString(sourcePort.getInputPipelineXml()),
                                                  WSPipelineStep.decodeFromXmlString(sourcePort.getOutputPipelineXml()));
        }
    }

	// A null port is never treated as a JMS port.
	private static boolean isJMSPort (final WsPort afterPort) {
		/* A JMS endpoint may report either of these two binding profile types. */
		return afterPort != null
				&& ("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS"
						.equals(afterPort.getBindingProfileType()) ||
					"http://schemas.xmlsoap.org/soap/jms"
						.equals(afterPort.getBindingProfileType()));
	}

}
