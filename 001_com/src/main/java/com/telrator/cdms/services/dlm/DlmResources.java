/*
 * Message catalog for the dlm domain that maps each numeric error code to a message pattern. It
 * also exposes the bundle parameters built from this class's name, class loader and domain.
 */
package com.telrator.cdms.services.dlm;

import com.telrator.common.CompositeResourceBundle;
import com.telrator.common.ResourceBundleParams;

public class DlmResources extends CompositeResourceBundle {
	public static final String DOMAIN = "dlm";
	private static final ResourceBundleParams bundleParams = new ResourceBundleParams(
			DlmResources.class.getName(),
			DlmResources.class.getClassLoader(), // loader
			DOMAIN); // catalog

	public static final int ERROR_INTERNAL = 2900001;
	public static final int ERROR_CANNOT_LOAD_MODULE = 2900002;
	public static final int ERROR_CANNOT_UNLOAD_MODULE = 2900003;

	/**
	 * Keys are the codes as decimal strings, so ERROR_CANNOT_LOAD_MODULE is looked up as
	 * "2900002"; {0} and {1} are filled from the arguments array in order.
	 */
	static final Object CONTENTS[][] = new Object[][] {
		{ Integer.toString(ERROR_INTERNAL), "Internal error \"{0}\"." },
		{ Integer.toString(ERROR_CANNOT_LOAD_MODULE), "Error loading module \"{0}\". \"{1}\"" },
		{ Integer.toString(ERROR_CANNOT_UNLOAD_MODULE), "Error unloading module \"{0}\". \"{1}\"" },
	};

	@Override
	public Object[][] getContents() {
		return CONTENTS;
	}

	public static ResourceBundleParams getBundleParams() {
		return bundleParams;
	}

	public static CompositeResourceBundle getBundle() {
		return bundleParams.getBundle(null);
	}
}
