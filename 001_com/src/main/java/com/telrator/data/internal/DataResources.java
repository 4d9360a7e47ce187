/*
 * Supplies the message texts of the data module as a resource bundle keyed by message number.
 * DataRuntimeException codes and getMessage calls elsewhere, such as 1900002 in checkWritable and
 * 1900010 in cannotConvert, look up these entries, and each {n} placeholder is filled from the
 * arguments in the order given.
 */
package com.telrator.data.internal;

import com.telrator.common.CompositeResourceBundle;
import com.telrator.common.ResourceBundleParams;

/**
 * Messages of the data module.
 */
public class DataResources extends CompositeResourceBundle
{
  public static final String DATA_MODULE_NAME = "data";

  /**
   * Built once when the class loads, from the class name, its class loader and the module name;
   * getBundle asks it for the bundle.
   */
  private final static ResourceBundleParams bundleParams =
    new ResourceBundleParams(DataResources.class.getName(), DataResources.class.getClassLoader(), DATA_MODULE_NAME);

  public static ResourceBundleParams getBundleParams()
  {
    return bundleParams;
  }

  public static CompositeResourceBundle getBundle()
  {
    return bundleParams.getBundle(null);
  }

  @Override
  public String getDomain()
  {
    return DATA_MODULE_NAME;
  }

  @Override
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Keys are the message numbers written as strings; for example BinaryValue.validate passes the
   * value text, the maximum and the type name to 1900013 as {0}, {1} and {2}.
   */
  static final Object[][] contents = new Object[][] {
    { "1900001", "Unsupported data type \"{0}\"." },
    { "1900002", "Data type \"{0}\" is read-only." },
    { "1900003", "\"{0}\" must not be null." },
    { "1900010", "Cannot convert a value of type {0} to {1}." },
    { "1900011", "\"{0}\" is not a valid value of type {1}." },
    { "1900012", "Value {0} is out of range for type {1}." },
    { "1900013", "Value \"{0}\" is longer than the {1} characters that type {2} allows." },
    { "1900014", "Index {0} is out of range: the value has {1} elements." },
    { "1900015", "Cannot read the XML value: {0}" },
    { "1900016", "Cannot decode the data type: {0}" },
    { "1900024", "A value of type {0} cannot be read into type {1}." },
    { "1900025", "Element \"{0}\" is not declared in the data type." },
    { "1900053", "I/O error while reading a value: {0}" },
    { "1900055", "\"{0}\" is not hexadecimal text: its length is odd or a character is not a hexadecimal digit." },
    { "1900057", "Element name \"{0}\" is ambiguous: it matches \"{1}\" and \"{2}\"." },
    { "1900059", "Interval {0} does not fit a year interval: months are left over." },
    { "1900065", "Cannot subtract interval {0} from date {1}: only whole days can be subtracted from a date." },
    { "1900066", "Cannot add interval {0} to date {1}: only whole days can be added to a date." },
    { "1900069", "I/O error while reading a character value: {0}" },
    { "1900088", "The result of {0} {1} {2} falls outside the day." },
  };
}
