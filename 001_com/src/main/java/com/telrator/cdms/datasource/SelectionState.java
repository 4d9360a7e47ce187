/*
 * Pairs a metadata node with its selection level, held in public fields that the getters also
 * expose.
 */
package com.telrator.cdms.datasource;

import com.telrator.common.api.ConvertApi;
import com.telrator.server.repository.Metadata;

public class SelectionState {

	public int selectionState; // FULL (2) or PARTIAL (1) or NONE (0)
	public Metadata metadata;

	public SelectionState(Metadata meta, int selectionState ) {
		this.metadata = meta;
		this.selectionState = selectionState;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public int getSelectionState() {
		return selectionState;
	}
	
	/**
	 * Prints the path, the type and subtype names, then the level: 0, 1 and 2 print NONE, PARTIAL
	 * and FULL, and any other value prints as its number, e.g. 5 prints Select: 5.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append( metadata.getPath() );
		builder.append(" [");
		builder.append(ConvertApi.convertMetadataOrInternalTypeToTypeString(metadata.getType()));
		builder.append("/");
		builder.append(ConvertApi.convertMetadataSubtypeToSubtypeString(metadata.getSubType()));
		builder.append("] Select: ");
		switch ( selectionState ) {
		case 0: builder.append("NONE"); break;
		case 1: builder.append("PARTIAL"); break;
		case 2: builder.append("FULL"); break;
		default: builder.append(selectionState);
		}
		return builder.toString();
	}
}
