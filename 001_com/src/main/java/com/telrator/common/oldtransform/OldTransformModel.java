package com.telrator.common.oldtransform;

// SKELETON
public class OldTransformModel {
}
