/*
 * Holds a domain's name, type, annotation and attribute list, set through the constructor or
 * setters, and can return those attributes with the domain admin password left out.
 */
package com.telrator.server.api.core;

import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeList;

import java.util.Iterator;

public class ApiDomain {

	// ---------------------------- Instance Members ----------------------------
	
	String name;
	
	String type;
	
	String annotation;
	
	AttributeList attributeList;
	
	// ---------------------------- Constructors --------------------------------
	
	public ApiDomain() {}
	
	public ApiDomain(String _name, String _type, String _annotation, AttributeList _attributeList) {
		this.name = _name;
		this.type = _type;
		this.annotation = _annotation;
		this.attributeList = _attributeList;
	}
	
	// ---------------------------- Public Methods ------------------------------
	
	public String getName() {
		return name;
	}

	/**
	 * Setters store values as given with no checks, so null is kept.
	 */
	public void setName(String _name) {
		name = _name;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String _type) {
		type = _type;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String _annotation) {
		annotation = _annotation;
	}

	public AttributeList getAttributeList() {
		return attributeList;
	}

    /**
     * Builds a new list of the same Attribute objects, skipping any whose name is exactly
     * a_domain_admin_password. A null attribute list yields an empty list, never null, and the
     * stored list is left unchanged.
     */
    public AttributeList getAttributeListWithNoPasswordAttribute()
    {
        AttributeList attrList = new AttributeList();
        if (this.attributeList != null) {
            Iterator it = this.attributeList.iterator();
            while (it.hasNext()) {
                Attribute attr = (Attribute)it.next();
                if (!attr.getName().equals("a_domain_admin_password")) {
                    attrList.add(attr);
                }
            }
        }
        return attrList;
    }
	
	public void setAttributeList(AttributeList _attributeList) {
		attributeList = _attributeList;
	}

}
