/*
 * Tests the XML coder for archive export settings. One test reads a request document into export
 * settings, writes them back, and reads that output again to check the fields survive. The other
 * feeds documents that lack a required part or carry a foreign-namespace element, and expects each
 * to be refused with an ApiException. Two helpers wrap the stream classes so each test deals only
 * in strings.
 */
package com.telrator.server.api.ws.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.api.ApiException;
import com.telrator.server.api.core.archive.ExportResource;
import com.telrator.server.api.core.archive.ExportSettings;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

public class ArchiveCoderTest {

  /**
   * Default namespace of every request document here; the refusal case with the x prefix depends
   * on an element outside it being rejected.
   */
  private static final String NS = "http://www.telrator.com/services/system/admin/archive";
  /**
   * The export option names are qualified with this namespace, bound to the c prefix inside
   * exportOptions.
   */
  private static final String COMMON_NS = "http://www.telrator.com/services/system/util/common";

  /**
   * firstChildElement is called once, so the reader already sits on the root element when the
   * coder receives it.
   */
  private static StreamReader reader(String xml) throws Exception {
    StreamReader r = new StreamReader(null, "UTF-8", new StringReader(xml));
    r.firstChildElement();
    return r;
  }

  /**
   * Wraps the coder's output in a start and end document and closes the writer before reading the
   * buffer, so the returned string holds the finished document.
   */
  private static String write(ExportSettings settings) throws Exception {
    StringWriter out = new StringWriter();
    StreamWriter w = new StreamWriter(out, "UTF-8", false);
    w.writeStartDocument();
    ArchiveCoder.writeExportSettings(w, settings);
    w.writeEndDocument();
    w.close();
    return out.toString();
  }

  @Test
  public void exportSettingsRoundTrip() throws Exception {
    String request = "<settings xmlns='" + NS + "'><name>pkg</name><description>d</description><type>BACKUP</type>"
        + "<resources><all>false</all><resources><resource><path>/shared/a</path><type>CONTAINER</type>"
        + "<includeChildren>false</includeChildren></resource></resources></resources>"
        + "<exportOptions xmlns:c='" + COMMON_NS + "'><c:name>INCLUDE_SECURITY</c:name><c:name>INCLUDE_CACHING</c:name>"
        + "<c:name>INCLUDE_USERS</c:name></exportOptions>"
        + "</settings>";
    ExportSettings s = ArchiveCoder.readExportSettings(reader(request), null);
    // The three option names read from the request are folded into one integer, which is compared
    // against the expected mask.
    assertEquals(0x85, s.getExportOptions());
    assertEquals(1, s.getType()); // ArchiveApiConstants.TYPE_BACKUP
    assertFalse(s.getResources().isAll()); // <all>false</all> is not "all"
    ExportResource res = (ExportResource) s.getResources().getResources().get(0);
    assertEquals("/shared/a", res.getPath().toString());
    assertFalse(res.isIncludeChildren());

    String xml = write(s);
    // export mode writes no import-only option
    assertTrue(xml.contains("INCLUDE_SECURITY") && !xml.contains("INCLUDE_USERS"), xml);
    // Options are cleared before the second round trip, so the checks below cover only name,
    // description, type and the resource.
    s.setExportOptions(0);
    // Reads the coder's own output back, which shows that what the writer produces is accepted by
    // the reader.
    ExportSettings back = ArchiveCoder.readExportSettings(reader(write(s)), null);
    assertEquals("pkg", back.getName());
    assertEquals("d", back.getDescription());
    assertEquals(s.getType(), back.getType());
    ExportResource res2 = (ExportResource) back.getResources().getResources().get(0);
    assertEquals(res.getPath().toString(), res2.getPath().toString());
    assertEquals(res.getType(), res2.getType());
    // The false flag is checked again after the write and read.
    assertFalse(res2.isIncludeChildren());
  }

  /**
   * The third case calls readExportResource directly, so a resource without its type is refused
   * even outside a settings document.
   */
  @Test
  public void malformedRequestsAreRefused() throws Exception {
    // type is required
    assertThrows(ApiException.class, () -> ArchiveCoder.readExportSettings(
        reader("<settings xmlns='" + NS + "'><name>n</name><description>d</description></settings>"), null));
    // an element of another namespace
    assertThrows(ApiException.class, () -> ArchiveCoder.readExportSettings(
        reader("<settings xmlns='" + NS + "'><x:name xmlns:x='urn:other'>n</x:name></settings>"), null));
    // a resource without its type
    assertThrows(ApiException.class, () -> ArchiveCoder.readExportResource(
        reader("<resource xmlns='" + NS + "'><path>/shared/a</path></resource>")));
  }
}
