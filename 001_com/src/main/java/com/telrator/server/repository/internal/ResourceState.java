/*
 * Holds the per-resource data that ResourceImpl reads and writes directly through package access:
 * ids, change ids, name, type codes, flags, annotation, data type, attributes and dependencies.
 * The state can estimate its own memory footprint for Sizeof, copy itself shallowly or deeply, and
 * write itself as XML. It also chooses a state class from a resource type code. The
 * child-reference methods do nothing at this level, so a plain ResourceState reports no children
 * and dumps none.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.Sizeof;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.internal.MemorySizeInfo;
import com.telrator.server.cluster.ChangeToken;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.MetadataAttributeCoder;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The state of a repository resource.
 *
 */
public class ResourceState implements Sizeof
{
    /*packaged*/ Map<String, Object> attributes;

    /*packaged*/ int uid; 

    /*packaged*/ boolean mutable;

    /*packaged*/ boolean dirty;

    /*packaged*/ boolean renamed; 
    
    /*packaged*/ ChangeToken changeToken;

    /*packaged*/ Set<Dependency> dependencies;

    /**
     * Estimates one attribute key or value by runtime type, recursing into collections and maps
     * with the same isVisited map. For example, an Integer costs the object size plus 16, and a
     * 10-byte array costs the object size plus 14. Null costs 0, and an unrecognised type costs
     * only the object size.
     */
    public static int estimateAttrSize(Object o, IdentityHashMap isVisited) {
        int size = 0;
        if (o != null) {
            size += MemorySizeInfo.getMemorySize("Size.ObjectSize");
            if (o instanceof Sizeof) {
                // A Sizeof value reports its own size, and that result replaces the object size
                // added just above.
                return ((Sizeof)o).sizeof(isVisited);
            }
            else if (o instanceof Number) {
                size += 16;
            }
            else if (o instanceof String) {
                size += MemorySizeInfo.getMemorySizeOfString((String) o);
            }
            else if (o instanceof byte[]) {
                size += ((byte[])o).length + 4;
            }
            else if (o instanceof Collection) {
                for (Object x: (Collection)o) {
                    size += estimateAttrSize(x, isVisited);
                }
                // Adds one object-size charge per element on top of each element's own estimate.
                size += MemorySizeInfo.getMemorySize("Size.ObjectSize") * ((Collection) o).size();
            }
            else if (o instanceof Map) {
                for (Map.Entry x : (Set<Map.Entry>)((Map) o).entrySet()) {
                    size += estimateAttrSize(x.getKey(), isVisited);
                    size += estimateAttrSize(x.getValue(), isVisited);
                }
                // Each map entry is charged three references plus an int, in addition to its key
                // and value.
                int MapDotEntryOverhead = MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize") * 3 + MemorySizeInfo.getMemorySize("Size.int");
                size += MapDotEntryOverhead * ((Map) o).size();
            }
            else if (o instanceof Collection) {
                for (Object x : (Collection) o) {
                    size += estimateAttrSize(x, isVisited);
                }
                int overhead = MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize") * ((Collection) o).size() +
                    MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize") * 10;
                size += overhead;
            }
        }
        return size;
    }

    /**
     * The isVisited identity map lets a whole object graph be measured while counting each shared
     * state once. With a null map, nothing is tracked and repeated calls count again.
     */
    @Override
    public int sizeof(IdentityHashMap isVisited) {
        if (isVisited != null) {
            // put returns the previous mapping, so a non-null result means this state was already
            // counted and adds nothing.
            if (isVisited.put(this, 1) != null) {
                return 0;
            }
        }
        // Starts with the object header, the annotation string and its reference.
        int size = MemorySizeInfo.getMemorySize("Size.ObjectSize")
            + MemorySizeInfo.getMemorySizeOfString(annotation)
                + MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");

        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
        if (attributes != null) {
            for (Map.Entry<String, Object> e : attributes.entrySet()) {
                size += estimateAttrSize(e.getKey(), isVisited);
                size += estimateAttrSize(e.getValue(), isVisited);
            }
            // Adds a flat 8 bytes per map entry, on top of each key and value.
            size += 8 * attributes.size();
        }
        if (dependencies != null) {
            // Dependency objects themselves are not walked; each one costs a flat 8 bytes plus one
            // reference.
            size += 8 * dependencies.size();
            size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize")* dependencies.size();
        }

        // From here on, most fields get a fixed charge for their primitive or reference slot
        // whatever their value. Only deletedPath, name, changeToken and cachedPath add the size of
        // what they point to.
        size += MemorySizeInfo.getMemorySize("Size.int");
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
        size += MemorySizeInfo.getMemorySize("Size.boolean");
        // deletedPath is measured through its own sizeof with the same isVisited map, so a Path
        // shared with other states is counted once.
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize") + (deletedPath == null ? 0 : deletedPath.sizeof(isVisited));
        size += MemorySizeInfo.getMemorySize("Size.int");
        size += MemorySizeInfo.getMemorySize("Size.int");
        size += MemorySizeInfo.getMemorySizeOfString(name) + MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
        size += MemorySizeInfo.getMemorySize("Size.int");
        size += MemorySizeInfo.getMemorySize("Size.int");
        size += MemorySizeInfo.getMemorySize("Size.boolean") * 3;
        size += MemorySizeInfo.getMemorySize("Size.int");
        size += MemorySizeInfo.getMemorySize("Size.boolean");
        size += 2 * MemorySizeInfo.getMemorySize("Size.int");
        size += MemorySizeInfo.getMemorySize("Size.boolean");
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize"); // datatype

        if (changeToken != null) {
            size += changeToken.sizeof(isVisited);
        }
        // cachedPath is measured like deletedPath: a reference slot plus its own sizeof when
        // present.
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize") + (cachedPath == null ? 0 : cachedPath.sizeof(isVisited));
        size += MemorySizeInfo.getMemorySize("Size.int"); // int
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize"); // object

        return size;
    }

    protected ResourceState() {
    }

  //-----------------------------------------------------------------------------------
    // Clone.

    protected ResourceState(ResourceState state, boolean shallow) {        
        // Scalar fields are copied in both modes, and deletedPath and changeToken are shared with
        // the source rather than duplicated. cachedPath is not copied, so a clone always starts
        // with no cached path.
        this.cid = state.cid;
        this.lowReferenceCid = state.lowReferenceCid;
        this.highReferenceCid = state.highReferenceCid;
        this.deleted = state.deleted;
        this.deletedPath = state.deletedPath;
        this.flags = state.flags;
        this.id = state.id;
        this.name = state.name;
        this.pid = state.pid;
        this.datasource_id = state.datasource_id;
        this.position = state.position;
        this.subtype = state.subtype;
        this.type = state.type;
        this.uid = state.uid;
        this.mutable = state.mutable;
        this.dirty = state.dirty;
        this.renamed = state.renamed;
        this.changeToken = state.changeToken;

        // A shallow copy leaves annotation, data type, attributes and dependencies null, so it
        // reports no data type and no attributes.
        if (!shallow) {
            this.annotation = state.annotation;
            if (state.hasDataType()) {
                // The data type is duplicated through DataTypeFactory, so the clone's type is a
                // separate object from the source's.
                this.setDataType(DataTypeFactory.cloneDataType(state.getDataType()));
            }

            if (state.attributes != null) {
                // New containers are built so that adding or removing entries on the clone leaves
                // the source untouched. The attribute values and Dependency objects inside are
                // still shared.
                this.attributes = new HashMap<String, Object>(state.attributes);
            }
            if (state.dependencies != null) {
                this.dependencies = new HashSet<Dependency>(state.dependencies);
            }
        }  
    }

    /**
     * Always builds a base ResourceState through the copy constructor above.
     */
    public ResourceState cloneState(boolean shallow) {
        return new ResourceState(this, shallow);
    }

    public void reset() {
         // nothing to do at this level
    }

    //-----------------------------------------------------------------------------------

    public void addChildReference(int id,
                                int cid,
                                String name,
                                short type,
                                short subType) {
        // nothing to do at this level.
    }

    public void removeChildReference(int id,
                                int cid,
                                String name,
                                short type,
                                short subType) {
     // nothing to do at this level.
    }

    public void updateChildReferenceCid(int id,
                                int cid,
                                String name,
                                short type,
                                short subType) {
        // nothing to do at this level.
    }

    public void updateChildReferenceName(int id,
                                int cid,
                                String name,
                                short type,
                                short subType,
                                String newName) {
        // nothing to do at this level.
    }

    /**
     * Always null here, since a base state keeps no child references.
     */
    public ChildReference getChildReference(String name, short type) {

        // no child reference at this level.
        return null;
    }

    /** <b>ChildReference information</b> (folder only).
    * <p><b>  List of immediate children of this folder.</b></p>
    */
    public Iterable<ChildReference> getChildReferences() {
        // Returns an empty, immutable list rather than null, so callers can iterate without a
        // check.
        return Collections.emptyList();
    }

    /** Dump the child references of this resource.
     */
    protected void dumpChildReferences(XmlWriter xw) throws XmlException {
        // nothing to do at this level
    }

    //-----------------------------------------------------------------------------------
    // Dump.

    /** Dump the state of this resource.
     */
    public void dump(XmlWriter xw) throws XmlException {

        // <Resource>
        xw.writeAttribute("id", Integer.toString(id));
        // Each writeAttribute call here belongs to the start element written further down. That is
        // why these calls must come before writeStartElement.
        xw.writeAttribute("cid", Integer.toString(cid));
        xw.writeAttribute("lowReferenceCid", Integer.toString(lowReferenceCid));
        xw.writeAttribute("highReferenceCid", Integer.toString(highReferenceCid));
        xw.writeAttribute("pid", Integer.toString(pid));
        xw.writeAttribute("datasource_id", Integer.toString(datasource_id));
        xw.writeAttribute("uid", Integer.toString(uid));
        xw.writeAttribute("deleted", Boolean.toString(deleted));
        // Flags are written in hex, so a flags value of 255 appears as "ff".
        xw.writeAttribute("flags", Integer.toHexString(flags));
        xw.writeAttribute("name", name);
        xw.writeAttribute("position", Short.toString(position));
        xw.writeAttribute("type", Short.toString(type));
        xw.writeAttribute("subtype", Short.toString(subtype));
        xw.writeAttribute("mutable", Boolean.toString(mutable));
        xw.writeAttribute("dirty", Boolean.toString(dirty));

        // Start element.  Use short name.
        String ename = this.getClass().getName();
        // Keeps only the simple class name, so a TableState dumps as a TableState element rather
        // than under its full package name.
        ename = ename.substring(ename.lastIndexOf('.') + 1);
        xw.writeStartElement(ename);

        // <Annotation>
        if (annotation != null) {
            xw.writeElement("annotation", annotation);
        }

        // <Datatype>
        if (hasDataType()) {
            xw.writeElement("datatype", getDataType().toString());
        }

        // <Attribute>
        if (attributes != null) {
            for (Map.Entry<String, Object> e : attributes.entrySet()) {                
                // The name and value attributes are queued first and then attached to an empty
                // attribute element. Each value is turned into text by MetadataAttributeCoder.
                xw.writeAttribute("name", e.getKey());
                xw.writeAttribute("value", MetadataAttributeCoder.toString(e.getValue()));

                // Attributes are simply key-value pairs.  There are no 
                // start and end elements since there are no attribute children.
                xw.writeEmptyElement("attribute");
            }
        }

        // Dependency information.
        if (dependencies != null) {
            // Each dependency becomes a dependency element carrying path and type attributes, with
            // a nested signature element. The order follows the HashSet's iteration and is not
            // stable between runs.
            for (Dependency ref : dependencies) {
                xw.writeAttribute("path", ref.getPath().toString());
                xw.writeAttribute("type", Short.toString(ref.getType()));
                xw.writeStartElement("dependency");

                // <Signature>
                xw.writeElement("signature", ref.getSignature().toString());

                xw.writeEndElement("dependency");
            }
        }

        /** <b>ChildReference information</b> (folder only).
         *  <p><b>  List of immediate children of this folder.</b></p>
         */
        dumpChildReferences(xw);

        // Close the top level dump element.        
        xw.writeEndElement(ename);
    }

    /**
     * Maps a resource type code to its state class: 2 gives TableState, 3 gives ProcedureState, 1
     * and 8 both give ContainerState, 10 gives DefinitionSetState and 18 gives RelationshipState.
     * Any other code falls back to a plain ResourceState.
     */
    public static ResourceState createState(short type) {

        switch (type) {
            case 2:            return new TableState();
            case 3:            return new ProcedureState();
            case 1:
            case 8:            return new ContainerState();
            case 10:           return new DefinitionSetState();
            case 18:           return new RelationshipState();
        }
        return new ResourceState();
    }

    public boolean hasDataType() {
        return datatype != null;
    }

    public DataType getDataType() {
        return datatype;
    }

    public void setDataType(DataType d) {
        this.datatype = d;
    }

    /*packaged*/ int cid; 

    /*packaged*/ int lowReferenceCid; 

    /*packaged*/ int highReferenceCid; 

    /*packaged*/ boolean deleted; 
    
    /*packaged*/ Path deletedPath; 
    
    /*packaged*/ int flags; 

    /*packaged*/ int id; 

    /*packaged*/ String name;
    
    /*packaged*/ int pid; 
 
    /*packaged*/ int datasource_id;

    /*packaged*/ short position; 

    /*packaged*/ short subtype; 

    /*packaged*/ short type; 

    /*packaged*/ String annotation;

    /**
     * Kept private and reached only through hasDataType, getDataType and setDataType. sizeof
     * charges just its reference slot, not the type object it points to.
     */
    private DataType datatype;

    /*packaged*/ Path cachedPath;
    /*packaged*/ int cachedPathCid;
}
