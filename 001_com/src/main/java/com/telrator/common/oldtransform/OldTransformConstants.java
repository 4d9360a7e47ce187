package com.telrator.common.oldtransform;

/**
 * Constants of the transforms of the first (XSLT) kind.
 */
public interface OldTransformConstants {
}
