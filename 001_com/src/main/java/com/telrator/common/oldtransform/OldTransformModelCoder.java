package com.telrator.common.oldtransform;

// SKELETON
public class OldTransformModelCoder {
}
