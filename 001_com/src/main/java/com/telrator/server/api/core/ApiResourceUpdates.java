/*
 * Groups resource changes into added, changed and moved references plus deleted ids. The
 * constructor starts every list empty, so callers can append at once.
 */
package com.telrator.server.api.core;

import java.util.ArrayList;
import java.util.List;

public class ApiResourceUpdates {
	 
	public List<ApiResourceRef> addedResources;
	public List<ApiResourceRef> changedResources;
	public List<ApiResourceRef> movedResources;
	public List<Integer> deletedResources;
	
	public ApiResourceUpdates() {
		addedResources = new ArrayList<ApiResourceRef>();
		changedResources = new ArrayList<ApiResourceRef>();
		movedResources = new ArrayList<ApiResourceRef>();
		deletedResources = new ArrayList<Integer>();
	}
}
