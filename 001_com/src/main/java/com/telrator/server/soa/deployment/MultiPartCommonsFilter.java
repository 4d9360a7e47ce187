/*
 * Parses multipart/form-data requests with Apache Commons FileUpload before they reach the
 * servlet. Each form field is stored as a String request attribute and each uploaded file as a
 * File attribute, both under the field name. Files are written into a new temporary directory
 * under the container's temp dir. The request is then wrapped so that getParameter answers from
 * those attributes first, while other content types pass through untouched. init must run first,
 * because it sets the temp directory and the size threshold.
 */
package com.telrator.server.soa.deployment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class MultiPartCommonsFilter implements Filter
{
    private File tempDir;
    private boolean deleteFiles;
    /**
     * Size in bytes above which the factory keeps an item on disk instead of in memory; the
     * threshold init parameter overrides it, and a non-numeric value makes init throw
     * NumberFormatException.
     */
    private long threshold = 1024;
    private int outputBufferSize = 1024;
    private ServletContext context;

    public void init(FilterConfig filterConfig) throws ServletException
    {
        tempDir = (File) filterConfig.getServletContext().getAttribute("javax.servlet.context.tempdir");
        deleteFiles = "true".equals(filterConfig.getInitParameter("deleteFiles"));
        String param = filterConfig.getInitParameter("threshold");
        if (param != null)
            threshold = Long.parseLong(param);
        param = filterConfig.getInitParameter("fileOutputBuffer");
        if (param != null)
            outputBufferSize = Integer.parseInt(param);
        context = filterConfig.getServletContext();
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {

        if (request.getContentType() != null &&
            request.getContentType().startsWith("multipart/form-data"))
        {

            DiskFileItemFactory factory =
                new DiskFileItemFactory((int) threshold,tempDir);
            ServletFileUpload upload = new ServletFileUpload(factory);
            try
            {
                List items = upload.parseRequest((HttpServletRequest) request);
                Iterator iter = items.iterator();
                while (iter.hasNext())
                {
                    FileItem item = (FileItem) iter.next();
                    if (item.isFormField())
                    {
                        // Field names become attribute names directly, so a later item with the
                        // same name replaces an earlier one.
                        request.setAttribute(item.getFieldName(), item
                            .getString());
                    }
                    else
                    {
                        String fileName = item.getName();
                        // Quotes are stripped and only the last path component, as java.io.File
                        // splits it, is kept; "/home/u/proj.zip" becomes proj.zip.
                        fileName = fileName.replaceAll("\"", "");
                        File f = new File(fileName);
                        // A fresh directory per file keeps two uploads with the same name apart.
                        // The directory is registered for deletion before the file, and deletions
                        // run in reverse order of registration, so the file goes first and leaves
                        // the directory empty.
                        File uploadDir = Files.createTempDirectory(tempDir.toPath(), "upload").toFile();
                        uploadDir.deleteOnExit();
                        File tempFile = new File(uploadDir,f.getName());
                        item.write(tempFile);
                        tempFile.deleteOnExit();
                        request.setAttribute(item.getFieldName(), tempFile);
                    }
                }

            }
            catch (Exception e)
            {
                // Any parsing or write failure surfaces as an IOException, and the chain is not
                // invoked.
                throw new IOException(e);
            }
            chain.doFilter(new RequestWrapper((HttpServletRequest) request), response);
        }
        else
        {
            chain.doFilter(request, response);
        }
    }

    public void destroy()
    {
    }

    private static class RequestWrapper extends HttpServletRequestWrapper
    {
        private ServletRequest req;

        public RequestWrapper(HttpServletRequest req)
        {
            super(req);
            this.req = req;
        }

        public String getParameter(String name)
        {
            // For an uploaded field named project this returns the stored file's absolute path,
            // such as /tmp/upload123/proj.zip; names without an attribute fall back to the real
            // request parameter.
            Object retval = req.getAttribute(name);
            if (retval instanceof String)
                return (String) retval;
            else if (retval instanceof File)
                return ((File) retval).getAbsolutePath();
            return super.getParameter(name);
        }

    }
}
