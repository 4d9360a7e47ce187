/*
 * Evaluates an XPath expression against an envelope and stores the result as text in an
 * environment variable. invokeInternal validates the envelope, the expression, the namespace
 * prefix and URI arrays and the variable name, then evaluates the expression. It passes the
 * variable name and the result's string value to the /lib/util/SetEnvironment procedure through a
 * nested procedure request. The call has no output values.
 */
package com.telrator.server.api.runtime.services;

import com.telrator.common.api.ApiException;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;

public class SetEnvironmentFromNodeValueProcedure
extends AbstractServicesProcedure
{
  /**
   * Get the unique path of this procedure.
   * @return The unique procedure path.
   */
  @Override public String getPath() { return "/lib/services/SetEnvironmentFromNodeValue"; }

  /**
   * Get procedure info for this procedure.
   * @return The procedure info.
   */
  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    // The order of the addParameter calls sets the argument positions that invokeInternal reads in
    // its type check.
    BuiltInProcedureInfo bpInfo = createInfo("SetEnvironmentFromNodeValue", 3);
    bpInfo.addParameter("envelope", (byte)1, JdbcDataTypes.XML);
    bpInfo.addParameter("xpath", (byte)1, XsdDataTypes.STRING_2001);
    bpInfo.addParameter("namespacePrefixes", (byte)1, DeleteElementProcedure.NAMESPACE_ARRAY);
    bpInfo.addParameter("namespaceURIs", (byte)1, DeleteElementProcedure.PREFIX_ARRAY);
    bpInfo.addParameter("variableName", (byte)1, JdbcDataTypes.VARCHAR);
    return bpInfo;
  }

  /**
   * Implementation of the procedure.
   * @param request the originating request.
   * @param tcontext The transaction context.
   * @param args The input arguments.
   * @param outValues The output values (none).
   * @return 0, always.
   */
  @Override
  public int invokeInternal(Request request, TransactionContext tcontext,
                            Value args[], Value outValues[]) {

    // A wrong argument count or any single wrong base type stops the call before any evaluation.
    if ((args.length != 5) ||
        (args[0].getBaseType() != 269)     ||    // envelope
        (args[1].getBaseType() != 267)     ||    // xpath
        (args[2].getBaseType() != 4100)    ||    // namespacePrefixes
        (args[3].getBaseType() != 4100)    ||    // namespaceURIs
        (args[4].getBaseType() != 267))          // variableName
    {
      throwBadArgumentTypeException();
    }

    Document envelope = validateEnvelopeArg(args[0], null);
    String xpath = validateXPathArg(args[1], "xpath");
    // The prefix and URI arrays are turned into a resolver so that prefixes used in the xpath can
    // be bound to namespaces.
    PrefixResolver prefixResolver = validateXPathPrefixResolverArgs(envelope, args[2], args[3]);
    String variableName = validateVariableName(args[4]);
    XObject xobj = null;

    try {
      // A syntax error or an unresolved prefix in the expression raises a TransformerException,
      // which is rethrown with the expression text included.
      xobj = XPathAPI.eval(envelope, xpath, prefixResolver);
    } catch (final TransformerException ex) {
      throw new ApiException(ex, "IllegalArgument", 9906310, new Object[]{xpath, ex.getMessage()});
    }

    // SetEnvironment(variableName string, variableValue string)
    //
    RequestManager mgr = RequestManager.Provider.getInstance();
    // The nested request is created from the current request and transaction context, so
    // SetEnvironment runs inside the caller's transaction.
    ProcedureRequest setEnv = mgr.createProcedureRequest(request, tcontext, new Path("/lib/util/SetEnvironment"));
    try {
      // The argument array is built from SetEnvironment's declared input type, and positions 0 and
      // 1 follow the signature noted above.
      Value setEnvArgs[] = setEnv.getProcedure().getProcDataType().getInputType().createValueArray();
      setEnvArgs[0].setString(variableName);
      // str() applies XPath string conversion. A node-set gives the string value of its first node
      // in document order, for example "42" for a match of <a:Id>42</a:Id>. An empty node-set
      // gives an empty string, and a number result gives its text form.
      setEnvArgs[1].setString(xobj.str());
      setEnv.invoke(setEnvArgs);
      // The request is marked successful only after invoke returns normally.
      setEnv.close(Request.REQUEST_STATUS_SUCCESS);
    } finally {
      // If invoke or argument setup threw, the request is still open here and is closed as failed
      // before the exception propagates.
      if (!setEnv.isClosed())
        setEnv.close(Request.REQUEST_STATUS_FAILED);
    }

    return 0;
  }

  /**
   * Only null is rejected, so an empty string is passed on to SetEnvironment as the variable name.
   */
  private String validateVariableName(Value value) {
    if (value.isNull())
      throw new ApiException("IllegalArgument", 9906320, new Object[]{ "variableName" });
    return value.toString();
  }
}
