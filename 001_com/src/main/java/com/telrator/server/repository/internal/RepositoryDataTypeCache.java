package com.telrator.server.repository.internal;

import com.telrator.common.Sizeof;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeKey;
import com.telrator.data.coder.DataTypeCache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/*
 *  Extends DataTypeCache with weak references registered on a reference
 *  queue, so cached datatypes can be garbage collected.  The estimated
 *  memory of each cached datatype is accounted in the resource cache
 *  allocator and released once its reference has been cleared.
 */
public class RepositoryDataTypeCache extends DataTypeCache {

	private ResourceCache resourceCache;
	
	private AtomicLong memory = new AtomicLong();
	private ReferenceQueue<RepostoryDataTypeRef> queue = new ReferenceQueue<RepostoryDataTypeRef>();
	/**
	 * Strong set holding each RepostoryDataTypeRef. It keeps the reference objects reachable, so
	 * they are enqueued once their datatype is collected.
	 */
	private Collection references = Collections.newSetFromMap(new ConcurrentHashMap());

	RepositoryDataTypeCache(ResourceCache resourceCache) {
		this.resourceCache = resourceCache;
	}

	public static class RepostoryDataTypeRef extends WeakReference<DataType> {
		public long size;

		public RepostoryDataTypeRef(DataType dt, ReferenceQueue q, long size) {
			super(dt, q);
			this.size = size;
		}

	}

	protected WeakReference<DataType> createReference(DataType dataType) {
		long size;
		// The size is measured once and kept on the reference, because it cannot be measured after
		// the datatype is collected.
		RepostoryDataTypeRef ref = new RepostoryDataTypeRef(dataType, queue, (size = estimateMemory(dataType)));
		allocateMemory(size);
		references.add(ref);
		return ref;
	}

	@Override
	public DataType ensureCached(DataTypeKey key, DataType dataType) {
		// Releases the memory of collected datatypes before a new one may be allocated.
		expunge();
		return super.ensureCached(key, dataType);		
	}

	// releases the memory of references already cleared by the garbage collector
	public void expunge() {
		Reference deadRef;
		// remove succeeds only for refs still tracked, so each size is released at most once. Refs
		// dropped by flushCache release nothing.
		while ((deadRef = queue.poll()) != null)
			if (references.remove(deadRef))
				deallocateMemory(((RepostoryDataTypeRef) deadRef).size);
	}

	private int estimateMemory(DataType d) {
		// The datatype must implement Sizeof. A fresh visited map counts each object once (record
		// types and their elements refer to each other), and the int result widens to long.
		return ((Sizeof) d).sizeof(new java.util.IdentityHashMap());
	}

	private void allocateMemory(long mem) {
		this.resourceCache.allocator.allocateMemory(mem, true);
		memory.addAndGet(mem);
	}

	private void deallocateMemory(long mem) {
		this.resourceCache.allocator.releaseMemory(mem, false);
		// Clamped so the running total never goes below zero.
		long cur, next;
		do {
			cur = memory.get();
			next = Math.max(0, cur - mem);
		} while (!memory.compareAndSet(cur, next));
	}

	public long getMemory() {
		return memory.get();
	}

	protected void flushCache() {
		DataTypeCache.flush();
		// Refs polled after this are no longer in the set, so expunge releases nothing for them.
		references.clear();
		memory.set(0);
	}
}
