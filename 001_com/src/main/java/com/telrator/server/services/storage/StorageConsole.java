/*
 * Presents disk storage to the server console as a tree with a status row and a graph holding one
 * dataset of disk probe samples. Metadata is built once per locale in getMetaData, which also sets
 * storageActionName and graphType, so doAction and getUpdates call it before using that name.
 * getStatus and getUpdates look up datasetEnabling under that name. getUpdates reads thresholds
 * and status from StorageTask's static fields and reads samples from the disk probe through
 * StorageConsoleData. doAction switches both the dataset flag and the disk probe's timer task.
 */
package com.telrator.server.services.storage;

import com.telrator.common.console.ConsoleConstants;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordData;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.console.ConsoleDataType;
import com.telrator.data.console.ConsoleGraphValue;
import com.telrator.data.console.ConsoleStatusValue;
import com.telrator.server.console.Console;
import com.telrator.server.console.ConsoleManager;
import com.telrator.server.repository.ProbeSample;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.services.probe.Probe;
import com.telrator.server.services.probe.ProbeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class StorageConsole extends com.telrator.server.console.Console {

	/**
	 * Set once the single console instance exists; init is synchronized, so two concurrent callers
	 * cannot both see false and register twice.
	 */
	private static boolean initialized = false;

	/**
	 * Tree metadata cached per client locale, filled on first request by getMetaData.
	 */
	private HashMap<Locale, RecordDataType> i18nMetadata = new HashMap<Locale, RecordDataType>();
	private ConsoleDataType graphType;
	/**
	 * Per-dataset on/off flags keyed by storageActionName; a missing entry counts as enabled in
	 * both getStatus and getUpdates.
	 */
	private HashMap<String, Boolean> datasetEnabling = new HashMap<String, Boolean>();
	/**
	 * Built from the default locale on every metadata build, so it is the same for all clients; it
	 * stays null until getMetaData first runs.
	 */
	private String storageActionName;

	public StorageConsole() {
		super(10, ConsoleConstants.NAMES[10], true, false);
		// Registering here means constructing the console is enough to publish it, which is why
		// init discards the new reference.
		ConsoleManager.getInstance().register(this);
	}

	public static synchronized void init() {
		if (!initialized) {
			new StorageConsole();
			initialized = true;
		}
	}

	@Override
	protected AggregateStatus getAggregateStatus() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void doAction(final TransactionContext tcontext, final String systemName, final java.util.List<String> keys) {
		// Called only for its side effect of setting storageActionName before the comparison
		// below; the returned metadata is unused.
		getMetaData(Locale.getDefault());
		if (storageActionName.equalsIgnoreCase(systemName)) {
			// execute button was pressed
			Boolean toggle = new Boolean(keys.get(0));
			// The first key is parsed as a boolean, so only the text true, in any letter case,
			// enables; the flag is stored before the probe is changed.
			datasetEnabling.put(storageActionName, toggle);
			ProbeManager pm = ProbeManager.Provider.getInstance();
			Probe probe = pm.getProbe(ProbeManager.PROBE_DISK_ID);
			// The order differs per branch because createTask and cancelTask act only while the
			// probe is enabled: enable before creating the task, cancel before disabling.
			if (toggle) {
				probe.setEnabled(toggle);
				probe.createTask();
			} else {
				probe.cancelTask();
				probe.setEnabled(toggle);
			}
		}
	}

	@Override
	public ConsoleStatusValue getStatus(final Locale clientLocale) {
		ConsoleStatusValue status = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(0, null);
		Boolean enabled = datasetEnabling.get(storageActionName);

		// A disabled dataset reports severity 0 whatever StorageTask last found.
		if ((enabled != null) && !enabled.booleanValue()) {
			status.setSeverity(0);
			status.setMessage(getName(clientLocale, ".status.disabled"));
			return status;
		}

		// StorageTask codes map to severities 1 for ok, 2 for warning and 3 for critical; unknown
		// and any unexpected code also get 2.
		switch (StorageTask.getStatus()) {
			case StorageTask.STATUS_OK:
				status.setSeverity(1);
				status.setMessage(getName(clientLocale, ".status.ok"));
				return status;
			case StorageTask.STATUS_WARN:
				status.setSeverity(2);
				status.setMessage(getName(clientLocale, ".status.diskLow"));
				return status;
			case StorageTask.STATUS_ERROR:
				status.setSeverity(3);
				status.setMessage(getName(clientLocale, ".status.diskLowCritical"));
				return status;
			default:
			case StorageTask.STATUS_UNKNOWN:
				status.setSeverity(2);
				status.setMessage(getName(clientLocale, ".status.unknown"));
				return status;
		}
	}

	/**
	 * Turns each sample into one two-column row, its timestamp as a date and its second value as a
	 * byte size, then wraps the table in a value that uses it as cursor factory.
	 */
	private Value createGraphData(final List samples, final RecordDataType recordType) {
		TableData td;
		ProbeSample sample;
		Value[] row;

		td = new TableData(recordType);
		for (Iterator samplesIt = samples.iterator(); samplesIt.hasNext();) {
			sample = (ProbeSample) samplesIt.next();
			row = recordType.createValueArray();
			// Column 0 is filled in place in the value made by createValueArray, while column 1 is
			// replaced by a new byte-size value.
			row[0].setDate(new Date(sample.getTimestamp()));
			row[1] = ConsoleDataType.createByteSizeValue(sample.getValue2(), false);
			td.addRow(row);
		}

		Value tableValue = td.getDataType().createValue();
		tableValue.setTableCursorFactory(td);

		return tableValue;
	}

	@Override
	public synchronized RecordDataType getMetaData(final Locale clientLocale) {
		RecordDataType metadata;

		// Metadata is cached per locale. graphType is rewritten only when a new locale is built, so
		// it holds the value of the last locale built.
		metadata = i18nMetadata.get(clientLocale);
		if (metadata != null)
			return metadata;

		metadata = DataTypeFactory.createTreeDataType(getDisplayName(clientLocale));
		// The entry is cached before elements are added, so the map holds the same object this
		// method goes on to fill; being synchronized, no other caller can read it half built.
		i18nMetadata.put(clientLocale, metadata);

		String name = null;
		DataType dataType = null;

		//---------------------------------------------
		// Status
		//---------------------------------------------
		name = getName(clientLocale, ".row.name.status");
		dataType = ConsoleDataType.DATA_TYPE_STATUS;
		metadata.addElement(name, dataType, (byte) 2);


		//---------------------------------------------
		// Graph
		//---------------------------------------------
		DataType horType = DataTypeFactory.DATA_TYPE_DATETIME;
		DataType verType = ConsoleDataType.DATA_TYPE_BYTE_SIZE;
		graphType = ConsoleDataType.createGraphDataType(getDisplayName(clientLocale), horType, verType);
		metadata.addElement("Graph", graphType, (byte) 2);

		// disk space action name, always from the default locale
		storageActionName = getName(Locale.getDefault(), ".displayname") + "." + getName(Locale.getDefault(), ".legend.name.storage");

		return metadata;
	}

	@Override
	public UpdateResult getUpdates(final RepositoryConnection repoConn, final int maxHistory, final long lastUpdate, final boolean wantKeys,
			final Locale clientLocale) {
		Value resultValue;

		// Besides supplying the metadata, this guarantees storageActionName is set before the flag
		// lookups below.
		RecordDataType metadata = getMetaData(clientLocale);
		RecordData data = new RecordData(metadata);

		// storage samples are retrieved through the probe manager
		ProbeManager pm = ProbeManager.Provider.getInstance();
		// A new wrapper per update is enough, since its failure-logging flag is static and carries
		// across calls.
		StorageConsoleData scd = new StorageConsoleData(pm);

		String label = null;
		String verticalTitle = null;
		//---------------------------------------------
		// Graph
		//---------------------------------------------
		label = getName(clientLocale, ".horizontal.axis.title");
		verticalTitle = getName(clientLocale, ".vertical.axis.title");
		// The graph value is created from the type stored in this locale's metadata, not from the
		// graphType field, which holds whichever locale was built last.
		ConsoleGraphValue graphValue = ((ConsoleDataType) metadata.getElement("Graph").getDataType()).createGraphValue(label, verticalTitle);
		graphValue.setSampleDelayMs(scd.getSampleDelayMs());

		//---------------------------------------------
		// data sets
		//---------------------------------------------
		ConsoleGraphValue.DataSet ds = null;
		long value = 0;
		long max = 0;

		//-------
		// Disk Space
		//-------
		label = getName(clientLocale, ".legend.name.storage");
		ds = new ConsoleGraphValue.DataSet(label);

		label = getName(clientLocale, ".legend.max.storage");
		// Max storage is kept for the placeholder sample below; all three figures read -1 until
		// StorageTask has run once.
		value = StorageTask.getMaxStorage();
		max = value;
		ds.addSetting(label, ConsoleDataType.createByteSizeValue(value, false));

		label = getName(clientLocale, ".legend.threshold.lowWarning");
		value = StorageTask.getLowWarningThreshold();
		ds.addSetting(label, ConsoleDataType.createByteSizeValue(value, false));

		label = getName(clientLocale, ".legend.threshold.lowCritical");
		value = StorageTask.getLowCriticalThreshold();
		ds.addSetting(label, ConsoleDataType.createByteSizeValue(value, false));

		Boolean enabled = datasetEnabling.get(storageActionName);
		// The first update stores the flag as enabled, so later getStatus and getUpdates calls
		// find an explicit entry.
		if (enabled == null) {
			enabled = Boolean.TRUE;
			datasetEnabling.put(storageActionName, enabled);
		}

		ds.setEnabled(enabled);

		//-------
		// Set Disk Space
		//-------
		List<ProbeSample> storage = null;
		// When disabled, the probe history is replaced by one placeholder sample stamped with the
		// current time and carrying max storage.
		if (enabled) {
			storage = scd.getStorageSamples(maxHistory, lastUpdate);
		} else {
			storage = new ArrayList<ProbeSample>(1);
			storage.add(new ProbeSample(System.currentTimeMillis(), 0, max, 0, 0, 0, 0));
		}
		ds.setData(createGraphData(storage, graphValue.getAxisTypes()));

		//---------------------------------------------
		// Status
		//---------------------------------------------
		label = getName(clientLocale, ".row.name.status");
		// Status is computed fresh on every update from the flag and StorageTask's last result.
		data.add(label, label, getStatus(clientLocale));

		//---------------------------------------------
		// Graph
		//---------------------------------------------
		graphValue.addDataSet(ds);
		graphValue.packGraphValue();
		data.add("Graph", "Graph", graphValue);

		resultValue = metadata.createValue();
		resultValue.setTreeCursorFactory(data);

		// key set not returned
		return new UpdateResult(resultValue, null);
	}
}
