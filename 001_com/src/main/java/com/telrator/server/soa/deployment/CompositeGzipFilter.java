/*
 * Jetty gzip filter whose response wrapper handles status codes in two ways: 401 and 409 go
 * through the gzip wrapper's own setStatus, while every other code is set directly on the
 * underlying response and skips the wrapper's handling.
 */
package com.telrator.server.soa.deployment;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.servlet.GzipFilter;

public class CompositeGzipFilter extends GzipFilter
{
   @Override
   protected org.mortbay.servlet.GzipFilter.GZIPResponseWrapper newGZIPResponseWrapper (final HttpServletRequest request, final HttpServletResponse response)
   {
      return new GZIPResponseWrapper (request, response)
      {
         @Override
         public void setStatus (int sc, String sm)
         {
            if (isNoGzip (sc))
               super.setStatus (sc, sm);
            else
               response.setStatus (sc, sm);
         }

         @Override
         public void setStatus (int sc)
         {
            if (isNoGzip (sc))
               super.setStatus (sc);
            else
               response.setStatus (sc);
         }

         private boolean isNoGzip(int sc)
         {
            // Only these two codes take the wrapper path.
            return sc==HttpServletResponse.SC_UNAUTHORIZED || sc==HttpServletResponse.SC_CONFLICT;
         }
      };
   }
}
