/*
 * Presents a wrapped Metadata object as a Link by casting it on each call and forwarding the
 * target accessors and setDirty straight to it.
 */
package com.telrator.server.repository;

import com.telrator.common.repository.Path;

public class LinkDecorator extends ResourceDecorator implements Link
{
   public LinkDecorator(final Metadata m)
   {
      super(m);
   }// LinkDecorator

   protected Link getLink()
   {
      return (Link) metadata;
   }// getLink

   /**
    * Overrides ResourceDecorator's setDirty so the call goes directly to the wrapped link.
    */
   @Override
   public void setDirty()
   {
      getLink().setDirty();
   }// setDirty

   public Path getTargetPath()
   {
      return getLink().getTargetPath();
   }// getTargetPath

   public short getTargetType()
   {
      return getLink().getTargetType();
   }// getTargetType

   public void setTarget(final Path path, final short type)
   {
      getLink().setTarget(path, type);
   }// setTarget

   /**
    * Both setTarget overloads pass through, and getTarget returns whatever the wrapped link
    * resolves.
    */
   public void setTarget(final Resource target)
   {
      getLink().setTarget(target);
   }// setTarget

   public Resource getTarget()
   {
      return getLink().getTarget();
   }// getTarget

}// class LinkDecorator
