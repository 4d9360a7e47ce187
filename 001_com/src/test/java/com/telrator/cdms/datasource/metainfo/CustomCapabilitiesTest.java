/*
 * Writes capability definitions and values into a JUnit temporary directory and runs the two
 * command-line converters on them. It then checks that CustomCapabilities reads the results back
 * as a map keyed by each definition's config ID. One test also round-trips a string array through
 * save, and another checks that writing into a folder that does not exist fails.
 */
package com.telrator.cdms.datasource.metainfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrator.cdms.datasource.util.driver.CapabilityTool;
import com.telrator.common.api.AttributeDef;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CustomCapabilitiesTest {

  @Test
  public void theToolsOutputIsReadBackByConfigId(@TempDir File dir) throws Exception {
    File defs = new File(dir, "defs.xml");
    // There are two definitions: a boolean keyed supports.outer.join and a string keyed
    // max.in.list with default 100.
    Files.writeString(defs.toPath(), "<attributeDefs xmlns='http://www.telrator.com/services/system/util/common'>"
        + "<attributeDef><name>/custom/outer</name><type>BOOLEAN</type><updateRule>2</updateRule>"
        + "<configID>supports.outer.join</configID></attributeDef>"
        + "<attributeDef><name>/custom/in</name><type>STRING</type><updateRule>2</updateRule>"
        + "<defaultValue>100</defaultValue><configID>max.in.list</configID></attributeDef></attributeDefs>");
    // The properties file sets both values. adapter.txt gives max.in.list another value, 500, in a
    // "key: value" form.
    Files.writeString(new File(dir, "caps.properties").toPath(), "supports.outer.join=true\nmax.in.list=250\n");
    Files.writeString(new File(dir, "adapter.txt").toPath(), "max.in.list: 500\n");

    // The second argument is a base name; the converter's output is read below as values.xml.
    CapabilitiesToXML.main(new String[] {dir + "/caps.properties", dir + "/values"});
    // Values come back as strings, and max.in.list is 250 from the properties file rather than the
    // default 100.
    assertEquals(Map.of("supports.outer.join", "true", "max.in.list", "250"),
        new CustomCapabilities(defs, new File(dir, "values.xml")).getCustomCapabilitiesMap());

    // CapabilityTool works in the current directory and writes its definitions under new/
    String cwd = System.getProperty("user.dir");
    // Pointing user.dir at the temporary directory lets the tool resolve its relative file names
    // there. The finally block restores it so later tests see the original.
    System.setProperty("user.dir", dir.getPath());
    try {
      CapabilityTool.main(new String[] {"adapter.txt", "dialect.txt", "jdbc.txt", "defs.xml", "out.xml"});
    } finally {
      System.setProperty("user.dir", cwd);
    }
    // The tool's definition takes 500 from adapter.txt as its new default, replacing 100, and
    // keeps the config ID.
    AttributeDef def = CustomCapabilities.readDefFile(new File(dir, "new/out.xml")).get("/custom/in");
    assertEquals("max.in.list", def.getConfigID());
    assertEquals("500", def.getDefaultValue());
  }

  @Test
  public void aStringListIsSavedAndReadBack(@TempDir File dir) throws Exception {
    File defs = new File(dir, "defs.xml");
    Files.writeString(defs.toPath(), "<attributeDefs xmlns='http://www.telrator.com/services/system/util/common'>"
        + "<attributeDef><name>/custom/kw</name><type>STRING_ARRAY</type><updateRule>2</updateRule>"
        + "<configID>keywords</configID></attributeDef></attributeDefs>");
    File values = new File(dir, "values.xml");
    Files.writeString(values.toPath(), "<attributes xmlns='http://www.telrator.com/services/system/util/common'>"
        + "<attribute><name>/custom/kw</name><configID>keywords</configID><type>STRING_ARRAY</type>"
        + "<valueArray><item>a</item><item>b</item></valueArray></attribute></attributes>");
    File saved = new File(dir, "saved.xml");
    new CustomCapabilities(defs, values).save(saved);
    // The reloaded array keeps its items in order, a then b.
    assertEquals(Map.of("keywords", List.of("a", "b")), new CustomCapabilities(defs, saved).getCustomCapabilitiesMap());
  }

  @Test
  public void aValuesFileThatCannotBeWrittenFails(@TempDir File dir) {
    // The folder named missing is never created, so the write fails with an IOException.
    assertThrows(IOException.class,
        () -> CustomCapabilities.createValueFile(Map.of("max.in.list", "250"), new File(dir, "missing/values.xml")));
  }
}
