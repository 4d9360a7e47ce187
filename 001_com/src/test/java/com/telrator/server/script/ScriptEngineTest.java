/*
 * Runs SQL scripts through ScriptEngine.getAnonymousRequest. The first test checks loop arithmetic
 * over the script's variables. The second checks a cursor whose SELECT on an introspected MariaDB
 * table reads a script parameter. The third shows that two stored procedures referring to each
 * other's public types are refused as a cycle. Inputs pass through ExecuteApi's
 * checkInputParameter before invoke, by way of ServerHarness.invoke, as executeSqlScript does.
 */
package com.telrator.server.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.script.ScriptException;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.Container;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.test.ServerHarness;

import org.junit.jupiter.api.Test;

public class ScriptEngineTest {

  /** An anonymous script as ExecuteApi.executeSqlScript runs it behind the licence check. */
  @Test
  public void sqlScriptLoopsComputeOverVariables() throws Exception {
    TransactionContext t = ServerHarness.start("script_repo").transaction();
    // With n = 4, the WHILE loop sums 1+2+3+4 into w = 10. REPEAT gives r = 10 as well, stopping
    // once i reaches 4. LOOP adds 2 until l is more than 5, so l = 6, and s = 'v4'.
    ProcedureRequest r = ScriptEngine.getInstance().getAnonymousRequest(null, t, false,
        "PROCEDURE p(IN n INTEGER, OUT w INTEGER, OUT r INTEGER, OUT l INTEGER, OUT s VARCHAR(20)) BEGIN"
        + " DECLARE i INTEGER DEFAULT 1; SET w = 0;"
        + " WHILE i <= n DO SET w = w + i; SET i = i + 1; END WHILE;"
        + " SET r = 0; SET i = 0; REPEAT SET i = i + 1; SET r = r + i; UNTIL i >= n END REPEAT;"
        + " SET l = 0; L1: LOOP SET l = l + 2; IF l > 5 THEN LEAVE L1; END IF; END LOOP;"
        + " SET s = 'v' || CAST(n AS VARCHAR); END", null);
    Value[] in = {ValueFactory.createValue(JdbcDataTypes.INTEGER, "4")};
    // checkInputParameter is called by name through the harness with the procedure, the inputs and
    // the operation name executeSqlScript.
    ServerHarness.invoke(ExecuteApi.class, null, "checkInputParameter", r.getProcedure(), in, "executeSqlScript");
    r.invoke(in);
    StringBuilder out = new StringBuilder();
    for (Value v : r.getOutputValues())
      out.append(v).append(';');
    assertEquals("10;10;6;v4;", out.toString());
    t.commit();
  }

  /** A cursor's SELECT compares a table's column with a parameter of the script. */
  @Test
  public void cursorSelectReadsScriptParameters() throws Exception {
    ServerHarness.execute(null, "drop database if exists script_src", "create database script_src");
    ServerHarness.execute("script_src", "create table items(name varchar(40), price decimal(8,2))",
        "insert into items values ('pen',1.50),('ink',7.25),('cap',2.50),('box',9.75)");
    ServerHarness h = ServerHarness.start("script_repo");
    TransactionContext t = h.transaction();
    h.introspectDataSource(t, (Container) t.getWritableRepositoryConnection().getResource(NamespaceConstants.PATH_SHARED, (short) 1),
        ServerHarness.mariaDbProperties("src", "script_src")).commit();
    // The parameter is compared both inside an expression and bare, so both forms must resolve to
    // it.
    ProcedureRequest r = ScriptEngine.getInstance().getAnonymousRequest(null, t, false,
        "PROCEDURE p(IN minp DECIMAL(8,2), OUT result CURSOR(name VARCHAR(40))) BEGIN"
        + " OPEN result FOR SELECT name FROM /shared/src/script_src/items WHERE price > minp + 0 AND price > minp; END", null);
    // With a minimum of 2.5, cap at exactly 2.50 and pen at 1.50 are left out. Only ink at 7.25
    // and box at 9.75 remain, in the order the expectation lists them.
    Value[] in = {ValueFactory.createValue(JdbcDataTypes.DECIMAL, "2.5")};
    ServerHarness.invoke(ExecuteApi.class, null, "checkInputParameter", r.getProcedure(), in, "executeSqlScript");
    r.invoke(in);
    StringBuilder rows = new StringBuilder();
    TableCursor c = r.getOutputValues()[0].getTableCursor();
    for (Value[] v = c.createValueArray(); c.next(v);)
      rows.append(v[0]).append(';');
    assertEquals("ink;box;", rows.toString());
    t.commit();
  }

  /** Two procedures that each declare a variable of the other's public type: the cycle is refused, not followed for ever. */
  @Test
  public void proceduresUsingEachOthersTypesAreRefusedAsACycle() throws Exception {
    ServerHarness h = ServerHarness.start("script_repo");
    // The order matters. p_cyc_b first exists without a reference, so p_cyc_a can declare a
    // variable of its type tb. p_cyc_b is then rewritten to use ta, which closes the cycle.
    String[] scripts = {"PROCEDURE p_cyc_b() BEGIN DECLARE PUBLIC TYPE tb INTEGER; END",
        "PROCEDURE p_cyc_a() BEGIN DECLARE PUBLIC TYPE ta INTEGER; DECLARE v /shared/p_cyc_b.tb; END",
        "PROCEDURE p_cyc_b() BEGIN DECLARE PUBLIC TYPE tb INTEGER; DECLARE w /shared/p_cyc_a.ta; END"};
    for (String script : scripts) {
      TransactionContext t = h.transaction();
      // "PROCEDURE " is 10 characters long, so this cuts out the name up to the '('.
      Path p = new Path("/shared/" + script.substring(10, script.indexOf('(')));
      // Created only when absent, because p_cyc_b appears twice and the second pass only updates
      // its script.
      if (t.getWritableRepositoryConnection().getResource(p, (short) 3) == null)
        CreateResourceApi.createResource(t, p.getParentPath(), (short) 3, (short) -115, p.getName(), null, true);
      UpdateResourceApi.updateSqlScript(t, p, script, null, null, Boolean.FALSE, null, null, null);
      t.commit();
    }
    TransactionContext t = h.transaction();
    // Resolving ta leads into the cycle, which must end in a ScriptException whose message carries
    // script-1910080.
    ScriptException e = assertThrows(ScriptException.class, () -> ScriptEngine.getInstance().getAnonymousRequest(null, t,
        false, "PROCEDURE p() BEGIN DECLARE v /shared/p_cyc_a.ta; END", null));
    assertTrue(e.getMessage().contains("script-1910080"), e.getMessage());
    t.rollback();
  }
}
