/*
 * A plain mutable bean holding one resource's id, cid, name, path, type and subType, filled
 * through setters; only path, type and subType have getters.
 */
package com.telrator.server.repository;

import com.telrator.common.repository.Path;

/**
 * The identifying fields of a resource, as a search by name pattern returns them.
 */
public class ResourceDescription
{
    private int id;
    private int cid;
    private String name;
    private Path path;
    /**
     * type and subType are shorts, so a caller must narrow any wider value before setting it.
     */
    private short type;
    private short subType;

    public void setId(int id) { this.id = id; }

    public void setCid(int cid) { this.cid = cid; }

    public void setName(String name) { this.name = name; }

    public Path getPath() { return path; }
    public void setPath(Path path) { this.path = path; }

    public short getType() { return type; }
    public void setType(short type) { this.type = type; }

    public short getSubType() { return subType; }
    public void setSubType(short subType) { this.subType = subType; }
}
