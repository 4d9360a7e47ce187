/*
 * Validates twelve arguments of one base type, runs either a table (as a SELECT of all columns) or
 * a procedure, writes each result to a temporary file, and emails the results to the given
 * recipients. invokeInternal parses the recipients and options, checks the mail setup, then calls
 * executeTable or executeProcedure. Each of those returns an ExecInfo holding parallel arrays of
 * files and row counts, plus optional error text. The mail body is the caller's content followed
 * by a summary or an error report built from that ExecInfo, and the files are attached when
 * CSV_ATTACH is in effect. A finally block tries to delete every temporary file whether the mail
 * is sent, skipped or fails.
 */
package com.telrator.server.api.procedure.resource;

import com.telrator.common.CSVFileUtil;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.EmailUtil;
import com.telrator.common.StackTraceUtil;
import com.telrator.common.StringUtil;
import com.telrator.common.TempFileUtil;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.ApiResources;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.runtime.util.SystemDefinitions;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.trigger.TriggerManager;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This procedure executes a table or procedure and sends the results as an email to the specified recipients.
 */
public class SendResultsInEMailProcedure
    extends AbstractBuiltInProcedure {

  /**
   * Used only by the cleanup in invokeInternal, to trace and report the deletion of temporary
   * files.
   */
  static Logger logger = Logger.getLogger(SendResultsInEMailProcedure.class.getName());

  @Override
  public String getPath() {
    return "/lib/resource/SendResultsInEMail";
  }

  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    // The twelve parameters are declared in the order invokeInternal reads them, so args[0] is
    // from and args[11] is options; reordering them here means changing every index below.
    BuiltInProcedureInfo bpInfo = createInfo("SendResultsInEMail", 3);
    bpInfo.addParameter("from",        (byte) 1, SystemDefinitions.TYPE_EMAIL_ADDRESS);
    bpInfo.addParameter("replyTo",     (byte) 1, SystemDefinitions.TYPE_EMAIL_ADDRESS);
    bpInfo.addParameter("to",          (byte) 1, SystemDefinitions.TYPE_EMAIL_ADDRESS);
    bpInfo.addParameter("cc",          (byte) 1, SystemDefinitions.TYPE_EMAIL_ADDRESS);
    bpInfo.addParameter("bcc",         (byte) 1, SystemDefinitions.TYPE_EMAIL_ADDRESS);
    bpInfo.addParameter("subject",     (byte) 1, SystemDefinitions.TYPE_PROPERTY_VALUE);
    bpInfo.addParameter("contentType", (byte) 1, SystemDefinitions.TYPE_PROPERTY_NAME);
    bpInfo.addParameter("content",     (byte) 1, SystemDefinitions.TYPE_CONTENT);
    bpInfo.addParameter("path",        (byte) 1, ResourceDefinitions.TYPE_RESOURCE_PATH);
    bpInfo.addParameter("type",        (byte) 1, ResourceDefinitions.TYPE_RESOURCE_TYPE);
    bpInfo.addParameter("parameters",  (byte) 1, ResourceDefinitions.TYPE_PARAMETER_VALUES);
    bpInfo.addParameter("options",     (byte) 1, SystemDefinitions.TYPE_PROPERTY_VALUE);
    return bpInfo;
  }

  @Override
  public int invokeInternal(Request request, TransactionContext tcontext,
                            Value[] args, Value[] outValues) {
    // Any input count other than twelve, any output slot, or any argument whose base type differs
    // from the single expected code is rejected before a value is read.
    if (args.length != 12 ||
        args[0].getBaseType() != 267 ||
        args[1].getBaseType() != 267 ||
        args[2].getBaseType() != 267 ||
        args[3].getBaseType() != 267 ||
        args[4].getBaseType() != 267 ||
        args[5].getBaseType() != 267 ||
        args[6].getBaseType() != 267 ||
        args[7].getBaseType() != 267 ||
        args[8].getBaseType() != 267 ||
        args[9].getBaseType() != 267 ||
        args[10].getBaseType() != 267 ||
        args[11].getBaseType() != 267 ||
        outValues.length != 0) {
      throwBadArgumentTypeException();
    }

    // A sender address is not accepted: from must be null, and the send step passes a null sender.
    if (!args[0].isNull()) {
      throw new ApiException("IllegalArgument", 9901024, new Object[] { args[0] });
    }

    String contentType;
    // Only these two exact names map to a MIME type; anything else, such as lowercase "text_html",
    // is rejected.
    if ("TEXT_PLAIN".equals(args[6].toString())) {
      contentType = "text/plain";
    }
    else if ("TEXT_HTML".equals(args[6].toString())) {
      contentType = "text/html";
    }
    else {
      throw new ApiException("IllegalArgument", 9901024, new Object[] { args[6] });
    }

    String replyTo = args[1].isNull() ? null : args[1].toString();
    String[] to = EmailUtil.parseDelimitedAddresses(args[2].isNull() ? null : args[2].toString());
    String[] cc = EmailUtil.parseDelimitedAddresses(args[3].isNull() ? null : args[3].toString());
    String[] bcc = EmailUtil.parseDelimitedAddresses(args[4].isNull() ? null : args[4].toString());

    // replyTo is parsed a second time only to count its addresses: two or more are rejected, while
    // the raw string is what gets sent.
    String[] test = EmailUtil.parseDelimitedAddresses(args[1].isNull() ? null : args[1].toString());
    if (test != null && test.length > 1) {
      throw new ApiException("IllegalArgument", 9901024, new Object[] { args[1] });
    }

    // At least one of to, cc and bcc must parse to a non-null array; the error reports the literal
    // text NULL because no single argument is at fault.
    if (to == null && cc == null && bcc == null) {
      throw new ApiException("IllegalArgument", 9901024, new Object[] { "NULL" });
    }

    // Test the email server configuration.
    TriggerManager tm = TriggerManager.Provider.getInstance();
    // Runs before the table or procedure is executed, so the mail setup is checked before any work
    // is done or any temporary file exists.
    tm.testEMailConfig();

    boolean csvAttach = false;
    boolean summary = false;
    boolean skipIfNoResults = false;
    boolean sendError = false;
    // When options is null, the defaults are CSV_ATTACH plus SUMMARY; once options are given, only
    // the listed ones apply, so "SEND_ERROR" alone sends neither attachments nor a summary.
    if (args[11].isNull()) {
      csvAttach = true;
      summary = true;
    }
    else {
      // Matching is exact and case-sensitive; one unknown entry rejects the whole options string,
      // while a repeated entry is harmless.
      String[] options = StringUtil.parseCommaSeparated(args[11].toString());
      for (int i = 0; i < options.length; i++) {
        if (options[i].equals("CSV_ATTACH")) {
          csvAttach = true;
        }
        else if (options[i].equals("SKIP_IF_NO_RESULTS")) {
          skipIfNoResults = true;
        }
        else if (options[i].equals("SUMMARY")) {
          summary = true;
        }
        else if (options[i].equals("SEND_ERROR")) {
          sendError = true;
        }
        else {
          throw new ApiException("IllegalArgument", 9901024, new Object[] { args[11] });
        }
      }
    }

    // Declared outside the try so that the finally block can clean up whatever files either
    // execute method created, including when a later step throws.
    ExecInfo execinfo = null;
    try {
      if ("TABLE".equals(args[9].toString())) {
        // A table takes no parameters: a non-null, non-empty parameters value is rejected rather
        // than ignored.
        if (!args[10].isNull() && args[10].toString().length() != 0) {
          throw new ApiException("IllegalArgument", 9901024, new Object[] { args[10] });
        }
        execinfo = executeTable(tcontext, args[8].isNull() ? null : args[8].toString(), sendError);
      }
      else if ("PROCEDURE".equals(args[9].toString())) {
        execinfo = executeProcedure(tcontext, args[8].isNull() ? null : args[8].toString(),
                                    args[10].isNull() ? null : args[10].toString(), sendError);
      }
      else {
        throw new ApiException("IllegalArgument", 9901024, new Object[] { args[9] });
      }

      // When counts is null no mail is sent; otherwise mail goes out only if some entry is
      // non-zero, and the -1 that marks a non-row output counts as a result. Returning here still
      // runs the finally block, which removes any files already written.
      if (skipIfNoResults) {
        if (execinfo.counts == null) {
          return 0;
        }
        boolean found = false;
        for (int i = 0; i < execinfo.counts.length; i++) {
          if (execinfo.counts[i] != 0) {
            found = true;
            break;
          }
        }
        if (!found) {
          return 0;
        }
      }

      String subject = args[5].toString();
      if (args[5].isNull()) {
        subject = "";
      }

      String content = args[7].toString();
      if (args[7].isNull()) {
        content = "";
      }
      // The summary is added only when there was no error; it is appended after the caller's
      // content, with a separating newline only when that content is non-empty.
      if (summary && execinfo.error == null) {
        StringBuffer buf = new StringBuffer();
        if (content.length() > 0) {
          buf.append('\n');
        }
        // File names are listed only when there are results and they will be attached; otherwise a
        // shorter message with just the host and path is used.
        if (execinfo.counts != null && csvAttach) {
          buf.append(ApiResources.getBundleMessage(9901104, new Object[] { getHostname(), args[8],
                                                              "" + ((execinfo.counts == null) ? 0 : execinfo.counts.length) }));
          buf.append('\n');
          for (int i = 0; i < execinfo.counts.length; i++) {
            buf.append("  ");
            buf.append(execinfo.files[i].getName());
            // A count of -1 marks a non-row output, so that file is listed by name only; a cursor
            // file named orders_x.csv with 5 rows gives the line "  orders_x.csv (5 rows)".
            if (execinfo.counts[i] >= 0) {
              buf.append(" (");
              buf.append(execinfo.counts[i]);
              buf.append(" rows)");
            }
            buf.append('\n');
          }
        }
        else {
          buf.append(ApiResources.getBundleMessage(9901105, new Object[] { getHostname(), args[8] }));
        }
        content += buf.toString();
      }
      else if (execinfo.error != null) {
        StringBuffer buf = new StringBuffer();
        if (content.length() > 0) {
          buf.append('\n');
        }
        buf.append(ApiResources.getBundleMessage(9901106, new Object[] { getHostname(), args[8], execinfo.error }));
        content += buf.toString();
      }

      try {
        // Files are attached only under CSV_ATTACH. Any failure while sending is wrapped in an
        // unchecked exception, and the files are still removed in the finally block.
        EmailUtil.sendMessage(null, replyTo, to, cc, bcc, subject, content, contentType, csvAttach ? execinfo.files : null);
      }
      catch (Exception ex) {
        throw new CompositeRuntimeException(ex);
      }
    }
    finally {
      if (execinfo != null && execinfo.files != null) {
        for (int i = 0; i < execinfo.files.length; i++) {
          // A slot can be null when an execute method failed after creating the array but before
          // creating that file.
          if (execinfo.files[i] == null) {
            continue;
          }
          if (logger.isDebug()) {
            logger.debug("Removing temporary file: \"" + execinfo.files[i].getPath() + "\"");
          }
          // An exception from one deletion is logged and the loop continues, so the remaining
          // files are still removed.
          try {
            execinfo.files[i].delete();
          }
          catch (Exception ex) {
            logger.log("Exception removing temporary file " + execinfo.files[i].getPath(), ex);
          }
        }
      }
    }

    return 0;
  }

  /**
   * Executes a table and creates one output file (CSV format) from the results.
   *
   * @param tcontext   the current transaction context.
   * @param path       the path to the table.
   * @param sendError  flag to indicate to not throw an exception on execution error.
   * @return  the ExecInfo containing the results of the execution.
   */
  private static ExecInfo executeTable(TransactionContext tcontext, String path, boolean sendError) {
    SqlRequest sqlRequest = null;
    ExecInfo info = new ExecInfo();
    Path p = new Path(path);
    boolean success = true;
    try {
      // The path is rendered in SQL form and every column of the table is selected.
      String query = "SELECT * FROM " + p.toSqlString();
      sqlRequest = RequestManager.Provider.getInstance().createSqlRequest(tcontext, query);
      sqlRequest.execute();
      TableCursor cursor = sqlRequest.getResultCursor();
      // With no result cursor, files and counts stay null, which the caller treats as no results.
      if (cursor != null) {
        info.files = new File[1];
        info.counts = new int[1];
        info.files[0] = TempFileUtil.createTempFile(null, p.getName() + "_", ".csv");
        // counts[0] holds whatever CSVFileUtil reports for the written cursor, and the caller
        // reads it as the row count.
        info.counts[0] = CSVFileUtil.writeCursorToFile(cursor, info.files[0]);
      }
    }
    catch (Exception ex) {
      // success is cleared before any return, so the finally block closes the request as failed
      // even when the error is returned to be mailed.
      success = false;
      if (sendError) {
        info.error = StackTraceUtil.getExceptionStackTrace(ex);
        return info;
      }
      throw new CompositeRuntimeException(ex);
    }
    finally {
      // The request is closed only if nothing has closed it already.
      if (sqlRequest != null && !sqlRequest.isClosed()) {
        sqlRequest.close(success ? Request.REQUEST_STATUS_SUCCESS : Request.REQUEST_STATUS_FAILED);
      }
    }
    return info;
  }

  /**
   * Executes a procedure and creates an output file from each output parameter
   * of the procedure (CSV format for cursor outputs, text or XML otherwise).
   *
   * @param tcontext    the current transaction context.
   * @param path        the path to the procedure.
   * @param parameters  the list of parameters to be used by the procedure.
   * @param sendError   flag to indicate to not throw an exception on execution error.
   * @return  the ExecInfo containing the results of the execution.
   */
  private static ExecInfo executeProcedure(TransactionContext tcontext, String path, String parameters, boolean sendError) {
    ProcedureRequest procRequest = null;
    ExecInfo info = new ExecInfo();
    Path p = new Path(path);
    boolean success = true;
    try {
      procRequest = RequestManager.Provider.getInstance().createProcedureRequest(tcontext, p);

      // The procedure request itself converts the parameters string into input values before the
      // call; a null string is passed through as given.
      procRequest.invoke(procRequest.convertStringToParamValues(parameters));

      Value[] outputValues = procRequest.getOutputValues();
      RecordDataType rdt = procRequest.getProcedure().getSignatureDataType().getOutputType();
      // Files are produced only when the procedure declares output elements; the arrays are then
      // sized by the returned output values and indexed alongside the declared element names.
      if (rdt.getNumElements() > 0) {
        info.files = new File[outputValues.length];
        info.counts = new int[outputValues.length];

        for (int ii = 0; ii < outputValues.length; ii++) {
          // Outputs with these type codes are read as table cursors and written as CSV with their
          // row count; every other output is written in its string form.
          if (outputValues[ii].getBaseType() == 4097 ||
              (outputValues[ii].getBaseType() == 4098 &&
                  (outputValues[ii].getSubType() == 4225 ||
                   outputValues[ii].getSubType() == 4229))) {
            info.files[ii] = TempFileUtil.createTempFile(null, rdt.getElementName(ii) + "_", ".csv");
            info.counts[ii] = CSVFileUtil.writeCursorToFile(outputValues[ii].getTableCursor(), info.files[ii]);
          }
          else {
            if (outputValues[ii].getBaseType() == 269) {
              // This branch names its file by output position, so the third output gives
              // output2_tmpfile, rather than by a type name.
              info.files[ii] = TempFileUtil.createTempFile(null, "output" + ii + "_tmpfile", ".xml");
            }
            else {
              info.files[ii] = TempFileUtil.createTempFile(null, outputValues[ii].getDataType().getName() + "_", ".txt");
            }
            info.counts[ii] = -1;
            TempFileUtil.writeStringToFile(outputValues[ii].toString(), info.files[ii]);
          }
        }
      }
    }
    catch (Exception ex) {
      success = false;
      if (sendError) {
        info.error = StackTraceUtil.getExceptionStackTrace(ex);
        return info;
      }
      throw new CompositeRuntimeException(ex);
    }
    finally  {
      if (procRequest != null && !procRequest.isClosed()) {
        procRequest.close(success ? Request.REQUEST_STATUS_SUCCESS : Request.REQUEST_STATUS_FAILED);
      }
    }
    return info;
  }

  /**
   * Returns a string which contains the hostname and ip address (if available).
   *
   * @return the hostname and ip address.
   */
  private String getHostname() {
    // Falls back to the plain string localhost when the local host cannot be resolved; otherwise
    // the result is the quoted host name followed by the numeric address in parentheses.
    String hostname = "localhost";
    try {
      InetAddress addr = InetAddress.getLocalHost();
      hostname = "\"" + addr.getHostName() + "\" (" + addr.getHostAddress() + ")";
    }
    catch (UnknownHostException ex) {
    }
    return hostname;
  }

  /**
   * Holds the output files, row counts and error text of an execution.
   */
  private static class ExecInfo  {
    /**
     * files and counts are parallel arrays, with counts[i] describing files[i]; both stay null
     * when there is nothing to report.
     */
    File[] files;
    int[] counts;
    /**
     * Holds a stack trace only when sendError caught a failure; otherwise it is null.
     */
    String error;
  }
}
