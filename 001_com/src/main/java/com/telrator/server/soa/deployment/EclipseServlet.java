/*
 * Answers deployment requests posted to one servlet, choosing the action by the requestType
 * parameter: it looks up, downloads, uploads, undeploys or reports on projects through
 * EclipseProjectLoader and BundleStoreManager. An uploaded archive arrives as a File request
 * attribute and is copied into BUNDLE_DIR under a name that getBundleName reserves. The copy is
 * then handed to the loader, and the deployment ID it returns goes back in a deploymentID header.
 * Branches that do not return early end in a small HTML page built by makeServletResponseMsg. A
 * per-name lock in a static map serializes concurrent uploads of the same bundle name, and GET
 * returns a page of forms that post back to these request types.
 */
package com.telrator.server.soa.deployment;

import com.telrator.common.FileUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.UserInfo;
import com.telrator.common.soa.deployment.DeploymentConstants;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.soa.deployment.store.BundleStoreManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that handles the following requests:<ul>
 * <li>getProjectID - return the deployment ID of a project
 * <li>getProject - download a ZIP containing the files in the project
 * <li>deployProject - upload a ZIP with project files
 * <li>getStatus - download the status report of a deployment
 * <li>undeployProject - undeploy a project
 * <li>call - invoke a named utility method
 * </ul>
 */
public final class EclipseServlet extends HttpServlet implements DeploymentConstants
{
    private static final Logger _log = Logger.getLogger(EclipseServlet.class);

    /**
     * Maps each bundle file name to the lock that guards suffix selection for it; being static,
     * the map is shared by every instance of the servlet.
     */
    private static ConcurrentHashMap<String, ReentrantLock> _bundleLocks =
        new ConcurrentHashMap<String, ReentrantLock>(127);

    public static final String STRONG_MODE_MSG = "This operation requires the server to be in strong encryption mode."; //$NON-NLS-1$

    /**
     * Check for strong mode operation.
     *
     * @return boolean whether operating in strong mode
     */
    public static boolean isStrongModeEnabled()
    {
        // the module manager is fetched only for its side effects
        RepositoryManager rm = RepositoryManager.Provider.getInstance();
        rm.getModuleManager();
        // The result comes only from the license manager's encryption setting and is true only
        // when server encryption is strong.
        LicenseManager lm = (LicenseManager) LicenseManager.Provider.getInstance();
        return lm.isServerEncryptionStrong();
    }

    /**
     * Each path either returns after sendError or after streaming a body, or leaves the try block
     * for the HTML summary; deploymentID and buff collect what that summary shows.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, java.io.IOException
    {
        StringBuilder buff = new StringBuilder();
        String deploymentID = null;

        // The user info is read from a request attribute keyed by the UserInfo class name and is
        // passed to every loader call; the assert checks it only when assertions are enabled.
        UserInfo _ui = (UserInfo) req.getAttribute(UserInfo.class.getName());
        assert (_ui != null) : "User info can't be null"; //$NON-NLS-1$

        try
        {
            // Request types match case-insensitively, and a missing requestType reaches the final
            // else and gets a 400.
            String reqType = req.getParameter("requestType");

            // Looks up the project only to report its deployment ID in a header; no body is
            // written, and the early return skips the HTML summary.
            if ("getProjectID".equalsIgnoreCase(reqType))
            {
                String projectPath = req.getParameter("projectPath");
                if ((projectPath == null) || (projectPath.length() <= 0))
                {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No projectPath specified.");
                    return;
                }
                else
                {
                    resp.setContentType("application/x-compressed");

                    String[] nameID = null;
                    try
                    {
                        // Both lookup branches treat the returned array as bundle file path at
                        // index 0 and deployment ID at index 1.
                        nameID = EclipseProjectLoader.getProject(projectPath, _ui);
                    }
                    catch (NoSuchProjectException ex)
                    {
                        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Project \"" + projectPath + "\" does not exist.");
                        return;
                    }
                    resp.setHeader("deploymentID", nameID[1]);
                    return;
                }
            }
            else if ("getProject".equalsIgnoreCase(reqType))
            {
                // Same lookup as getProjectID, but it also streams the bundle file at index 0 as
                // the response body.
                String projectPath = req.getParameter("projectPath");
                if ((projectPath == null) || (projectPath.length() <= 0))
                {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No projectPath specified.");
                    return;
                }
                else
                {
                    resp.setContentType("application/x-compressed");

                    String[] nameID = null;
                    try
                    {
                        nameID = EclipseProjectLoader.getProject(projectPath, _ui);
                    }
                    catch (NoSuchProjectException ex)
                    {
                        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Project \"" + projectPath + "\" does not exist.");
                        return;
                    }
                    resp.setHeader("deploymentID", nameID[1]);
                    File bundle = new File(nameID[0]);
                    writeFile(resp.getOutputStream(), bundle);
                    return;
                }
            }
            else if ("deployProject".equalsIgnoreCase(reqType))
            {
                // The upload is read as a File attribute, which is how the multipart filter stores
                // file fields; a missing attribute or a directory gets a 404.
                File tmp = (File) req.getAttribute("project");
                if ((tmp == null) || (!tmp.exists()))
                {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND, "File does not exist: " + (tmp != null ? tmp.getAbsolutePath() : null)); //$NON-NLS-1$
                    return;
                }
                if (tmp.isDirectory())
                {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND, "File is a directory: " + tmp.getAbsolutePath()); //$NON-NLS-1$
                    return;
                }

                // Behind the multipart wrapper this parameter is the absolute path of the stored
                // temp file, so only the text after the last slash or backslash is kept;
                // /tmp/upload123/proj.zip becomes proj.zip. A null parameter throws here and ends
                // in the 500 handler.
                String bundleName = req.getParameter("project");
                int idx = Math.max(bundleName.lastIndexOf('/'), bundleName.lastIndexOf('\\'));
                if (idx >= 0)
                    bundleName = bundleName.substring(idx + 1);
                // Allowing only a bare name keeps the later new File(BUNDLE_DIR, name) inside the
                // bundle directory.
                if (!isPlainFileName(bundleName))
                {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid project name."); //$NON-NLS-1$
                    return;
                }
                // A unique file is reserved before the copy, so concurrent uploads under one name
                // land in different files.
                File outputFile = getBundleName(bundleName);
                FileUtil.copyFile(tmp, outputFile);
                // The path is escaped because buff is written into the HTML page unchanged.
                buff.append("Copied bundle to ").append(escapeHtml(outputFile.getAbsolutePath())).append("<br>"); //$NON-NLS-1$ //$NON-NLS-2$

                // A null ID is reported as a 500; otherwise the ID is put in a header and also
                // shown in the summary.
                deploymentID = EclipseProjectLoader.updateProject(outputFile.toURI(), _ui);

                if (deploymentID == null)
                {
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "deploy project failed"); //$NON-NLS-1$
                    return;
                }
                resp.setHeader("deploymentID", deploymentID);
            }
            else if ("getStatus".equalsIgnoreCase(reqType))
            {
                // Only a non-null deploymentID gets an XML reply; without one, the branch falls
                // through to an empty HTML summary.
                String statusReportId = req.getParameter("deploymentID");
                if (statusReportId != null)
                {
                    resp.setContentType("text/xml"); //$NON-NLS-1$
                    // An ID that is not a bare file name, or one whose report file does not exist,
                    // gets an empty XML response, not an error.
                    if (!isPlainFileName(statusReportId))
                        return;
                    File statusFile = BundleStoreManager.getInstance().getStatusReportFile(statusReportId);
                    if (statusFile.exists())
                        writeFile(resp.getOutputStream(), statusFile);
                    return;
                }
            }
            else if ("undeployProject".equalsIgnoreCase(reqType))
            {
                String projectRootPath = req.getParameter("projectPath");

                if (_log.isDebug())
                    _log.debug("undeploying project. project root: " + projectRootPath);

                // A non-empty status string is sent as the 500 error text; an empty string means
                // success and leads to the HTML summary.
                String undeployStatus = EclipseProjectLoader.undeployProject(projectRootPath, _ui, false);
                if (undeployStatus.length() > 0)
                {
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, undeployStatus);
                    return;
                }
            }
            else if ("call".equalsIgnoreCase(reqType))
            {
                // Only two method names are recognized and the bundle list is discarded, so any
                // name, known or not, ends in the same empty summary.
                String s = req.getParameter("method");
                if ("getInstalledOSGiBundles".equalsIgnoreCase(s))
                    BundleDeploymentHelper.getInstalledOSGiBundles();
                else if ("dump".equalsIgnoreCase(s))
                {
                    // nothing to do
                }
            }
            else
            {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown request type: " + reqType); //$NON-NLS-1$
                return;
            }
        }
        catch (Exception ex)
        {
            // The error is logged, sent to the client as a 500 with the exception text, then
            // rethrown wrapped so the container sees it too; the summary below is skipped.
            _log.log(ex);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString());
            throw new ServletException(ex);
        }
        // Reached only after a deployProject success, a getStatus without an ID, an
        // undeployProject success, or call.
        makeServletResponseMsg(resp, deploymentID, buff);
    }

    /**
     * Builds the page from the optional deployment ID and the accumulated buffer; the buffer is
     * inserted as-is, so anything appended to it that may contain markup must be escaped first.
     */
    private static void makeServletResponseMsg(HttpServletResponse resp, String deploymentID, StringBuilder buff) throws IOException
    {
        resp.setContentType("text/html"); //$NON-NLS-1$

        PrintWriter outp = resp.getWriter();
        outp.write("<html>"); //$NON-NLS-1$
        outp.write("<head><title>Composite Server - Project Deployment</title></head>"); //$NON-NLS-1$
        outp.write("<body>"); //$NON-NLS-1$
        if (deploymentID != null)
            outp.write("<h3>deploymentID '" + deploymentID + "'</h3>"); //$NON-NLS-1$ //$NON-NLS-2$
        if (buff != null)
            outp.write("<h2>" + buff.toString() + "</h2>"); //$NON-NLS-1$ //$NON-NLS-2$
        outp.write("</body>"); //$NON-NLS-1$
        outp.write("</html>"); //$NON-NLS-1$
        outp.flush();
    }

    /**
     * Replaces the five characters that carry meaning in HTML markup and attributes with entities
     * and keeps all others; a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
        {
            switch (c)
            {
                case '<': sb.append("&lt;"); break; //$NON-NLS-1$
                case '>': sb.append("&gt;"); break; //$NON-NLS-1$
                case '&': sb.append("&amp;"); break; //$NON-NLS-1$
                case '"': sb.append("&quot;"); break; //$NON-NLS-1$
                case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Accepts a name only if it has no slash or backslash, is neither . nor .., and equals its own
     * last path component as java.io.File sees it; proj.zip passes while ../x and a/b fail.
     */
    private static boolean isPlainFileName(String name)
    {
        return name.indexOf('/') < 0
            && name.indexOf('\\') < 0
            && !".".equals(name)
            && !"..".equals(name)
            && name.equals(new File(name).getName());
    }

    /**
     * Copies in 2048-byte chunks; the finally block closes the input and flushes the output even
     * when a read or write fails, and a missing file surfaces as FileNotFoundException.
     */
    private static void writeFile(ServletOutputStream sos, File file) throws FileNotFoundException, IOException
    {
        BufferedInputStream bis = null;
        try
        {
            bis = new BufferedInputStream(new FileInputStream(file));
            int count;
            byte buffer[] = new byte[2048];
            while ((count = bis.read(buffer, 0, buffer.length)) != -1)
                sos.write(buffer, 0, count);
        }
        finally
        {
            FileUtil.close(bis);
            sos.flush();
        }
    }

    /**
     * Returns the next free file in BUNDLE_DIR for the name by appending one more than the largest
     * numeric suffix already present. It also creates that file empty so that later callers see
     * the name as taken.
     */
    private static File getBundleName(final String bundleName)
    {
        // putIfAbsent followed by get means threads that race here all end up with the single lock
        // that won the insertion.
        Lock lck = _bundleLocks.get(bundleName);
        if (lck == null)
        {
            _bundleLocks.putIfAbsent(bundleName, new ReentrantLock());
            lck = _bundleLocks.get(bundleName);
        }
        try
        {
            lck.lock();
            // -1 means no matching file exists yet, and 0 stands for the bare name without a
            // suffix.
            int maxSuffix = -1;
            // get the current max suffix for this project name and use next available one.
            for (File f : FileUtil.listFiles(BUNDLE_DIR, 2, 200,
                new FilenameFilter()
            {
                // filter on bundleName
                @Override
                public boolean accept(File dir, String name)
                {
                    // Admits the bare name and names that continue with text Integer.parseInt
                    // accepts, such as proj.zip7; proj.zip.bak is rejected.
                    if (name.startsWith(bundleName))
                    {
                        // if it matches exactly, we must return true so we can get a suffix added.
                        if (name.length() == bundleName.length())
                            return true;
                        // name must match bundleName + a valid suffix.
                        try
                        {
                            Integer.parseInt(name.substring(bundleName.length()));
                            return true;
                        }
                        catch (NumberFormatException e)
                        {
                            return false;
                        }
                    }
                    return false;
                }
            }))
            {
                // With proj.zip and proj.zip3 present, maxSuffix goes to 0 and then 3, giving
                // proj.zip4; with only proj.zip the result is proj.zip1, and with neither it is
                // proj.zip.
                if (f.getName().equals(bundleName))
                    maxSuffix = 0;
                else
                {
                    int suffix = Integer.parseInt(f.getName().substring(bundleName.length()));
                    maxSuffix = Math.max(suffix, maxSuffix);
                }
            }
            File result;
            if (maxSuffix < 0)
                result = new File(BUNDLE_DIR, bundleName);
            else
                result = new File(BUNDLE_DIR, bundleName + (maxSuffix + 1));
            // reserve the name while the lock is held
            try
            {
                // The file is created while the lock is held, so the next caller's scan already
                // finds this name; a failure is only logged, and the path is returned anyway.
                result.createNewFile();
            }
            catch (IOException ex)
            {
                _log.log(ex);
            }
            return result;
        }
        finally
        {
            // Unlocking in finally keeps an exception during the scan from blocking later uploads
            // of this name.
            lck.unlock();
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, java.io.IOException
    {
        // Each form posts multipart/form-data to the relative action deploy with a hidden
        // requestType, so it relies on multipart parsing to turn its fields into the attributes
        // doPost reads.
        String welcomePage =
        "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n" +
        "<html><head><title>Composite SOA Project</title></head><body><h1>Deployment Utilities</h1>\n" +
        "<form action=\"deploy\" method=\"post\" enctype=\"multipart/form-data\">\n\n" +
        "<table>\n" +
        "\t<tbody>\n" +
        "\t\t<tr>\n" +
        "\t\t\t<td><input type=\"file\" name=\"project\"/></td>\n" +
        "\t\t</tr>\n" +
        "\t\t<tr>\n" +
        "\t\t\t<td>\n" +
        "\t\t\t     <input type=\"submit\" value=\"Deploy Project\" /><input type=\"reset\" value=\"Reset\" /><input type=\"hidden\" name=\"requestType\" value=\"deployProject\"/>\n" +
        "\t\t\t</td>\n" +
        "\t\t</tr>\n" +
        "\t</tbody>\n" +
        "</table>\n\n" +
        "</form>\n" +
        "<form action=\"deploy\" method=\"post\" enctype=\"multipart/form-data\">\n\n" +
        "<table>\n" +
        "\t<tbody>\n" +
        "\t\t<tr>\n" +
        "<td><input name=\"deploymentID\"/></td>\n" +
        "\t\t</tr>\n" +
        "\t\t<tr>\n" +
        "\t\t\t<td>\n" +
        "\t\t\t     <input type=\"submit\" value=\"Get Status Report(deployment ID)\" /><input type=\"reset\" value=\"Reset\" /><input type=\"hidden\" name=\"requestType\" value=\"getStatus\"/>\n" +
        "\t\t\t</td>\n" +
        "\t\t</tr>\n" +
        "\t</tbody>\n" +
        "</table>\n\n" +
        "</form>\n" +
        "<form action=\"deploy\" method=\"post\" enctype=\"multipart/form-data\">\n\n" +
        "<table>\n" +
        "\t<tbody>\n" +
        "\t\t<tr>\n" +
        "<td><input name=\"projectPath\"/></td>" +
        "\t\t</tr>\n" +
        "\t\t<tr>\n" +
        "\t\t\t<td>\n" +
        "\t\t\t     <input type=\"submit\" value=\"Get Project(CIS project path)\" /><input type=\"reset\" value=\"Reset\" /><input type=\"hidden\" name=\"requestType\" value=\"getProject\"/>\n" +
        "\t\t\t</td>\n" +
        "\t\t</tr>\n" +
        "\t</tbody>\n" +
        "</table>\n\n" +
        "</form>\n" +
        "<form action=\"deploy\" method=\"post\" enctype=\"multipart/form-data\">\n\n" +
        "<table>\n" +
        "\t<tbody>\n" +
        "\t\t<tr>\n" +
        "<td><input name=\"projectPath\"></td>" +
        "\t\t</tr>\n" +
        "\t\t<tr>\n" +
        "\t\t\t<td>\n" +
        "\t\t\t     <input type=\"submit\" value=\"Undeploy(CIS project path)\" /><input type=\"reset\" value=\"Reset\" /><input type=\"hidden\" name=\"requestType\" value=\"undeployProject\"/>\n" +
        "\t\t\t</td>\n" +
        "\t\t</tr>\n" +
        "\t</tbody>\n" +
        "</table>\n\n" +
        "</form>\n" +
        "<form action=\"deploy\" method=\"post\" enctype=\"multipart/form-data\">\n\n" +
        "<table>\n" +
        "\t<tbody>\n" +
        "\t\t<tr>\n" +
        "<td><input name=\"method\"></td>" +
        "\t\t</tr>\n" +
        "\t\t<tr>\n" +
        "\t\t\t<td>\n" +
        "\t\t\t     <input type=\"submit\" value=\"Method to call\" /><input type=\"reset\" value=\"Reset\" /><input type=\"hidden\" name=\"requestType\" value=\"call\"/>\n" +
        "\t\t\t</td>\n" +
        "\t\t</tr>\n" +
        "\t</tbody>\n" +
        "</table>\n\n" +
        "</form>\n" +
        "\n\n\n" +
        "</body>\n" +
        "</html>";

        resp.setContentType("text/html");
        // The page goes out through the output stream's print, not through the writer.
        resp.getOutputStream().print(welcomePage);
    }

}
