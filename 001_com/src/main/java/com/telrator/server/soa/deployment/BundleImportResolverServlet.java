/*
 * Serves .composite, .xsd and .wsdl documents that belong to deployed contributions over HTTP GET.
 * Two static maps, shared by all instances and each locked on itself, drive the lookup:
 * contributionMap ties a URI prefix to a contribution, and bindingUri2FolderMap ties a
 * contribution plus a binding URI to a folder. Callers fill them through addContribution and
 * addCompositeBinding2Folder, and contributionRemoved drops a contribution's entries. doGet
 * matches the request URI against these maps, finds the artifact by URI inside the contribution
 * and copies its content to the response.
 */
package com.telrator.server.soa.deployment;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tuscany.sca.contribution.Artifact;
import org.apache.tuscany.sca.contribution.Contribution;

public class BundleImportResolverServlet extends HttpServlet
{
   private Logger logger = Logger.getLogger(BundleImportResolverServlet.class);
   private static Map<Pair<Contribution, String>, String> bindingUri2FolderMap =
            new HashMap<Pair<Contribution, String>, String>();
   private static Map<String, Contribution> contributionMap = new HashMap<String, Contribution>();

   protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
      throws ServletException, IOException
   {
      if (logger.isInfo())
         logger.info("Import " + httpServletRequest.getRequestURI());
      //only allow requests for composite, xsd and wsdl files
      if (!httpServletRequest.getRequestURI().endsWith(".composite") &&
          !httpServletRequest.getRequestURI().endsWith(".xsd") && !httpServletRequest.getRequestURI().endsWith(".wsdl"))
      {
         httpServletResponse.setStatus(404);
         return;
      }
      Path path = new Path(httpServletRequest.getRequestURI());
      String folder = null;
      // n is the index of the last path part, the requested file name; a URI with no parts goes
      // straight to the final 404.
      int n = path.getNumParts() - 1;
      int j = n;
      int i = n;
      if (n >= 0)
      {
         //iterate over request URI , path length parts
         for (i = n; i >= 0; i--)
         {
            Contribution c;
            synchronized (contributionMap)
            {
               c = contributionMap.get(getSubPath(path, 0, i));
            }
            if (c == null)
            {
               continue;
            }
            j = n;
            // Within the matched prefix, the longest binding URI with a registered folder wins;
            // when that match ends before n, the unmatched tail from j to n is appended to the
            // folder.
            while (j >= i)
            {
               Pair<Contribution, String> key = new Pair<Contribution, String>(c, getSubPath(path, i, j));
               synchronized (bindingUri2FolderMap)
               {
                  folder = bindingUri2FolderMap.get(key);
               }
               if (folder != null)
               {
                  if (j != n)
                     folder += getSubPath(path, j, n);
                  break;
               }
               j--;
            }
            String resource = null;
            Artifact a = null;
            if (folder != null)
            {
               resource = folder + "/" + path.getPart(n);
               a = getArtifact(c, resource);
            }
            if (a == null)
            {
               // Fallback: the URI segments after the prefix, without their leading slash, are
               // joined to the file name and used as the artifact URI.
               resource = getSubPath(path, i, n).substring(1) + "/" + path.getPart(n);
               a = getArtifact(c, resource);
            }
            if (a != null)
            {
               a.getModel().toString();
               URL url = new URL(a.getLocation());
               // Content is copied as characters in 1024-character chunks and sent as text/xml in
               // UTF-8; the reader is closed in finally even if writing fails.
               InputStream uc = (InputStream) url.getContent();
               InputStreamReader isr = new InputStreamReader(uc);
               try
               {
                  char[] cbuf = new char[1024];
                  int nread = -1;
                  httpServletResponse.setContentType("text/xml");
                  httpServletResponse.setCharacterEncoding("UTF-8");
                  while ((nread = isr.read(cbuf)) != -1)
                  {
                     httpServletResponse.getWriter().write(cbuf, 0, nread);
                  }
                  httpServletResponse.getWriter().flush();
                  httpServletResponse.getWriter().close();
               }
               finally
               {
                  isr.close();
               }
               return;
            }
         }
      }
      httpServletResponse.setStatus(404);
   }

   private Artifact getArtifact(Contribution c, String resource)
   {
      // Linear scan with exact string equality on artifact URIs; returns null when nothing
      // matches.
      for (Artifact a : c.getArtifacts())
      {
         if (a.getURI().equals(resource))
            return a;
      }
      return null;
   }

   /**
    * The result always starts with a slash, so prefixes registered through addContribution can
    * only match if they start with '/'.
    */
   private String getSubPath(Path p, int s, int e)
   {
      String val = p.subpath(s, e).toString();
      if (!val.startsWith("/"))
         return "/" + val;
      return val;
   }

   public static void addContribution(String prefix, Contribution c)
   {
      synchronized (contributionMap)
      {
         contributionMap.put(prefix, c);
      }
   }

   public static void addCompositeBinding2Folder(Contribution c, String compositeBindingUri, String interfaceWSDLFolder)
   {
      synchronized (bindingUri2FolderMap)
      {
         bindingUri2FolderMap.put(new Pair<Contribution, String>(c, compositeBindingUri), interfaceWSDLFolder);
      }
   }

   public static void contributionRemoved(Contribution contribution)
   {
      synchronized (contributionMap)
      {
         // Only the first prefix mapped to this contribution is removed; the break ends iteration
         // right after the removal.
         for (Iterator iter = contributionMap.keySet().iterator(); iter.hasNext();)
         {
            Object key = iter.next();
            if (contributionMap.get(key).equals(contribution))
            {
               contributionMap.remove(key);
               break;
            }
         }
      }
      synchronized (bindingUri2FolderMap)
      {
         // Matching keys are collected first and removed after the scan, because removing from the
         // map while iterating its key set would make the next iterator step throw
         // ConcurrentModificationException.
         ArrayList garbage = new ArrayList();
         for (Iterator iter = bindingUri2FolderMap.keySet().iterator(); iter.hasNext();)
         {
            Pair key = (Pair) iter.next();
            if (key.getFirst().equals(contribution))
               garbage.add(key);
         }
         for (Object key : garbage)
         {
            bindingUri2FolderMap.remove(key);
         }
      }

   }

}
