/*
 * Builds an updated XML attribute definitions file from plain-text driver adapter files. The
 * adapter file, an optional dialect file and an optional colon-separated JDBC properties file are
 * read into ordered maps, and each definition with a config ID takes its default value from the
 * dialect map first, then the adapter map. A value that is used is removed from its map, so the
 * rewritten adapter and dialect files keep only the entries that did not move into the XML. All
 * output goes to a "new" folder under the working directory: the rewritten text files, a changes
 * log and the new XML file.
 */
package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.metainfo.CustomCapabilities;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.xml.XmlException;
import com.telrator.xml.stream.StreamWriter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Allows for adding properties to XML driver adapter files
 */
public class CapabilityTool {

    /**
     * Allows for adding properties to XML driver adapter files.
     * All arguments are required and paths are relative to the working directory.
     *
     * @param args significant arguments or parameters which will
     * be used to configure the execution.  Specified as:
     *
     *         args[0] a: original adapter file
     *         args[1] b: dialect file to modify
     *         args[2] c: JDBC properties file used as input
     *         args[3] d: the XML attrib file
     *         args[4] e: the resulting XML adapter file
     */
    public static void main(String[] args)
    {
        new CapabilityTool(args);
    }

    public CapabilityTool(String[] args) {
        super();
        LinkedHashMap baseMap = new LinkedHashMap();  // Used for driver config items, a
        try
        {
            String baseDir = System.getProperty("user.dir");
            // A missing or unreadable adapter file is only reported by load, which leaves baseMap
            // empty, and the run carries on.
            load(baseMap, new File(baseDir, args[0]));
            LinkedHashMap dialectMap = new LinkedHashMap();  // b, dialect file
            // The dialect file is optional; without it dialectMap stays empty and no dialect
            // output file is written.
            boolean dialectExists = new File(baseDir, args[1]).exists();
            if (dialectExists) {
                load(dialectMap, new File(baseDir, args[1]));  // b
            }

            LinkedHashMap jdbcProMap  = new LinkedHashMap(); // c, New adapter properties
            boolean cExists = new File(baseDir, args[2]).exists();
            if (cExists)
            {
                // The separator here is ":" rather than ": ", so a line "k: v" gives the value "
                // v" with its leading space kept.
                load(jdbcProMap, new File(baseDir, args[2]), ":");
                // c, add items not contained in a
                addFromJdbc(baseMap,jdbcProMap);
            }

            // d, main attributes file
            AttributeDefList defList = readDef(new File(baseDir, args[3]));

            // Any result of mkdir is ignored, so an existing "new" folder is reused and its files
            // are overwritten.
            File outDir = new File(baseDir, "new");  // new folder
            outDir.mkdir();
            // For args[4] = "x.xml" the log is new/x.xml.changes.txt, with one "configId:\tvalue"
            // or "configId:\tNot Found" line per definition that has a config ID.
            File whatChanged = new File(outDir, args[4] + ".changes.txt");
            BufferedWriter whatChangedOut = new BufferedWriter(new FileWriter(whatChanged));
            // Main logic, find all of the attributes and update them with changes
            Iterator iterDef = defList.iterator();
            while (iterDef.hasNext())
            {
                // Iterate over and set each variable, first look in dialect then a
                AttributeDef aDef = (AttributeDef) iterDef.next();
                String configId = aDef.getConfigID();
                // Definitions without a config ID keep their default value and are left out of the
                // changes log.
                if (null != configId)
                {
                    // The lookup removes the key it finds, so a config ID that appears twice
                    // resolves from the dialect the first time and then from the adapter map, or
                    // is Not Found.
                    Object newValue = getValueFrom(baseMap, dialectMap, configId);
                    whatChangedOut.write(configId);
                    if (null != newValue) {
                        aDef.setDefaultValue(newValue);
                        whatChangedOut.write(":\t" + newValue + "\n");
                    } else {
                        whatChangedOut.write(":\tNot Found\n");
                    }
                }
            }
            whatChangedOut.close();

            //  Output the remaining files
            BufferedWriter baseOut = new BufferedWriter(new FileWriter(new File(outDir, args[0])));
            store(baseMap,baseOut);
            if (dialectExists) {
                BufferedWriter dialectOut = new BufferedWriter(new FileWriter(new File(outDir, args[1])));
                store(dialectMap,dialectOut);
            }
            writeAttributes(new File(outDir, args[4]), defList);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses load's key encoding. A comment key is written without its COMPOSITE suffix, an
     * EmptyLine key becomes a blank line, and any other key is written as "key: value". The writer
     * is closed at the end, so it cannot be reused.
     */
    private void store(LinkedHashMap baseMap, BufferedWriter baseOut) {
        Iterator keysIter = baseMap.keySet().iterator();
        while (keysIter.hasNext())
        {
            try {
                String key = (String) keysIter.next();
                if (key.startsWith("#")) {
                    String wOut = key;
                    int idx = -1;
                    if ((idx = key.indexOf("COMPOSITE")) != -1){
                        wOut = key.substring(0,idx);
                    }
                    baseOut.write(wOut);
                }else if (!key.startsWith("EmptyLine"))
                    baseOut.write(key + ": "  + baseMap.get(key));
                // Runs for every key, including EmptyLine keys, which is what produces their blank
                // lines.
                baseOut.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (null != baseOut)
           try {
            baseOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void load(Map map, File f) {
        load(map,f,": ");
    }

    private void load(Map map, File f, String sep){
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
            String line = null;
            String[] pieces = null;
            // The counter starts at 1, giving keys EmptyLine1, EmptyLine2 and so on, so each blank
            // line keeps its own slot in the map's order.
            int emptyLineCnt = 1;
            int repeatCommentCnt = 0;
            while ((line = in.readLine()) != null)
            {
                if (line.length() == 0) {
                    map.put("EmptyLine" + emptyLineCnt, "");
                    emptyLineCnt++;
                    continue;
                }
                if (line.startsWith("#")) {
                    // A repeated comment would collapse into one key. It gets a suffix from a
                    // counter shared by all comments in the file, e.g. a second "# x" becomes "#
                    // xCOMPOSITE0".
                    if (map.containsKey(line)) {
                        line += "COMPOSITE" + repeatCommentCnt;
                        repeatCommentCnt++;
                    }
                    map.put(line,  "");
                    continue;
                }
                // String.split drops trailing empty strings, so both "key: " and "key" give a
                // single piece.
                pieces = line.split(sep);
                // For "key:" with the ": " separator the piece keeps its colon, which is stripped
                // here so the key matches the "key: value" form.
                if(pieces.length==1){ // no seperator, possibly an ending line
                    if (pieces[0].endsWith(":")) {
                        map.put(pieces[0].substring(0, pieces[0].length()-1), "");
                    }else
                        map.put(pieces[0], "");
                } else {
                    // A key seen again overwrites the value but keeps its first position in a
                    // LinkedHashMap.
                    map.put(pieces[0], pieces[1]);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != in)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialect wins over the adapter map; null means neither map has the key.
     */
    private Object getValueFrom(Map base, Map dialect, String configId) {
        Object ret = null;
        // First look into the dialect
        if (dialect.containsKey(configId))
        {
            ret = dialect.get(configId);
            dialect.remove(configId);   // Remove it, so it isn't written out again.
            return ret;
        }
        if (base.containsKey(configId))
        {
            ret = base.get(configId);
            base.remove(configId);  // Remove it, so it isn't written out again.
            return ret;
        }

        return null;
    }

    private AttributeDefList readDef(File defFile) throws XmlException, IOException, Exception {
        return CustomCapabilities.readDefFile(defFile);
    }

    /**
     * Keys only in the JDBC map are added after the adapter file's own entries; keys already
     * present keep the adapter file's values.
     */
    private void addFromJdbc(Map base, Map jdbc) {
        Iterator iterator = jdbc.keySet().iterator();
        while (iterator.hasNext())
        {
           String key = (String) iterator.next();
           if (!base.containsKey(key)) {
               base.put(key, jdbc.get(key));
           }
        }
    }

    // Writes the attribute definitions out as XML
    private static void writeAttributes(File outDef, AttributeDefList attrDefList) {
        OutputStream os = null;
        StreamWriter writer = null;

        try
        {
            // Writes UTF-8 XML. The namespace is registered before the declaration and the
            // definition list is written under the root element "attributeDefs". Any error is
            // printed and may leave a partly written file.
            os = new BufferedOutputStream(new FileOutputStream(outDef));
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            writer = new StreamWriter(osw, "UTF-8", true, "1.1");
            writer.writeNamespace("common", "http://www.telrator.com/services/system/util/common");
            writer.writeXmlDeclaration();
            ApiAttributeCoder.writeAttributeDefsList(writer, "attributeDefs",
                    "http://www.telrator.com/services/system/util/common", attrDefList);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // The writer is closed before the stream it wraps, and failures in either close are
            // ignored.
            if (writer != null)
            {
                try { writer.close(); } catch (Exception ex) {
                    // ignore
                }
            }
            if (os != null)
            {
                try { os.close(); } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }
}
