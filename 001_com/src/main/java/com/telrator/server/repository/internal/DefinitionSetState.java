/*
 * Keeps a definition set's child references as name-and-subtype keys mapped to id/cid pairs,
 * spread over six lazily created maps chosen by subtype code. addChildReference,
 * removeChildReference and getChild use the same code-to-map switch, so a child is only found when
 * it is looked up with the subtype it was stored under. The two update methods are built from add
 * and remove. getChildReferences and dumpChildReferences walk the six maps in one fixed order, and
 * sizeof adds a memory estimate for the maps to a large fixed allowance.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.Intern;
import com.telrator.common.definition.DefinitionTypeResolver;
import com.telrator.common.repository.NameTypePair;
import com.telrator.data.internal.MemorySizeInfo;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**********************************************************************************************
 * State object for definition set resources, holding their child definitions by subtype.
 */
public class DefinitionSetState
extends ResourceState
{

    /**
     * Shared by the three subtype codes -3910, -3909 and -3907; the code stays part of the key, so
     * one name can appear here once per code. Null until the first add with one of those codes.
     */
    Map<NameTypePair, IdCidPair> defs;
    /**
     * Each of these maps holds one subtype code and stays null until addChildReference first
     * stores that code.
     */
    Map<NameTypePair, IdCidPair> elementDefs;
    Map<NameTypePair, IdCidPair> messageDefs;
    Map<NameTypePair, IdCidPair> portTypeDefs;
    Map<NameTypePair, IdCidPair> bindingDefs;
    Map<NameTypePair, IdCidPair> serviceDefs;

    /**
     * Copied by reference in the clone constructor and set to null by reset.
     */
    protected DefinitionTypeResolver definitionTypeResolver;

    /******************************************
     * Default constructor.
     */
    public DefinitionSetState()
    {
    }

    /**
     * Returns 0 when the superclass reports this object as already counted, so a shared state is
     * not counted twice. Otherwise the total is the superclass size, plus an estimate and one
     * reference size for each of the six maps, plus one more reference size, plus the fixed
     * 1,000,000 allowance.
     */
    @Override
    public int sizeof(final IdentityHashMap isVisited) {
        // don't bother counting if already visited
        int size = super.sizeof(isVisited);

        // A zero from super is taken as "already visited", so none of the maps is counted on this
        // path.
        if (size == 0)
            return 0;

        // default + one hashmap reference per storage object
        // defs, -3910, -3909, -3907
        size += estimateAttrSize(defs, isVisited) + MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");

        // elementDefs
        size += estimateAttrSize(elementDefs, isVisited) + MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");

        // messageDefs
        size += estimateAttrSize(messageDefs, isVisited) + MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");

        // portTypeDefs
        size += estimateAttrSize(portTypeDefs, isVisited) + MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");

        // bindingDefs
        size += estimateAttrSize(bindingDefs, isVisited) + MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");

        // serviceDefs
        size += estimateAttrSize(serviceDefs, isVisited) + MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
        // A seventh reference size on top of the six added with the maps.
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");

        // The allowance is the same whatever the maps hold; even a state with no children comes to
        // at least 1,000,000 more than its superclass.
        size += estimateSizeOfCachedDataTypes();

        return size;
    }

    /**
     * A fixed figure, not computed from any field.
     */
    private int estimateSizeOfCachedDataTypes() {
        // just guess as an upper bound
        return 1000000;
    }


    /******************************************
     * Clone constructor.
     */
    public DefinitionSetState(
            final DefinitionSetState state,
            final boolean shallow)
    {
        // The shallow flag only reaches the superclass; the maps below are copied in either case.
        super(state, shallow);

        // Each non-null map goes into a new HashMap, so adds and removes on the clone leave the
        // source's maps unchanged; the key and value objects themselves are shared.
        if (state.defs != null)
            defs = new HashMap<NameTypePair, IdCidPair>(state.defs);
        if (state.elementDefs != null)
            elementDefs = new HashMap<NameTypePair, IdCidPair>(state.elementDefs);
        if (state.messageDefs != null)
            messageDefs = new HashMap<NameTypePair, IdCidPair>(state.messageDefs);
        if (state.portTypeDefs != null)
            portTypeDefs = new HashMap<NameTypePair, IdCidPair>(state.portTypeDefs);
        if (state.bindingDefs != null)
            bindingDefs = new HashMap<NameTypePair, IdCidPair>(state.bindingDefs);
        if (state.serviceDefs != null)
            serviceDefs = new HashMap<NameTypePair, IdCidPair>(state.serviceDefs);

        // The resolver is the same instance in both states.
        definitionTypeResolver = state.definitionTypeResolver;
    }


    /******************************************
     * Create a copy of this state object.
     */
    @Override
    public ResourceState cloneState(
            final boolean shallow)
    {
        // Copies through the clone constructor, so every map is a new map even when shallow is
        // true.
        return new DefinitionSetState(this, shallow);
    }


    /******************************************
     * Get the resource id for a child given its name and type.
     */
    public IdCidPair getChild(
            final String name,
            final short  type)
    {
        // The switch uses the same code groups as addChildReference, and the key carries the code
        // passed in. For example, a child added as ("x", -3910) is not found by getChild("x",
        // -3909), because that looks up a different key in the same map.
        switch (type) {
        // Three codes share the defs map.
        case -3910:
        case -3909:
        case -3907:
            if (defs != null)
                return defs.get(new NameTypePair(name, type));
            break;
        case -3908:
            if (elementDefs != null)
                return elementDefs.get(new NameTypePair(name, type));
            break;
        case -3914:
            if (serviceDefs != null)
                return serviceDefs.get(new NameTypePair(name, type));
            break;
        case -3911:
            if (portTypeDefs != null)
                return portTypeDefs.get(new NameTypePair(name, type));
            break;
        case -3912:
            if (bindingDefs != null)
                return bindingDefs.get(new NameTypePair(name, type));
            break;
        case -3913:
            if (messageDefs != null)
                return messageDefs.get(new NameTypePair(name, type));
            break;
        }
        // Reached for a code outside the switch, for a map that is still null, and after a break;
        // a key missing from its map returns null from get.
        return null;
    }


    /******************************************
     * Add a child reference.
     */
    @Override
    public void addChildReference(
            final int    id,
            final int    cid,
            String       name,
            final short  type,
            final short  subtype)
    {
        // The name is passed through Intern.intern before it goes into the key.
        name = Intern.intern(name);

        // The type argument is not used here, only the subtype. A subtype outside these cases adds
        // nothing and raises no error.
        switch (subtype) {

        case -3910:
        case -3909:
        case -3907:
            if (defs == null)
                defs = new HashMap<NameTypePair, IdCidPair>();
            // HashMap.put replaces the id/cid of an existing key, so adding the same name and
            // subtype again keeps a single entry with the newest values.
            defs.put(new NameTypePair(name, subtype), new IdCidPair(id, cid));
            break;

        case -3908:
            if (elementDefs == null)
                elementDefs = new HashMap<NameTypePair, IdCidPair>();
            elementDefs.put(new NameTypePair(name, subtype), new IdCidPair(id, cid));
            break;

        case -3913:
            if (messageDefs == null)
                messageDefs = new HashMap<NameTypePair, IdCidPair>();
            messageDefs.put(new NameTypePair(name, subtype), new IdCidPair(id, cid));
            break;

        case -3911:
            if (portTypeDefs == null)
                portTypeDefs = new HashMap<NameTypePair, IdCidPair>();
            portTypeDefs.put(new NameTypePair(name, subtype), new IdCidPair(id, cid));
            break;

        case -3912:
            if (bindingDefs == null)
                bindingDefs = new HashMap<NameTypePair, IdCidPair>();
            bindingDefs.put(new NameTypePair(name, subtype), new IdCidPair(id, cid));
            break;

        case -3914:
            if (serviceDefs == null)
                serviceDefs = new HashMap<NameTypePair, IdCidPair>();
            serviceDefs.put(new NameTypePair(name, subtype), new IdCidPair(id, cid));
            break;

        }
    }


    /******************************************
     * Remove a child reference.
     */
    @Override
    public void removeChildReference(
            final int    id,
            final int    cid,
            final String name,
            final short  type,
            final short  subtype)
    {
        switch (subtype) {

        case -3910:
        case -3909:
        case -3907:
            if (defs != null)
                defs.remove(new NameTypePair(name, subtype));
            break;

        case -3908:
            if (elementDefs != null)
                elementDefs.remove(new NameTypePair(name, subtype));
            break;

        case -3913:
            if (messageDefs != null)
                messageDefs.remove(new NameTypePair(name, subtype));
            break;

        case -3911:
            if (portTypeDefs != null)
                portTypeDefs.remove(new NameTypePair(name, subtype));
            break;

        case -3912:
            if (bindingDefs != null)
                bindingDefs.remove(new NameTypePair(name, subtype));
            break;

        case -3914:
            if (serviceDefs != null)
                serviceDefs.remove(new NameTypePair(name, subtype));
            break;
        }
    }


    /******************************************
     * Update the cid portion of a child reference.
     */
    @Override
    public void updateChildReferenceCid(
            final int    id,
            final int    cid,
            final String name,
            final short  type,
            final short  subtype)
    {
        // Works because addChildReference puts under the same name and subtype key, which replaces
        // the stored pair with a new one holding the new cid.
        addChildReference(id, cid, name, type, subtype);
    }


    /******************************************
     * Update the name portion of a child reference.
     */
    @Override
    public void updateChildReferenceName(
            final int         id,
            final int         cid,
            final String      oldName,
            final short       type,
            final short       subtype,
            final String      newName)
    {
        // The remove must come first: the entry is keyed by name, so the old key has to go before
        // the new name is added. With an unknown subtype both calls do nothing.
        removeChildReference(id, cid, oldName, type, subtype);
        addChildReference(id, cid, newName, type, subtype);
    }


    /******************************************
     * Return an Iterable of the child references of this state object.
     */
    @Override
    public Iterable<ChildReference> getChildReferences()
    {
        // A new list is built on every call, so callers get a snapshot and changes to it do not
        // reach the maps.
        List<ChildReference> references = new ArrayList<ChildReference>();

        // Sets the walk order: defs, element, portType, message, binding, then service. Within
        // each map the order is HashMap iteration order.
        Map<NameTypePair, IdCidPair>[] childDefs = new Map[]
                {defs,elementDefs,portTypeDefs,messageDefs,bindingDefs,serviceDefs};

        NameTypePair ot;
        IdCidPair oc;
        for (int i=0; i < childDefs.length; i++) {
            if (childDefs[i] != null) {
                for (Map.Entry<NameTypePair, IdCidPair> e : childDefs[i].entrySet()) {
                    ot = e.getKey();
                    oc = e.getValue();
                    // Every reference is made with type 11 and subtype 0, whatever code its key
                    // holds; the stored code appears only in dumpChildReferences.
                    ChildReference c = new ChildReference(
                            oc.id,
                            oc.cid,
                            ot.name,
                            (short)11,
                            (short)0);
                    references.add(c);
                }
            }
        }
        return references;
    }


    /******************************************
     * Dump a list of the child references of this state object to an XML writer.
     */
    @Override
    protected void dumpChildReferences(
            final XmlWriter xw)
    throws XmlException
    {
        // The superclass writes its own children first; the definition children follow in the same
        // map order as getChildReferences.
        super.dumpChildReferences(xw);

        Map<NameTypePair, IdCidPair>[] childDefs = new Map[]
                {defs,elementDefs,portTypeDefs,messageDefs,bindingDefs,serviceDefs};

        NameTypePair ot;
        IdCidPair oc;
        for (int i=0; i < childDefs.length; i++) {
            if (childDefs[i] != null) {
                for (Map.Entry<NameTypePair, IdCidPair> e : childDefs[i].entrySet()) {
                    ot = e.getKey();
                    oc = e.getValue();
                    // One Child element per entry: its five attributes are written first and then
                    // the empty element is written. Type is always 11 and subtype is the code
                    // stored in the key.
                    xw.writeAttribute("name",       ot.name);
                    xw.writeAttribute("type",       Short.toString((short)11));
                    xw.writeAttribute("subtype",    Short.toString(ot.type));
                    xw.writeAttribute("id",         Integer.toString(oc.id));
                    xw.writeAttribute("cid",        Integer.toString(oc.cid));
                    xw.writeEmptyElement("Child");
                }
            }
        }
    }


    /**************************************************************
     * Free as much memory in this object as possible, so that
     * it doesn't prevent the garbage collector from reclaiming it.
     */
    @Override
    public void reset()
    {
        // Only the resolver is cleared here; the six maps are left as they are before the
        // superclass reset runs.
        definitionTypeResolver = null;
        super.reset();
    }


}
