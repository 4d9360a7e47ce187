/*
 * Mutable holder of three ids, a name, a short type and a repository path, with no behavior.
 */
package com.telrator.server.repository;

import com.telrator.common.repository.Path;

public class UpdateInfo {
    public int id;
    public int pid;
    public int cid;
    public String name;
    public short type;
    public Path path;
}
