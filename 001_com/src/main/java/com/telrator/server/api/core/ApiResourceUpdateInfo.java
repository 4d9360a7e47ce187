/*
 * Public-field record of a resource's path, type, ids, child and expansion flags, and timestamps.
 */
package com.telrator.server.api.core;

import com.telrator.common.repository.Path;

public class ApiResourceUpdateInfo {
 
	public Path path;
	public short type;
	public int id;
	public int changeId;
	public Boolean hasChildren;
	public Boolean isExpanded;
	public long lastClientRefresh;
	public long lockCreateTime;
}
