/*
 * Carries a request to change the general security settings: five flags, enablePAM,
 * mayDisallowUser, logAuthFailures, logPerformance and assignModuleGroups, under the element
 * updateGeneralSettings. The handler reads each flag through its is-getter, which asks the
 * matching Element for a boolean value of this instance. Each descriptor passes 0, 1 as extra
 * arguments, where the single-id requests pass 1, 1 and the matching response passes none.
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class UpdateGeneralSettingsRequest extends XmlMonoid{
	@Override
	public MetaObject getMetaObject() {return meta;}
	public static final MetaObject meta = new MetaObject(UpdateGeneralSettingsRequest.class, SecuritySchema.DEFSET_NAMESPACE);

	/*************************************************************************************************************
	 *                                          Constructors
	 *************************************************************************************************************/
	
	public UpdateGeneralSettingsRequest() {
		// This sets the root name only. The child names come from the strings given to the Element
		// constructors below, such as enablePAM, whose case differs from the Java field enablePam.
		setElementName("updateGeneralSettings");
	}

	/*************************************************************************************************************
	 *                                         Meta Elements
	 *************************************************************************************************************/
	
	private static final Element enablePam = new Element(meta, TextElement.meta, "enablePAM", 0, 1);
	private static final Element mayDisallowUser = new Element(meta, TextElement.meta, "mayDisallowUser", 0, 1);
	private static final Element logAuthFailures = new Element(meta, TextElement.meta, "logAuthFailures", 0, 1);
	private static final Element logPerformance = new Element(meta, TextElement.meta, "logPerformance", 0, 1);
	private static final Element assignModuleGroups = new Element(meta, TextElement.meta, "assignModuleGroups", 0, 1);
	
	/*************************************************************************************************************
	 *                                       	Public Methods
	 *************************************************************************************************************/
	
	public Boolean isEnablePam() { return enablePam.getBooleanValue(this); }
	/**
	 * Each getter returns a Boolean object. If that object is null, unboxing it into a boolean
	 * throws NullPointerException, so callers should test for null before use.
	 */
	public Boolean isMayDisallowUser() { return mayDisallowUser.getBooleanValue(this);  }
	public Boolean isLogAuthFailures() { return logAuthFailures.getBooleanValue(this); }
	public Boolean isLogPerformance() { return logPerformance.getBooleanValue(this); }
	public Boolean isAssignModuleGroups() { return assignModuleGroups.getBooleanValue(this); }
	

}
