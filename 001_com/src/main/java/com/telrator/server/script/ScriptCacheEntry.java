package com.telrator.server.script;

/**
 * Pairs a compiled procedure with the cid it was cached under. ScriptCache compares that cid on
 * every lookup.
 */
public class ScriptCacheEntry {
    private int            cid;
    private ScriptProcedure    proc;

/**
 * Create a script cache entry
 * @param cid    the repository version id
 * @param proc    the representation of the script
 */
    public ScriptCacheEntry(int cid, ScriptProcedure proc) {
        this.cid = cid;
        this.proc = proc;
    }

/**
 * Get the procedure representation
 */
    public ScriptProcedure getProcedure() {
        return proc;
    }

/**
 * Get the cid assigned to this element in the cache
 */
    public int getCid() {
        return cid;
    }

}
