/*
 * Wraps the servlet response stream. print and println pass straight through, while each write
 * method first drains the request body, then writes the bytes and counts them. The counts go to
 * the attached Request and its session, the servlet-wide total and the request-manager total. With
 * debug or the /server/webservices/logging setting on, written bytes also go to a response log
 * between start and end markers, except block writes that begin with a GIF89a header. Bytes
 * written before a Request is attached are not carried over to it.
 */
package com.telrator.server.wsapi;

import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.soa.runtime.core.CisSessionHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;

/**
 * Wrap the servlet response output stream. This allows us to count the bytes
 * written and optionally log them.
 */
public class WsapiOutputStream extends ServletOutputStream {

    static final Logger logger = Logger.getLogger(WsapiOutputStream.class);

    protected ServletOutputStream servletOutputStream;
    protected Request request;
    private boolean isLogging = false;

    FileOutputStream responseLog;
    /**
     * Set once the first write has drained the request input; later writes skip the drain.
     */
    boolean inputStreamExhausted = false;
    WsapiServletRequest servletRequest;

    public WsapiOutputStream(ServletOutputStream servletOutputStream, WsapiServletRequest servletRequest) {
        ConfigValue logging = ConfigValue.get("/server/webservices/logging");
        if(logging.getBoolean())
            isLogging = true;
        this.servletOutputStream= servletOutputStream;
        this.servletRequest = servletRequest;
        if (logger.isDebug() || isLogging) {
            try {
                responseLog = CisSessionHelper.openResponseLog();
                String msg = "===== Start Document " + new java.util.Date() + " =====\n";
                log(msg.getBytes());
            } catch (Throwable t) {
                logger.debug( t);
            }
        }
    }

    /**
     * The print and println overrides call the wrapped stream directly rather than write, so they
     * bypass the input drain, the counting and the logging.
     */
    @Override
	public void print(String s) throws IOException {
        servletOutputStream.print(s);
    }

    @Override
	public void print(boolean b) throws IOException {
        servletOutputStream.print(b);
    }

    @Override
	public void print(char c) throws IOException {
        servletOutputStream.print( c);
    }

    @Override
	public void print(int i) throws IOException {
        servletOutputStream.print( i);
    }

    @Override
	public void print(long l) throws IOException {
        servletOutputStream.print(l);
    }

    @Override
	public void print(float v) throws IOException {
        servletOutputStream.print(v);
    }

    @Override
	public void print(double v) throws IOException {
        servletOutputStream.print(v);
    }

    @Override
	public void println() throws IOException {
        servletOutputStream.println();
    }

    @Override
	public void println(String s) throws IOException {
        servletOutputStream.println(s);
    }

    @Override
	public void println(boolean b) throws IOException {
        servletOutputStream.println(b);
    }

    @Override
	public void println(char c) throws IOException {
        servletOutputStream.println( c);
    }

    @Override
	public void println(int i) throws IOException {
        servletOutputStream.println( i);
    }

    @Override
	public void println(long l) throws IOException {
        servletOutputStream.println(l);
    }

    @Override
	public void println(float v) throws IOException {
        servletOutputStream.println(v);
    }

    @Override
	public void println(double v) throws IOException {
        servletOutputStream.println(v);
    }

    @Override
	public void write(int b) throws IOException {
        // The whole request body is read to its end before the first response byte goes out.
        ensureInputStreamIsExhausted();

        servletOutputStream.write( b);
	// With no request attached, the per-request counts are skipped, but the global totals still
	// grow.
	if (request == null) {
        } else {
	    request.incrementBytesOut( 1);
	    request.getSession().incrementBytesOut( 1);
	}
    WsapiServlet.incrementBytesOut( 1);
    RequestManager.Provider.getInstance().incrementBytesOut( 1);
    if (logger.isDebug() || isLogging)
	    log(b);
    }

    @Override
	public void write(byte[] b) throws IOException {
        ensureInputStreamIsExhausted();

        servletOutputStream.write(b);
        if (request == null) {
        } else {
            request.incrementBytesOut(b.length);
            request.getSession().incrementBytesOut(b.length);
        }
    // Counts the full array length, matching write(b).
    WsapiServlet.incrementBytesOut( b.length);
    RequestManager.Provider.getInstance().incrementBytesOut( b.length);
    if (logger.isDebug() || isLogging)
            log(b);
    }

    @Override
	public void write(byte[] b, int off, int len) throws IOException {
        ensureInputStreamIsExhausted();

        servletOutputStream.write(b, off, len);
        if (request == null) {
        } else {
            request.incrementBytesOut(len);
            request.getSession().incrementBytesOut(len);
        }
    WsapiServlet.incrementBytesOut( len);
    RequestManager.Provider.getInstance().incrementBytesOut( len);
    // GIF image data is not logged
    if (   (logger.isDebug() || isLogging)
    	&& !(len >= 6 && b[off]=='G' && b[off+1]=='I' && b[off+2]=='F' && b[off+3]=='8' && b[off+4]=='9' && b[off+5]=='a')) {
            log(b, off, len);
        }
    }

    /**
     * Reads and discards one byte at a time until -1. The flag is set only after the end is
     * reached, so an IOException partway leaves it false and the next write drains again.
     */
    private void ensureInputStreamIsExhausted() throws IOException {
        if (inputStreamExhausted) {
            return;
        } else {
            InputStream is = servletRequest.getInputStream();
            while (is.read() != -1);
            inputStreamExhausted = true;
        }
    }

    @Override
	public void flush() throws IOException {
        servletOutputStream.flush();
    }

    /**
     * Closes only the response log; the wrapped stream is neither flushed nor closed here.
     */
    @Override
	public void close() throws IOException {
        if (logger.isDebug() || isLogging) {
            String msg = "\n===== End Document " + new java.util.Date() + " =====\n";
            log(msg.getBytes());
        }
        if (responseLog != null)
            responseLog.close();
    }

    public Request getCompositeRequest() {
	return request;
    }

    /**
     * Unlike the input stream, no earlier bytes are credited to the new request.
     */
    public void setCompositeRequest( Request request) {
	this.request = request;
    }

    /**
     * Reopens the log if its descriptor is no longer valid. An IOException is only logged at
     * debug, so the response write itself still succeeds.
     */
    void log(int b) {
        if (responseLog != null) {
            try {
                if (!responseLog.getFD().valid()) {
                    responseLog = CisSessionHelper.openResponseLog();
                }
                responseLog.write(b);
            } catch (IOException e) {
                logger.debug(e);
            }
        }
    }

    void log(byte[] b) {
        if (responseLog != null) {
            try {
                if (!responseLog.getFD().valid()) {
                    responseLog = CisSessionHelper.openResponseLog();
                }
                responseLog.write(b);
            } catch (IOException e) {
                logger.debug(e);
            }
        }
    }

    void log(byte[] b, int offset, int count) {
        if (responseLog != null) {
            try {
                if (!responseLog.getFD().valid()) {
                    responseLog = CisSessionHelper.openResponseLog();
                }
                responseLog.write(b, offset, count);
            } catch (IOException e) {
                logger.debug(e);
            }
        }
    }

}
