/*
 * Builds the memory console view: a status row, a graph with a JVM-memory and a managed-memory
 * dataset drawn from memory probe samples, and a runGC action. getMetaData builds and caches one
 * record type per client locale, and on a cache miss it also sets the action names that doAction
 * and getUpdates compare against. For this reason doAction calls getMetaData before it reads them.
 * getUpdates fetches one sample list through MemoryConsoleData and plots it twice, reading a
 * different value column for each dataset. The show/hide toggles that doAction records in
 * datasetEnabling decide whether each dataset gets the real samples or a single placeholder
 * sample.
 */
package com.telrator.server.services.memory;

import com.telrator.common.console.ConsoleConstants;
import com.telrator.common.memory.MemoryManager;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordData;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.console.ConsoleActionValue;
import com.telrator.data.console.ConsoleDataType;
import com.telrator.data.console.ConsoleGraphValue;
import com.telrator.server.console.Console;
import com.telrator.server.console.ConsoleManager;
import com.telrator.server.repository.ProbeSample;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.services.StatusReporter;
import com.telrator.server.services.probe.ProbeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MemoryConsole extends Console {

    /**
     * Guards init so that at most one console is constructed and registered. Because init is
     * synchronized, two concurrent calls cannot both get past the check.
     */
    private static boolean initialized = false;

    /**
     * Filled lazily by getMetaData, one entry per client locale; later requests for the same
     * locale return the cached type unchanged.
     */
    private HashMap<Locale, RecordDataType> i18nMetadata = new HashMap<Locale, RecordDataType>();

    private ConsoleDataType graphType;
    /**
     * Keyed by the default-locale action names. getUpdates treats a missing entry as enabled and
     * stores TRUE, so both datasets start visible until doAction turns one off.
     */
    private HashMap<String, Boolean>        datasetEnabling            = new HashMap<String, Boolean>();
    /**
     * Stays null until getMetaData has run at least once, which is why doAction calls getMetaData
     * before comparing against it.
     */
    private String                          jvmActionName;
    private String                          managedMemoryActionName;

    // status counts, indexed by Status values
    private int                             severityCounts[]           = new int[4];

    private String                          runGCActionName;
    private ConsoleDataType                 runGCType;

    /**
     * Registers itself with ConsoleManager during construction, so creating an instance is enough
     * to make the console known; init makes sure this happens only once.
     */
    public MemoryConsole() {
        super(9, ConsoleConstants.NAMES[9], false, false);
        ConsoleManager.getInstance().register(this);
    }

    public static synchronized void init() {
        if (!initialized) {
            new MemoryConsole();
            initialized = true;
        }
    }

    @Override
    protected AggregateStatus getAggregateStatus() {
        return Console.calculateAggregateStatus(severityCounts);
    }

    /**
     * Matches systemName case-insensitively against the three default-locale action names. For the
     * two dataset toggles, the first key is parsed with Boolean(String), which yields true only
     * for "true" in any case. For example "TRUE" enables the dataset and "yes" or "1" disables it.
     * An empty key list makes get(0) throw. A name that matches nothing is ignored.
     */
    @Override
    public void doAction(TransactionContext tcontext, String systemName, List<String> keys) {
        // The action-name fields are null until metadata has been built for some locale, and
        // calling equalsIgnoreCase on a null field would throw.
        getMetaData(Locale.getDefault());
        if (jvmActionName.equalsIgnoreCase(systemName)) {
            Boolean toggle = new Boolean(keys.get(0));
            datasetEnabling.put(jvmActionName, toggle);
        } else if (managedMemoryActionName.equalsIgnoreCase(systemName)) {
            Boolean toggle = new Boolean(keys.get(0));
            datasetEnabling.put(managedMemoryActionName, toggle);
        } else if (runGCActionName.equalsIgnoreCase(systemName)) {
            StatusReporter.logStatus(true);
        }
    }

    /**
     * Produces a table with one row per sample. Column 0 is the sample timestamp as a date. Column
     * 1 is a byte-size value taken from value1 when pos is 1, from value3 when pos is 3, and 0 for
     * any other pos. An empty sample list gives an empty table. The table is handed to the
     * returned Value as its cursor factory rather than copied into it.
     */
    private Value createGraphData(List samples, int pos, RecordDataType rowType) {
        TableData tableData = new TableData(rowType);

        for (Iterator iterator = samples.iterator(); iterator.hasNext();) {
            ProbeSample sample = (ProbeSample) iterator.next();
            Value[] row = rowType.createValueArray();
            // The date cell created by createValueArray is filled in place, while the second cell
            // is replaced outright by a new byte-size value.
            row[0].setDate(new Date(sample.getTimestamp()));
            if (pos == 1) {
                row[1] = ConsoleDataType.createByteSizeValue(sample.getValue1(), false);
            } else if (pos == 3) {
                row[1] = ConsoleDataType.createByteSizeValue(sample.getValue3(), false);
            } else {
                row[1] = ConsoleDataType.createByteSizeValue(0, false);
            }
            tableData.addRow(row);
        }

        Value value = tableData.getDataType().createValue();
        value.setTableCursorFactory(tableData);

        return value;
    }

    /**
     * The element named "Graph" keeps a fixed, unlocalized name so getUpdates can look it up by
     * that literal for every locale. The status and runGC elements use client-locale names, so
     * getUpdates must rebuild those names with the same locale to find them.
     */
    @Override
    public synchronized RecordDataType getMetaData(Locale clientLocale) {
        RecordDataType metadata = i18nMetadata.get(clientLocale);
        if (metadata != null) {
            return metadata;
        }

        metadata = DataTypeFactory.createTreeDataType(getDisplayName(clientLocale));
        i18nMetadata.put(clientLocale, metadata);

        String statusName = getName(clientLocale, ".row.name.status");
        DataType statusType = ConsoleDataType.DATA_TYPE_STATUS;
        metadata.addElement(statusName, statusType, (byte) 2);

        DataType horType = DataTypeFactory.DATA_TYPE_DATETIME;
        DataType verType = ConsoleDataType.DATA_TYPE_BYTE_SIZE;
        // Overwritten each time a new locale is built; getUpdates reads the graph type back from
        // the metadata element instead of from this field.
        graphType = ConsoleDataType.createGraphDataType(getDisplayName(clientLocale), horType, verType);
        metadata.addElement("Graph", graphType, (byte) 2);

        String runGCName = getName(clientLocale, ".row.name.runGC");
        // The action name always comes from the default locale while the element label uses the
        // client locale, so doAction matches the same name whatever language the client sees.
        runGCActionName = getName(Locale.getDefault(), ".row.name.runGC");
        runGCType = ConsoleDataType.createActionDataType(runGCName, runGCName, false, null, null, null);
        metadata.addElement(runGCName, runGCType, (byte) 2);

        // Names take the form "<displayname>.<legend>", which is what doAction compares systemName
        // against. They always come from the default locale.
        jvmActionName = getName(Locale.getDefault(), ".displayname") + "." + getName(Locale.getDefault(), ".legend.name.jvm");
        managedMemoryActionName = getName(Locale.getDefault(), ".displayname") + "." + getName(Locale.getDefault(), ".legend.name.managedMemory");

        return metadata;
    }

    /**
     * Rebuilds the whole tree on each call, while samples are limited by lastUpdate and
     * maxHistory. The status, graph and runGC entries are added under the same names getMetaData
     * gave the elements for this locale.
     */
    @Override
    public UpdateResult getUpdates(RepositoryConnection repoConn, int maxHistory, long lastUpdate, boolean wantKeys, Locale clientLocale) {
        RecordDataType metadata = getMetaData(clientLocale);
        RecordData data = new RecordData(metadata);

        // A fresh MemoryConsoleData is created on each call; its failure-logging flag is static,
        // so it stays set across these instances.
        MemoryConsoleData memoryConsoleData = new MemoryConsoleData(ProbeManager.Provider.getInstance());

        String horizontalTitle = null;
        String verticalTitle = null;

        String statusName = getName(clientLocale, ".row.name.status");
        data.add(statusName, statusName, getStatus(clientLocale, getAggregateStatus()));

        horizontalTitle = getName(clientLocale, ".horizontal.axis.title");
        verticalTitle = getName(clientLocale, ".vertical.axis.title");

        ConsoleGraphValue graphValue = ((ConsoleDataType) metadata.getElement("Graph").getDataType()).createGraphValue(horizontalTitle, verticalTitle);
        // The delay is read from probe 1, the same probe whose samples fill both datasets.
        graphValue.setSampleDelayMs(memoryConsoleData.getSampleDelayMs());

        // first: the JVM memory usage.
        ConsoleGraphValue.DataSet dataSet = null;
        long value = 0;
        long jvmMaxMemory = 0;

        String jvmLegendName = getName(clientLocale, ".legend.name.jvm");
        dataSet = new ConsoleGraphValue.DataSet(jvmLegendName);

        String jvmMaxName = getName(clientLocale, ".legend.max.jvm");
        // Kept in jvmMaxMemory as well, because the placeholder samples for disabled datasets
        // reuse it.
        value = Runtime.getRuntime().maxMemory();
        jvmMaxMemory = value;
        dataSet.addSetting(jvmMaxName, ConsoleDataType.createByteSizeValue(value, false));

        String jvmThrottleName = getName(clientLocale, ".legend.throttle.jvm");
        // apply the throttling from the RequestManager
        value = RequestManager.Provider.getInstance().getThrottleValue();
        dataSet.addSetting(jvmThrottleName, ConsoleDataType.createByteSizeValue(value, false));

        // The first request stores TRUE for this toggle, so the JVM dataset is shown until
        // doAction records false.
        Boolean enabled = datasetEnabling.get(jvmActionName);
        if (enabled == null) {
            enabled = Boolean.TRUE;
            datasetEnabling.put(jvmActionName, enabled);
        }
        dataSet.setEnabled(enabled.booleanValue());

        List<ProbeSample> memorySamples = memoryConsoleData.getMemorySamples(maxHistory, lastUpdate);
        List<ProbeSample> jvm = memorySamples;

        // If dataset is disabled, show min data on graph
        if (enabled.booleanValue() == false) {
            // The repository samples are swapped for a one-element list, so a hidden dataset sends
            // a single row instead of its whole history.
            jvm = new ArrayList<ProbeSample>(1);
            jvm.add(new ProbeSample(System.currentTimeMillis(), 0, jvmMaxMemory, 0, 0, 0, 0));
        }

        // With pos 1, column 1 of each row comes from value1, which the memory sampler in
        // DefaultProbeManager fills from usedMemory.
        dataSet.setData(createGraphData(jvm, 1, graphValue.getAxisTypes()));
        graphValue.addDataSet(dataSet);

        // then the managed memory usage
        dataSet = null;
        value = 0;

        String managedLegendName = getName(clientLocale, ".legend.name.managedMemory");
        dataSet = new ConsoleGraphValue.DataSet(managedLegendName);

        String managedMaxName = getName(clientLocale, ".legend.max.managedMemory");
        value = MemoryManager.getAvailableMemory();
        dataSet.addSetting(managedMaxName, ConsoleDataType.createByteSizeValue(value, false));

        enabled = datasetEnabling.get(managedMemoryActionName);
        if (enabled == null) {
            enabled = Boolean.TRUE;
            datasetEnabling.put(managedMemoryActionName, enabled);
        }
        dataSet.setEnabled(enabled.booleanValue());

        // Both datasets share one fetched list. This one reads value3 (pos 3), which the memory
        // sampler fills from usedManagedMemory.
        List<ProbeSample> managedMemory = memorySamples;
        if (enabled.booleanValue() == false) {
            managedMemory = new ArrayList<ProbeSample>(1);
            managedMemory.add(new ProbeSample(System.currentTimeMillis(), 0, jvmMaxMemory, 0, 0, 0, 0));
        }
        dataSet.setData(createGraphData(managedMemory, 3, graphValue.getAxisTypes()));

        graphValue.addDataSet(dataSet);

        // Packed only after both datasets have been added, just before the graph goes into the
        // record.
        graphValue.packGraphValue();
        data.add("Graph", "Graph", graphValue);

        String runGCName = getName(clientLocale, ".row.name.runGC");
        // Looked up by the client-locale name, the same key getMetaData used when it added the
        // element for this locale.
        ConsoleActionValue runGCValue = ((ConsoleDataType) metadata.getElement(runGCName).getDataType()).createActionValue();
        runGCValue.setEnabled(true);
        data.add(runGCName, runGCName, runGCValue);

        // The record data becomes the tree cursor of a value of the cached metadata type.
        Value value2 = metadata.createValue();
        value2.setTreeCursorFactory(data);

        return new UpdateResult(value2, null);
    }

}
