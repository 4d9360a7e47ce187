/*
 * Loads a text resource of named annotations into a map on the first lookup and answers later
 * lookups from that map. Each entry is a header key line, a line "--", body lines, and a closing
 * "--". Lines starting with "#" are skipped anywhere in the file.
 */
package com.telrator.server.api;

import com.telrator.common.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class AnnotationUtility {

   /** Logging utility instance. */
   protected static Logger logger = Logger.getLogger(AnnotationUtility.class.getName());

   /** Holds annotations for processors. */
   protected HashMap annotations = null;
   protected String annotationsFile;

   public AnnotationUtility(String annotationsFile) {
      this.annotationsFile = annotationsFile;
   }

   /**
    * Synchronized so the lazy load runs once. An unknown request yields a "not found" message
    * instead of null, and that message is logged on every such call.
    */
   public synchronized String getAnnotation(String request) {
      if (annotations == null) {
         loadAnnotations();
      }
      String annotation = (String) annotations.get(request);
      if (annotation == null) {
         annotation = "Annotation for '" + request + "' not found.";
         logger.log(annotation);
      }
      return annotation;
   }

   protected void loadAnnotations() {
      // The map is assigned before the resource check, so after a missing-file exception, later
      // calls see an empty map and do not retry.
      annotations = new HashMap();

      final InputStream is = AnnotationUtility.class.getResourceAsStream(annotationsFile);
      if (is == null) {
         throw new IllegalStateException("Missing annotations file: " + annotationsFile);
      }

      final String lineSeparator = "\n";
      BufferedReader reader = null;
      try {
         reader = new BufferedReader(new InputStreamReader(is));
         String key = null;
         StringBuffer description = new StringBuffer();
         boolean needHeader = true;

         // Trace: the lines "foo", "--", "Does X", "more", "--" set key foo, switch to body mode,
         // build "Does X\nmore", then store it and return to header mode. Keys are trimmed and the
         // last non-blank header line wins. Body lines keep their spacing, and a repeated key
         // replaces the earlier entry.
         String line = reader.readLine();
         while (line != null) {
            if (!line.startsWith("#")) {
               if (line.equals("--")) {
                  if (!needHeader) {
                     annotations.put(key, description.toString());
                     description = new StringBuffer();
                  }
                  needHeader = !needHeader;
               } else {
                  if (needHeader) {
                     line = line.trim();
                     if (!line.equals("")) {
                        key = line;
                     }
                  } else {
                     if (description.length() > 0) {
                        description.append(lineSeparator);
                     }
                     description.append(line);
                  }
               }
            }
            line = reader.readLine();
         }

         // There could be a case where no trailing "--" on last entry.
         if (!needHeader) {
            annotations.put(key, description.toString());
         }
      } catch (IOException ex) {
         // A read error is only logged, and any entries stored before it stay in the map.
         logger.log("Error reading annotations file '" + annotationsFile + "'.", ex);
      } finally {
         if (reader != null) {
            try {
               reader.close();
            } catch (Exception e) {
               logger.debug(e);
            }
         }
      }
   }
}
