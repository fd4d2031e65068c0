/*
 * Unchecked Error carrying a message, thrown when a dictionary operation fails.
 */
package com.quavivex.util;

public class DictError extends Error
{
	public DictError(final String s)
	{
		super(s);
	}
}
