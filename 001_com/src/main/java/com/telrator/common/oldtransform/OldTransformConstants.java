package com.telrator.common.oldtransform;

// SKELETON
public interface OldTransformConstants {
}
