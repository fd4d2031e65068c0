/*
 * A leaf string node holding one String, which it prints quoted and escaped. It merges only into
 * other string nodes, overwriting their text. size is 0, and clear leaves an empty string.
 */
package com.quavivex.util;

import java.io.PrintStream;

public class StringValue extends Value
{
	private static final String ID_KEY = "id";
	private String value;

	public StringValue(final String value)
	{
		this.value = value;
	}

	public void clear()
	{
		this.value = "";
	}
	/**
	 * new String gives the copy its own String object; a null value throws here.
	 */
	public Value copy()
	{
		return new StringValue(new String(this.value));
	}

	// string specific:
	public void mergeInto(final ConfigDocument dest)
	{
		if (!dest.isString())
		{
			throw new DictError(getClass() + ".mergeInto: dest is not a string!");
		}
		dest.setValue(this.value);
	}
	public void copyChangesInto(final ConfigDocument dest)
	{
		if (!dest.isString())
		{
			throw new DictError(getClass() + ".copyChangesInto: dest is not a string!");
		}
		dest.setValue(this.value);
	}

	// a dict matches through its "id" entry, anything else through its string form
	public boolean equals(final Object x)
	{
		if (x == null)
		{
			return false;
		}
		if (x instanceof ConfigDocument)
		{
			final ConfigDocument d = (ConfigDocument) x;
			if (d.isMap())
			{
				final ConfigDocument t = d.getNode(StringValue.ID_KEY);
				if (t != null)
				{
					return this.value.equals(t.toString());
				}
			}
		}

		// Anything that is not a map with "id", including a plain String, is compared by its
		// toString text.
		return this.value.equals(x.toString());
	}
	public boolean isString()
	{
		return true;
	}
	public void dump(final PrintStream stream, final String tabs)
	{
		stream.print("\"" + escape(this.value) + "\"");
	}
	public String toText()
	{
		return "\"" + escape(this.value) + "\"";
	}

	public void setValue(final String value)
	{
		this.value = value;
	}
	public int size()
	{
		return 0;
	}
	public String toString()
	{
		return this.value;
	}
}
