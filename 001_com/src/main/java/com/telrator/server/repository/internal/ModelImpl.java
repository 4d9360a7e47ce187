/*
 * Exposes a model resource's blobs, property arrays, resource-reference sets and relationship
 * criteria as typed getters and setters, each reading or storing one named attribute of the
 * inherited resource through getAttribute and setAttribute, so a getter sees what its matching
 * setter stored under the same key.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.repository.PathType;
import com.telrator.common.repository.RelationshipCriteria;
import com.telrator.server.repository.Model;

import java.util.Set;

/**
 * Model implementation, which allows access to the model information embedded in the ResourceState.
 */
public class ModelImpl
      extends ResourceImpl
      implements Model
{
   /**
    * Create a new Model embedding the passed in ResourceState.
    *
    * @param connection The connection to bind this Model to.
    * @param state      The ResourceState to embed.
    */
   public ModelImpl( RepositoryConnectionImpl connection, ResourceState state )
   {
      // All attribute storage comes from the superclass, which is given the connection and the
      // embedded state; this class adds no fields of its own.
      super(connection, state);
   }


   ///////////////////
   // Model Methods //
   ///////////////////

   @Override
   public byte[] getModelBlob()
   {
      // The cast throws ClassCastException if the attribute holds another type, while a null
      // passes the cast unchanged.
      return (byte[])getAttribute( "modelBlob" );
   }

   @Override
   public void setModelBlob( byte[] model )
   {
      setAttribute( "modelBlob", model );
   }


   @Override
   public byte[] getCrossModelBlob()
   {
      return (byte[])getAttribute( "crossModelBlob" );
   }

   /**
    * The cross-model blob uses its own key, separate from modelBlob, so setting one leaves the
    * other as it was.
    */
   @Override
   public void setCrossModelBlob( byte[] model )
   {
      setAttribute( "crossModelBlob", model );
   }


   @Override
   public String[] getModelProperties()
   {
      return (String[])getAttribute( "modelProperties" );
   }

   @Override
   public void setModelProperties( String[] modelProperties )
   {
      setAttribute( "modelProperties", modelProperties );
   }


   @Override
   public String[] getCrossModelProperties()
   {
      return (String[])getAttribute( "crossModelProperties" );
   }

   @Override
   public void setCrossModelProperties( String[] modelProperties )
   {
      setAttribute( "crossModelProperties", modelProperties );
   }


   /**
    * Each getter and setter pair must name the same key string exactly, or the getter reads a
    * different attribute than the setter wrote.
    */
   @Override
   public String[] getTableModelProperties()
   {
      return (String[])getAttribute( "tableModelProperties" );
   }

   @Override
   public void setTableModelProperties( String[] modelProperties )
   {
      setAttribute( "tableModelProperties", modelProperties );
   }


   @Override
   public void setMemberResourceRefs( Set<PathType> resourceRefs )
   {
      setAttribute( "memberResourceRefs", resourceRefs );
   }

   @Override
   public Set<PathType> getMemberResourceRefs()
   {
      // This generic cast is unchecked at runtime, so a set holding other element types only fails
      // once an element is used as a PathType.
      return (Set<PathType>)getAttribute( "memberResourceRefs" );
   }


   @Override
   public void setDescendentResourceRefs( Set<PathType> resourceRefs )
   {
      setAttribute( "descendentResourceRefs", resourceRefs );
   }

   @Override
   public Set<PathType> getDescendentResourceRefs()
   {
      return (Set<PathType>)getAttribute( "descendentResourceRefs" );
   }


   @Override
   public void setRelatedResourceRefs( Set<PathType> resourceRefs )
   {
      setAttribute( "relatedResourceRefs", resourceRefs );
   }

   @Override
   public Set<PathType> getRelatedResourceRefs()
   {
      return (Set<PathType>)getAttribute( "relatedResourceRefs" );
   }


   @Override
   public void setRelationshipCriteria( RelationshipCriteria relationshipCriteria )
   {
      setAttribute( "relationshipCriteria", relationshipCriteria );
   }

   @Override
   public RelationshipCriteria getRelationshipCriteria()
   {
      return (RelationshipCriteria)getAttribute( "relationshipCriteria" );
   }
}
