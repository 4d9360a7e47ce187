/*
 * Defines the condition named NONE, with bundle-provided display strings; it never fires, because
 * register and unregister do nothing.
 */
package com.telrator.server.trigger;

import com.telrator.common.api.ApiResources;

/**
 *  None trigger condition.
 *<p>  
 */
public class NoneCondition
extends AbstractTriggerCondition {

	//---------------------------------------------------------------------------------

	public NoneCondition() {
		name = "NONE";
		displayName = ApiResources.getBundleMessage(6000);
		annotation = ApiResources.getBundleMessage(6100);
	}
}
