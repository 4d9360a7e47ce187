/*
 * Defines the do-nothing action named NONE, with bundle-provided display strings; all behaviour
 * comes from AbstractTriggerAction.
 */
package com.telrator.server.trigger;

import com.telrator.common.api.ApiResources;

/**
 *  None (do nothing) trigger action.
 *<p>  
 */
public class NoneAction
extends AbstractTriggerAction {

	//---------------------------------------------------------------------------------

	public NoneAction() {
		name = "NONE";
		displayName = ApiResources.getBundleMessage(6011);
		annotation = ApiResources.getBundleMessage(6111);
	}
}
