/*
 * Schedules timer triggers: each registered schedule becomes an entry in one static list kept
 * sorted by next run time, soonest first. A background thread, started by initialize on the shared
 * pool, waits until the head entry is due. It then fires the entry as a TIMER event or, for
 * cluster schedules on the primary node, hands it to the cluster node. After each run markDone
 * stores the run times in the schedule and the repository, computes the next run and moves the
 * entry to its new sorted place. register, unregister and markDone change the list under its lock
 * and call wakeTimer whenever the head may have changed, so the waiting thread rescans.
 */
package com.telrator.server.trigger;

import com.telrator.common.api.ApiResources;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.api.Schedule;
import com.telrator.common.config.NewConfig;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;
import com.telrator.common.thread.CompositeRunnable;
import com.telrator.common.thread.ThreadPool;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.cluster.ClusterManager;
import com.telrator.server.cluster.ServerNode;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.TimerEntry;
import com.telrator.server.request.RequestManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimerCondition extends AbstractTriggerCondition {

    static Logger logger = Logger.getLogger(TimerCondition.class.getName());

	/**
	 * Shared by every instance; holds TimerData in ascending nextTime order, soonest first, and
	 * changes to it synchronize on the list itself.
	 */
	static List timers = new ArrayList();
	/**
	 * Used only as the monitor that the timer thread waits on and wakeTimer notifies.
	 */
	static Integer waitObject = new Integer(42);
	/**
	 * Set by wakeTimer and cleared by the timer thread after each wait. Guarded by waitObject.
	 */
	static boolean wakeRequested = false;

    static class TimerData {
		Object id;
		String path;
		short type;
		/**
		 * Epoch milliseconds of the next scheduled run; 0 means the schedule has no further run,
		 * and addData then keeps the entry out of the list.
		 */
		long nextTime;
		Schedule schedule;
		/**
		 * lastRunTime is the clock time a run was handled and lastScheduledTime the due time it
		 * was handled for; both are copied into the schedule before its next run time is computed.
		 */
		long lastRunTime;
		long lastScheduledTime;
		/**
		 * When nonzero, the timer thread uses this time instead of nextTime for the entry;
		 * markDone and markTimerNotPending reset it to 0.
		 */
		long pendingTime;
		TimerData(Object id, String path, short type, long nextTime, Schedule schedule) {
			this.id = id;
			this.path = path;
			this.type = type;
			this.nextTime = nextTime;
			this.schedule = schedule;
		}

        @Override
		public String toString() {
			return "TimerData: id = " + id + " path = " + path + " nextTime = " + formatTime(nextTime) + " schedule = " + schedule + " lastRunTime = " + formatTime(lastRunTime) + " lastScheduledTime = " + formatTime(lastScheduledTime) + " pendingTime = " + pendingTime;
		}
	};
		
	/**
	 * A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being shared
	 * between the threads that log.
	 */
	private static String formatTime(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss z");
		return sdf.format(new Date(time));
	}
	
	public TimerCondition() {
		name = "TIMER";
		displayName = ApiResources.getBundleMessage(6002);
		annotation = ApiResources.getBundleMessage(6102);
	}


	/**
	 * Hands a new TimerThread to the shared ThreadPool; the thread waits one minute before its
	 * first scan.
	 */
	public void initialize() {
		TimerThread job = new TimerThread(this);
		ThreadPool.getInstance().runJob(job);
	}

    @Override
	public void register(Object id, Map definition) {
		throw new UnsupportedOperationException();
    }

	/**
	 * Takes the first run time from the schedule and inserts or replaces the entry for this id. A
	 * next run of 0 leaves no entry and removes any earlier one, unless an equal non-cluster
	 * schedule is already registered.
	 */
	public void register(Object id, String path, short type, Schedule schedule) {
		if (logger.isDebug()) {
			logger.debug("About to register trigger: " + path + ". Timer Count: " + timers.size() + (timers.isEmpty() ? "" : ". First Timer: " + timers.get( 0 )));
        }
		long nextRuntime = schedule.getNextRunTime();
		addData(new TimerData(id, path, type, nextRuntime, schedule), true);
		if (logger.isDebug()) {
			logger.debug("Registered trigger: " + path + ". Scheduled run time for: " + formatTime(nextRuntime) +  ". Timer Count: " + timers.size() + (timers.isEmpty() ? "" : ". First Timer: " + timers.get( 0 )));
        }
    }

    @Override
	public void unregister(Object id) {
		removeData(id);
	}

    @Override
	public DsPropertyDef[] getPropertyDefs() {
		DsPropertyDef dpd[] = new DsPropertyDef[0];

		return dpd;
	}

    @Override
	public String validate(RepositoryConnection conn, Map definition) {
		throw new UnsupportedOperationException();
	}
		
	/**
	 * Keeps the list sorted and holds at most one entry per id, because any older entry with the
	 * same id is removed or updated before the insert.
	 */
	private void addData(TimerData data, boolean optionallyAdjustNextTime) {
		// put this data into the right position and replace an existing
		// entry with the same id

		synchronized (timers) {
			// search for an entry with the same id
			for (int i = 0; i < timers.size(); i++) {
				TimerData e = (TimerData) timers.get(i);
				if (e.id.equals(data.id)) {
					// With the flag set, an equal non-cluster schedule keeps the existing entry
					// and its current nextTime, so re-registering does not shift its run.
					// Otherwise the old entry goes and its last run times carry into the new one.
					if (optionallyAdjustNextTime && !data.schedule.getIsCluster() && data.schedule.isEqual(e.schedule)) {
						// same schedule - keep the existing entry and only update its path and type
						e.path = data.path;
						e.type = data.type;
						return;
					} else {
						// keep track of when the rule last ran and when it last ran for "that" schedule
						data.lastRunTime = e.lastRunTime;
						data.lastScheduledTime = e.lastScheduledTime;
						
						// update the run times for the triggers
						data.schedule.setLastRunTime(data.lastRunTime);
						data.schedule.setLastScheduledTime(data.lastScheduledTime);

						timers.remove(i);
						break;
					}
				}
			}

			// a next time of zero means the timer will not run again
			if (data.nextTime == 0)
				return;

			// keep the list sorted - soonest on top of list
			for (int i = 0; i < timers.size(); i++) {
				TimerData e = (TimerData) timers.get(i);
				// Inserts before the first strictly later time, so equal times keep arrival order.
				// Example: times [100, 200]; adding 150 lands at index 1 with no wake, and adding
				// 50 lands at index 0 and wakes the thread.
				if (e.nextTime > data.nextTime) {
					timers.add(i, data);
					if (i == 0) 
						wakeTimer();
					return;
				}
			}
			// made it through the list - must be latest time
			timers.add(data);
			// An empty list had the thread waiting with no deadline, so the first entry has to
			// wake it.
			if (timers.size() == 1) 
				wakeTimer();
		}
	}

	/**
	 * Does nothing when the id is absent; removing the head wakes the thread so it stops waiting
	 * for a deadline that no longer exists.
	 */
	private void removeData(Object id) {
		synchronized (timers) {
			for (int i = 0; i < timers.size(); i++) {
				TimerData e = (TimerData) timers.get(i);
				if (e.id.equals(id)) {
					timers.remove(i);
					if (i == 0)
						wakeTimer();
					return;
				}
			}
		}
	}

	/**
	 * Called by the timer thread after handling the due entry: currentTime is when it was handled
	 * and startTime the due time. An id that is no longer registered ends the call with no
	 * repository record.
	 */
	void markDone(Object id, long currentTime, long startTime) {
		TimerData data = null;

		synchronized (timers) {
			for (int i = 0; i < timers.size(); i++) {
				TimerData e = (TimerData) timers.get(i);
				if (e.id.equals(id)) {
					data = e;
					break;
				}
			}

		if (data == null) {
			logger.debug("Timer for ID " + id + " is missing.  It was likely deleted or deconfigured.");
			return;
		}
		
		// keep track of when the rule last ran and when it last ran for "that" schedule
		data.lastRunTime = currentTime;
		data.lastScheduledTime = startTime;
		
		// update the run times for the triggers
		data.schedule.setLastRunTime(data.lastRunTime);
		data.schedule.setLastScheduledTime(data.lastScheduledTime);
        // The run times were pushed into the schedule first, so getNextRunTime computes from this
        // run.
        data.nextTime = data.schedule.getNextRunTime();
        if ( logger.isDebug() ) {
            logger.debug("Updated trigger: " + data.path + ". Scheduled run time for: " + formatTime(data.nextTime) );
        }
		data.pendingTime = 0;

		// Removing and re-adding moves the entry to its new sorted place; if the new nextTime is
		// 0, addData leaves it out and the timer ends. Without this step the head would stay due
		// and fire on every loop.
		removeData(data.id);
		addData(data, false);
		}
		
		List entries = new ArrayList();
		// The id is cast to Integer, so timers that reach here need Integer ids. The write runs
		// outside the list lock, and a failure is only logged, with the entry already advanced in
		// memory.
		entries.add( new TimerEntry((Integer) data.id, startTime, currentTime ) );
		
		try {
		    RepositoryManager rm = RepositoryManager.Provider.getInstance();
			rm.getRepository().writeTimerEntries( entries );
		} catch (Exception e) {
			logger.log(e);
        }
		
		if (logger.isDebug()) 
			logger.debug("Timer marked as done " + data.id + " " + data.path);
	}
	
	/**
	 * Clears the pending time without waking the thread; an unknown id changes nothing.
	 */
	public void markTimerNotPending(Integer id) {
        synchronized (timers) {
            for ( int i = 0; i < timers.size(); i++ ) {
                TimerData e = (TimerData) timers.get(i);
                if ( e.id.equals(id) ) {
                    e.pendingTime = 0;
                    break;
                }
            }
        }
	}

	/**
	 * The flag is set as well as notified because a notify sent while the thread is still scanning
	 * would be lost; the thread checks the flag before it waits.
	 */
	public void wakeTimer() {
		synchronized (waitObject) {
			wakeRequested = true;
			waitObject.notify();
		}
	}

	/**
	 * The step is the interval in milliseconds for INTERVAL schedules of 1 to 59 seconds, and one
	 * minute otherwise. With a pending time set, the result is that time plus one step.
	 */
	private static long getPendingTime(TimerData data) {
		long targetInterval = 0;
		if (data.schedule.getMode().equals("INTERVAL") ) {
			if (data.schedule.getInterval() > 0 && data.schedule.getInterval() < 60) {
				targetInterval = data.schedule.getInterval() * 1000;
			} else {
				targetInterval = 60000;
			}
		} else {
			targetInterval = 60 * 1000;
		}
		
		// Example: nextTime 70 s in the past with a 30 s step moves to 40 s ago, then 10 s ago,
		// then 20 s ahead, which is returned.
		if (data.pendingTime == 0) {
			// start at the next time and advance until we're into the future
			long targetTime = data.nextTime;
			while (targetTime < System.currentTimeMillis()) {
				targetTime += targetInterval;
			}
			return targetTime;
		} else {
			// set for the next one
			return data.pendingTime + targetInterval; 
		}
	}

	/**
	 * Fires the timer with this id for the given due time, outside the timer thread; an unknown id
	 * does nothing.
	 */
	public void fire(Integer timerDataId, long scheduledTime) {
		TimerData timerData = getTimerData(timerDataId);
		if (timerData == null)
			return;

		fire(timerData, scheduledTime);
	}
	
	private void fire(TimerData timerData, long scheduledTime) {
		if (logger.isDebug()) 
			logger.debug("Timer generated event " + timerData.id + " " + timerData.path);

		// The due time, not the current time, becomes the event's TIMESTAMP payload in string
		// form, and the schedule's cluster flag goes into the event.
		Value v = JdbcDataTypes.TIMESTAMP.createValue();
		Date date = new Date( scheduledTime );
		v.setDate(date);

		TriggerManager tm = TriggerManager.Provider.getInstance();
		tm.generateEvent(timerData.id, new TriggerEvent("TIMER", timerData.path, v.toString(), timerData.schedule.getIsCluster()));
	}

	/**
	 * Returns the live entry held in the list, so callers' changes affect the scheduler.
	 */
	private static TimerData getTimerData(Object id) {
		TimerData result = null;

		synchronized (timers) {
			for (int i = 0; i < timers.size(); i++) {
				TimerData e = (TimerData) timers.get(i);
				if (e.id.equals(id)) {
					result = e;
					break;
				}
			}
		}

		if (result == null)
			logger.debug("Timer for ID " + id + " is missing.  It was likely deleted or deconfigured.");

		return result;
	}

	static class TimerThread extends CompositeRunnable {
		TimerCondition tc;
		
		TimerThread(TimerCondition tc) {
			super("Trigger Timer", -1973);
			this.tc = tc;
		}
			
		public void run() {
			// give things time to settle down
			try {
				// Delays the first scan by one minute; an interrupt only cuts the delay short.
				Thread.sleep( 60 * 1000 );
			} catch(InterruptedException ex) {}
			
			while (true) {
				// without a cluster this server acts as primary
				boolean isPrimary = true;
				ClusterManager cm;
				if ((cm = RepositoryManager.Provider.getInstance().getModuleManager().getClusterManager()) != null &&
				    cm.getServerNode() != null)
					isPrimary = cm.getServerNode().isPrimary();
				
				try {
					TimerData data = null;
		
					long nextTime = -1; 
					// Only the head entry is taken: its pendingTime when that is set, else its
					// nextTime. An empty list leaves data null and nextTime -1.
					synchronized (tc.timers) { 
						if (tc.timers.size() > 0) {
							for (int i = 0; true; i++) {
								TimerData targetData = (TimerData) tc.timers.get(i); 
								if (targetData.pendingTime != 0) {
									if (nextTime < 0 || targetData.pendingTime < nextTime) {
										nextTime = targetData.pendingTime;
										data = targetData;
									}
								} else { 
									// get next time and wake me up when that is up
									if (nextTime < 0 || targetData.nextTime  < nextTime) {
										nextTime = targetData.nextTime;
										data = targetData;
									} else {
										break;
									}
								}

								if (targetData.pendingTime == 0 || tc.timers.size() >= i + 1)
									break;
							}
						} else {
							data = null;
							nextTime = -1;
						}
					}

					long currentTime = System.currentTimeMillis();
					// A nextTime of 0 or less means the list was empty, and a later time means
					// nothing is due. The thread waits either way, then the loop rescans, because
					// a wake means the list changed.
					if (nextTime <= 0 || nextTime > currentTime) {
						// not time to execute anything - sleep some
						synchronized (waitObject) {
							try {
								if (wakeRequested) {
									// the list changed after the scan, so rescan without waiting
								} else if (nextTime <= 0) {
									logger.debug("Timer thread sleeping indefinitely since there are no timers.");
									waitObject.wait();
								} else {
									if (logger.isDebug())
										logger.debug("Timer thread sleeping " + (nextTime - currentTime) + " msecs until " + new Date(nextTime).toString());
									waitObject.wait(nextTime - currentTime); 
								}
							} catch (InterruptedException ex) {						
							}
							// Cleared after every wait, timeout or interrupt, so wakes that came
							// in during this pass are covered by the next scan.
							wakeRequested = false;
						}
						continue;
					}
	
					// if we made it here, we found something to fire
					boolean delegateGlobalTimer = data.schedule.getIsCluster();
					if(delegateGlobalTimer) {
						if(isPrimary) {
			                ServerNode sn = cm != null ? cm.getServerNode() : null;
			                if ( sn != null && sn.getClusterDefinition() != null ) {
			    				Map eventInfo = new HashMap();
			    				eventInfo.put("serverId", NewConfig.getString("/server/config/info/serverId") );
			    				eventInfo.put("path", data.path);
			    				eventInfo.put("type", ConvertApi.convertMetadataTypeToTypeString(data.type));
			    				eventInfo.put("action", "TIMER");
			    				eventInfo.put("currentTime", Long.toString( currentTime ) );
			    				// startTime carries the due time and currentTime the handling
			    				// time, the same pair markDone records.
			    				eventInfo.put("startTime", Long.toString( nextTime ) );
			                	try {
			                        sn.getTriggerEventHandler(eventInfo);
			                	} catch(Throwable t) {
			                        logger.log("Failed to delegate trigger " + data.path + " in cluster.", t);
			                	}
			                } else {
			                	tc.fire(data, nextTime);
			                }
						} else {
		                    if (logger.isDebug())
		                    	logger.debug("TimeKeeper delegate trigger: " + data.path);
						}
					} else {
						tc.fire(data, nextTime);
					}
	
					// Reached after the entry was fired, delegated (even if delegation failed) or
					// skipped, and moves it to its next run.
					tc.markDone(data.id, currentTime, nextTime);
				} catch (Throwable t) {
					// catch all Throwables (including Errors) and report as failures
					RequestManager.Provider.getInstance().reportThreadFailure(
							"Timer thread encountered an error", t);
					// Any Throwable is reported and logged and the loop goes on, so the thread
					// keeps serving the other timers.
					logger.log("Timer thread encountered an error", t);
				}
			}
		}
	}
}
