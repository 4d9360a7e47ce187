/*
 * Formats long values in the default locale's integer style through one shared public
 * NumberFormat.
 */
package com.telrator.common;

import java.text.NumberFormat;

public class CSUtility {

	public static NumberFormat integerNumberFormat = NumberFormat.getIntegerInstance();

	public static String getLocalizedIntegralNumber(long number) {
		return integerNumberFormat.format(number);
	}
    
}
