/*
 * Checks which introspected resources IntrospectionFilterUtil.applyFilterPatterns keeps for the
 * pattern attributes of a data source. source builds a Container proxy that answers getAttribute
 * from alternating name/value pairs and returns null for every other call. kept turns
 * "path:type:subtype" strings into PathTypeSubtype ids and returns the names of the kept ids in
 * the order returned.
 */
package com.telrator.cdms.datasource.introspect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.repository.Container;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class IntrospectionFilterUtilTest {

  private static Container source(Object... attrs) {
    Map<String, Object> map = new HashMap<String, Object>();
    // The arguments alternate between name and value, so the count must be even.
    for (int i = 0; i < attrs.length; i += 2)
      map.put((String) attrs[i], attrs[i + 1]);
    return (Container) Proxy.newProxyInstance(Container.class.getClassLoader(), new Class<?>[] {Container.class},
        (p, m, args) -> m.getName().equals("getAttribute") ? map.get(args[0]) : null);
  }

  private static List<String> kept(Container ds, String... paths) {
    List<PathTypeSubtype> ids = new ArrayList<PathTypeSubtype>();
    for (String p : paths) {
      String[] ps = p.split(":");
      ids.add(new PathTypeSubtype(ps[0], Short.parseShort(ps[1]), Short.parseShort(ps[2])));
    }
    List<String> names = new ArrayList<String>();
    for (PathTypeSubtype id : IntrospectionFilterUtil.applyFilterPatterns(ds, ids))
      names.add(id.getPath().getName());
    return names;
  }

  @Test
  public void dataSourcePatternsChooseWhatIsIntrospected() {
    String[] ids = {"/ds/cat/SALES:2:-120", "/ds/cat/SALE1:2:-120", "/ds/cat/SAL.X:2:-120", "/ds/cat/orders:2:-120",
        "/ds/cat/getX:3:-110", "/ds/cat:1:-101"};
    // no patterns: everything; SQL wildcards, case-insensitive by default, dot taken literally
    assertEquals(6, kept(source(), ids).size());
    // "sale_" needs exactly one character after "sale", so it keeps SALES and SALE1 but not SAL.X.
    // "ORD%" keeps orders. Table patterns do not remove the type 3 or type 1 entries.
    assertEquals(Arrays.asList("SALES", "SALE1", "orders", "getX", "cat"),
        kept(source("tablePatterns", "sale_, ORD%"), ids));
    assertEquals(Arrays.asList("SAL.X", "getX", "cat"), kept(source("tablePatterns", "SAL.%"), ids));
    // case-sensitive search, own separator, and an escaped wildcard
    assertEquals(Arrays.asList("orders", "getX", "cat"),
        kept(source("tablePatterns", "sale_;ord%", "patternSeparator", ";", "searchCaseSensitively", Boolean.TRUE), ids));
    // The escaped underscore requires a literal "SALE_", which no table name has.
    assertEquals(Arrays.asList("getX", "cat"), kept(source("tablePatterns", "SALE\\_"), ids));
    // "list%" removes getX because it is not matched, and "c%" keeps the catalog.
    assertEquals(Arrays.asList("SALES", "SALE1", "SAL.X", "orders", "cat"),
        kept(source("procedurePatterns", "list%", "catalogPatterns", "c%"), ids));
  }

  @Test
  public void regexCharactersInPatternsMatchThemselves() {
    String[] ids = {"/ds/cat/SYS$LOG:2:-120", "/ds/cat/SYSLOG:2:-120", "/ds/cat/T(1):2:-120"};
    // "$" matches itself, so SYSLOG does not match.
    assertEquals(Arrays.asList("SYS$LOG"), kept(source("tablePatterns", "SYS$%"), ids));
    assertEquals(Arrays.asList("T(1)"), kept(source("tablePatterns", "T(%"), ids));
  }
}
