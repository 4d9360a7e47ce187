package com.telrator.server.services.probe;

import com.telrator.common.logging.Logger;
import com.telrator.server.repository.ProbeSample;

import java.util.TimerTask;

/**
 * Periodic sampler owned by a DefaultProbeManager. Its task runs on the manager's shared timer.
 */
public class Probe {
	static final Logger logger = Logger.getLogger(Probe.class);

	DefaultProbeManager mgr;    // manager that created this instance

	int id;                            // ID of this probe
	String displayName;                // display name of this probe
	int delayMs;        // sample sync delay in milliseconds
	int timeLimitMs;                // time limit in milliseconds
	Probe.Sampler sampler;            // invoked by the task
	long maxValue;                    // maximum value
	TimerTask task;                    // task for this probe
	boolean isEnabled;                // indicates if the probe is enabled


	/**
	 * Creates a new Probe
	 *
	 * @param id
	 * 		identifies the new Probe to the ProbeManager
	 * @param sampler
	 * 		samples data at a rate of 1000/delayMs samples per second
	 * 		and periodically adds it to the Probe's store
	 * @param displayName
	 * 		the name that will be displayed in the console
	 * @param delayMs
	 * 		the number of milliseconds between samples
	 */
	Probe(DefaultProbeManager mgr, int id, Sampler sampler, String displayName, int delayMs, int timeLimitMs) {
		this.mgr = mgr;
		this.id = id;
		this.sampler = sampler;
		this.displayName = displayName;
		this.delayMs = delayMs;
		this.timeLimitMs = timeLimitMs;
		this.isEnabled = true;
		// create and start the task that will trigger samples
		task = new SamplerTask();
		// The first sample fires at once, then every delayMs. java.util.Timer rejects a period of
		// zero or less.
		mgr.timer.scheduleAtFixedRate(task, 0, this.delayMs);
	}


	public void createTask() {
		// Does nothing while disabled or already scheduled, so call setEnabled(true) first.
		if ((task == null) && isEnabled) {
			task = new SamplerTask();
			mgr.timer.scheduleAtFixedRate(task, 0, delayMs);
			if (logger.isDebug())
				logger.debug("created task=" + task + " with period=" + delayMs + " ms history=" + timeLimitMs + " ms");
		}
	}


	public void cancelTask() {
		// Also does nothing while disabled. Cancel before setEnabled(false), or the task keeps
		// running.
		if ((task != null) && isEnabled) {
			task.cancel();
			if (logger.isDebug())
				logger.debug("cancelled task=" + task);
			task = null;
		}
	}


	public boolean isEnabled() {
		return isEnabled;
	}


	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}


	public int getId() {
		return id;
	}


	public java.lang.String getDisplayName() {
		return displayName;
	}


	public long getMaxValue() {
		return maxValue;
	}


	public int getSampleDelayMs() {
		return delayMs;
	}


	public void setSampleDelayMs(int delay) {
		// A running task keeps its old period. The new delay applies from the next createTask().
		this.delayMs = delay;
	}


	public int getTimeLimitMs() {
		return timeLimitMs;
	}

	public void setTimeLimitMs(int timeLimit) {
		this.timeLimitMs = timeLimit;
	}


	public void addValue(long value1, long value2, long value3, long value4, long value5, long value6) throws ProbeException {
		// A time limit of zero or less keeps no history, so the sample is dropped.
		if (timeLimitMs > 0)
			mgr.addValue(id, value1, value2, value3, value4, value5, value6);
	}


	@Override
	public java.lang.String toString() {
		final StringBuffer sBuf = new StringBuffer("id=");
		sBuf.append(getId());
		sBuf.append(" timerTask=");
		sBuf.append(task);
		sBuf.append(" isEnabled=");
		sBuf.append(isEnabled());
		sBuf.append(" displayName=");
		sBuf.append(getDisplayName());
		sBuf.append(" maxValue=");
		sBuf.append(getMaxValue());
		sBuf.append(" sampleDelayMs=");
		sBuf.append(getSampleDelayMs());
		sBuf.append(" timeLimitMs=");
		sBuf.append(getTimeLimitMs());
		sBuf.append("\n");
		return sBuf.toString();
	}


	class SamplerTask extends TimerTask {
		/**
		 * One sample object is reused and overwritten on every run.
		 */
		ProbeSample probeSample = new ProbeSample();


		@Override
		public void run() {
			try {
				sampler.getSample(probeSample);
				addValue(probeSample.getValue1(),
						probeSample.getValue2(),
						probeSample.getValue3(),
						probeSample.getValue4(),
						probeSample.getValue5(),
						probeSample.getValue6());
				// This flag is shared by every probe of the manager. After a failure, later
				// failures are not logged until any probe samples successfully.
				mgr.seenConnectionException = false;
			} catch (Throwable t) {
				// Throwable is caught so no error escapes into the timer thread, which would stop
				// every task scheduled on it.
				if (!mgr.seenConnectionException) {
					logger.log(t);
					mgr.seenConnectionException = true;
				}
			}
		}
	}


	public interface Sampler {
		/**
		 * Fills in the value of a probe at a given instant.
		 */
		public void getSample(ProbeSample sample);
	}
}
