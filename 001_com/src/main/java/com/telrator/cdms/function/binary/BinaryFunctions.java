/*
 * Gathers the bitwise function classes for 1-, 2-, 4- and 8-byte integers into one array on this
 * interface.
 */
package com.telrator.cdms.function.binary;

public interface BinaryFunctions extends BinaryMetadata {

	/**
	 * Six operations per width, ordered by width and then name; each Int2, Int4 and Int8 class
	 * reuses its Int1 class's compute, with only N reset.
	 */
	static Class [] functions =  {
		Int1AndFunction.class,
		Int1NotFunction.class,
		Int1OrFunction.class,
		Int1ShlFunction.class,
		Int1ShrFunction.class,
		Int1XorFunction.class,
		Int2AndFunction.class,
		Int2NotFunction.class,
		Int2OrFunction.class,
		Int2ShlFunction.class,
		Int2ShrFunction.class,
		Int2XorFunction.class,
		Int4AndFunction.class,
		Int4NotFunction.class,
		Int4OrFunction.class,
		Int4ShlFunction.class,
		Int4ShrFunction.class,
		Int4XorFunction.class,
		Int8AndFunction.class,
		Int8NotFunction.class,
		Int8OrFunction.class,
		Int8ShlFunction.class,
		Int8ShrFunction.class,
		Int8XorFunction.class
	};

}
