/*
 * Supplies the admin API's message texts. contents maps code strings to text, and the static
 * helpers turn a numeric code and its arguments into a message through the bundle that
 * bundleParams yields. ApiException passes the same bundleParams and DOMAIN to its superclass, so
 * exceptions and these helpers read one table.
 */
package com.telrator.common.api;

import com.telrator.common.CompositeResourceBundle;
import com.telrator.common.ResourceBundleParams;
import com.telrator.common.repository.Path;

/**
 * The resource bundle for the messages of the admin API. A code without a row here reads as the
 * domain, the code and its arguments.
 */
public class ApiResources extends CompositeResourceBundle {

  public static final String DOMAIN = "api";

  /**
   * Built once when the class loads, from this class's name, its loader and DOMAIN. ApiException
   * reads it through getBundleParams.
   */
  private static final ResourceBundleParams bundleParams = new ResourceBundleParams(ApiResources.class.getName(), ApiResources.class.getClassLoader(), DOMAIN);

  static final Object[][] contents = new Object[][] {
    // trigger conditions and actions: display names (60xx), annotations (61xx), property labels (62xx)
    { "6000", "None" },
    { "6001", "System Event" },
    { "6002", "Timer" },
    { "6003", "User Defined Event" },
    { "6010", "Send E-mail" },
    { "6011", "None" },
    { "6012", "Execute Procedure" },
    { "6013", "Reintrospect Data Source" },
    { "6014", "Gather Statistics" },
    { "6100", "The trigger never fires by itself." },
    { "6101", "Fires when a system event whose name matches the pattern occurs." },
    { "6102", "Fires on the timer's schedule." },
    { "6103", "Fires when the user defined event of the given name is raised." },
    { "6110", "Runs a procedure or queries a table and e-mails the result." },
    { "6111", "Does nothing." },
    { "6112", "Executes a procedure." },
    { "6113", "Reintrospects a data source and e-mails the changes." },
    { "6114", "Gathers the statistics of a data source." },
    { "6200", "Resource Path" },
    { "6201", "Data Source Path" },
    { "6202", "Procedure Path" },
    { "6203", "Resource Type" },
    { "6204", "Parameter Values" },
    { "6205", "To" },
    { "6206", "Cc" },
    { "6207", "Bcc" },
    { "6208", "Reply To" },
    { "6209", "Subject" },
    { "6210", "Message" },
    { "6211", "Include Summary" },
    { "6212", "Skip If No Results" },
    { "6213", "Do Not Commit Changes" },
    { "6214", "Skip If No Changes" },
    { "6215", "Event Name" },
    { "6216", "Event Name" },
    { "6218", "Exhaust Output Cursors" },
  };

  public static ResourceBundleParams getBundleParams() {
    return bundleParams;
  }

  public static CompositeResourceBundle getBundle() {
    // The bundle is not held in a field here. Each getBundleMessage overload asks the params for
    // it again, passing null.
    return bundleParams.getBundle(null);
  }

  public static String getMessage(CompositeResourceBundle bundle, int code, Object[] args) {
    return bundle.getMessage(code, args);
  }

  public static String getBundleMessage(int code) {
    return getBundle().getMessage(code, null);
  }

  public static String getBundleMessage(int code, Object[] args) {
    return getBundle().getMessage(code, args);
  }

  /**
   * Passes the path as the only message argument.
   */
  public static String getBundleMessage(int code, Path path) {
    return getBundle().getMessage(code, new Object[] {path});
  }

  @Override
  public Object[][] getContents() {
    return contents;
  }
}
