/*
 * Defines the console's data types as record types tagged by a subtype, with shared instances for
 * status, byte sizes and durations. Factory methods set the base type, the subtype and the
 * settings of each kind. createValue then picks the value class from the subtype, so a type made
 * by a factory yields the matching status, action, text area, graph, integer or tree value. Graph
 * types lay out their elements in a fixed order that ConsoleGraphValue reads by index.
 */
package com.telrator.data.console;

import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.IntegerValue;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.data.internal.TreeValue;

/**
 * The types that the management console shows: status, byte sizes, durations, actions, text
 * areas, graphs and structures. Each is a record type (graphs and structures have elements,
 * the others none) whose subtype tells the kind; a status, text area and action hold text,
 * sizes and durations a number.
 */
public class ConsoleDataType extends RecordDataTypeImpl
{
  /**
   * Subtype codes checked by createValue; SUBTYPE_STRUCTURE has no case there and falls to the
   * tree value.
   */
  public static final int SUBTYPE_STATUS = 0x2001, SUBTYPE_MONITOR_STATUS = 0x2002, SUBTYPE_BYTE_SIZE = 0x2003,
    SUBTYPE_EST_BYTE_SIZE = 0x2004, SUBTYPE_DURATION = 0x2005, SUBTYPE_ACTION = 0x2006, SUBTYPE_MONITOR_ACTION = 0x2007,
    SUBTYPE_TEXT_AREA = 0x2008, SUBTYPE_GRAPH = 0x2009, SUBTYPE_STRUCTURE = 0x200a;

  /**
   * Shared instances are made once at class load, and each still gets its own id from getNewId.
   */
  public static final ConsoleDataType DATA_TYPE_STATUS = createStatusDataType("Status", false);
  public static final ConsoleDataType DATA_TYPE_MONITOR_STATUS = createStatusDataType("MonitorStatus", true);
  public static final ConsoleDataType DATA_TYPE_BYTE_SIZE = new ConsoleDataType("ByteSize", 265, SUBTYPE_BYTE_SIZE);
  public static final ConsoleDataType DATA_TYPE_EST_BYTE_SIZE = new ConsoleDataType("EstimatedByteSize", 265, SUBTYPE_EST_BYTE_SIZE);
  public static final ConsoleDataType DATA_TYPE_DURATION = createDurationDataType("Duration");

  /* action */
  private String displayName;
  /**
   * Action settings are filled only by setAction; a type of another kind leaves them null and
   * false.
   */
  private boolean enabled;
  private String icon;
  private String actionHint;
  private String tableName;
  private String validatorClassName;
  /* text area */
  private int rows;

  /**
   * Every call takes a new id from DataTypeFactory.getNewId, so two types with the same name and
   * kind are still different types.
   */
  public ConsoleDataType(String name, int baseType, int subType)
  {
    super(name, baseType, DataTypeFactory.getNewId());
    this.subType = subType;
  }

  public String getDisplayName() { return displayName; }
  public boolean isEnabled() { return enabled; }
  public String getIcon() { return icon; }
  public String getActionHint() { return actionHint; }
  public String getTableName() { return tableName; }
  public String getValidatorClassName() { return validatorClassName; }
  public int getRows() { return rows; }

  /** Sets the details of an action type. */
  public void setAction(String displayName, boolean enabled, String icon, String actionHint, String tableName,
                        String validatorClassName)
  {
    this.displayName = displayName;
    this.enabled = enabled;
    this.icon = icon;
    this.actionHint = actionHint;
    this.tableName = tableName;
    this.validatorClassName = validatorClassName;
  }

  public void setRows(int rows) { this.rows = rows; }

  public static ConsoleDataType createStatusDataType(String name, boolean monitor)
  {
    return new ConsoleDataType(name, 267, monitor ? SUBTYPE_MONITOR_STATUS : SUBTYPE_STATUS);
  }

  public static ConsoleDataType createDurationDataType(String name)
  {
    return new ConsoleDataType(name, 265, SUBTYPE_DURATION);
  }

  /** An action shown as displayName; its values start enabled or not, and it may act on the rows of tableName. */
  public static ConsoleDataType createActionDataType(String name, String displayName, boolean enabled, String icon,
                                                     String actionHint, String tableName)
  {
    return createActionDataType(name, displayName, enabled, icon, actionHint, tableName, null);
  }

  /** As above, with the class that decides when the action is enabled. */
  public static ConsoleDataType createActionDataType(String name, String displayName, boolean enabled, String icon,
                                                     String actionHint, String tableName, String validatorClassName)
  {
    // Actions keep their settings on the type, and each ConsoleActionValue takes the enabled flag
    // and display name from it when created.
    ConsoleDataType t = new ConsoleDataType(name, 267, SUBTYPE_ACTION);
    t.setAction(displayName, enabled, icon, actionHint, tableName, validatorClassName);
    return t;
  }

  /** An action that the monitor runs on a server (start, stop, restart). */
  public static ConsoleDataType createMonitorActionDataType(String name, String displayName, boolean enabled)
  {
    ConsoleDataType t = new ConsoleDataType(name, 267, SUBTYPE_MONITOR_ACTION);
    // Monitor actions keep only the name and enabled flag; icon, hint, table and validator stay
    // null.
    t.setAction(displayName, enabled, null, null, null, null);
    return t;
  }

  public static ConsoleDataType createTextAreaDataType(String name, int rows)
  {
    ConsoleDataType t = new ConsoleDataType(name, 267, SUBTYPE_TEXT_AREA);
    t.rows = rows;
    return t;
  }

  /** A graph: a table of samples with a horizontal and a vertical axis (getAxisTypes). */
  public static ConsoleDataType createGraphDataType(String name, DataType horizontalType, DataType verticalType)
  {
    // These four elements must keep their order, because ConsoleGraphValue reads element 3 as the
    // data sets and packGraphValue fills titles, delay and sets by positions 0 to 3.
    ConsoleDataType t = new ConsoleDataType(name, 4098, SUBTYPE_GRAPH);
    // The axes table has a horizontal then a vertical column and becomes the data column of each
    // data set.
    RecordDataType axes = DataTypeFactory.createTableDataType("axes");
    axes.addElement("horizontal", horizontalType, (byte) 1);
    axes.addElement("vertical", verticalType, (byte) 1);
    t.addElement("horizontalTitle", DataTypeFactory.DATA_TYPE_STRING, (byte) 1);
    t.addElement("verticalTitle", DataTypeFactory.DATA_TYPE_STRING, (byte) 1);
    t.addElement("sampleDelayMs", DataTypeFactory.DATA_TYPE_INTEGER, (byte) 1);
    t.addElement("dataSets", ConsoleGraphValue.dataSetsType(axes), (byte) 1);
    return t;
  }

  /** A structure shown as one group, with the elements of structure. */
  public static ConsoleDataType createStructureDataType(String name, RecordDataType structure)
  {
    ConsoleDataType t = new ConsoleDataType(name, 4098, SUBTYPE_STRUCTURE);
    // Elements are copied in order by name, type and nullability; the element types are the same
    // objects as in structure.
    for (int i = 0; i < structure.getNumElements(); i++)
      t.addElement(structure.getElementName(i), structure.getElementType(i), structure.isElementNullable(i));
    return t;
  }

  public static Value createByteSizeValue(long bytes, boolean estimated)
  {
    // The estimated flag only picks which shared type the value belongs to; either way createValue
    // gives an IntegerValue holding the byte count.
    Value v = (estimated ? DATA_TYPE_EST_BYTE_SIZE : DATA_TYPE_BYTE_SIZE).createValue();
    v.setLong(bytes);
    return v;
  }

  /** A duration in milliseconds. */
  public static Value createDurationValue(long ms)
  {
    Value v = DATA_TYPE_DURATION.createValue();
    v.setLong(ms);
    return v;
  }

  public ConsoleStatusValue createStatusValue(int severity, String message)
  {
    // Both setters clear the value's null flag, so the result is non-null even with a null
    // message.
    ConsoleStatusValue v = new ConsoleStatusValue(this);
    v.setSeverity(severity);
    v.setMessage(message);
    return v;
  }

  public ConsoleActionValue createActionValue()
  {
    return new ConsoleActionValue(this);
  }

  public ConsoleTextAreaValue createTextAreaValue(String text)
  {
    ConsoleTextAreaValue v = new ConsoleTextAreaValue(this);
    v.setString(text);
    return v;
  }

  public ConsoleGraphValue createGraphValue(String horizontalTitle, String verticalTitle)
  {
    return new ConsoleGraphValue(this, horizontalTitle, verticalTitle);
  }

  public Value createValue()
  {
    // The subtype, not the base type, decides the value class.
    switch (subType)
    {
      case SUBTYPE_STATUS: case SUBTYPE_MONITOR_STATUS: return new ConsoleStatusValue(this);
      case SUBTYPE_BYTE_SIZE: case SUBTYPE_EST_BYTE_SIZE: case SUBTYPE_DURATION: return new IntegerValue(this);
      case SUBTYPE_ACTION: case SUBTYPE_MONITOR_ACTION: return new ConsoleActionValue(this);
      case SUBTYPE_TEXT_AREA: return new ConsoleTextAreaValue(this);
      case SUBTYPE_GRAPH: return new ConsoleGraphValue(this, null, null);
      // Structures and any unlisted subtype get a plain tree value.
      default: return new TreeValue(this);
    }
  }

  /**
   * Only base type 4098, used by the graph and structure factories, counts as not simple.
   */
  public boolean isSimple() { return baseType != 4098; }
}
