package com.telrator.server.api.core;

import java.util.List;

public class ApiMember {
	
	String name;
	String domainName;
	int id;
	String annotation;
	List memberReferences;
	int rights;
	int effectiveRights;
	int inheritedRights;
	boolean isLocked;

	public ApiMember() {
		
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the domainName
	 */
	public String getDomainName() {
		return domainName;
	}

	/**
	 * @param domainName the domainName to set
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the annotation
	 */
	public String getAnnotation() {
		return annotation;
	}

	/**
	 * @param annotation the annotation to set
	 */
	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}
	
	public List getMemberReferences() {
		return memberReferences;
	}
	
	public void setMemberReferences(List memberRefs) {
		this.memberReferences = memberRefs;
	}

	public int getEffectiveRights() {
		return rights | inheritedRights;
	}
	
	public int getInheritedRights() {
		return inheritedRights;
	}

	public void setInheritedRights(int inheritedRights) {
		this.inheritedRights = inheritedRights;
	}
	
	public int getRights() {
		return rights;
	}

	public void setRights(int rights) {
		this.rights = rights;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

}
