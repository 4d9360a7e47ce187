/*
 * Server action that checks the license for the component named by its one required attribute,
 * through the LicenseManager provider. A CompositeLicenseException is rewrapped as an ApiException
 * with code 9901500, so performServerAction reports it under that code instead of the generic one.
 * Success adds no message.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.license.CompositeLicenseException;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.List;

public class CheckLicenseAction 
extends AbstractServerAction
{
	private static final String NAME = "CheckLicense";
    private static final String ATTR_COMPONENT = "component";

	public CheckLicenseAction()
	{
		super(NAME);
	}

	@Override
	protected AttributeDefList createAttributeDefs()
	{
        final AttributeDefList defs = new AttributeDefList();
        
        AttributeDef def;
        def = new AttributeDef(ATTR_COMPONENT, 9, 2, getAnnotation(NAME+"."+ATTR_COMPONENT));
        // Marked required for the validation step that runs before doServerAction.
        def.setRequired(Boolean.TRUE);
        defs.add(def);
        
        return defs;
	}

	@Override
	protected void doServerAction(
			final TransactionContext tcontext,
			final Request request,
			final AttributeList attrs,
			final List<MessageEntry> messages)
	throws Exception
	{
		// Read directly from attrs rather than through getAttributeValue, because no default is
		// declared.
		final String component = (String)attrs.getValue(ATTR_COMPONENT);

		try {
			LicenseManager.Provider.getInstance().checkLicense(component);
		} catch (final CompositeLicenseException cle) {
			// The license exception is kept as the cause of the new ApiException.
			throw new ApiException(cle, "NotAllowed", 9901500 );
		}
	    return;
	}

	@Override
	public int requiredRight()
	{
		return 1;
	}
}
