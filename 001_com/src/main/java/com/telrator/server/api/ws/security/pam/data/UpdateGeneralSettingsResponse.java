/*
 * Builds the reply to a general-settings update, carrying the five flags enablePAM,
 * mayDisallowUser, logAuthFailures, logPerformance and assignModuleGroups under the element
 * updateGeneralSettingsResponse. Each setter writes one flag of this instance through
 * setBooleanValue and returns this. A reply can therefore be filled in one chained expression,
 * such as new UpdateGeneralSettingsResponse().setEnablePam(true).setlogPerformance(false).
 */
package com.telrator.server.api.ws.security.pam.data;

import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.xml.monoid.Element;
import com.telrator.xml.monoid.MetaObject;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.TextElement;

public class UpdateGeneralSettingsResponse extends XmlMonoid {
	@Override
	public MetaObject getMetaObject() {return meta;}
	public static final MetaObject meta = new MetaObject(UpdateGeneralSettingsResponse.class, SecuritySchema.DEFSET_NAMESPACE);

	/*************************************************************************************************************
	 *                                          Constructors
	 *************************************************************************************************************/
	
	public UpdateGeneralSettingsResponse() {
		setElementName("updateGeneralSettingsResponse");
	}
	
	/*************************************************************************************************************
	 *                                         Meta Elements
	 *************************************************************************************************************/
	private static final Element enablePam = new Element(meta, TextElement.meta, "enablePAM");
	/**
	 * These descriptors pass no extra arguments, unlike the 0, 1 pair on the same names in
	 * UpdateGeneralSettingsRequest.
	 */
	private static final Element mayDisallowUser = new Element(meta, TextElement.meta, "mayDisallowUser");
	private static final Element logAuthFailures = new Element(meta, TextElement.meta, "logAuthFailures");
	private static final Element logPerformance = new Element(meta, TextElement.meta, "logPerformance");
	private static final Element assignModuleGroups = new Element(meta, TextElement.meta, "assignModuleGroups");
	
	/*************************************************************************************************************
	 *                                       	Public Methods
	 *************************************************************************************************************/
	
	public UpdateGeneralSettingsResponse setEnablePam(boolean value) { 
		// The parameter is a primitive boolean, so these setters can only write true or false,
		// never null.
		enablePam.setBooleanValue(this, value);
		return this; 
	}
	
	/**
	 * Apart from setEnablePam, the setters keep a lower-case letter after set, as in
	 * setmayDisallowUser, and callers must use these exact names.
	 */
	public UpdateGeneralSettingsResponse setmayDisallowUser(boolean value) { 
		mayDisallowUser.setBooleanValue(this, value);
		return this; 
	}
	
	public UpdateGeneralSettingsResponse setlogAuthFailures(boolean value) { 
		logAuthFailures.setBooleanValue(this, value);
		return this; 
	}
	
	public UpdateGeneralSettingsResponse setlogPerformance(boolean value) { 
		logPerformance.setBooleanValue(this, value);
		return this; 
	}
	
	public UpdateGeneralSettingsResponse setassignModuleGroups(boolean value) { 
		assignModuleGroups.setBooleanValue(this, value);
		return this; 
	}
}
