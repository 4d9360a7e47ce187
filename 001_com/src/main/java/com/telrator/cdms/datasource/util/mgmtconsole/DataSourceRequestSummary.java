/*
 * Per-data-source counters of total and active requests and of bytes in and out, kept in atomic
 * fields so the manager's callbacks can update them from many threads without locking. The set
 * methods overwrite a counter outright.
 */
package com.telrator.cdms.datasource.util.mgmtconsole;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DataSourceRequestSummary
{

	int dsId;
	
	/**
	 * Rises when a request is registered and falls when it finishes; totReq rises through
	 * incrTotalRequest and changes otherwise only through setTotalRequest.
	 */
	AtomicInteger totActiveReq = new AtomicInteger();
	AtomicInteger totReq = new AtomicInteger();
	
	AtomicLong totBytesIn = new AtomicLong();
	AtomicLong totBytesOut = new AtomicLong();
	
	public DataSourceRequestSummary(int dsId) {

		this.dsId = dsId;
	}

	
	public int getDsId() {
		return this.dsId;
	}


	
	public int getTotalActiveRequest() {
		return this.totActiveReq.get();
	}
	
	public void setTotalActiveRequest(int count){
		this.totActiveReq.set(count);
	}
	
	public void incrTotalActiveRequest() {
		this.totActiveReq.incrementAndGet();
	}
	
	public void decrTotalActiveRequest() {
		this.totActiveReq.decrementAndGet();
	}
	
	
	
	//Getters / Setters
	public int getTotalRequest() {
		return this.totReq.get();
	}
	
	public void setTotalRequest(int count) {
		this.totReq.set(count);
	}
	
	public void incrTotalRequest() {
		this.totReq.incrementAndGet();
	}
	
	
	
	
	
	
	public long getTotalBytesIn() {
		return this.totBytesIn.get();
	}
	
	public void setTotalBytesIn(long bytes) {
		this.totBytesIn.set(bytes);
	}
	
	public void incrTotalBytesIn(long bytes) {
		this.totBytesIn.addAndGet(bytes);
	}
	
	
	
	
	public long getTotalBytesOut() {
		return this.totBytesOut.get();
	}
	
	public void setTotalBytesOut(long bytes) {
		this.totBytesOut.set(bytes);
	}
	
	public void incrTotalBytesOut(long bytes) {
		this.totBytesOut.addAndGet(bytes);
	}

	
	
}
