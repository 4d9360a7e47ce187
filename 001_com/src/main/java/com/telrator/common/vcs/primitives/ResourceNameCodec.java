package com.telrator.common.vcs.primitives;

// SKELETON
public class ResourceNameCodec {
}
