package com.telrator.server.cache;

/**
 * A past path change: the old name and the id of the resource.
 */
public class PathChangeRecord
{
   /**
    * These fields are package-private and not final.
    */
   String oldName;
   int resourceId;

   PathChangeRecord( final String oldName, final int resourceId )
   {
      this.oldName = oldName;
      this.resourceId = resourceId;
   }
}
