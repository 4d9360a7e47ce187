/*
 * Base class for handlers that reply with an HTML page built by a subclass. execute sets the
 * content type, wraps the response stream in a UTF-8 OutputStreamWriter with an XML StreamWriter
 * over it, calls writeHTML and then flushes. Subclasses mix structured output through xmlWriter
 * with raw text through writeRaw, and both reach the same OutputStreamWriter. writeStyle supplies
 * shared CSS for subclasses to extend. The writers exist only once execute has created them, so
 * the writing methods are meant to run from within execute.
 */
package com.telrator.server.wsapi.handlers;

import com.telrator.common.logging.Logger;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.transport.TransportContextReadException;
import com.telrator.server.soa.runtime.transport.TransportContextWriteException;
import com.telrator.server.wsapi.WsapiHandler;
import com.telrator.server.wsapi.WsapiServletRequest;
import com.telrator.server.wsapi.WsapiServletResponse;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.html.HtmlConstants;
import com.telrator.xml.stream.StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public abstract class HtmlHandler extends WsapiHandler implements HtmlConstants {

  protected static final Logger logger = Logger.getLogger(HtmlHandler.class);

  /**
   * These three are set by execute; xmlWriter writes through outputStreamWriter, which writes to
   * outputStream, so all three serve the same response.
   */
  protected OutputStream outputStream;
  protected OutputStreamWriter outputStreamWriter;
  protected XmlWriter xmlWriter;

  public HtmlHandler(WsapiServletRequest request,
                     WsapiServletResponse response,
                     Session session,
                     TransactionContext tcontext) {
    super(request, response, session, tcontext);
  }


  @Override
  public void execute() throws IOException {
    //setup context
    try {
      // The property value is discarded, and a read failure is ignored so rendering continues.
      request.getContext().getProperty("foo", String.class);
    } catch (TransportContextReadException e) {
    }
    try {
      // If the content type cannot be set, the failure is dropped and the page is still written.
      response.getContext().setContentType("text/html;charset=\"utf-8\"");
    } catch (TransportContextWriteException e) {
    }
    outputStream = response.getOutputStream();
    outputStreamWriter = new OutputStreamWriter(outputStream, "utf-8");
    xmlWriter = new StreamWriter(outputStreamWriter, "utf-8", true);
    try {
      writeHTML();
      // Flushes so that markup still buffered in the XML writer reaches the stream before execute
      // returns.
      xmlWriter.flush();
    } catch (XmlException e) {
      // execute may throw only IOException, so the XML failure is wrapped with its message and
      // kept as the cause.
      throw (IOException)new IOException(e.getMessage()).initCause(e);
    }
  }

  public abstract void writeHTML() throws IOException, XmlException;

  /**
   * Flushing xmlWriter first makes pending markup land ahead of the raw text, which keeps the
   * output in order. The string is written unescaped and flushed at once, so callers must pass
   * text that is already valid at that point in the page.
   */
  public void writeRaw(String string) throws IOException, XmlException {
    xmlWriter.flush();
    outputStreamWriter.write(string);
    outputStreamWriter.flush();
  }


  /**
   * Base stylesheet written raw; overriding subclasses call it first and append their own rules.
   * The tier1 to tier3 classes give the growing left margins that indent the three nesting levels.
   */
  protected void writeStyle() throws IOException, XmlException
  {
    writeRaw("body {"+
             "color: #000000;"+
             " background-color: white;"+
             " font-family: arial, helvetica, sans-serif;"+
             " font-size: 13px; "+
             "}"+
             "a:link {"+
             "color: #990000;"+
             " text-decoration: underline; "+
             "}\n"+
             "a:visited {"+
              "color: #BB0000;"+
              " text-decoration: underline; "+
             "}\n"+
             "a:active {"+
              "color: #990000;"+
              " text-decoration: underline; "+
             "}\n"+
             "h1 {"+
              "font-size: 1.6em;"+
              " font-weight: bold; "+
             "}"+
             "h2 {"+
              "font-size: 1.3em;"+
              " font-weight: bold; "+
             "}"+
             "h3 {"+
             "font-size: 1.0em;"+
             " font-weight: bold;"+
             " color: #000000;"+
             "}"+
             "pre {"+
             "color:#000000;"+
             " background-color: #DDDDDD;"+
             " padding: 5px;"+
             " font-family: monospace;"+
             " font-size: x-small;"+
             " margin-top: 0px; "+
             "border: 1px #f0f0e0 solid; "+
             "} "+
             "th {"+
             "color: #FFFFFF;"+
             " background-color: #990000;"+
             " text-align: left;"+
             " border-style: thin;"+
             " font-size: 13px;"+
             "}"+
             "td {"+
             "color: #000000;"+
             " background-color: #FFFFFF;"+
             " font-size: 13px;"+
             " overflow: hidden;"+
             "}"+
             "table {"+
             "border: thin dotted #00FF00;"+
             " spacing: 10px;"+
             "}"+
             ".tier1 { margin-left: 0; } "+
             ".tier2 { margin-left: 1.5em; } "+
             ".tier3 { margin-left: 3em; } "+
             ".grayheader {"+
             " font-family: Arial, Helvetica, sans-serif;"+
             " font-size: 15px;"+
             " color: #333333;"+
             " text-decoration: none;"+
             " }"+
             ".smallgrayheader {"+
             " font-family: Arial, Helvetica, sans-serif;"+
             " font-size: 13px;"+
             " color: #333333;"+
             " text-decoration: none;"+
             " }"+
             ".redheader {"+
             " font-family: Arial, Helvetica, sans-serif;"+
             " font-size: 15px;"+
             " color: #990000;"+
             " text-decoration: none;"+
             " }"+
             "");
  }

}
