package com.telrator.common.ds;

// SKELETON
public interface DsPropertyDef {
}
