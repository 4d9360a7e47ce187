/*
 * Represents a definition stored as metadata under a definition set, which it reaches through its
 * parent. Equality and ordering compare subtype, name, data type and attributes, while the hash
 * uses only subtype and name, so equal definitions share a hash. Under parents with subtype -123
 * or -124, a data type set on a definition is cloned and tagged with the parent's path and the
 * type's qualified name. For definition subtypes -3907 and -3908 under such parents, a missing
 * data type is produced on read, either from the parent's type resolver or as a tagged copy of the
 * any-type.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.definition.DefinitionTypeResolver;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.types.XsDataTypes;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;

import java.util.Map;

import javax.xml.namespace.QName;

public class DefinitionImpl extends MetadataImpl implements Definition
{

	protected static final String  ATTR_NAMESPACE = "namespace";

	private static final Logger logger = Logger.getLogger(DefinitionImpl.class);

	public DefinitionImpl(RepositoryConnectionImpl connection, ResourceState state) {
		super(connection, state);
	}

	@Override
	public DefinitionSet getDefinitionSet() {
		// The cast requires the parent to be a DefinitionSet.
		return (DefinitionSet) getParent();
	}

	public String getNamespace()
	{
		return (String)getAttribute(ATTR_NAMESPACE);
	}

	public void setNamespace(String namespace)
	{
		setAttribute(ATTR_NAMESPACE, namespace);
	}

	/**
	 * Orders by subtype, then by name with null treated as "". Equal names then require an
	 * identical data type and identical attributes, and any difference there is ordered by the
	 * string form of the data types, then of the attributes.
	 */
	@Override
	public int compareTo(Object another)
	{
		Definition d2 = (Definition)another;
		// For example, a subtype-2 definition sorts before a subtype-5 one whatever their names.
		if (getSubType() < d2.getSubType())
			return -1;
		if (getSubType() > d2.getSubType())
			return 1;

		String d1Name = getName();
		if (d1Name == null)
			d1Name = "";
		String d2Name = d2.getName();
		if (d2Name == null)
			d2Name = "";
		int result = d1Name.compareTo(d2Name);
		if (result != 0)
			return result;

		// now compare data types and properties
		if (!DataTypeComparator.exactlyEquals(getDataType(), d2.getDataType()))
			return orderDistinct(getDataType(), d2.getDataType(), d2);
		Map d1Props = getAttributes();
		Map d2Props = d2.getAttributes();
		if (!d1Props.equals(d2Props))
			return orderDistinct(d1Props, d2Props, d2);

		return 0;
	}

	private int orderDistinct(Object v1, Object v2, Definition d2)
	{
		// Values that differ but print alike are ordered by identity hash; 0 is returned only when
		// those hashes also match.
		int result = String.valueOf(v1).compareTo(String.valueOf(v2));
		if (result != 0)
			return result;
		int h1 = System.identityHashCode(this);
		int h2 = System.identityHashCode(d2);
		return h1 < h2 ? -1 : (h1 > h2 ? 1 : 0);
	}

	@Override
	public int hashCode()
	{
		// A null name leaves the hash as the subtype, the same as "" whose hash is 0, which agrees
		// with compareTo treating null as "".
		int hash = getSubType();
		if (getName() != null) {
			hash ^= getName().hashCode();
		}
		return hash;
	}

	@Override
	public boolean equals(Object another)
	{
		if (another instanceof Definition) {
			// True only when subtype, name, data type and attributes all match.
			return compareTo(another) == 0;
		}
		return false;
	}

	@Override
	public void setDataType(DataType datatype) {
		// A null data type skips the parent check and is stored as is.
		if (datatype != null) {
			DefinitionSetImpl defSet = (DefinitionSetImpl)getParentInternal();
			if (defSet.getSubTypeInternal() == -123 ||
			    defSet.getSubTypeInternal() == -124) {
    			// Clone so the reference can point at this definition set
    			datatype = DataTypeFactory.cloneDataType(datatype);
    			// Both references are set on the clone: the parent's path and the data type's
    			// qualified name, each as a string.
    			datatype.setReferenceDefinitionSet(this.getParent().getPath().toString());
    			datatype.setReferenceType(datatype.getQualifiedName().toString());
    		}
    	}
    	super.setDataType(datatype);
	}

	@Override
	public DataType getDataTypeInternal() {
		DataType dataType = super.getDataTypeInternal();

		// Resolution runs only when no data type is stored, and its result is returned without
		// being written back, so each call resolves again.
		if (dataType == null) {
			// Attempt resolution now for subtypes -3907 and -3908
			DefinitionSetImpl defSet = (DefinitionSetImpl) getParentInternal();

			if ((state.subtype == -3907 ||
			     state.subtype == -3908)
			    && (defSet.getSubTypeInternal() == -123 ||
			        defSet.getSubTypeInternal() == -124)) {
				// At impact level 0 the parent's lazily built resolver is asked; any exception is
				// logged at debug level and leaves the result null.
				if (defSet.getImpactLevel() == 0) {
					try {
						DefinitionTypeResolver typeResolver = defSet.getDefinitionTypeResolver();
						if (typeResolver != null) {
							dataType = typeResolver.convertDefinitionType(QName.valueOf(state.name), state.subtype);
						}
					} catch (Exception e) {
						logger.debug( e );
					}
				}
				else
				if (dataType == null) {
					// At other impact levels the result is a placeholder: a clone of XSANYTYPE
					// whose reference type is this definition's name and whose reference set is
					// the parent's path.
					dataType = DataTypeFactory.cloneDataType(XsDataTypes.XSANYTYPE);
					dataType.setReferenceType(state.name);
					dataType.setReferenceDefinitionSet(defSet.getPathInternal().toString());
				}
			}
		}

		return dataType;
	}
}
