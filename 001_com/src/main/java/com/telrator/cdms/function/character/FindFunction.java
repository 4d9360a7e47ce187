package com.telrator.cdms.function.character;

/**
 * This function finds the position of a substring, starting at a position in the string and counting instances of the substring.
 * It behaves like INSTR().
 */
public class FindFunction extends InstrFunction 
{
	/**
	 * All behavior comes from InstrFunction.compute.
	 */
	public FindFunction(int identifier)
	{
		super(identifier);
	}
}
