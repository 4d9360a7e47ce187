/*
 * Wraps the servlet request body in a 64 KB BufferedInputStream and counts every byte read. Counts
 * go to the attached Request and its session, or to a local counter before one is attached, and
 * always to the servlet-wide and request-manager totals. setCompositeRequest carries the locally
 * counted bytes over to the request. When debug logging or the /server/webservices/logging setting
 * is on, the bytes are also copied into a request log between start and end markers.
 */
package com.telrator.server.wsapi;

import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.soa.runtime.core.CisSessionHelper;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * Wrap the servlet request input stream. This allows us to count the bytes
 * read and optionally log them.
 */
public class WsapiInputStream extends ServletInputStream {

    static final Logger logger = Logger.getLogger(WsapiInputStream.class);
    static final int BUFFER_SIZE = 64 * 1024;

    BufferedInputStream inputStream;
    Request request;
    /**
     * Counts only bytes read while no Request is attached.
     */
    int bytesIn = 0;

    FileOutputStream requestLog;

    private boolean isLogging = false;

    public WsapiInputStream(ServletInputStream servletInputStream) {
        ConfigValue logging = ConfigValue.get("/server/webservices/logging");
        if(logging.getBoolean())
            isLogging = true;
        this.inputStream = new BufferedInputStream(servletInputStream, BUFFER_SIZE);
        // If opening the log fails, the error goes to debug and requestLog stays null, which turns
        // every log call into a no-op.
        if (logger.isDebug() || isLogging) {
            try {
                requestLog = CisSessionHelper.openRequestLog();
                String msg = "===== Start Document " + new java.util.Date() + " =====\n";
                log(msg.getBytes());
            } catch (Throwable t) {
                logger.debug(t);
            }
        }
    }

    /**
     * Copies bytes up to and including a newline, or until len bytes, and returns -1 only when end
     * of stream comes before any byte. Example: for input "ab\ncd", len 10 returns 3 (a, b,
     * newline), and len 2 returns 2. Each byte goes through read(), so it is counted and logged.
     * Callers must make sure off+len fits in bytes.
     */
    public int readLine(byte[] bytes, int off, int len) throws IOException {
        int c, count = 0;
        if (len <= 0)
            return 0;
        while ((c = read()) != -1) {
            bytes[off++] = (byte) c;
            count++;
            if (c == '\n') {
                break;
            }
            if (count == len) {
                break;
            }
        }
        return (count > 0 ? count : -1);
    }

    @Override
	public int read() throws IOException {
        int b = inputStream.read();

	if (b != -1) {
	    // Before attachment the count goes to bytesIn. After attachment it goes straight to the
	    // request and its session.
	    if( request ==null){
		bytesIn++;
	    }
	    else {
		request.incrementBytesIn( 1);
		request.getSession().incrementBytesIn( 1);
	    }
	    // The global totals grow whether or not a request is attached.
	    WsapiServlet.incrementBytesIn( 1);
	    RequestManager.Provider.getInstance().incrementBytesIn( 1);
	    if (logger.isDebug() || isLogging)
	        log(b);
	}
	return b;
    }

    @Override
	public int read(byte[] b) throws IOException {
        int count = inputStream.read(b);

	if (count != -1) {
	    if( request ==null){
		bytesIn += count;
	    }
	    else {
		request.incrementBytesIn( count);
		request.getSession().incrementBytesIn( count);
	    }
	    WsapiServlet.incrementBytesIn( count);
	    RequestManager.Provider.getInstance().incrementBytesIn( count);
	    if (logger.isDebug() || isLogging)
	        log(b, 0, count);
	}
	return count;
    }

    @Override
	public int read(byte[] b, int off, int len) throws IOException {
        int count = inputStream.read(b, off, len);
	if (count != -1) {
	    if( request ==null){
		bytesIn += count;
	    }
	    else {
		request.incrementBytesIn( count);
		request.getSession().incrementBytesIn( count);
	    }
	    WsapiServlet.incrementBytesIn( count);
	    RequestManager.Provider.getInstance().incrementBytesIn( count);
	    if (logger.isDebug() || isLogging)
	        log(b, off, count);
	}
	return count;
    }

    @Override
	public long skip(long n) throws IOException {
        // Skipped bytes are not counted or logged.
        return inputStream.skip(n);
    }

    @Override
	public int available() throws IOException {
        return inputStream.available();
    }

    @Override
	public void close() throws IOException {
        // Closes only the log file; the wrapped servlet stream is left open.
        if (logger.isDebug() || isLogging) {
            String msg = "\n===== End Document " + new java.util.Date() + " =====\n";
            log(msg.getBytes());
        }
        if (requestLog != null)
            requestLog.close();
    }

    @Override
	public void mark(int readlimit) {
        inputStream.mark(readlimit);
    }

    @Override
	public void reset() throws IOException {
        inputStream.reset();
    }

    @Override
	public boolean markSupported() {
        return inputStream.markSupported();
    }

    public Request getCompositeRequest() {
	return request;
    }

    /**
     * Adds the bytes counted before attachment to the request and its session. bytesIn is not
     * reset, so each further call adds the same total again.
     */
    public void setCompositeRequest( Request request) {
	this.request = request;
	if( bytesIn > 0){
	    request.incrementBytesIn( bytesIn);
	    request.getSession().incrementBytesIn( bytesIn);
	}
    }

    /**
     * If the descriptor is no longer valid, a fresh log is opened before writing. An IOException
     * is only logged at debug and never reaches the reader.
     */
    void log(int b) {
        if (requestLog != null) {
            try {
                if (!requestLog.getFD().valid()) {
                    requestLog = CisSessionHelper.openRequestLog();
                }
                requestLog.write(b);
            } catch (IOException e) {
            	logger.debug(e);
            }
        }
    }

    void log(byte[] b) {
        if (requestLog != null) {
            try {
                if (!requestLog.getFD().valid()) {
                    requestLog = CisSessionHelper.openRequestLog();
                }
                requestLog.write(b);
            } catch (IOException e) {
            	logger.debug(e);
            }
        }
    }

    void log(byte[] b, int offset, int count) {
        if (requestLog != null) {
            try {
                if (!requestLog.getFD().valid()) {
                    requestLog = CisSessionHelper.openRequestLog();
                }
                requestLog.write(b, offset, count);
            } catch (IOException e) {
            	logger.debug(e);
            }
        }
    }

}
