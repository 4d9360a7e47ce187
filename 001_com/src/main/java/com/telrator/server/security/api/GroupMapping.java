/*
 * Models one mapping entry in the security namespace that links an identifier to a group under a
 * named mapping type. Its values live in static attribute descriptors registered on the shared
 * meta object, so each getter and setter reads or writes the given instance through a descriptor.
 * Setters return the instance, which lets calls be chained as the three-argument constructor does.
 */
package com.telrator.server.security.api;

import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.IdAttribute;
import com.telrator.xml.monoid.common.StringAttribute;

public class GroupMapping extends XmlMonoid
{
	private static final String	ATTR_ID				= "id";
	private static final String	ATTR_MAPPING_TYPE	= "type";
	private static final String	ATTR_NAME			= "identifier";
	private static final String	ATTR_GROUP			= "group";

	public static final MetaObject meta = new MetaObject(GroupMapping.class, "http://www.telrator.com/services/system/util/security");

	static IdAttribute		id		= new IdAttribute(meta, ATTR_ID);

	static StringAttribute	type	= new StringAttribute(meta, ATTR_MAPPING_TYPE);
	static StringAttribute	name	= new StringAttribute(meta, ATTR_NAME);
	static StringAttribute	group	= new StringAttribute(meta, ATTR_GROUP);

	static {
		// Type, identifier and group are all marked required, and identifier and group fall back
		// to an empty string when unset.
		type.setRequired();
		name.setDefaultValue("").setRequired();
		group.setDefaultValue("").setRequired();
	}

	@Override
	public MetaObject getMetaObject()
	{
		return meta;
	}

	public GroupMapping() {}

	public GroupMapping(String mappingType, String name, String group) {
		setType(mappingType);
		setName(name);
		setGroup(group);
	}

	//---getters

	public String getId()
	{
		return id.getValue(this);
	}

	public String getType()
	{
		return type.getValue(this);
	}

	public String getName()
	{
		return name.getValue(this);
	}

	public String getGroup()
	{
		return group.getValue(this);
	}

	//---setters

	public GroupMapping setType(String type)
	{
		GroupMapping.type.setStringValue(this, type);
		return this;
	}

	public GroupMapping setName(String name)
	{
		GroupMapping.name.setStringValue(this, name);
		return this;
	}

	public GroupMapping setGroup(String group)
	{
		GroupMapping.group.setStringValue(this, group);
		return this;
	}

	//---clearers

	public GroupMapping clearId()
	{
		// Only the id has a clearer; the other values are changed through their setters.
		id.clearValue(this);
		return this;
	}

}
