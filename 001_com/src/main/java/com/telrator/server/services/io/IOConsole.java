/*
 * Serves console id 11, which graphs byte counts from I/O probe samples over time. getMetaData
 * builds a per-locale tree with a status row and one element named "Graph", and it also sets three
 * action names from the default locale. doAction uses those names as keys to switch datasets on or
 * off. getUpdates fetches one sample list through IOConsoleData and builds six datasets from it:
 * input and output for the total, composite and data source series, spread over two graphs. The
 * status row comes from severityCounts.
 */
package com.telrator.server.services.io;

import com.telrator.common.console.ConsoleConstants;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordData;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.console.ConsoleDataType;
import com.telrator.data.console.ConsoleGraphValue;
import com.telrator.server.console.Console;
import com.telrator.server.console.ConsoleManager;
import com.telrator.server.repository.ProbeSample;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.services.probe.ProbeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class IOConsole extends Console {
    private static boolean initialized = false;

    /**
     * Holds the finished layout for each locale, filled by getMetaData.
     */
    private HashMap< Locale, RecordDataType > i18nMetadata;
    /**
     * This field is overwritten each time a new locale's layout is built.
     */
    private ConsoleDataType graphType;

    /**
     * Keys are the three action names. A missing entry counts as enabled and is stored as TRUE by
     * getUpdates. Each flag covers both the input and the output dataset of its series.
     */
    private HashMap< String, Boolean > datasetEnabling;

    /**
     * Output datasets go on graph 0 and input datasets on graph 1.
     */
    private static final int GRAPH_OUTPUT = 0;
    private static final int GRAPH_INPUT = 1;

    private String totalIOActionName;
    private String compositeIOActionName;
    private String dataSourceIOActionName;

    /**
     * Four counts passed to calculateAggregateStatus.
     */
    private int[] severityCounts;

    public IOConsole() {
	super(11, ConsoleConstants.NAMES[11], false, false);
	datasetEnabling = new HashMap< String, Boolean >();
	i18nMetadata = new HashMap< Locale, RecordDataType >();

	severityCounts = new int[4];

	ConsoleManager.getInstance().register(this);
    }

    public static synchronized void init() {
	if (!initialized) {
	    new IOConsole();
	    initialized = true;
	}
    }

    protected Console.AggregateStatus getAggregateStatus() {
	return Console.calculateAggregateStatus(severityCounts);
    }

    /**
     * getMetaData is called first so that the action names are set even if no client has asked for
     * a layout yet. Names match case-insensitively, and an unknown name changes nothing.
     * keys.get(0) is parsed by the Boolean(String) constructor: "true" in any case gives true, and
     * anything else, including null, gives false. An empty list throws IndexOutOfBoundsException.
     */
    public void doAction(TransactionContext tcontext, String systemName, List< String > keys) {
	getMetaData(Locale.getDefault());

	if (totalIOActionName.equalsIgnoreCase(systemName)) {
	    Boolean toggle = new Boolean(keys.get(0));
	    datasetEnabling.put(totalIOActionName, toggle);
	} else if (compositeIOActionName.equalsIgnoreCase(systemName)) {
	    Boolean toggle = new Boolean(keys.get(0));
	    datasetEnabling.put(compositeIOActionName, toggle);
	} else if (dataSourceIOActionName.equalsIgnoreCase(systemName)) {
	    Boolean toggle = new Boolean(keys.get(0));
	    datasetEnabling.put(dataSourceIOActionName, toggle);
	}
    }

    /**
     * Built once per locale and cached. Building a new locale also sets the three action names,
     * always from the default locale.
     */
    public synchronized RecordDataType getMetaData(Locale clientLocale) {
	RecordDataType metadata = i18nMetadata.get(clientLocale);
	if (metadata != null) {
	    return metadata;
	}

	metadata = DataTypeFactory.createTreeDataType(getDisplayName(clientLocale));
	i18nMetadata.put(clientLocale, metadata);

	String s = null;

	s = getName(clientLocale, ".row.name.status");
	DataType dt = ConsoleDataType.DATA_TYPE_STATUS;
	metadata.addElement(s, dt, (byte) 2);

	DataType horType = DataTypeFactory.DATA_TYPE_DATETIME;
	DataType verType = ConsoleDataType.DATA_TYPE_EST_BYTE_SIZE;

	graphType = ConsoleDataType.createGraphDataType(getDisplayName(clientLocale), horType, verType);

	// The element name "Graph" is not localized; getUpdates finds the element by that literal.
	metadata.addElement("Graph", graphType, (byte) 2);

	// Each name is "<displayname>.<output legend>", always taken from the default locale, so that
	// the keys in datasetEnabling match whatever locale a client uses.
	totalIOActionName = getName(Locale.getDefault(), ".displayname") + "." +
			    getName(Locale.getDefault(), ".legend.name.output.total");
	compositeIOActionName = getName(Locale.getDefault(), ".displayname") + "." +
				getName(Locale.getDefault(), ".legend.name.output.compositeDataService");
	dataSourceIOActionName = getName(Locale.getDefault(), ".displayname") + "." +
				 getName(Locale.getDefault(), ".legend.name.output.dataSource");

	return metadata;
    }

    /**
     * wantKeys is ignored and the result always carries null keys.
     */
    public UpdateResult getUpdates(RepositoryConnection repoConn, int maxHistory, long lastUpdate, boolean wantKeys,
				   Locale clientLocale) {
	// ignore the keys

	RecordDataType metadata = getMetaData(clientLocale);
	RecordData data = new RecordData(metadata);

	IOConsoleData iocd = new IOConsoleData(
	    ProbeManager.Provider.getInstance());

	String s1 = null,
	       s2 = null;

	String inputRangeTitle = getName(clientLocale, ".vertical.axis.input.title");
	String outputRangeTitle = getName(clientLocale, ".vertical.axis.output.title");

	String s = getName(clientLocale, ".row.name.status");
	// This status comes straight from severityCounts, not from a status cache.
	data.add(s, s, getStatus(clientLocale, getAggregateStatus()));

	s1 = getName(clientLocale, ".horizontal.axis.title");
	s2 = getName(clientLocale, ".vertical.axis.title");
	ConsoleGraphValue graphValue = ((ConsoleDataType) metadata.getElement("Graph").getDataType()).createGraphValue(s1, s2);
	// This is the configured sample period converted to milliseconds.
	graphValue.setSampleDelayMs(iocd.getSampleDelayMs());

	ConsoleGraphValue.DataSet ds = null;

	// input total

	s1 = getName(clientLocale, ".legend.name.input.total");
	ds = new ConsoleGraphValue.DataSet(s1);
	ds.setGraphNumber(GRAPH_INPUT);
	ds.setRangeTitle(inputRangeTitle);

	// On the first update the dataset defaults to enabled, and that default is stored for later
	// calls.
	Boolean totalIOEnabled = datasetEnabling.get(totalIOActionName);
	if (totalIOEnabled == null) {
	    totalIOEnabled = Boolean.TRUE;
	    datasetEnabling.put(totalIOActionName, totalIOEnabled);
	}
	ds.setEnabled(totalIOEnabled.booleanValue());
	List ioSamples = null;
	// A single fetch feeds all six datasets; each one picks its column through the pos argument of
	// createGraphData.
	ioSamples = iocd.getIOSamples(maxHistory, lastUpdate);

	int pos = 1;
	List totalIO = ioSamples;
	// When the dataset is disabled, its samples are replaced by one all-zero sample stamped with
	// the current time. The matching output dataset below reuses this same list.
	if (!totalIOEnabled.booleanValue()) {
	    totalIO = new ArrayList(1);

	    totalIO.add(new ProbeSample(System.currentTimeMillis(), 0, 0, 0, 0, 0, 0));
	}
	// pos 5 sums value1 and value3, the composite and data source inputs used at pos 1 and 3. For
	// example, value1 100 and value3 40 plot as 140.
	ds.setData(createGraphData(totalIO, 5,
				   graphValue.getAxisTypes()));
	graphValue.addDataSet(ds);

	// input composite

	s1 = getName(clientLocale, ".legend.name.input.compositeDataService");
	ds = new ConsoleGraphValue.DataSet(s1);
	ds.setGraphNumber(GRAPH_INPUT);
	ds.setRangeTitle(inputRangeTitle);

	Boolean compositeIOEnabled = datasetEnabling.get(compositeIOActionName);
	if (compositeIOEnabled == null) {
	    compositeIOEnabled = Boolean.TRUE;
	    datasetEnabling.put(compositeIOActionName, compositeIOEnabled);
	}
	ds.setEnabled(compositeIOEnabled.booleanValue());
	List compositeIO = ioSamples;
	if (!compositeIOEnabled.booleanValue()) {
	    compositeIO = new ArrayList(1);

	    compositeIO.add(new ProbeSample(System.currentTimeMillis(), 0, 0, 0, 0, 0, 0));
	}
	ds.setData(createGraphData(compositeIO, 1,
				   graphValue.getAxisTypes()));
	graphValue.addDataSet(ds);

	// input datasource

	s1 = getName(clientLocale, ".legend.name.input.dataSource");
	ds = new ConsoleGraphValue.DataSet(s1);
	ds.setGraphNumber(GRAPH_INPUT);
	ds.setRangeTitle(inputRangeTitle);

	Boolean dataSourceIOEnabled = datasetEnabling.get(dataSourceIOActionName);
	if (dataSourceIOEnabled == null) {
	    dataSourceIOEnabled = Boolean.TRUE;
	    datasetEnabling.put(dataSourceIOActionName, dataSourceIOEnabled);
	}
	ds.setEnabled(dataSourceIOEnabled.booleanValue());
	List dataSourceIO = ioSamples;
	if (!dataSourceIOEnabled.booleanValue()) {
	    dataSourceIO = new ArrayList(1);

	    dataSourceIO.add(new ProbeSample(System.currentTimeMillis(), 0, 0, 0, 0, 0, 0));
	}
	ds.setData(createGraphData(dataSourceIO, 3,
				   graphValue.getAxisTypes()));
	graphValue.addDataSet(ds);

	// output total

	s1 = getName(clientLocale, ".legend.name.output.total");
	ds = new ConsoleGraphValue.DataSet(s1);
	ds.setGraphNumber(GRAPH_OUTPUT);
	ds.setRangeTitle(outputRangeTitle);
	// This reuses the input section's flag and list. pos 6 sums value2 and value4.
	ds.setEnabled(totalIOEnabled.booleanValue());
	ds.setData(createGraphData(totalIO, 6,
				  graphValue.getAxisTypes()));
	graphValue.addDataSet(ds);

	// output composite

	s1 = getName(clientLocale, ".legend.name.output.compositeDataService");
	ds = new ConsoleGraphValue.DataSet(s1);
	ds.setGraphNumber(GRAPH_OUTPUT);
	ds.setRangeTitle(outputRangeTitle);
	ds.setEnabled(compositeIOEnabled.booleanValue());
	ds.setData(createGraphData(compositeIO, 2,
				  graphValue.getAxisTypes()));
	graphValue.addDataSet(ds);

	// output datasource

	s1 = getName(clientLocale, ".legend.name.output.dataSource");
	ds = new ConsoleGraphValue.DataSet(s1);
	ds.setGraphNumber(GRAPH_OUTPUT);
	ds.setRangeTitle(outputRangeTitle);
	ds.setEnabled(dataSourceIOEnabled.booleanValue());
	ds.setData(createGraphData(dataSourceIO, 4,
				  graphValue.getAxisTypes()));
	graphValue.addDataSet(ds);

	// Packing is done once, after all six datasets have been added.
	graphValue.packGraphValue();

	data.add("Graph", "Graph", graphValue);

	Value value = metadata.createValue();
	value.setTreeCursorFactory(data);

	return new UpdateResult(value, null);
    }

    /**
     * Builds one row per sample, with the timestamp in column 0 and, in column 1, a byte size
     * chosen by pos. pos 1 to 4 take value1 to value4, 5 and 6 take sums, and any other pos gives
     * 0. An empty list gives an empty table.
     */
    private Value createGraphData(List samples, int pos, RecordDataType rdt) {
	TableData td = new TableData(rdt);

	Iterator samplesIt = samples.iterator();
	while (samplesIt.hasNext()) {
	    ProbeSample sample = (ProbeSample) samplesIt.next();

	    Value[] row = rdt.createValueArray();
	    row[0].setDate(new Date(sample.getTimestamp()));

	    if (pos == 1) {
		row[1] = ConsoleDataType.createByteSizeValue(sample.getValue1(), true);
	    } else if (pos == 2) {
		row[1] = ConsoleDataType.createByteSizeValue(sample.getValue2(), true);
	    } else if (pos == 3) {
		row[1] = ConsoleDataType.createByteSizeValue(sample.getValue3(), true);
	    } else if (pos == 4) {
		row[1] = ConsoleDataType.createByteSizeValue(sample.getValue4(), true);
	    } else if (pos == 5) {
		row[1] = ConsoleDataType.createByteSizeValue(
		    sample.getValue1() + sample.getValue3(), true);
	    } else if (pos == 6) {
		row[1] = ConsoleDataType.createByteSizeValue(
		    sample.getValue2() + sample.getValue4(), true);
	    } else {
		row[1] = ConsoleDataType.createByteSizeValue(0, true);
	    }

	    td.addRow(row);
	}

	Value tableValue = td.getDataType().createValue();
	tableValue.setTableCursorFactory(td);

	return tableValue;
    }
}
