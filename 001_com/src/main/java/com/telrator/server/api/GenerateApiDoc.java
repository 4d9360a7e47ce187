package com.telrator.server.api;

import com.telrator.common.repository.Path;
import com.telrator.xml.stream.StreamReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Generate html api docs for Web Services and Procedures.
 */
public class GenerateApiDoc {

    /**
     * Main entry point.
     *
     * @param args
     *            command line args
     */
    public static void main(String[] args) throws Exception {
        GenerateApiDoc generator = new GenerateApiDoc();
        generator.generate();
    }

    /**
     * Generate the operation and procedure docs.
     */
    public void generate() throws Exception {
        // Get build version
        File workspaceDir = getWorkspaceDir();
        // The path is resolved against the workspace root. A missing file fails here, and a
        // missing "version" key fails in getString below.
        File propsFile = new File(workspaceDir, "build/conf/studio/studio.properties");
        FileInputStream propsIn = new FileInputStream(propsFile);
        ResourceBundle installProps;
        try {
            installProps = new PropertyResourceBundle(propsIn);
        } finally {
            propsIn.close();
        }
        String version = installProps.getString("version");
        // Get operation annotations
        URL operationURL = getClass().getResource("operation.annotations");
        HashMap operationAnnotations = loadAnnotations(operationURL);
        TreeMap groupedOperations = loadWebServices();
        String opDoc = "operations.html";
        String opTitle = "CIS " + version + " Admin API Operations";
        // Writes operations.html into the current working directory and replaces any earlier copy.
        createApiDoc(opDoc, opTitle, groupedOperations, operationAnnotations);
        // Get operation procedures
        URL procURL = getClass().getResource("procedure.annotations");
        HashMap procAnnotations = loadAnnotations(procURL);
        TreeMap groupedProcs = loadProcedures();
        String procDoc = "procedures.html";
        String procTitle = "CIS " + version + " Built-In Procedures";
        createApiDoc(procDoc, procTitle, groupedProcs, procAnnotations);
    }

    /**
     * Get location of workspace directory.
     *
     * Starts at current directory and walks upward looking for build.properties file that marks root of workspace directory.
     *
     * @exception java.lang.IllegalStateException
     *                couldn't find 'build.properties' to mark workspace root directory
     */
    protected File getWorkspaceDir() {
        // Start at the current directory
        File dir = new File(System.getProperty("user.dir"));
        // The walk stops at the filesystem root, where getParentFile returns null, and the
        // exception below is then thrown.
        while (dir != null) {
            if (!dir.isDirectory()) {
                dir = dir.getParentFile();
                continue;
            }
            File[] children = dir.listFiles();
            // listFiles returns null on an I/O error or when access is denied, and that directory
            // is treated as having no marker file.
            if (children != null) {
                for (File child : children) {
                    if ("build.properties".equals(child.getName())) {
                        // The nearest ancestor holding build.properties wins, even if a higher
                        // directory also has one.
                        return dir;
                    }
                }
            }
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("Error: This program was not run within a project workspace directory.");
    }

    /**
     * Load annotation resource from .annotations file.
     */
    protected HashMap loadAnnotations(URL annotationsURL) throws IOException {
        // getFile yields only the path part of the URL, so this works only when the resource is a
        // plain file on disk, not an entry inside a jar. Percent escapes such as %20 are not
        // decoded.
        InputStream is = new FileInputStream(new File(annotationsURL.getFile()));
        HashMap<String,String> annotations = new HashMap<String,String>();
        String lineSeparator = "\n";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String key = null;
            StringBuffer description = new StringBuffer();
            boolean needHeader = true;
            String line = reader.readLine();
            // The file holds header/body pairs separated by "--" lines. For example, the lines
            // "getFoo", "--", "Line one", "Line two", "--" store the key "getFoo" with the body
            // "Line one\nLine two".
            while (line != null) {
                // ignore comments
                if (line.startsWith("#")) {
                    // Lines starting with '#' are dropped inside bodies as well as headers, so a
                    // body line can never begin with '#'.
                    line = reader.readLine();
                    continue;
                }
                // track breaks between segments
                if (line.equals("--")) {
                    // The first "--" ends a header and the second ends its body, so the flag flips
                    // on every separator.
                    if (!needHeader) {
                        // A repeated key replaces the earlier body.
                        annotations.put(key, description.toString());
                        description = new StringBuffer();
                    }
                    needHeader = !needHeader;
                } else {
                    // track component header
                    if (needHeader) {
                        line = line.trim();
                        // ignore blank lines while getting header
                        if (!line.equals("")) {
                            // When a header has several non-blank lines, the last one becomes the
                            // key.
                            key = line;
                        }
                    } else {
                        // track component body
                        if (description.length() > 0) {
                            description.append(lineSeparator);
                        }
                        description.append(line);
                    }
                }
                // get next line
                line = reader.readLine();
            }
            // track final body
            if (!needHeader) {
                // A body at end of file with no closing "--" is still stored.
                annotations.put(key, description.toString());
            }
        } catch (Exception e) {
            // Only the message survives, and the original exception is not attached as the cause.
            throw new IOException(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }
        return annotations;
    }

    /**
     * Load web services.
     */
    protected TreeMap<String, TreeSet<String>> loadWebServices() throws Exception {
        // Locate web service definitions
        URL wsDirUrl = getClass().getResource("ws");
        // The same on-disk limitation applies: the "ws" resource must be a directory, not a jar
        // entry.
        File wsDir = new File(wsDirUrl.getFile());
        // Locate sub dirs
        File[] subdirs = wsDir.listFiles();
        // Gather up names
        TreeMap<String, TreeSet<String>> map = new TreeMap<String, TreeSet<String>>();
        if (subdirs != null) {
            for (int i = 0; i < subdirs.length; i++) {
                // putAll replaces rather than merges. If two subdirectories share a namespace, the
                // set from whichever is listed later wins, and listFiles order is unspecified.
                map.putAll(loadWebService(subdirs[i]));
            }
        } else {
            System.err.println("Unabled to find sub dirs in web service directory: " + wsDirUrl.getFile());
        }
        return map;
    }

    /**
     * Load web service.
     */
    protected TreeMap<String, TreeSet<String>> loadWebService(File wsDir) throws Exception {
        TreeMap<String, TreeSet<String>> map = new TreeMap<String, TreeSet<String>>();
        if (!wsDir.isDirectory()) {
            return map;
        }
        // Locate files
        File[] files = wsDir.listFiles();
        if (files == null) {
            return map;
        }
        // Locate first .xsd file to use to read operation list.
        File xsdFile = null;
        for (int i = 0; i < files.length; i++) {
            // Only one schema is read per directory. With several .xsd files, which one is picked
            // depends on the unsorted listFiles order.
            if (files[i].getName().endsWith(".xsd")) {
                xsdFile = files[i];
                break;
            }
        }
        if (xsdFile == null) {
            return map;
        }
        // Gather up operations from schema
        StreamReader reader = null;
        try {
            // Wrap up file in stream reader.
            reader = new StreamReader("ws", "utf-8", new FileReader(xsdFile));
            // Move to the schema root element
            reader.firstChildElement();
            // Get namespace
            String namespace = reader.getAttributeValue("targetNamespace");
            // Locate operations by reading thru schema definition
            TreeSet<String> names = new TreeSet<String>();
            // Only top-level children of the schema root are visited, so nested element
            // declarations are never counted as operations.
            for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
                if ("element".equals(reader.getName())) {
                    String name = reader.getAttributeValue("name");
                    // Skip fault and response types
                    if (name.equals("fault")) {
                        continue;
                    }
                    // Any element ending in "Response", such as "getFooResponse", is skipped,
                    // including an operation whose own name ends that way.
                    if (name.endsWith("Response")) {
                        continue;
                    }
                    // Save off operation names
                    names.add(name);
                }
            }
            // Add to result
            if (!names.isEmpty()) {
                // With no targetNamespace the key is null, and TreeMap.put throws
                // NullPointerException for a null key under natural ordering.
                map.put(namespace, names);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return map;
    }

    /**
     * Load packaged procedures.
     */
    protected TreeMap<String, TreeSet<String>> loadProcedures() throws Exception {
        // Locate procedure class definitions
        URL wsDirUrl = getClass().getResource("procedure");
        File wsDir = new File(wsDirUrl.getFile());
        // Locate sub dirs
        File[] subdirs = wsDir.listFiles();
        // Gather up names
        TreeMap<String, TreeSet<String>> map = new TreeMap<String, TreeSet<String>>();
        if (subdirs != null) {
            for (int i = 0; i < subdirs.length; i++) {
                map.putAll(loadProcedure(subdirs[i]));
            }
        } else {
            System.err.println("Unabled to find sub dirs in procedure directory: " + wsDirUrl.getFile());
        }
        // Locate runtime procedure class definitions
        wsDirUrl = getClass().getResource("runtime");
        wsDir = new File(wsDirUrl.getFile());
        // Locate sub dirs
        subdirs = wsDir.listFiles();
        // Gather up names
        if (subdirs != null) {
            for (int i = 0; i < subdirs.length; i++) {
                // Runtime directories are read after the procedure directories, so a "/lib/<name>"
                // namespace found in both keeps only the runtime set.
                map.putAll(loadProcedure(subdirs[i]));
            }
        } else {
            System.err.println("Unabled to find sub dirs in procedure directory: " + wsDirUrl.getFile());
        }
        return map;
    }

    /**
     * Load packaged procedure.
     */
    protected TreeMap<String, TreeSet<String>> loadProcedure(File wsDir) throws Exception {
        TreeMap<String, TreeSet<String>> map = new TreeMap<String, TreeSet<String>>();
        if (!wsDir.isDirectory()) {
            return map;
        }
        // Locate files
        File[] files = wsDir.listFiles();
        if (files == null) {
            return map;
        }
        // Location path is '/lib'
        String namespace = "/lib/" + wsDir.getName();
        TreeSet<String> names = new TreeSet<String>();
        String suffix = "Procedure.class";
        for (File file : files) {
            if (file.getName().endsWith(suffix)) {
                String name = file.getName();
                // "FooProcedure.class" yields "Foo", and a file named exactly "Procedure.class"
                // yields an empty name.
                String procName = name.substring(0, name.lastIndexOf(suffix));
                names.add(procName);
            }
        }
        // Add to results
        if (!names.isEmpty()) {
            map.put(namespace, names);
        }
        return map;
    }

    /**
     * Create and write api documentation.
     */
    protected void createApiDoc(String filename, String title, TreeMap groups, HashMap annotations) throws Exception {
        // Create file
        File file = new File(filename);
        if (file.exists()) {
            file.delete();
        }
        System.out.println("Writing output to: " + file.getAbsolutePath());
        // Write doc to file
        PrintWriter writer = new PrintWriter(new FileWriter(file, false));
        // Write doc preamble
        emitPreamble(writer, title);
        // Output doc indices
        Iterator locationIter = groups.keySet().iterator();
        // All indices are written before any annotation. TreeMap and TreeSet keep both locations
        // and names in sorted order.
        while (locationIter.hasNext()) {
            String location = (String) locationIter.next();
            TreeSet names = (TreeSet) groups.get(location);
            emitIndex(writer, location, names, annotations);
        }
        // Output doc annotations
        Iterator groupIter = groups.keySet().iterator();
        while (groupIter.hasNext()) {
            String location = (String) groupIter.next();
            TreeSet names = (TreeSet) groups.get(location);
            Iterator nameIter = names.iterator();
            while (nameIter.hasNext()) {
                String name = (String) nameIter.next();
                // Annotations are looked up by bare name, so the same name under two locations
                // gets the same body and a duplicated anchor.
                String body = (String) annotations.get(name);
                if (body == null) {
                    System.err.println("WARNING: Missing annotation for '" + name + "'");
                } else {
                    emitAnnotation(writer, location, name, body);
                }
            }
        }
        // Write doc footer
        emitPostamble(writer);
        // Flush any remaining bytes and close doc
        writer.flush();
        writer.close();
    }

    /**
     * Write out doc preamble.
     */
    protected void emitPreamble(PrintWriter writer, String title) {
        writer.println("<html>");
        writer.println("  <head>");
        writer.println("    <title>" + title + "</title>");
        writer.println("  </head>");
        writer.println("  <body bgcolor=\"#ffffff\">");
        writer.println("    <br clear=all><center>");
        // This anchor is the target of every "INDEX" back link.
        writer.println("    <a name=\"INDEX\"><h1><font face=\"Ariel,Helvetica\">" + title + "</font></h1></a>");
        // The generation time is written in the default Date format and time zone, so the output
        // differs on every run.
        writer.println("    <i>" + new Date() + "</i><br clear=all>");
        writer.println("    </center>");
        writer.println("\n");
    }

    /**
     * Write out doc postamble.
     */
    protected void emitPostamble(PrintWriter writer) {
        writer.println("  </body>");
        writer.println("</html>");    
    }

    /**
     * Write out doc index.
     */
    protected void emitIndex(PrintWriter writer, String location, TreeSet names, HashMap annotations) throws Exception {
        // Only emit an index when at least one name in the location has an annotation.
        boolean haveName = false;
        Iterator nameIter = names.iterator();
        while (nameIter.hasNext()) {
            String name = (String) nameIter.next();
            String body = (String) annotations.get(name);
            if (body != null) {
                haveName = true;
                break;
            }
        }
        // A location with no annotated names gets no index header, and nothing is written for it
        // in the annotation section either.
        if (!haveName) {
            return;
        }

        // Determine location anchor
        String locationAnchor = getLocationAnchor(location);
        // Build index header
        writer.println("    <br clear=all><hr>");
        writer.println("    <table width=\"100%\" border=0 cellspacing=0 cellpadding=0><tr>");
        // This anchor must equal the one linked from emitAnnotation, because both come from
        // getLocationAnchor.
        writer.println("        <td width=\"*\" align=\"left\" valign=\"top\"><h3><font face=\"Ariel,Helvetica\"><a name=\"" + locationAnchor + "\">" + location + "</a></font></h3></td>");
        writer.println("        <td align=\"right\" valign=\"top\"><font face=\"Ariel,Helvetica\"><small>");
        writer.println("            <A HREF=\"#INDEX\">INDEX</A></font>");
        writer.println("        </small></td>");
        writer.println("    </tr></table>");
        // Build index elements.
        Iterator linkIter = names.iterator();
        while (linkIter.hasNext()) {
            String name = (String) linkIter.next();
            String body = (String) annotations.get(name);
            if (body == null) {
                continue;
            }
            // Unannotated names are skipped so every link points to an anchor written by
            // emitAnnotation.
            writer.println("<font size=-1 face=\"Courier New,Courier\"><a href=\"#" + name + "\">" + name + "</a></font><br>");
        }
    }

    /**
     * Write out doc element annotation.
     */
    protected void emitAnnotation(PrintWriter writer, String location, String name, String body) throws Exception {
        // Substitute html sequences
        // ampersand
        body = body.replaceAll("&", "&amp;");
        // less than
        body = body.replaceAll("<", "&lt;");
        // greater than
        body = body.replaceAll(">", "&gt;");
        // bullet
        body = body.replaceAll("\\*", "&#8226;");
        // eol
        body = body.replaceAll("\n", "<br clear=all>\n");
        // 2 spaces
        body = body.replaceAll("  ", "&nbsp;&nbsp;");
        // replace section labels with html
        body = body.replaceAll("Request Elements:", "<font face=\"Ariel,Helvetica\"><b>Request Elements:</b></font>");
        // Labels are wrapped only after escaping so the inserted tags stay markup. '&' is escaped
        // before the other entities so their own ampersands are not escaped twice.
        body = body.replaceAll("Response Elements:", "<font face=\"Ariel,Helvetica\"><b>Response Elements:</b></font>");
        body = body.replaceAll("Faults:", "<font face=\"Ariel,Helvetica\"><b>Faults:</b></font>");
        body = body.replaceAll("Inputs:", "<font face=\"Ariel,Helvetica\"><b>Inputs:</b></font>");
        body = body.replaceAll("Outputs:", "<font face=\"Ariel,Helvetica\"><b>Outputs:</b></font>");
        body = body.replaceAll("Exceptions:", "<font face=\"Ariel,Helvetica\"><b>Exceptions:</b></font>");

        // Determine location anchor
        String locationAnchor = getLocationAnchor(location);
        // Build annotation header
        writer.println("    <br clear=all><hr>");
        writer.println("    <table width=\"100%\" border=0 cellspacing=0 cellpadding=0><tr>");
        // The anchor is the bare name, which the index links target.
        writer.println("        <td width=\"*\" align=\"left\" valign=\"top\"><h3><font face=\"Ariel,Helvetica\"><a name=\"" + name + "\">" + name + "</a></font></h3></td>");
        writer.println("        <td align=\"right\" valign=\"top\"><font face=\"Ariel,Helvetica\"><small>");
        writer.println("            <A HREF=\"#" + locationAnchor + "\">" + location + "</A><br>");
        writer.println("            <A HREF=\"#INDEX\">INDEX</A></font>");
        writer.println("        </small></td>");
        writer.println("    </tr></table>");
        // Build annotation body.
        writer.println("    <blockquote><font size=-1 face=\"Courier New,Courier\">");
        // The body is already escaped. For example, "a  <b>" with a newline becomes
        // "a&nbsp;&nbsp;&lt;b&gt;<br clear=all>", and every '*' becomes a bullet.
        writer.println(body);
        writer.println("    </font></blockquote>");
    }

    /**
     * Return location anchor.
     */
    public String getLocationAnchor(String location) throws Exception {
        // Location is 'http:/...' or '/lib'
        if (location.startsWith("http://")) {
            // Create url from location
            URL locationURL = null;
            locationURL = new URL(location);
            // Remove host and port
            Path locationPath = new Path(locationURL.getPath());
            // Create subpath holding only the last element
            Path newPath = locationPath.subpath(locationPath.getNumParts() - 1,  locationPath.getNumParts());
            // Only the last path segment is kept and "Index" is appended to it.
            return newPath.toString() + "Index";
        }
        // add 'index' to location name
        return location + "Index";
    }
}
