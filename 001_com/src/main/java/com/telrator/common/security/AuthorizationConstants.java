package com.telrator.common.security;

/**
 * Shared by the classes that check privileges and rights. Privileges of a resource: 0x1 read,
 * 0x2 write, 0x4 execute, 0x8 select, 0x10 insert, 0x20 update, 0x40 delete, 0x80 grant. Rights
 * of a user: see UserRight.
 */
public interface AuthorizationConstants {
}
