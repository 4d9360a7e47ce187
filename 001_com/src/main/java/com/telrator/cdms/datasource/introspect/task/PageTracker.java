package com.telrator.cdms.datasource.introspect.task;

import com.telrator.common.Page;

/** 
 * PageTracker helper class
 * 
 */
public class PageTracker {

	/**
	 * 0 is always start of table; if no page specified and result set requires N chunks, server should store values 0, resultset.size(), 2*resultset.size, ... N-1*resultset.size
	 * 
	 */
	protected int  currentPosition;
	/**
	 * 0 is always start of table
	 */
	protected int nextPositionToReport;
	
	/**
	 * If start of this page is ahead of current nextPositionToReport value, update the 
	 * advance nextPositionToReport;
	 * @param page
	 */
	public void adjustNextPositionToReport(Page page) {
		if(page != null) {
			int size = page.getSize();
			int start = page.getStart() == null ? 1 : page.getStart();	
			// A null start counts as 1, so a page of size 20 with start 3 advances
			// nextPositionToReport by 60, and size 20 with no start by 20. A product of zero or
			// less changes nothing.
			int numPagesToSkip = size * start;
			if(numPagesToSkip > 0) {
				nextPositionToReport += numPagesToSkip;
			}
		} 
	}
	/**
	 * take an incoming list of records and process it to figure out how many records to skip
	 */
	
	public int adjustPosition(int numSrcRecords) {
		// Returns how many leading records of this batch to skip. For example, with
		// currentPosition 0 and nextPositionToReport 60, a batch of 25 is skipped whole and
		// currentPosition becomes 25.
		int numSrcRecordsToSkip = 0;
		
		// know that item must be processed
		// if we've reached a point where no skipping is necessary; just process the records; note that if the currentPosition is a page further ahead than needed, we are all set
		if(currentPosition >= nextPositionToReport) {
			// Once caught up, nothing is skipped and both positions move to the end of the batch,
			// e.g. 60 plus 25 gives 85.
			numSrcRecordsToSkip = 0;
			currentPosition += numSrcRecords;
			nextPositionToReport = currentPosition;
			
		} else {	
			int numRecordsToSkip = nextPositionToReport - currentPosition;		 // this is > 0 based on outer if condition
			if(numRecordsToSkip >= numSrcRecords) {
				// defer entire page; the page remains at nextPageStart
				numSrcRecordsToSkip = numSrcRecords;
				currentPosition += numSrcRecords;
				// nextPositionToReport stays where it was before
			} else {
				// process the portion that is current - this happens when page boundaries cut into each other; only happens once as page boundaries get aligned
				numSrcRecordsToSkip = numRecordsToSkip;
				currentPosition += numSrcRecords;	// you will skip numRecordsToSkip records; the rest of the batch is reported, so both positions move to the end of the batch	
				nextPositionToReport = currentPosition;
			}
		}
		
		return numSrcRecordsToSkip;
	}
}
