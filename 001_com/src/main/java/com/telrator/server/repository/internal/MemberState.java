package com.telrator.server.repository.internal;

import com.telrator.common.IntArray;
import com.telrator.common.Sizeof;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.EncryptedString;
import com.telrator.data.internal.MemorySizeInfo;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Java class for Member State.
 */
public class MemberState implements Sizeof
{
   /**
    * Members, child references, parent groups and rights for one member, with a copy constructor,
    * an XML dump and a memory-size estimate.
    */
   private static final Logger logger = Logger.getLogger(MemberState.class);

   String annotation;
   int cid;

   boolean deleted;
   int domainId;
   int id;
   String name;
   EncryptedString password;
   short type;
   boolean external;
   boolean dirty;
   boolean mutable;

   int lowReferenceCid;
   int highReferenceCid;
   /**
    * Keyed by domainId, name and subtype, so one entry per key; adding the same key again replaces
    * the stored id and cid.
    */
   Map<IdNameTypeTriple, IdCidPair> childMembers;
   /**
    * addParentReference skips ids already present, so this holds each parent group at most once.
    */
   IntArray parentGroupIds;
   IntArray oldParentGroupIds;
   int rights;
   ChangeToken changeToken;
   boolean created;
   boolean locked;

   /**
    * Volatile makes each write visible to other threads, but the two fields are not updated
    * together atomically.
    */
   volatile int inheritedRights;
   volatile int inheritedRightsCid;

   @Override
   public int sizeof(IdentityHashMap visited)
   {  // Add all the fields each class.  Include the sizeof of the base class.
      // If object has been visited, return 0 (already accounted for).
      // If not, mark object as visited.
      if(visited != null && visited.put(this,1) != null) {
         return 0;}
      int size = 0;
      // Add base class (inline).
      size += MemorySizeInfo.getMemorySize("Size.ObjectSize");  // accounts for class header
      size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");  // accounts for back-pointer
      // Add all fields in this class.
      //---------------------------------------------
      // Do Strings first, then objects.
      //---------------------------------------------
      size += MemorySizeInfo.getMemorySizeOfString(annotation);
      //---------------------------------------------
      // Do primitives here.
      //---------------------------------------------
      size += MemorySizeInfo.getMemorySize("Size.int");  // cid
      size += MemorySizeInfo.getMemorySize("Size.boolean");  // deleted
      size += MemorySizeInfo.getMemorySize("Size.boolean");  // external
      size += MemorySizeInfo.getMemorySize("Size.int")*2;  // lowReferenceCid, highReferenceCid
      size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");  // name
      size += MemorySizeInfo.getMemorySizeOfString(name);
      size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");  // password
      // A null password adds only its reference slot.
      if(password != null) {
         size += password.sizeof(visited);}
      //---------------------------------------------
      // Do primitives here.
      //---------------------------------------------
      size += 2; //  external(boolean) + deleted(boolean)
      size += 4; //  id(int)
      size += 4; //  type(short)
      //---------------------------------------------
      // Do objects here.
      //---------------------------------------------
      size += ResourceState.estimateAttrSize(childMembers, visited);
      size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");  // childMembers
      size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");  // parentGroupIds
      if(parentGroupIds != null) {
         size += parentGroupIds.sizeof(visited);}
      if(oldParentGroupIds != null) {
         size += oldParentGroupIds.sizeof(visited);}
      size += MemorySizeInfo.getMemorySize("Size.int");
      size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");  // changeToken
      if(changeToken != null) {
         size += changeToken.sizeof(visited);}
      size += MemorySizeInfo.getMemorySize("Size.boolean") + MemorySizeInfo.getMemorySize("Size.int");
      size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
      return size;
   }

   /**
    * All collections stay null until first use, and ids and cids start at zero.
    */
   protected MemberState() {}

   /**
    * Copy-constructor.
    * @param srcMemberState
    */
   protected MemberState( MemberState srcMemberState )
   {
      this.annotation = srcMemberState.annotation;
      this.cid = srcMemberState.cid;
      this.deleted = srcMemberState.deleted;

      this.domainId = srcMemberState.domainId;
      this.id = srcMemberState.id;
      this.name = srcMemberState.name;
      this.password = srcMemberState.password;
      this.type = srcMemberState.type;
      this.external = srcMemberState.external;
      this.mutable = srcMemberState.mutable;

      this.dirty = srcMemberState.dirty;

      this.lowReferenceCid = srcMemberState.lowReferenceCid;
      this.highReferenceCid = srcMemberState.highReferenceCid;
      // New containers, so later adds and removes on either copy do not reach the other. Keys,
      // values, strings, password and changeToken are shared, and null collections stay null.
      if (srcMemberState.childMembers != null)
         this.childMembers = new HashMap<IdNameTypeTriple, IdCidPair>( srcMemberState.childMembers );
      if (srcMemberState.parentGroupIds != null)
         this.parentGroupIds = new IntArray( srcMemberState.parentGroupIds );
      if (srcMemberState.oldParentGroupIds != null)
         this.oldParentGroupIds = new IntArray( srcMemberState.oldParentGroupIds );
      // inheritedRights and inheritedRightsCid are not copied and start at zero in the copy.
      this.rights = srcMemberState.rights;

      this.created = srcMemberState.created;
      this.changeToken = srcMemberState.changeToken;
      this.locked = srcMemberState.locked;
   }

   /**
    * Returns a copy of this object.
    */
   @Override
   public Object clone()
   {
      // Always builds a plain MemberState, even on a subclass, unless the subclass overrides this.
      return new MemberState( this );
   }

   /**
    * Adds a child reference.
    * @param id
    * @param cid
    * @param name
    * @param subtype
    * @param domainId
    */
   public void addChildReference( int id, int cid, String name, short subtype, int domainId )
   {
      if (childMembers == null)
         childMembers = new HashMap<IdNameTypeTriple, IdCidPair>();
      // The id and cid go into the value; only domainId, name and subtype form the key.
      childMembers.put( new IdNameTypeTriple(domainId,name,subtype), new IdCidPair(id,cid) );
   }

   /**
    * Removes a child reference.
    * @param id
    * @param cid
    * @param name
    * @param subtype
    * @param domainId
    */
   public void removeChildReference( int id, int cid, String name, short subtype, int domainId )
   {
      if (childMembers != null)
      {
         // The cid argument plays no part here. The entry is removed only if it still holds this
         // id, so removing an older id does not drop a newer entry under the same key.
         IdNameTypeTriple key = new IdNameTypeTriple(domainId,name,subtype);
         IdCidPair icp = childMembers.get(key);
         if (icp != null && id == icp.id)
            childMembers.remove(key);
      }
   }

   /**
    * Updates the cid for a child reference.
    * @param id
    * @param cid
    * @param name
    * @param subtype
    * @param domainId
    */
   public void updateChildReferenceCid( int id, int cid, String name, short subtype, int domainId )
   {
      // Does nothing if no child was ever added. Otherwise put also inserts a missing key.
      if (childMembers != null)
         childMembers.put( new IdNameTypeTriple(domainId,name,subtype), new IdCidPair(id,cid) );
   }

   /**
    * Adds a parent reference.
    * @param parentId the id of the parent Group
    */
   public void addParentReference( int parentId)
   {
      if (parentGroupIds == null)
         parentGroupIds = new IntArray();
      if(!parentGroupIds.contains(parentId))
         parentGroupIds.add( parentId );
   }

   /**
    * Add old parent reference.
    * @param parentId the id of the parent Group
    */
   void addOldParentReference( int parentId)
   {
      if (oldParentGroupIds == null)
         oldParentGroupIds = new IntArray();
      if(!oldParentGroupIds.contains(parentId))
         oldParentGroupIds.add( parentId );
   }

   /**
    * Removes a parent reference.
    * @param parentId the id of the parent Group
    */
   public void removeParentReference( int parentId)
   {
      if (parentGroupIds != null)
         parentGroupIds.remove( parentId);
   }

   /**
    * Removes an old parent reference.
    * @param parentId the id of the parent Group
    */
   void removeOldParentReference( int parentId)
   {
      if (oldParentGroupIds != null)
         oldParentGroupIds.remove( parentId);
   }

   /**
    * Find a list of references stored for this object.
    *
    * @return  The list of MemberReference.  Guaranteed to not be null; may be empty.
    */
   public List<MemberReference> getMemberReferences()
   {
      List<MemberReference> references = new ArrayList<MemberReference>();

      if (childMembers != null)
      {
         Iterator it = childMembers.entrySet().iterator();
         for( ; it.hasNext(); )  // for each child member reference (idNameType => idCid)
         {
            Map.Entry entry = (Map.Entry)it.next();
            IdNameTypeTriple idNameType = (IdNameTypeTriple)entry.getKey();
            IdCidPair idCid = (IdCidPair)entry.getValue();
            // The triple's id field (the domainId given to addChildReference) is passed last, with
            // 0 for the short argument. HashMap order is unspecified, so the list order can vary
            // between calls.
            references.add( new MemberReference(idCid.id, idCid.cid, idNameType.name, idNameType.type, (short) 0, idNameType.id) );
         }
      }

      return references;
   }

   /**
    * Find the list of parent group ids stored for this object.
    *
    * @return  The list of parent group ids.  Guaranteed to not be null; may be empty.
    */
   public List<Integer> getParentReferences()
   {
      List<Integer> references = new ArrayList<Integer>();
      if (parentGroupIds != null)
      {
         // Builds a fresh list, so callers may change it without touching this state.
         for (Iterator it = parentGroupIds.toList().iterator(); it.hasNext(); )
            references.add((Integer)it.next());
      }

      return references;
   }

   /**
    * Check if the parentGroupIds array contains the input id. No need to build a list copy.
    *
    * @param id    The group id to check.
    * @return      T / F if the groupId is in the parentGroupIds array
    */
   public boolean containsParentReference(int id)
   {
      if(parentGroupIds == null)
         return false;

      return parentGroupIds.contains(id);
   }

   public void dump(XmlWriter xw) throws XmlException
   {
      // Attributes are written before the element call that follows them, as for the member and
      // Group entries below. Keep that order when adding fields.
      xw.writeAttribute("id", Integer.toString(this.id) );
      xw.writeAttribute("cid", Integer.toString(this.cid) );
      xw.writeAttribute("deleted", Boolean.toString(this.deleted) );
      xw.writeAttribute("domainId", Integer.toString(this.domainId) );
      xw.writeAttribute("name", this.name );
      xw.writeAttribute("subtype", Short.toString(this.type) );
      xw.writeAttribute("dirty", Boolean.toString(this.dirty) );
      xw.writeAttribute("mutable", Boolean.toString(this.mutable) );
      xw.writeAttribute("external", Boolean.toString(this.external) );
      // A null password is passed on as null; otherwise its toString form is written.
      xw.writeAttribute("password", this.password != null ? this.password.toString() : null );
      xw.writeAttribute("lowReferenceCid", Integer.toString(this.lowReferenceCid) );
      xw.writeAttribute("highReferenceCid", Integer.toString(this.highReferenceCid) );
      xw.writeAttribute("locked", Boolean.toString(this.locked) );

      String ename = this.getClass().getName();
      // Uses the runtime class, so subclasses dump under their own tag. With no dot, lastIndexOf
      // gives -1 and the whole name is kept.
      ename = ename.substring(ename.lastIndexOf('.')+1);
      xw.writeStartElement(ename);

      if (annotation != null)
         xw.writeElement( "annotation", annotation );

      // Written even when the map is null, giving an empty element.
      xw.writeStartElement("childMembers");
      if (childMembers != null)
      {
         for (Iterator it=childMembers.entrySet().iterator(); it.hasNext(); )
         {
            Map.Entry e = (Map.Entry)it.next();
            IdNameTypeTriple ntp = (IdNameTypeTriple)e.getKey();
            IdCidPair icp = (IdCidPair)e.getValue();

            // The key's domainId is not written.
            xw.writeAttribute("name", ntp.name);
            xw.writeAttribute("subtype", Short.toString(ntp.type));
            xw.writeAttribute("id", Integer.toString(icp.id));
            xw.writeAttribute("cid", Integer.toString(icp.cid));
            xw.writeEmptyElement("member");
         }
      }
      xw.writeEndElement("childMembers");

      xw.writeStartElement("parentGroups");
      if (parentGroupIds != null)
      {
         for (Iterator it = parentGroupIds.toList().iterator(); it.hasNext(); )
         {
            Integer id = (Integer)it.next();
            xw.writeAttribute("id", id.toString() );
            xw.writeEmptyElement("Group");
         }
      }
      xw.writeEndElement("parentGroups");

      xw.writeEndElement(ename);
   }

   /**
    * Copy Mutable Data from the source MemberState.
    * @param srcMemberState
    */
   public void copyMutableData( MemberState srcMemberState )
   {
      // A null source collection leaves this object's current one in place rather than clearing
      // it. oldParentGroupIds is never copied.
      if (srcMemberState.childMembers != null)
         this.childMembers = new HashMap<IdNameTypeTriple, IdCidPair>( srcMemberState.childMembers );
      if (srcMemberState.parentGroupIds != null)
         this.parentGroupIds = new IntArray( srcMemberState.parentGroupIds );
   }
}
