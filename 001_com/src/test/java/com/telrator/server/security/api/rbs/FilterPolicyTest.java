/*
 * Parses FilterPolicy elements built around a fixed name and folder. The tests check which columns
 * the predicate rules name, which inputs are refused while reading, and that a policy written out
 * and read back writes the same XML again.
 */
package com.telrator.server.security.api.rbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrator.common.api.ApiException;
import com.telrator.xml.XmlException;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

public class FilterPolicyTest {

  private static final String NS = "http://www.telrator.com/services/system/util/security";

  /**
   * Wraps body in a FilterPolicy element in namespace NS with name p/1 and folder shared//rbs/,
   * moves the reader onto that element, and lets FilterPolicy read it.
   */
  private static FilterPolicy read(String body) throws Exception {
    StreamReader r = new StreamReader(null, "UTF-8", new StringReader(
        "<FilterPolicy xmlns=\"" + NS + "\"><name>p/1</name><folder>shared//rbs/</folder>" + body + "</FilterPolicy>"));
    r.firstChildElement();
    FilterPolicy p = new FilterPolicy();
    p.read(r, "FilterPolicy");
    return p;
  }

  private static String rule(String tag, String type, String data) {
    return "<" + tag + "><filter>" + type + "</filter><data>" + data + "</data></" + tag + ">";
  }

  @Test
  public void rowFilterPredicatesAreParsedForTheirColumns() throws Exception {
    // The &gt; escape reaches the parser as >. Columns come from both the default rule and the
    // member rule, and they are lowercased and sorted before the comparison.
    FilterPolicy p = read(rule("defaultRule", "PREDICATE", "status = 'A' AND (region &gt; 1 OR owner IS NULL)")
        + "<memberRuleList>" + rule("memberRule", "PREDICATE", "dept IN (1, 2)") + "</memberRuleList>");
    // Name p/1 in folder shared//rbs/ gives /shared/rbs/p1: a leading slash is added, the double
    // and trailing slashes collapse, and the slash inside the name is dropped.
    assertEquals("/shared/rbs/p1", p.getPath().toString());
    Set<String> cols = new TreeSet<String>();
    for (String c : p.getColumnNames())
      cols.add(c.toLowerCase());
    assertEquals("[dept, owner, region, status]", cols.toString());
    assertEquals(FilterPolicy.FilterType.PREDICATE, p.getMemberRules().get(0).getType());

    // a qualified column, a predicate that does not parse, a policy calling itself, an unknown element
    assertThrows(XmlException.class, () -> read(rule("defaultRule", "PREDICATE", "t.status = 'A'")));
    assertThrows(XmlException.class, () -> read(rule("defaultRule", "PREDICATE", "t.dept IN (1, 2)")));
    assertThrows(XmlException.class, () -> read(rule("defaultRule", "PREDICATE", "status = = 1")));
    // The procedure rule names this policy's own path with SHARED in capitals, and it is still
    // refused.
    assertThrows(XmlException.class, () -> read(rule("defaultRule", "PROCEDURE", "/SHARED/rbs/p1")));
    assertThrows(XmlException.class, () -> read(rule("defaultRule", "PREDICATE", "")));
    // An unknown element is refused with ApiException, not with XmlException.
    assertThrows(ApiException.class, () -> read("<owner>x</owner>"));
  }

  private static String write(FilterPolicy p) throws Exception {
    StringWriter out = new StringWriter();
    StreamWriter w = new StreamWriter(out, "UTF-8", false);
    w.writeStartDocument();
    p.write(w, "FilterPolicy");
    w.writeEndDocument();
    w.close();
    return out.toString();
  }

  @Test
  public void storedPolicyReadsBackTheSame() throws Exception {
    FilterPolicy p = read("<form>RULE</form><enabled>false</enabled>" + rule("defaultRule", "NONE", "")
        + "<memberRuleList><memberRule><member><domain>composite</domain><name>sales</name><type>GROUP</type></member>"
        + "<filter>PREDICATE</filter><data>region = 'EU'</data></memberRule></memberRuleList>"
        + "<assignmentList><assignment>/shared/t</assignment></assignmentList><notes>n</notes>");
    String xml = write(p);
    StreamReader r = new StreamReader(null, "UTF-8", new StringReader(xml));
    r.firstChildElement();
    FilterPolicy again = new FilterPolicy();
    again.read(r, "FilterPolicy");
    // The comparison is between two writes, so it checks that write and read agree, not that the
    // input text survives unchanged.
    assertEquals(xml, write(again));
    assertEquals(false, again.isEnabled());
    assertEquals("sales", again.getMemberRules().get(0).getMember().getName());
    assertEquals("[/shared/t]", again.getAssignments().toString());
    // Only region is listed, because the default rule of type NONE contributes no column.
    assertEquals("[region]", again.getColumnNames().toString());
  }
}
