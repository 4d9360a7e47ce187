/*
 * Integration tests against one server harness started on the transform_repo repository with a
 * stream buffer size of 2. Most tests create a resource under /shared in a transaction, set its
 * text, model or design through the update APIs, commit, and then call it through run as a client
 * would. Others check a transform model's validation, a stream transform cursor, an upgrade that
 * must fail, and a message pipeline. The harness and its repository are shared by all tests, so
 * each one uses its own resource name.
 */
package com.telrator.server.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrator.common.api.WSPipelineStep;
import com.telrator.common.oldtransform.OldTransformModel;
import com.telrator.common.repository.Path;
import com.telrator.common.transform.expr.Name;
import com.telrator.common.transform.expr.NameIdentifier;
import com.telrator.common.transform.expr.PathIdentifier;
import com.telrator.common.transform.expr.types.loaders.CanonicalTypeFactory;
import com.telrator.common.transform.jaxb.TransformModelCoder;
import com.telrator.common.transform.model.TmDirection;
import com.telrator.common.transform.model.TmParameter;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.common.transform.model.link.TmAssignLink;
import com.telrator.common.transform.model.link.TmLoopControlLink;
import com.telrator.common.transform.model.node.TmExpressionNode;
import com.telrator.common.transform.model.node.TmLoopControlNode;
import com.telrator.common.transform.model.node.TmLoopIterator;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.ApiParameter;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.XQueryScriptProcedure;
import com.telrator.server.repository.XSLTScriptProcedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.WsPipelineRequest;
import com.telrator.server.transform.upgrade.TransformUpgrader;
import com.telrator.test.ServerHarness;
import com.telrator.xml.dom.DomUtils;
import com.telrator.server.request.Request;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** XQuery 3.0 and XSLT procedures and an XQuery transform, compiled and run as a client calls them. */
public class TransformJobTest {

  /**
   * Set once before any test and shared by all of them, so resources committed by one test stay in
   * the repository for the others.
   */
  static ServerHarness h;

  @BeforeAll
  static void start() throws Exception {
    // The buffer size of 2 is the number of rows kept in memory that the stream transform test's
    // four items go beyond.
    h = ServerHarness.start("transform_repo", "/sources/transformation/streamBufferSize = 2");
    h.moveToLevel(8);
  }

  /** The procedure's first output, run with the arguments (an XML one given as its parameter element, as SOAP decodes it). */
  static String run(String path, String... args) throws Exception {
    // Each call runs in a new transaction and commits it, so the resource must already be
    // committed by the test.
    TransactionContext t = h.transaction();
    ProcedureRequest request = RequestManager.Provider.getInstance().createProcedureRequest(t, new Path(path));
    Value[] in = ((Procedure) t.getRepositoryConnection().getResource(new Path(path), (short) 3)).getProcDataType().getInputType().createValueArray();
    // Arguments fill the inputs in order; inputs past the last argument are left as created, and
    // more arguments than inputs would throw ArrayIndexOutOfBoundsException.
    for (int i = 0; i < args.length; i++) {
      // In the 269 branch the text is wrapped in an input element, parsed, and the document
      // element is handed to the value.
      if (in[i].getBaseType() == 269) {
        in[i].setNode(DomUtils.parse("<input>" + args[i] + "</input>", true, false, null).getDocumentElement());
      } else {
        in[i].setString(args[i]);
      }
    }
    request.invoke(in);
    // Whitespace between tags is removed so the expected strings can be written on one line, e.g.
    // ">\n  <" becomes "><"; whitespace inside text is kept.
    String out = request.getOutputValues()[0].toString().replaceAll(">\\s+<", "><");
    // The request is closed as successful before its transaction is committed.
    request.close(Request.REQUEST_STATUS_SUCCESS);
    t.commit();
    return out;
  }

  @Test
  public void xqueryAndXsltProcedures() throws Exception {
    TransactionContext t = h.transaction();
    RepositoryConnection repoConn = t.getWritableRepositoryConnection();
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 3, (short) -131, "xq", null, false);
    // The XQuery text is set directly on the resource, and ImpactApi is then called to compute its
    // impact level.
    XQueryScriptProcedure xq = (XQueryScriptProcedure) repoConn.getResource(new Path("/shared/xq"), (short) 3);
    // UpdateResourceApi.updateXQuery after its licence check
    xq.setXQuery("xquery version \"3.0\"; declare variable $n as xs:integer external;"
        + " <r>{ for $i in 1 to $n let $s := $i * $i group by $k := $i mod 2 order by $k return <g k=\"{$k}\">{sum($s)}</g> }</r>");
    ImpactApi.testXQueryImpact(repoConn, xq);
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 3, (short) -132, "xsl", null, false);
    XSLTScriptProcedure xsl = (XSLTScriptProcedure) repoConn.getResource(new Path("/shared/xsl"), (short) 3);
    // UpdateResourceApi.updateXSLT after its licence check
    xsl.setXSLT("<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:param name=\"factor\"/>"
        + "<xsl:template match=\"/\"><total><xsl:value-of select=\"sum(//v) * number($factor)\"/></total></xsl:template></xsl:stylesheet>");
    ImpactApi.testXSLTImpact(repoConn, xsl);
    // Both impact levels must be 0 after the impact tests, before the resources are committed and
    // run.
    assertEquals("0 0", xq.getImpactLevel() + " " + xsl.getImpactLevel());
    t.commit();
    // With n = 5 the squares are 1, 4, 9, 16, 25; grouped by i mod 2, even i give 4 + 16 = 20 and
    // odd i give 1 + 9 + 25 = 35, ordered by the key 0 then 1.
    assertEquals("<r><g k=\"0\">20</g><g k=\"1\">35</g></r>", run("/shared/xq", "5"));
    // The XML argument takes the 269 branch of run; sum(//v) = 1 + 2.5 = 3.5, times the factor 2
    // gives 7.
    assertEquals("<total>7</total>", run("/shared/xsl", "<a><v>1</v><v>2.5</v></a>", "2"));
  }

  /** A transform given its text compiles (a syntax error is impact 2) and runs; with no target element it stays at 32. */
  @Test
  public void xqueryTransform() throws Exception {
    TransactionContext t = h.transaction();
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 3, (short) -127, "xt", null, false);
    Path path = new Path("/shared/xt");
    TransformProcedure xt = (TransformProcedure) UpdateResourceApi.updateXQueryTransform(t, path, null, null, null, null, null,
        "<outputs>{ for $i in (3, 1, 2) order by $i return <i>{$i * 10}</i> </outputs>", (short) -127);
    // The text lacks the brace that closes the enclosed expression before </outputs>, so it gets
    // impact 2.
    assertEquals(2, xt.getImpactLevel());
    UpdateResourceApi.updateXQueryTransform(t, path, null, null, null, null, null,
        "<outputs>{ for $i in (3, 1, 2) order by $i return <i>{$i * 10}</i> }</outputs>", (short) -127);
    // The second update's result is not kept; the check reads xt, so it expects that update to
    // change the same procedure object, now free of the syntax error but at level 32 with its
    // message.
    assertEquals("32 The XQuery transform has no target element.", xt.getImpactLevel() + " " + xt.getImpactMessage());
    t.commit();
    // Even at level 32 the transform runs: 3, 1, 2 ordered give 1, 2, 3, each times 10.
    assertEquals("<outputs><i>10</i><i>20</i><i>30</i></outputs>", run("/shared/xt"));
  }

  /** An explicitly designed transform keeps its designed parameters when only its annotation is updated. */
  @Test
  public void designedTransformKeepsParameters() throws Exception {
    TransactionContext t = h.transaction();
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 3, (short) -127, "xd", null, false);
    Path path = new Path("/shared/xd");
    ApiParameter n = new ApiParameter();
    n.setName("n");
    n.setDirection((byte) 1);
    n.setDatatype(JdbcDataTypes.INTEGER);
    ArrayList<ApiParameter> design = new ArrayList<ApiParameter>();
    design.add(n);
    // The design list holds one integer parameter n and is passed with the flag true.
    UpdateResourceApi.updateXQueryTransform(t, path, null, design, true, null, null, null, (short) -127);
    // This second update passes only the string "a", with no design and no text; the designed n
    // must survive it.
    TransformProcedure xd = (TransformProcedure) UpdateResourceApi.updateXQueryTransform(t, path, null, null, null, "a", null, null, (short) -127);
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < xd.getNumParameters(); i++) {
      names.append(xd.getParameter(i).getName()).append(' ');
    }
    // Each name is followed by a space: the designed n, then an outputs parameter.
    assertEquals("n outputs ", names.toString());
    t.commit();
  }

  /** A loop whose iterator reads the loop's own result, read by a node, is reported as a cycle. */
  @Test
  public void loopFedByItsOwnResult() {
    TransformModel model = new TransformModel();
    TmLoopControlNode loop = new TmLoopControlNode("loop");
    loop.getLoopIterators().add(new TmLoopIterator(loop, new NameIdentifier(new Name("item"))));
    TmExpressionNode node = new TmExpressionNode("e");
    node.setExpressionString("x");
    model.getNodes().add(loop);
    model.getNodes().add(node);
    // The path of the loop's result for the iterator item.
    PathIdentifier result = new PathIdentifier(loop.getPath(), TmLoopControlNode.NAME_RESULT, new Name("item"));
    // The result feeds the loop's own first input and also the expression node, so the links lead
    // back into the loop node.
    model.getLinks().add(new TmLoopControlLink(result, loop.getInputs().get(0).getPath()));
    model.getLinks().add(new TmAssignLink(result, node.getInputs().get(0).getPath()));
    // Validation must report the cycle as its first error message.
    assertEquals("The links of the transform form a cycle.", model.validate().getAllErrors().get(0).getMessage());
  }

  /** An xml-named instruction that starts the output is dropped, and the output's own instruction stays. */
  @Test
  public void xqueryTransformWithInstructions() throws Exception {
    TransactionContext t = h.transaction();
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 3, (short) -127, "xp", null, false);
    // The text is a sequence: an xml-stylesheet instruction before the outputs element, which
    // holds its own instruction p.
    UpdateResourceApi.updateXQueryTransform(t, new Path("/shared/xp"), null, null, null, null, null,
        "<?xml-stylesheet href=\"s\"?>, <outputs><?p x?><i>1</i></outputs>", (short) -127);
    t.commit();
    assertEquals("<outputs><?p x?><i>1</i></outputs>", run("/shared/xp"));
  }

  /** A stream transform holds a group's rows until c comes and gives them the group's value, past the rows kept in memory (2 here); blank text is null. */
  @Test
  public void streamTransformRows() throws Exception {
    // Nested record types: order holds group and c, group holds repeated items and g, each item
    // holds an integer p; the row type is filled in below.
    RecordDataType item = new RecordDataTypeImpl("item", 4098, 0), group = new RecordDataTypeImpl("group", 4098, 0);
    RecordDataType order = new RecordDataTypeImpl("order", 4098, 0), in = new RecordDataTypeImpl("in", 4098, 0);
    RecordDataType row = new RecordDataTypeImpl("row", 4098, 0), out = new RecordDataTypeImpl("out", 4098, 0);
    item.addElement("p", null, JdbcDataTypes.INTEGER, (byte) 1, 0, 0, 1);
    group.addElement("item", null, item, (byte) 1, 0, 0, -1);
    group.addElement("g", null, JdbcDataTypes.VARCHAR, (byte) 1, 0, 0, 1);
    order.addElement("group", null, group, (byte) 1, 0, 0, 1);
    order.addElement("c", null, JdbcDataTypes.VARCHAR, (byte) 1, 0, 0, 1);
    in.addElement("order", null, order, (byte) 1, 0, 1, 1);
    out.addElement("row", row, (byte) 1);
    OldTransformModel model = new OldTransformModel();
    model.setInputSignature(in);
    model.setOutputSignature(out);
    // Each source path links to a row field named by its last step, e.g. "group/item/p" gives p;
    // the fields are added as p, g, c, so v[0] is p and v[1] is g.
    for (String path : new String[] {"group/item/p", "group/g", "c"}) {
      String name = path.substring(path.lastIndexOf('/') + 1);
      row.addElement(name, name.equals("p") ? JdbcDataTypes.INTEGER : JdbcDataTypes.VARCHAR, (byte) 1);
      model.addLink(new Path("/db/order/" + path), new Path("/db/row/" + name));
    }
    // Four items, more than the two rows kept in memory, come before g, and c comes last; the
    // fourth p is blank.
    String xml = "<order><group><item><p>1</p></item><item><p>2</p></item><item><p>3</p></item><item><p> </p></item><g>G</g></group><c>C</c></order>";
    StreamTransformTableCursor cursor = new StreamTransformTableCursor(new InputSource(new StringReader(xml)), model, row);
    Value[] v = row.createValueArray();
    StringBuilder rows = new StringBuilder();
    while (cursor.next(v)) {
      // Only p and g are printed for each row.
      rows.append(v[0]).append(v[1]).append(' ');
    }
    cursor.close();
    // Six rows: the four items each get G although g follows them, with the blank p read as null;
    // then a row with null p and G, and a last row with both null.
    assertEquals("1G 2G 3G [NULL]G [NULL]G [NULL][NULL] ", rows.toString());
  }

  /** Upgrading a basic transform whose source is missing fails, and does not return as if upgraded. */
  @Test
  public void upgradeOfABasicTransformWithAMissingSourceFails() throws Exception {
    TransactionContext t = h.transaction();
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 3, (short) -116, "bt", null, false);
    TransformProcedure bt = (TransformProcedure) t.getWritableRepositoryConnection().getResource(new Path("/shared/bt"), (short) 3);
    bt.setSourcePath(new Path("/shared/bt_source_missing"));
    bt.setSourceType((short) 3);
    // The source path names a resource that was never created, so the upgrade must throw instead
    // of returning.
    assertThrows(Exception.class, () -> TransformUpgrader.upgradeTransform(t, "/shared/bt", "bt_upgraded", false));
    // Rolled back, so the basic transform created here is never committed.
    t.rollback();
  }

  /** Message pipeline steps (an XQuery transform reading the message, a universal transform giving it back) leave the message as it is when they close. */
  @Test
  public void transformStepsKeepTheMessage() throws Exception {
    TransactionContext t = h.transaction();
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 3, (short) -127, "xm", null, false);
    ApiParameter m = new ApiParameter();
    m.setName("m");
    m.setDirection((byte) 1);
    m.setDatatype(JdbcDataTypes.VARCHAR);
    // xm gets a designed string parameter m and a body that returns an empty outputs element.
    UpdateResourceApi.updateXQueryTransform(t, new Path("/shared/xm"), null, new ArrayList<ApiParameter>(List.of(m)), true, null, null,
        "<outputs/>", (short) -127);
    CreateResourceApi.createResource(t, new Path("/shared"), (short) 3, (short) -126, "ut", null, false);
    TransformModel model = new TransformModel();
    // The model's single signature parameter msg is INOUT, and the assign link copies it onto
    // itself, so the transform returns the message it is given.
    TmParameter msg = new TmParameter(model, new Name("msg"), CanonicalTypeFactory.getType(null, JdbcDataTypes.VARCHAR),
        TmDirection.INOUT, null, 1, 1);
    model.getSignature().add(msg);
    model.getLinks().add(new TmAssignLink(msg.getPath(), msg.getPath()));
    // The model is marshalled to text and stored on ut.
    UpdateResourceApi.updateTransform(t, new Path("/shared/ut"), TransformModelCoder.marshall(model), null, null);
    t.commit();
    WSPipelineStep read = new WSPipelineStep(), step = new WSPipelineStep();
    read.procedurePath = "/shared/xm";
    step.procedurePath = "/shared/ut";
    Value message = JdbcDataTypes.VARCHAR.createValue();
    message.setString("m");
    // The earlier transaction was committed, so the pipeline runs in a new one.
    t = h.transaction();
    // The steps are given as xm then ut, with the message passed in as a value the pipeline could
    // change.
    WsPipelineRequest.executeMessagePipeline(null, new WSPipelineStep[] {read, step}, message, t, null);
    t.commit();
    // After both steps close, the message still holds "m".
    assertEquals("m", message.toString());
  }
}
