/*
 * Writes three custom procedure sources, compiles them with the system Java compiler against the
 * location holding the extension API, and packs the classes into a jar. A server then introspects
 * that jar as a custom-procedure data source under /shared. Each procedure is run through a
 * request built from the data source id and its path. The checks cover scalar and cursor outputs,
 * a query through the execution environment, and a null XML output.
 */
package com.telrator.server.customproc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.repository.Path;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.extension.CustomProcedure;
import com.telrator.server.repository.Container;
import com.telrator.server.request.HookManager;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.test.ServerHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** A jar of custom procedures, compiled against the build, introspected into a data source and run. */
public class CustomProcJobTest {

  /**
   * Bodies shared by all three sources for the CustomProcedure methods these runs do not exercise;
   * they are appended before each class's closing brace.
   */
  private static final String COMMON = "public String getDescription() { return null; }\n"
      + "public int getNumAffectedRows() { return 0; }\n public void close() {}\n public boolean canCommit() { return false; }\n"
      + "public void commit() {}\n public void rollback() {}\n public boolean canCompensate() { return false; }\n"
      + "public void compensate(ExecutionEnvironment e) {}\n";

  /**
   * Takes n and outputs 2n plus a cursor of i and i squared for i from 1 to n, so n = 3 gives rows
   * 1,1 then 2,4 then 3,9. The cursor is an anonymous class and compiles to a separate Scalars$1
   * file.
   */
  private static final String SCALARS = "package p; import com.telrator.extension.*; import java.sql.Types;\n"
      + "public class Scalars implements CustomProcedure {\n Object[] out;\n"
      + " public void initialize(ExecutionEnvironment e) {}\n public String getName() { return \"Scalars\"; }\n"
      + " public ParameterInfo[] getParameterInfo() { return new ParameterInfo[] { new ParameterInfo(\"n\", Types.INTEGER, 1),"
      + "  new ParameterInfo(\"doubled\", Types.INTEGER, 4), new ParameterInfo(\"rows\", 5521, 4,"
      + "  new ParameterInfo[] { new ParameterInfo(\"i\", Types.INTEGER), new ParameterInfo(\"sq\", Types.INTEGER) }) }; }\n"
      + " public void invoke(Object[] in) { final int n = (Integer) in[0];\n"
      + "  out = new Object[] { n * 2, new CustomCursor() { int i;\n"
      + "   public ParameterInfo[] getColumnInfo() { return null; }\n"
      + "   public Object[] next() { return i < n ? new Object[] { ++i, i * i } : null; }\n   public void close() {} } }; }\n"
      + " public Object[] getOutputValues() { return out; }\n" + COMMON + "}\n";

  /**
   * Runs SELECT x + 1 through the environment saved by initialize. It returns the value as an int
   * only when reading it as a Long gives 42, and -1 otherwise, so x = 41 yields 42.
   */
  private static final String QUERY = "package p; import com.telrator.extension.*; import java.sql.*;\n"
      + "public class Query implements CustomProcedure {\n ExecutionEnvironment env; Object[] out;\n"
      + " public void initialize(ExecutionEnvironment e) { env = e; }\n public String getName() { return \"Query\"; }\n"
      + " public ParameterInfo[] getParameterInfo() { return new ParameterInfo[] { new ParameterInfo(\"x\", Types.INTEGER, 1),"
      + "  new ParameterInfo(\"y\", Types.INTEGER, 4) }; }\n"
      + " public void invoke(Object[] in) throws CustomProcedureException, SQLException {\n"
      + "  ResultSet rs = env.executeQuery(\"SELECT \" + in[0] + \" + 1\", null); rs.next();\n"
      + "  out = new Object[] { rs.getObject(1, Long.class) == 42L ? rs.getInt(1) : -1 }; }\n"
      + " public Object[] getOutputValues() { return out; }\n" + COMMON + "}\n";

  /**
   * Declares one output and returns null for it, so the request has to turn a null into a null
   * value.
   */
  private static final String DOC = "package p; import com.telrator.extension.*;\n"
      + "public class Doc implements CustomProcedure {\n public void initialize(ExecutionEnvironment e) {}\n"
      + " public String getName() { return \"Doc\"; }\n public void invoke(Object[] in) {}\n"
      + " public ParameterInfo[] getParameterInfo() { return new ParameterInfo[] { new ParameterInfo(\"doc\", 5500, 4) }; }\n"
      + " public Object[] getOutputValues() { return new Object[] { null }; }\n" + COMMON + "}\n";

  @Test
  public void proceduresOfAJarAreIntrospectedAndRun() throws Exception {
    // Sources go in a fresh temp directory; compiling with -d into it places the classes under p/
    // by their package.
    File dir = Files.createTempDirectory("customproc").toFile();
    Files.writeString(new File(dir, "Scalars.java").toPath(), SCALARS);
    Files.writeString(new File(dir, "Query.java").toPath(), QUERY);
    Files.writeString(new File(dir, "Doc.java").toPath(), DOC);
    // Finds the jar or directory that defines CustomProcedure, used as the compile classpath.
    String api = new File(CustomProcedure.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    // The compiler returns zero on success, so any source error fails here before the server
    // starts.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", api, "-d", dir.getPath(),
        new File(dir, "Scalars.java").getPath(), new File(dir, "Query.java").getPath(), new File(dir, "Doc.java").getPath()));
    File jar = new File(dir, "procs.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      // Only these four class files enter the jar; Scalars$1 is the cursor class that Scalars
      // needs when it builds its output.
      for (String c : new String[] {"Scalars", "Scalars$1", "Query", "Doc"}) {
        out.putNextEntry(new JarEntry("p/" + c + ".class"));
        out.write(Files.readAllBytes(new File(dir, "p/" + c + ".class").toPath()));
      }
    }

    ServerHarness h = ServerHarness.start("t_customproc");
    TransactionContext t = h.transaction();
    Map<String, Object> props = new HashMap<String, Object>();
    props.put("name", "procs");
    props.put("type", "CustomProc");
    props.put("driverName", "Custom Java Procedure");
    // The data source points at the jar by its file URL.
    props.put("url", jar.toURI().toString());
    // Introspection registers the data source as /shared/procs, and its procedures are then
    // addressed as /shared/procs/ followed by the name.
    h.introspectDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(new Path("/shared"), (short) 1), props).commit();
    t.commit();

    t = h.transaction();
    // The data source's id is read in a new transaction after the introspection has committed,
    // because the requests are built from it.
    int dsId = t.getRepositoryConnection().getResource(new Path("/shared/procs"), (short) 8).getId();
    ProcedureRequest scalars = HookManager.Provider.getInstance().createProcedureRequest(null, 0, t, dsId, new Path("/shared/procs/Scalars"));
    // Parameters arrive as strings and are converted by the request; "3" gives doubled 6 and three
    // cursor rows.
    scalars.invoke(scalars.convertStringParamsToValues(new String[] {"3"}));
    Value[] out = scalars.getOutputValues();
    assertEquals(6, out[0].getInteger());
    TableCursor rows = out[1].getTableCursor();
    Value[] row = rows.createValueArray();
    StringBuilder read = new StringBuilder();
    // Reads every row and appends i=sq followed by a space.
    while (rows.next(row)) {
      read.append(row[0].getInteger()).append('=').append(row[1].getInteger()).append(' ');
    }
    assertEquals("1=1 2=4 3=9 ", read.toString());
    // the procedure runs a query through its execution environment and reads the INTEGER as a Long
    ProcedureRequest query = HookManager.Provider.getInstance().createProcedureRequest(null, 0, t, dsId, new Path("/shared/procs/Query"));
    query.invoke(query.convertStringParamsToValues(new String[] {"41"}));
    assertEquals(42, query.getOutputValues()[0].getInteger());
    // a null XML output is a null value
    ProcedureRequest doc = HookManager.Provider.getInstance().createProcedureRequest(null, 0, t, dsId, new Path("/shared/procs/Doc"));
    // Doc declares no inputs, so an empty value array is passed.
    doc.invoke(new Value[0]);
    assertTrue(doc.getOutputValues()[0].isNull());
    t.commit();
  }
}
