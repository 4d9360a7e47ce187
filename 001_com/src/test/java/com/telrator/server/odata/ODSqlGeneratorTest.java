/*
 * Checks that ODSqlGenerator turns OData query options on one entity set into a single SQL
 * statement against a published path. The statements cover a SELECT with filter, order, projection
 * and paging, a count that shares the filter, a lookup by key, and rejection of a function with no
 * SQL form.
 */
package com.telrator.server.odata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrator.common.repository.Path;

import org.junit.jupiter.api.Test;
import org.odata4j.core.OEntityKey;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.resources.OptionsQueryParser;

public class ODSqlGeneratorTest {

  /**
   * This is entity set orders with key id, placed under /services/databases/shop/sales. The
   * expected SQL names the table sales.orders, qualified by the last segment of the path.
   */
  private final ODSqlGenerator gen = new ODSqlGenerator(EdmEntitySet.newBuilder().setName("orders")
      .setEntityType(EdmEntityType.newBuilder().setNamespace("ns").setName("order").addKeys("id")
          .addProperties(EdmProperty.newBuilder("id").setType(EdmSimpleType.INT32),
              EdmProperty.newBuilder("name").setType(EdmSimpleType.STRING),
              EdmProperty.newBuilder("price").setType(EdmSimpleType.DOUBLE)))
      .build(), new Path("/services/databases/shop/sales"));

  @Test
  public void queryOptionsBecomeOneSqlSelect() {
    // The nesting in the filter is kept as parentheses, and the doubled quote in O''Brien stays
    // doubled in the SQL literal.
    QueryInfo q = QueryInfo.newBuilder()
        .setFilter(OptionsQueryParser.parseFilter("(price gt 10 or price le -1) and name eq 'O''Brien'"))
        .setOrderBy(OptionsQueryParser.parseOrderBy("price desc,id"))
        .setSelect(OptionsQueryParser.parseSelect("id,price"))
        .setSkip(20).setTop(10).build();
    // gt and le become > and <=, an orderby term with no direction is written ASC, and skip 20
    // with top 10 becomes OFFSET 20 ROWS FETCH FIRST 10 ROWS ONLY.
    assertEquals("SELECT id, price FROM sales.orders WHERE ((price > 10 OR price <= -1) AND name = 'O''Brien')"
        + " ORDER BY price DESC, id ASC OFFSET 20 ROWS FETCH FIRST 10 ROWS ONLY", gen.generateSelect(q));
    // The count keeps the same WHERE clause but drops the projection, the ordering and the paging.
    assertEquals("SELECT count(1) FROM sales.orders WHERE ((price > 10 OR price <= -1) AND name = 'O''Brien')",
        gen.generateCount(q));
    // A key lookup selects every column, with the key property id equal to the key value.
    assertEquals("SELECT * FROM sales.orders WHERE id = 7", gen.generateSelect(OEntityKey.create(7)));
    // isof has no SQL translation, so the generator throws UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class,
        () -> gen.generateSelect(QueryInfo.newBuilder().setFilter(OptionsQueryParser.parseFilter("isof('ns.order')")).build()));
  }

  /** substringof looks for the literal in the column; endswith matches at the end even after an earlier match. */
  @Test
  public void textFunctionsSearchTheColumn() {
    // endswith computes the start LENGTH(name) - LENGTH('ab') + 1 and requires INSTR from there to
    // land exactly there. For name abcab that is 5 - 2 + 1 = 4, and INSTR from 4 finds 4 even
    // though an earlier match sits at 1.
    assertEquals("SELECT * FROM sales.orders WHERE (INSTR(name, 'ab', 1) > 0 AND INSTR(name, 'ab', ((LENGTH(name) - LENGTH('ab')) + 1))"
        + " = ((LENGTH(name) - LENGTH('ab')) + 1))", gen.generateSelect(QueryInfo.newBuilder()
        .setFilter(OptionsQueryParser.parseFilter("substringof('ab',name) and endswith(name,'ab')")).build()));
  }
}
