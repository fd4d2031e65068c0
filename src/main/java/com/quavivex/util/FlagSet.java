/*
 * One boolean per TypeTag, indexed by its code; SIZE covers codes 0 to 7.
 */
package com.quavivex.util;

public class FlagSet
{
	public final static int SIZE = 8;

	private boolean[] flags = new boolean[FlagSet.SIZE];

	public boolean isSet(final TypeTag flag)
	{
		return this.flags[flag.getCode()];
	}
	public void setFlag(final TypeTag flag, boolean value)
	{
		this.flags[flag.getCode()] = value;
	}
}
