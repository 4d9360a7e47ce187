/*
 * Holds a container's child references as a concurrent map from (name, type) to (id, cid), on top
 * of the inherited resource state. ContainerImpl changes the map through addChildReference and
 * removeChildReference and reads it directly. Copies made by cloneState get their own map filled
 * with the same entries. Each entry stores only id and cid, so references read back report subtype
 * 0.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.Intern;
import com.telrator.common.repository.NameTypePair;
import com.telrator.data.internal.MemorySizeInfo;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerState extends ResourceState {
	// map (name,type) -> child(id,cid)
	Map<NameTypePair,IdCidPair> children = new ConcurrentHashMap<NameTypePair,IdCidPair>(8);

	public ContainerState() {
	}

	@Override
	public int sizeof(IdentityHashMap isVisited) {
		int size = super.sizeof(isVisited);
		// A zero size from the superclass is passed through as zero. Otherwise the estimated size
		// of the map and one object reference are added.
		if (size == 0) return 0;
		size += estimateAttrSize(this.children, isVisited);
		size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
		return size;
	}

	/**
	 * Creates a copy of the specified ContainerState.
	 * @param state The state to copy.
	 * @param shallow <b>true</b> for a shallow copy; otherwise, <b>false</b>.
	 */
	public ContainerState(ContainerState state, boolean shallow) {
		super(state, shallow);
		// The map is never shared between copies, whatever shallow is: entries are copied into
		// this instance's own map, while the key and value objects themselves are reused.
		this.children.putAll(state.children);
	}

	@Override
	public ResourceState cloneState(boolean shallow) {
		return new ContainerState(this, shallow);
	}

	@Override
	public void addChildReference(int id, int cid, String name, short type, short subType) {
		// Replaces any existing entry for the same name and type; subType is not stored.
		children.put(new NameTypePair(Intern.intern(name), type), new IdCidPair(id, cid));
	}

	@Override
	public void removeChildReference(int id, int cid, String name, short type, short subType) {
		// only remove if the entry for name,type refers to the same id
		NameTypePair key = new NameTypePair(name,type);
		IdCidPair icp = children.get(key);
		// For example, if ("a", 3) maps to id 7, a call with id 5 leaves the entry in place; the
		// cid is not compared.
		if (icp != null && id == icp.id)
			children.remove(key);
	}

	@Override
	public void updateChildReferenceCid(int id, int cid, String name, short type, short subType) {
		// Overwrites the pair under the key; because put also inserts, a key not yet present is
		// added.
		children.put(new NameTypePair(name, type), new IdCidPair(id, cid));
	}

	@Override
	public void updateChildReferenceName(int id, int cid, String name, short type, short subType, String newName) {
		// If newName already has an entry of the same type, that entry is overwritten.
		children.remove(new NameTypePair(name, type));
		children.put(new NameTypePair(Intern.intern(newName), type), new IdCidPair(id, cid));
	}

	@Override
	public ChildReference getChildReference(String name, short type) {
		NameTypePair nameType = new NameTypePair(name, type);
		IdCidPair idCid = children.get(nameType);
		if (idCid != null) {
			// Reports the name from the lookup key and subtype 0.
			return new ChildReference(idCid.id, idCid.cid, nameType.name, nameType.type, (short)0);
		}
		return null;
	}

	@Override
	public Iterable<ChildReference> getChildReferences() {
		return new Iterable<ChildReference>() {
			@Override
			public Iterator<ChildReference> iterator() {
				// Each call wraps a fresh entry iterator over the concurrent map, which does not
				// throw ConcurrentModificationException if the map changes during iteration;
				// removal through it is refused.
				final Iterator<Map.Entry<NameTypePair,IdCidPair>> entries = children.entrySet().iterator();
				return new Iterator<ChildReference>() {
					@Override
					public boolean hasNext() {
						return entries.hasNext();
					}

					@Override
					public ChildReference next() {
						Map.Entry<NameTypePair,IdCidPair> entry = entries.next();
						NameTypePair nameType = entry.getKey();
						IdCidPair idCid = entry.getValue();
						return new ChildReference(idCid.id, idCid.cid, nameType.name, nameType.type, (short)0);
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	@Override
	protected void dumpChildReferences(XmlWriter xw) throws XmlException {
		super.dumpChildReferences(xw);
		// For each map entry, in iteration order, emits name, type, id and cid attributes followed
		// by writeEmptyElement("Child"), after the superclass output.
		Iterator it = children.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			NameTypePair ntp = (NameTypePair) e.getKey();
			IdCidPair icp = (IdCidPair) e.getValue();
			xw.writeAttribute("name", ntp.name);
			xw.writeAttribute("type", Short.toString(ntp.type));
			xw.writeAttribute("id", Integer.toString(icp.id));
			xw.writeAttribute("cid", Integer.toString(icp.cid));
			xw.writeEmptyElement("Child");
		}
	}
}
