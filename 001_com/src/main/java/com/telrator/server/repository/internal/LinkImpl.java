/*
 * Repository link resource that stores its target as a path string and a short type in attributes
 * and resolves it through the connection on demand. A link created on an open, writable connection
 * with cid 0 starts with privileges copied from its nearest folder or data-source ancestor.
 * Marking the link dirty also marks a composite web-service data-source parent dirty.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.repository.Path;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.primitives.Classifier;
import com.telrator.server.security.PrivilegeTable;

public class LinkImpl extends ResourceImpl implements Link
{
   public LinkImpl( RepositoryConnectionImpl connection, ResourceState state )
   {
      super(connection, state);
      if(!connection.isClosed() && !connection.isReadOnly() && state.cid == 0)
         initPrivsFromParentContainer(connection, state);
   }

   /**
    * Initialize the [new] Link object's privs from the parent container object's privs.
    *
    * @param repoConn the repo connection object
    * @param rs  the ResourceState of the new Link
    */
   private void initPrivsFromParentContainer( RepositoryConnectionImpl repoConn, ResourceState rs )
   {
      Resource parent = repoConn.getResource(rs.pid); // get parent object
      int parentType = parent.getType();
      // Walk up to the nearest folder (1) or data source (8)
      while(parentType != 1 && parentType != 8)
      {
         parent = parent.getParent();
         parentType = parent.getType();
      }

      // The link's table is cleared first, so it ends up with exactly the ancestor's privileges,
      // and it is then flagged dirty through the connection.
      PrivilegeTable linkPT = repoConn.getResourcePrivilegeTableInternal(rs.id, rs.cid);
      linkPT.clearAllPrivileges();
      linkPT.copyPrivsFrom(
              repoConn.getResourcePrivilegeTableInternal(parent.getId(), parent.getCid()));
      // Mark the Link's privs table as dirty
      repoConn.markPrivilegeTableDirtyInternal(linkPT);
   } // end private void initPrivsFromParentContainer

   @Override
   public void setDirty()
   {
      checkDeletedOrClosed();
      checkReadOnly();
      // Propagation happens only on the clean-to-dirty transition, so repeated calls do not
      // re-dirty the parent.
      if(!isDirty())
      {
         super.setDirty();
         // Set the parent dirty if it's a dataservice.
         Resource parent = this.getParent();
         if(Classifier.isOf(parent, Classifier.Classification.COMPOSITE_WEBSERVICE_DATA_SOURCE))
            parent.setDirty();
      }
   }

   // Link methods
   @Override
   public Path getTargetPath()
   {
      checkDeletedOrClosed();
      return getTargetPathInternal();
   }

   @Override
   public short getTargetType()
   {
      checkDeletedOrClosed();
      return getTargetTypeInternal();
   }

   Path getTargetPathInternal()
   {
      String targetPath = (String) getAttributeInternal("targetPath");
      if(targetPath == null)
         return null;
      return new Path(targetPath);
   }

   short getTargetTypeInternal()
   {
      Short s = (Short) getAttributeInternal("targetType");
      // A missing type attribute reads as 0.
      return (s != null ? s.shortValue() : (short) 0);
   }

   @Override
   public void setTarget( Path path, short type )
   {
      // Stored as a Short and a path string, the forms that the getters above cast back to.
      setAttribute("targetType", new Short(type));
      setAttribute("targetPath", path.toString());
   }

   @Override
   public void setTarget( Resource target )
   {
      setAttribute("targetType", new Short(target.getType()));
      setAttribute("targetPath", target.getPath().toString());
   }

   @Override
   public Resource getTarget()
   {
      checkDeletedOrClosed();
      return (Resource) getTargetInternal(true);
   }

   public Metadata getTargetInternal( boolean decorate )
   {
      Path path = getTargetPathInternal();
      // A link with no stored path resolves to null. Otherwise the lookup uses the stored type
      // with decoration as requested, and getTarget always asks for decoration.
      if(path != null)
         return connection.getResourceInternal(path, getTargetTypeInternal(), true, decorate);
      return null;
   }

}
