package com.telrator.server.ws;

import com.telrator.common.repository.Path;
import com.telrator.common.ws.binding.soap.SOAPBindingDefaults;
import com.telrator.server.repository.CompositeWebService;

public class WSBindingFactory {

	/**
	 * Each remaining part is rewritten as an NCName, and the result is made absolute for use as
	 * the URL path.
	 */
	protected Path makeUrlPath(CompositeWebService webService) {
		
		// Remove the first two parts of the service path
		Path urlPath = webService.getPath().subpath(2);
		
		// Converts each part to an NCName
		for (int i = 0; i < urlPath.getNumParts(); i++) {
			urlPath.setPart(i, SOAPBindingDefaults.makeNCName(urlPath.getPart(i)));
		}
		
		urlPath.setAbsolute(true);
		return urlPath;
	}

}
