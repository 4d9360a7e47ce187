package com.telrator.server.soa.runtime.databinding;

import net.sf.saxon.Configuration;

/**
 * Provides access to the Saxon Configuration
 * object through a thread local.
 */
public class ThreadLocalSaxonConfiguration {
	
	
	/**
	 * Raw ThreadLocal, hence the cast in get(). Each thread sees only the configuration it set
	 * itself.
	 */
	static ThreadLocal threadLocal = new ThreadLocal();

	/**
	 * Get the Saxon Configuration associated
	 * with this thread, null if not yet set.
	 */
	public static Configuration get() {
		return (Configuration) threadLocal.get();
	}

	/**
	 * Set the saxon configuration into the thread local.
	 * 
	 * @param configuration
	 */
	public static void set(Configuration configuration) {
		threadLocal.set(configuration);
	}

	
	/**
	 * Remove the configuration now, call
	 * this when done with the configuration.
	 */
	public static void remove() {
		// On pooled threads, skipping this leaves the configuration visible to later work on the
		// same thread.
		threadLocal.remove();
	}

}
