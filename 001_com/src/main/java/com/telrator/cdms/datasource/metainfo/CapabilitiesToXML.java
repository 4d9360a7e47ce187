/*
 * Command-line tool that loads a properties file named by the first argument, copies its entries
 * into a map and hands that map to CustomCapabilities.createValueFile to write an XML file. The
 * output name is the second argument or, when that is absent, "results" plus the current time in
 * milliseconds.
 */
package com.telrator.cdms.datasource.metainfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class CapabilitiesToXML {

  public static void main(String[] args) {
      if (args.length == 0) {
        printUsage();
        return;
      }

      try {
        Properties p = new Properties();
        // Closing in finally releases the file even when load throws.
        FileInputStream in = new FileInputStream(args[0]);
        try {
          p.load(in);
        } finally {
          in.close();
        }
        String fileName = null;
        if (args.length > 1) {
          if (args[1] != null) {
            fileName = args[1];
          }
        }
        if (fileName == null) {
          fileName = "results" + Calendar.getInstance().getTimeInMillis();
        }
        // Appended unconditionally, so passing out.xml as the second argument produces
        // out.xml.xml.
        fileName += ".xml";
        CustomCapabilities.createValueFile(toMap(p), new File(fileName));
        System.out.println("Successfully created. XML file:" + fileName);
      } catch (IOException ioe) {
        ioe.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  private static Map<String, Object> toMap(Properties p) {
    Map<String, Object> h = new HashMap<String, Object>();
    Iterator<Object> i = p.keySet().iterator();
    while (i.hasNext()) {
      // Properties.load stores only String keys and values, so this cast holds for a loaded file.
      String key = (String) i.next();
      h.put(key, p.getProperty(key));
    }
    return h;
  }
  
  private static void printUsage() {
    System.out.println(" Expecting at least one argument, \n" +
        "Name of property file should be passed. \n" +
        "second parameter if present will be used as output filename");
  }
}
