/*
 * Builds a sample console whose tree holds a boolean, a date and a graph of two datasets filled
 * with random byte sizes over time. `getMetaData` creates `graphType`, which `getGraphValue` and
 * `doAction` both need, so each of them calls `getMetaData` first, directly or through
 * `getUpdates`. `doAction` records per-dataset enabled flags in `datasetEnabling`. On later
 * updates, `getGraphValue` reads those flags to decide which datasets get data. Actions it does
 * not recognize go to `DebugConsole`.
 */
package com.telrator.server.services.system;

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
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.TransactionContext;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;

/**
 * Registers as console id 14 through the same one-time `init` pattern as the other sample console.
 */
public class TestGraphConsole extends DebugConsole {

  private static boolean initialized = false;
  private HashMap i18nMetadata = new HashMap();


  public TestGraphConsole() {
    super(14, ConsoleConstants.NAMES[14], true);
    // Register with the manager
    ConsoleManager.getInstance().register(this);
  }

  /**
   * Synchronized, with a static flag, so concurrent or repeated calls construct and register only
   * one console.
   */
  public static synchronized void init() {
    if (!initialized) {
      // Create manager
      new TestGraphConsole();

      initialized = true;
    }
  }
  /**
   * Reads "<id>.displayname" from the locale's bundle; a missing key throws
   * `MissingResourceException`.
   */
  public String getDisplayName(Locale clientLocale) {
    ResourceBundle rb = getResourceBundle(clientLocale);
    return rb.getString(getId() + "." + "displayname");
  }

  /**
   * Dataset names, combined with the graph type name, form the action names that `doAction`
   * matches. For example, "ManagerGraph.dataset1".
   */
  private static final String DATASET_NAME1 = "dataset1";
  private static final String DATASET_MAX_VALUE1 = "Maximum Value1";
  private static final String DATASET_MAX_THRESHOLD1 = "Max Threshold1";
  private static final String DATASET_NAME2 = "dataset2";
  private static final String DATASET_MAX_VALUE2 = "Maximum Value2";
  private static final String DATASET_MAX_THRESHOLD2 = "Max Threshold2";
  
  
  /**
   * Recreated on each `getMetaData` call. It is null until the first call, so every reader calls
   * `getMetaData` first.
   */
  private ConsoleDataType graphType;

  /**
   * Many types are built here, but only "Boolean", "Date" and "Graph" are added to the returned
   * tree.
   */
  public RecordDataType getMetaData(Locale clientLocale) {
    
    getResourceBundle(clientLocale);
    
    RecordDataType metadata = (RecordDataType) i18nMetadata.get(clientLocale);
    if (metadata != null) return metadata;
    
    String cons_displayname= getDisplayName(clientLocale);
    
    metadata = DataTypeFactory.createTreeDataType(cons_displayname);
  
    // System actions
    ConsoleDataType.createActionDataType("ManagerAction", "Push Me", false, null, null, null);
    ConsoleDataType.createActionDataType("ManagerMultiAction", "Multi Me", true, null, null, null);
    
    // Monitor actions
    
    DataType monitorStartActionType = ConsoleDataType.createMonitorActionDataType(
        ConsoleConstants.REQUEST_SERVER_START,
        "Start",
        true);
    DataType monitorStopActionType = ConsoleDataType.createMonitorActionDataType(
        ConsoleConstants.REQUEST_SERVER_STOP,
        "Stop",
        true);
    DataType monitorRestartActionType = ConsoleDataType.createMonitorActionDataType(
        ConsoleConstants.REQUEST_SERVER_RESTART,
        "Restart",
        true);
    
    // Scalars
    
    DataType booleanType = DataTypeFactory.createBooleanDataType("ManagerBoolean");
    DataType dateType = DataTypeFactory.createDateDataType("ManagerDate");
    DataTypeFactory.createDateTimeDataType("ManagerDateTime");
    DataTypeFactory.createDecimalDataType("ManagerDecimal");
    DataTypeFactory.createIntegerDataType("ManagerInteger");
    DataType statusType = ConsoleDataType.DATA_TYPE_STATUS;
    DataType monitorStatusType = ConsoleDataType.DATA_TYPE_MONITOR_STATUS;
    DataType stringType = DataTypeFactory.createStringDataType("ManagerString");
    DataType durationType = ConsoleDataType.createDurationDataType("ManagerDuration");
    
    // Tables
    
    // Setup the record definition used by the data table
    RecordDataType tableType = DataTypeFactory.createTableDataType("ManagerTable");
    tableType.addElement("table.key", DATA_TYPE_HIDDEN_TABLE_COLUMN, (byte) 2);
    tableType.addElement("Type", stringType, (byte) 2);
    tableType.addElement("Status", statusType, (byte) 2);
    tableType.addElement("User", stringType, (byte) 2);
    tableType.addElement("Start", dateType, (byte) 2);
    tableType.addElement("Duration", durationType, (byte) 2);
    tableType.addElement("Event", stringType, (byte) 2);
    tableType.addElement("Enabled", booleanType, (byte) 2);

    // Setup an example structure definition
    RecordDataType statusStructureType = DataTypeFactory.createTreeDataType("ManagerStatusStructDefinition");
    statusStructureType.addElement("ServerStatus", monitorStatusType, (byte) 2);
    statusStructureType.addElement("MonitorStart", monitorStartActionType, (byte) 2);
    statusStructureType.addElement("MonitorStop", monitorStopActionType, (byte) 2);
    statusStructureType.addElement("MonitorRestart", monitorRestartActionType, (byte) 2);
    ConsoleDataType.createStructureDataType("ManagerStatusStruct", statusStructureType);

    DataType horType = ConsoleDataType.DATA_TYPE_DURATION;
    DataType verType = ConsoleDataType.DATA_TYPE_BYTE_SIZE;
    // Horizontal axis values are durations and vertical axis values are byte sizes, matching the
    // two columns `createGraphData` fills.
    graphType = ConsoleDataType.createGraphDataType("ManagerGraph", horType, verType);

    metadata.addElement("Boolean", booleanType, (byte) 2);
    metadata.addElement("Date", dateType, (byte) 2);
    metadata.addElement("Graph", graphType, (byte) 2);
    
    return metadata;
  }

  /**
   * Every call returns a fresh snapshot with a null key list; `repoConn`, `maxHistory`,
   * `lastUpdate` and `wantKeys` are not read.
   */
  public Console.UpdateResult getUpdates(RepositoryConnection repoConn,
                                 int maxHistory,
                                 long lastUpdate,
                                 boolean wantKeys,
                                 Locale clientLocale) {
    RecordDataType metadata = getMetaData(clientLocale);
    getStatus(clientLocale);
    ConsoleGraphValue graphValue = getGraphValue();
    RecordData data = new RecordData(metadata);
    Value v = DataTypeFactory.DATA_TYPE_BOOLEAN.createValue();
    v.setBoolean(true);
    data.add("Boolean", "Boolean", v);
    v = DataTypeFactory.DATA_TYPE_DATE.createValue();
    v.setDate(new Date());
    data.add("Date", "Date", v);
    data.add("Graph", "Graph", graphValue);

    Value value = metadata.createValue();
    value.setTreeCursorFactory(data);
    
    return new Console.UpdateResult(value, null);
  }

  private static Random random = new Random();

  /**
   * Picks one random severity slot per call, the same way the other sample console does.
   */
  public Console.AggregateStatus getAggregateStatus() {
    
    //  -- TEST CODE ONLY --
    //  Statistically generate 1 of 4 severity ratings.
    //    -System.SEVERITY_NORMAL,
    //    -System.SEVERITY_WARNING,
    //    -System.SEVERITY_ERROR,
    //    -System.SEVERITY_FATAL
    
    int[] severityCounts = new int[4];
    // Exactly one of the four slots gets a random int; the others remain 0.
    severityCounts[random.nextInt(4)] = random.nextInt();
    return Console.calculateAggregateStatus( severityCounts );
  }

  // GRAPH cursor stuff here
  
  
  private HashMap datasetEnabling = new HashMap();

  
  /**
   * Builds both datasets each call. A disabled dataset is still added with its settings but gets
   * no data rows. `packGraphValue` runs only after both sets have been added.
   */
  public ConsoleGraphValue getGraphValue() {
    ConsoleGraphValue value = graphType.createGraphValue("Time", "Money");
    value.setSampleDelayMs(205);

    // Create sets and add to graph
    ConsoleGraphValue.DataSet dataset;
    Value v;
    
    String datasetName1 = graphType.getName() + "." + DATASET_NAME1; 
    Boolean enabled1 = (Boolean)datasetEnabling.get(datasetName1);
    // Until `doAction` has stored a flag, dataset 1 is shown.
    if (enabled1 == null) enabled1 = Boolean.TRUE;
    // #1
    dataset = new ConsoleGraphValue.DataSet(DATASET_NAME1);
    v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
    v.setInteger(105000, false);
    dataset.addSetting(DATASET_MAX_VALUE1, v);
    v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
    v.setInteger(70030, false);
    dataset.addSetting(DATASET_MAX_THRESHOLD1, v);
    dataset.setEnabled(enabled1);
    if (enabled1) {
      // Random data centred near 50000 bytes; dataset 2 uses 30000.
      dataset.setData(createGraphData(value.getAxisTypes(), 50000));
    }
    value.addDataSet(dataset);
    
    String datasetName2 = graphType.getName() + "." + DATASET_NAME2; 
    Boolean enabled2 = (Boolean)datasetEnabling.get(datasetName2);
    if (enabled2 == null) enabled2 = Boolean.TRUE;
    // #2
    dataset = new ConsoleGraphValue.DataSet(DATASET_NAME2);
    v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
    v.setInteger(20200, false);
    dataset.addSetting(DATASET_MAX_VALUE2, v);
    dataset.setEnabled(enabled2);
    if (enabled2) {
      dataset.setData(createGraphData(value.getAxisTypes(), 30000));
    }
    value.addDataSet(dataset);

    value.packGraphValue();
    
    return value;
  }
  
  /**
   * Produces five rows as a random walk. The start is `fudge` plus an offset of `5000 -
   * nextInt(10000)`, which lies in -4999..5000, and each row adds another such step. Example: with
   * fudge 30000 and draws 7000 then 2000, `previous` is 28000 and the first row is 31000.
   */
  protected Value createGraphData(RecordDataType dataType, long fudge) {
    
    TableData dataData = new TableData(dataType);
    
    long time = System.currentTimeMillis();
    long previous = fudge + (5000 - random.nextInt(10000));
    for (int i=0; i<5; i++) {
      long bytesize = previous + (5000 - random.nextInt(10000));
      previous = bytesize;
      Value[] row = dataType.createValueArray();
      // Row times are the current time plus 0, 200, 400, 600 and 800 ms, stored as duration values
      // for the horizontal axis.
      row[0] = ConsoleDataType.createDurationValue(time + 200 * i);
      // Each row stores the byte size after its step, so that value becomes the base for the next
      // row.
      row[1] = ConsoleDataType.createByteSizeValue(bytesize, true);
      dataData.addRow(row);
    }
    
    Value data = dataData.getDataType().createValue();
    data.setTableCursorFactory(dataData);
    return data;
  }

  /**
   * Handles dataset toggles: the first key is parsed as a boolean and stored under the action
   * name. Any other name is passed to `DebugConsole.doAction`.
   */
  public void doAction(TransactionContext tcontext, String systemName, List<String> keys) {

    // Run for its side effect of setting `graphType`, which builds the names compared below.
    getMetaData(Locale.getDefault());

    String datasetName1 = graphType.getName() + "." + DATASET_NAME1; 
    String datasetName2 = graphType.getName() + "." + DATASET_NAME2; 
      
    if (systemName.equals(datasetName1)) {
      // `Boolean(String)` yields true only for "true", ignoring case. Any other text, or a null
      // string, gives false. An empty key list throws `IndexOutOfBoundsException`.
      boolean newEnabling = (new Boolean(keys.get(0))).booleanValue();
      datasetEnabling.put(systemName, newEnabling);
        
    } else if (systemName.equals(datasetName2)) {
      boolean newEnabling = (new Boolean(keys.get(0))).booleanValue();
      datasetEnabling.put(systemName, newEnabling);
        
    } else {
      super.doAction(tcontext, systemName, keys);
        
    }

  }

}
