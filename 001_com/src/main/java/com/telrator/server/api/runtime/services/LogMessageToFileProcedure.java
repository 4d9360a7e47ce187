/*
 * Writes an XML document or element to a file under the server's log directory and passes the
 * message through unchanged as the output. invokeInternal checks the argument types, resolves the
 * target file and write mode, opens a buffered writer, then writes an optional header line, the
 * serialized message and an optional footer line, each ending in the platform line separator. The
 * writer is closed in a finally block whatever the outcome of the writes.
 */
package com.telrator.server.api.runtime.services;

import com.telrator.common.api.ApiException;
import com.telrator.common.config.NewConfig;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.dom.DomUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Node;

public class LogMessageToFileProcedure
extends AbstractServicesProcedure
{
  /**
   * These are the only two fileMode values that validateFileMode accepts, and the comparison is
   * case-sensitive.
   */
  public static final String MODE_OVERWRITE = "OVERWRITE";
  public static final String MODE_APPEND    = "APPEND";

  /**
   * The platform line separator is read once, so every header, message and footer ends with the
   * host's native line ending.
   */
  protected static final String LINE_SEP = System.getProperty("line.separator");

  /**
   * Get the unique path of this procedure.
   * @return The unique procedure path.
   */
  @Override public String getPath() { return "/lib/services/LogMessageToFile"; }

  /**
   * Get procedure info for this procedure.
   * @return The procedure info.
   */
  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    BuiltInProcedureInfo bpInfo = createInfo("LogMessageToFile", 3);
    bpInfo.addParameter("message", (byte)2, JdbcDataTypes.XML); // DOC or ELEMENT
    bpInfo.addParameter("filePath", (byte)1, XsdDataTypes.STRING_2001);
    bpInfo.addParameter("fileMode", (byte)1, XsdDataTypes.STRING_2001);
    bpInfo.addParameter("header", (byte)1, XsdDataTypes.STRING_2001);
    bpInfo.addParameter("footer", (byte)1, XsdDataTypes.STRING_2001);
    bpInfo.addParameter("prettyPrint", (byte)1, JdbcDataTypes.BOOLEAN);
    return bpInfo;
  }

  /**
   * Implementation of the procedure.
   * @param request the originating request.
   * @param tcontext The transaction context.
   * @param args The input arguments.
   * @param outValues The output values (the message).
   * @return 0, always.
   */
  @Override
  public int invokeInternal(Request request, TransactionContext tcontext,
                            Value args[], Value outValues[]) {

    // A wrong argument count or any single wrong base type stops the call before the file is
    // touched.
    if ((args.length != 6) ||
        (args[0].getBaseType() != 269)   ||    // message
        (args[1].getBaseType() != 267)   ||    // filePath
        (args[2].getBaseType() != 267)   ||    // fileMode
        (args[3].getBaseType() != 267)   ||    // header
        (args[4].getBaseType() != 267)   ||    // footer
        (args[5].getBaseType() != 259))        // prettyPrint
    {
      throwBadArgumentTypeException();
    }

    Node node = validateDocOrElementArg(args[0], "message");
    File file = validateFilePath(args[1]);
    // The file path and mode are both validated before the file is opened, so a bad mode never
    // truncates or creates a file.
    String fileMode = validateFileMode(args[2]);

    String header = null;
    if (!args[3].isNull())
      header = args[3].toString();
    String footer = null;
    if (!args[4].isNull())
      footer = args[4].toString();
    boolean prettyPrint = false;
    if (!args[5].isNull())
      prettyPrint = args[5].getBoolean();

    // set up the buffer writer
    Writer w = null;
    try {
      // The append flag is true only for APPEND. OVERWRITE truncates the file when it is opened,
      // before any content is written.
      w = new BufferedWriter(new FileWriter(file, MODE_APPEND.equals(fileMode)));
    } catch (final Exception e) {
      throw new ApiException(e, "ServerError", 9906312, new Object[]{ file.toString(), e.getMessage() });
    }

    // write to the stream
    try {
      // A null header writes nothing, but an empty header still writes an empty line.
      if (header != null) {
        try {
          w.write(header);
          w.write(LINE_SEP);
        } catch (final Exception e) {
          throw new ApiException(e, "ServerError", 9906314, new Object[]{ file.toString(), e.getMessage() });
        }
      }

      try {
        // Serialization and writing are separate steps so that they fail with separate error
        // codes: an XmlException comes from turning the node into text, and an IOException comes
        // from the file.
        String msg = DomUtils.toString(node, prettyPrint);
        w.write(msg);
        w.write(LINE_SEP);
      } catch (final XmlException e) {
        throw new ApiException(e, "ServerError", 9906315, new Object[]{ e.getMessage() });
      } catch (final IOException e) {
        throw new ApiException(e, "ServerError", 9906314, new Object[]{ file.toString(), e.getMessage() });
      }

      if (footer != null) {
        try {
          w.write(footer);
          w.write(LINE_SEP);
        } catch (final Exception e) {
          throw new ApiException(e, "ServerError", 9906314, new Object[]{ file.toString(), e.getMessage() });
        }
      }
    } finally {
      // Closing also flushes the buffer, so a write error for buffered text may first show up here
      // and be reported with the close error code.
      try {
        if (w != null) {
          w.close();
        }
      } catch (final Exception e) {
        throw new ApiException(e, "ServerError", 9906313, new Object[]{ file.toString(), e.getMessage() });
      }
    }

    // Return the message unchanged.
    outValues[0].copyFrom(args[0]);

    return 0;
  }

  /**
   * A null mode is rejected rather than given a default. Any text other than the two exact
   * constants, for example "append", is also rejected.
   */
  private String validateFileMode(final Value arg) {
    if (arg.isNull())
      throw new ApiException("IllegalArgument", 9906320, new Object[]{ "fileMode" });
    if (!MODE_APPEND.equals(arg.toString()) && !MODE_OVERWRITE.equals(arg.toString()))
      throw new ApiException("IllegalArgument", 9906316, new Object[]{ arg.toString() });
    return arg.toString();
  }

  // Resolves the path relative to the server's log directory, creating parent directories as needed.
  private File validateFilePath(final Value arg)  {
    if (arg.isNull())
      throw new ApiException("IllegalArgument", 9906320, new Object[]{ "filePath" });
    // Surrounding whitespace is trimmed, so a path of only spaces counts as empty and is rejected.
    String path = arg.toString().trim();
    if (path.length() == 0)
      throw new ApiException("IllegalArgument", 9906319, new Object[]{ "filePath" });

    String logDirectory = NewConfig.getString("/server/config/files/logDirectory");
    File qualifiedPath = new File(logDirectory, path);
    try {
      File baseDir = new File(logDirectory, ".").getCanonicalFile();
      File canonicalPath = qualifiedPath.getCanonicalFile();
      // Both paths are made canonical before comparison, and Path.startsWith compares whole name
      // elements. With logDirectory "logs", "app/x.log" is accepted. "../x.log" is rejected
      // because it resolves outside the directory. "." is rejected because it resolves to the
      // directory itself.
      if (canonicalPath.equals(baseDir) || !canonicalPath.toPath().startsWith(baseDir.toPath()))
        throw new ApiException("IllegalArgument", 9906319, new Object[]{ "filePath" });
    } catch (final IOException e) {
      // Any I/O failure while making a path canonical is reported as an invalid filePath, not as a
      // server error.
      throw new ApiException(e, "IllegalArgument", 9906319, new Object[]{ "filePath" });
    }
    File parentPath = qualifiedPath.getParentFile();
    if (!parentPath.exists()) {
      // Missing parent directories are created here during validation, before the file is opened,
      // so they remain even if a later step fails.
      if (!parentPath.mkdirs())
        throw new ApiException("IllegalArgument", 9906329, new Object[]{ parentPath.toString() });
    }
    return qualifiedPath;
  }

}
