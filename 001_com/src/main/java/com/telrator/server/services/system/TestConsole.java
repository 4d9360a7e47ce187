/*
 * Builds a sample console that publishes a fixed tree of demo values and a table of randomly
 * generated event rows. `init` creates and registers one instance. `getMetaData` builds the tree
 * type and fills the four action-type fields. `getUpdates` calls `getMetaData` first, because it
 * depends on those fields, and then fills each element by name. The static `count` is shared by
 * every instance and advanced once per update, so the action labels and enabled flags alternate
 * from one poll to the next. `getAggregateStatus` draws a random severity for the same console.
 */
package com.telrator.server.services.system;

import com.telrator.common.console.ConsoleConstants;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordData;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.console.ConsoleActionValue;
import com.telrator.data.console.ConsoleDataType;
import com.telrator.data.console.ConsoleStatusValue;
import com.telrator.server.console.Console;
import com.telrator.server.console.ConsoleManager;
import com.telrator.server.repository.RepositoryConnection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;

public class TestConsole extends DebugConsole {

  /**
   * Guards `init` so that only the first call constructs and registers a console; the flag is
   * static, so it covers the whole class.
   */
  private static boolean initialized = false;
  private HashMap i18nMetadata = new HashMap();


  public TestConsole() {
    // Console id 13 and its name from `ConsoleConstants.NAMES[13]` are passed to `DebugConsole`,
    // which supplies `getId`, `getResourceBundle` and `getStatus`.
    super(13, ConsoleConstants.NAMES[13], true);
    // Register with the manager
    ConsoleManager.getInstance().register(this);
  }

  /**
   * Synchronized so that two threads calling at once cannot both see `initialized` as false and
   * register two consoles. The instance is kept only by the manager's registration.
   */
  public static synchronized void init() {
    if (!initialized) {
      // Create manager
      new TestConsole();

      initialized = true;
    }
  }
  
  /**
   * Looks up the key "<id>.displayname", for example "13.displayname", in the locale's bundle.
   * `ResourceBundle.getString` throws `MissingResourceException` if the key is absent.
   */
  public String getDisplayName(Locale clientLocale) {
    ResourceBundle rb = getResourceBundle(clientLocale);
    return rb.getString(getId() + "." + "displayname");
  }

  /**
   * Set by each `getMetaData` call and read in `getUpdates` to create action values, so they are
   * null until metadata has been built once.
   */
  private ConsoleDataType actionType;
  private ConsoleDataType multiActionType;
  private ConsoleDataType tableActionType;
  private ConsoleDataType tableMultiActionType;

  /**
   * Builds the complete tree type, in the element order added at the end. The stored element names
   * here must match the names `getUpdates` passes to `data.add`.
   */
  public RecordDataType getMetaData(Locale clientLocale) {
    
    getResourceBundle(clientLocale);
    
    RecordDataType metadata = (RecordDataType) i18nMetadata.get(clientLocale);
    if (metadata != null) return metadata;

    String cons_displayname= getDisplayName(clientLocale);

    // The root tree type carries the localized console display name.
    metadata = DataTypeFactory.createTreeDataType(cons_displayname);

    // System actions
    actionType = ConsoleDataType.createActionDataType("ManagerAction", "Push Me", false, "role.gif", null, null);
    multiActionType = ConsoleDataType.createActionDataType("ManagerMultiAction", "Multi Me", true, null, null, null);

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
    DataType dateTimeType = DataTypeFactory.createDateTimeDataType("ManagerDateTime");
    DataType decimalType = DataTypeFactory.createDecimalDataType("ManagerDecimal");
    DataType integerType = DataTypeFactory.createIntegerDataType("ManagerInteger");
    DataType statusType = ConsoleDataType.DATA_TYPE_STATUS;
    DataType monitorStatusType = ConsoleDataType.DATA_TYPE_MONITOR_STATUS;
    DataType stringType = DataTypeFactory.createStringDataType("ManagerString");
    DataType durationType = ConsoleDataType.createDurationDataType("ManagerDuration");

    // Tables

    tableActionType = ConsoleDataType.createActionDataType("TableManagerAction", "Push Me", false, null, null, TABLE_NAME);
    tableMultiActionType = ConsoleDataType.createActionDataType("TableManagerMultiAction", "Multi Me", true, "modeler/action/autoLink.gif", null, TABLE_NAME);
    
    // Column order here fixes the slot order of `createValueArray` in `createRandomEvent`: 0 key,
    // 1 Type, 2 Status, 3 User, 4 Start, 5 Duration, 6 Event, 7 Enabled.
    RecordDataType tableType = DataTypeFactory.createTableDataType(TABLE_NAME);
    // The hidden first column holds each row's key string, which `getUpdates` also collects into
    // the key list.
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
    // The four monitor elements are grouped into one structure type, which is added to the tree as
    // "Struct".
    ConsoleDataType structureType = ConsoleDataType.createStructureDataType("ManagerStatusStruct", statusStructureType);

    metadata.addElement("Action", actionType, (byte) 2);
    metadata.addElement("MultiAction", multiActionType, (byte) 2);
    metadata.addElement("TableAction", tableActionType, (byte) 2);
    metadata.addElement("Struct", structureType, (byte) 2);
    metadata.addElement("Boolean", booleanType, (byte) 2);
    metadata.addElement("Date", dateType, (byte) 2);
    metadata.addElement("DateTime", dateTimeType, (byte) 2);
    metadata.addElement("Decimal", decimalType, (byte) 2);
    metadata.addElement("Integer", integerType, (byte) 2);
    metadata.addElement("Status", statusType, (byte) 2);
    metadata.addElement("String", stringType, (byte) 2);
    metadata.addElement(TABLE_NAME, tableType, (byte) 2);
    metadata.addElement("Duration", durationType, (byte) 2);
    metadata.addElement("TableMultiAction", tableMultiActionType, (byte) 2);

    return metadata;
  }

  
  /**
   * Static, so every instance shares it. It is read for labels and enabled flags and incremented
   * once per `getUpdates`.
   */
  private static int count = 0;
  private static final String TABLE_NAME = "ManagerTable";

  /**
   * Every call returns a fresh snapshot, and nothing here reads `maxHistory` or `lastUpdate`. The
   * keys list is null unless `wantKeys` is set.
   */
  public Console.UpdateResult getUpdates(RepositoryConnection repoConn,
                                 int maxHistory,
                                 long lastUpdate,
                                 boolean wantKeys,
                                 Locale clientLocale) {
    List keys = null;
    if (wantKeys) {
      keys = new ArrayList();
    }
    RecordDataType metadata = getMetaData(clientLocale);
    RecordElement tableElement = metadata.getElement(TABLE_NAME);
    TableData tableData = new TableData((RecordDataType) tableElement.getDataType());
    // Always builds 12 random rows. Their keys are drawn from 0 to 99, so two rows in one update
    // can share a key.
    for (int i=0; i<12; i++) {
      Value[] row = createRandomEvent((RecordDataType) tableElement.getDataType());
      tableData.addRow(row);
      if (keys != null) {
        keys.add(row[0].toString());
      }
    }

    // Create record data
    ConsoleStatusValue status = getStatus(clientLocale);

    ConsoleActionValue action = actionType.createActionValue();
    action.setDisplayName("Hello" + count);
    // Enabled on even counts only: count 0 gives "Hello0" enabled, count 1 gives "Hello1"
    // disabled.
    action.setEnabled( (count%2) == 0 ? true : false);

    ConsoleActionValue multiAction = multiActionType.createActionValue();
    multiAction.setDisplayName("MulitHi" + count);
    multiAction.setEnabled( (count%2) == 0 );

    ConsoleActionValue tableAction = tableActionType.createActionValue();
    tableAction.setDisplayName("TableHello" + count);
    tableAction.setEnabled( (count%2) == 0 ? true : false);

    ConsoleActionValue tableMultiAction = tableMultiActionType.createActionValue();
    tableMultiAction.setDisplayName("TableMulitHi" + count);
    tableMultiAction.setEnabled( (count%2) == 0 );

    // Values are added under the same element names declared in `getMetaData`. The "Struct"
    // element is declared but given no value here.
    RecordData data = new RecordData(metadata);
    data.add("Action", "Action", action);
    data.add("MultiAction", "MultiAction", multiAction);
    data.add("TableAction", "TableAction", tableAction);
    Value v = DataTypeFactory.DATA_TYPE_BOOLEAN.createValue();
    v.setBoolean(true);
    data.add("Boolean", "Boolean", v);
    v = DataTypeFactory.DATA_TYPE_DATE.createValue();
    v.setDate(new Date());
    data.add("Date", "Date", v);
    v = DataTypeFactory.DATA_TYPE_DATETIME.createValue();
    data.add("DateTime", "DateTime", v);
    v = DataTypeFactory.DATA_TYPE_DECIMAL.createValue();
    v.setBigDecimal(new BigDecimal("5.4"));
    data.add("Decimal", "Decimal", v);
    v = DataTypeFactory.DATA_TYPE_INTEGER.createValue();
    v.setInteger(456, false);
    data.add("Integer", "Integer", v);
    data.add("Status","Status",status);
    v = DataTypeFactory.DATA_TYPE_STRING.createValue();
    v.setString("abcdefghi jklmno pqrst uvwxyz");
    data.add("String", "String", v);
    // The table value is created from the table's own type and reads its rows through `tableData`.
    v = tableData.getDataType().createValue();
    v.setTableCursorFactory(tableData);
    data.add(TABLE_NAME, TABLE_NAME, v);
    // The duration value is created as 0 and then overwritten with 156210234.
    v = ConsoleDataType.createDurationValue(0);
    v.setLong(156210234);
    data.add("Duration", "Duration", v);    

    data.add("TableMultiAction", "TableMultiAction", tableMultiAction);    

    // Incremented after all labels are built, so the next poll uses the next number and flips each
    // enabled flag.
    count++;

    // The result is a value of the root tree type whose contents come from `data`.
    Value value = metadata.createValue();
    value.setTreeCursorFactory(data);
    
    return new Console.UpdateResult(value, keys);
  }

  private static Random random = new Random();

  /**
   * Returns one row laid out in the column order of the table type passed in. Each column is
   * chosen at random.
   */
  private Value[] createRandomEvent(RecordDataType rdt) {
        
    int key = random.nextInt(100);
    
    String type;
    // `nextInt(5)` returns 0 to 4, so the default branch is never taken. The same holds for the
    // `nextInt(4)` switches below.
    switch (random.nextInt(5)) {
    case 0:
      type = "Server";
      break;
    case 1:
      type = "Client";
      break;
    case 2:
      type = "Cache";
      break;
    case 3:
      type = "Memory";
      break;
    case 4:
      type = "Disk";
      break;
    default:
      type = "Other";
      break;
    }

    // Severity is a random 0 to 3, and every row gets the same message.
    ConsoleStatusValue status = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(random.nextInt(4), "You wouldn't believe it!");    

    String user;
    switch (random.nextInt(4)) {
    case 0:
      user = "userA";
      break;
    case 1:
      user = "userB";
      break;
    case 2:
      user = "userC";
      break;
    case 3:
      user = "userD";
      break;
    default:
      user = "OTHER";
      break;
    }

    // The start time falls 0 to 999 ms before now.
    Date startTime = new Date(System.currentTimeMillis() - random.nextInt(1000));

    long duration = random.nextInt(10000);
    String event;
    switch (random.nextInt(4)) {
    case 0:
      event = "started";
      break;
    case 1:
      event = "stopped";
      break;
    case 2:
      event = "failed";
      break;
    case 3:
      event = "wobbled";
      break;
    default:
      event = "OTHER";
      break;
    }

    boolean enabled = random.nextBoolean();
    
    // Slots 2 and 5 are replaced with new console-specific value objects. The remaining slots are
    // filled in place on the values from `createValueArray`.
    Value[] row = rdt.createValueArray();
    row[0].setString(Integer.toString(key));
    row[1].setString(type);
    row[2] = status;
    row[3].setString(user);
    row[4].setDate(startTime);
    row[5] = ConsoleDataType.createDurationValue(duration);
    row[6].setString(event);
    row[7].setBoolean(enabled);
    return row;
  }


  /**
   * Every call returns an independent random result.
   */
  public Console.AggregateStatus getAggregateStatus() {
    
    //  -- TEST CODE ONLY --
    //  Statistically generate 1 of 4 severity ratings.
    //    -System.SEVERITY_NORMAL,
    //    -System.SEVERITY_WARNING,
    //    -System.SEVERITY_ERROR,
    //    -System.SEVERITY_FATAL
    
    int[] severityCounts = new int[4];
    // Exactly one of the four severity slots gets a random int; the others stay 0.
    severityCounts[random.nextInt(4)] = random.nextInt();
    return Console.calculateAggregateStatus( severityCounts );
  }

}
