package com.telrator.data.console;

import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableData;
import com.telrator.data.Value;
import com.telrator.data.internal.TreeValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A console graph: axis titles, the delay between samples and data sets of samples. The data
 * sets are gathered with addDataSet and put into the value's elements by packGraphValue.
 */
public class ConsoleGraphValue extends TreeValue
{
  /** One line of the graph: its samples (a table of the axis types) and its settings. */
  public static class DataSet
  {
    private final String name;
    private int graphNumber;
    private String rangeTitle;
    private boolean enabled = true;
    private Value data;
    private final List<String> settingNames = new ArrayList<String>();
    private final List<Value> settingValues = new ArrayList<Value>();

    public DataSet(String name)
    {
      this.name = name;
    }

    public void setGraphNumber(int graphNumber) { this.graphNumber = graphNumber; }
    public void setRangeTitle(String rangeTitle) { this.rangeTitle = rangeTitle; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    /** The samples: a table value whose columns are the axis types. */
    public void setData(Value data) { this.data = data; }

    public void addSetting(String name, Value value)
    {
      settingNames.add(name);
      settingValues.add(value);
    }
  }

  private static final RecordDataType SETTINGS_TYPE = DataTypeFactory.createTableDataType("settings");

  static
  {
    SETTINGS_TYPE.addElement("name", DataTypeFactory.DATA_TYPE_STRING, (byte) 2);
    SETTINGS_TYPE.addElement("value", DataTypeFactory.DATA_TYPE_STRING, (byte) 1);
  }

  /** The table type of the data sets of a graph whose samples have the axis types. */
  static RecordDataType dataSetsType(RecordDataType axes)
  {
    RecordDataType t = DataTypeFactory.createTableDataType("dataSets");
    t.addElement("name", DataTypeFactory.DATA_TYPE_STRING, (byte) 2);
    t.addElement("graphNumber", DataTypeFactory.DATA_TYPE_INTEGER, (byte) 1);
    t.addElement("rangeTitle", DataTypeFactory.DATA_TYPE_STRING, (byte) 1);
    t.addElement("enabled", DataTypeFactory.DATA_TYPE_BOOLEAN, (byte) 1);
    t.addElement("settings", SETTINGS_TYPE, (byte) 1);
    t.addElement("data", axes, (byte) 1);
    return t;
  }

  private final String horizontalTitle;
  private final String verticalTitle;
  private long sampleDelayMs;
  private final List<DataSet> dataSets = new ArrayList<DataSet>();

  public ConsoleGraphValue(ConsoleDataType dataType, String horizontalTitle, String verticalTitle)
  {
    super(dataType);
    this.horizontalTitle = horizontalTitle;
    this.verticalTitle = verticalTitle;
  }

  private RecordDataType dataSetsType()
  {
    return (RecordDataType) ((RecordDataType) dataType).getElementType(3);
  }

  /** The table type of the samples: a horizontal and a vertical column. */
  public RecordDataType getAxisTypes()
  {
    return (RecordDataType) dataSetsType().getElementType(5);
  }

  public void setSampleDelayMs(long sampleDelayMs) { this.sampleDelayMs = sampleDelayMs; }
  public void addDataSet(DataSet dataSet) { dataSets.add(dataSet); }

  /** Puts the titles, the delay and the data sets into the elements of the value. */
  public void packGraphValue()
  {
    Value[] values = ((RecordDataType) dataType).createValueArray();
    values[0].setString(horizontalTitle);
    values[1].setString(verticalTitle);
    values[2].setLong(sampleDelayMs);
    TableData sets = new TableData(dataSetsType());
    for (DataSet ds : dataSets)
    {
      Value[] row = sets.createValueArray();
      row[0].setString(ds.name);
      row[1].setInteger(ds.graphNumber, false);
      row[2].setString(ds.rangeTitle);
      row[3].setBoolean(ds.enabled);
      TableData settings = new TableData(SETTINGS_TYPE);
      for (int i = 0; i < ds.settingNames.size(); i++)
      {
        Value[] setting = settings.createValueArray();
        setting[0].setString(ds.settingNames.get(i));
        setting[1].copyFrom(ds.settingValues.get(i));
        settings.addRow(setting);
      }
      row[4].setTableCursorFactory(settings);
      if (ds.data != null)
        row[5].copyFrom(ds.data);
      sets.addRow(row);
    }
    values[3].setTableCursorFactory(sets);
    setValues(values);
  }
}
