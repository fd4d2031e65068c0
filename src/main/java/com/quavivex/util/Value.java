package com.quavivex.util;

import java.io.PrintStream;

/**
 * Content of a MapNode: OrderedDict, DictionaryVector or StringValue. A kind overrides what it
 * supports; on the other kinds a look-up answers null, -1 or false and a change throws DictError.
 */
public abstract class Value
{
	public abstract void clear();
	public abstract Value copy();
	public abstract void mergeInto(ConfigDocument dest);
	public abstract void copyChangesInto(ConfigDocument dest);
	public abstract int size();
	public abstract void dump(PrintStream stream, String tabs);
	public abstract String toText();

	public boolean isDict()
	{
		return false;
	}
	public boolean isVector()
	{
		return false;
	}
	public boolean isString()
	{
		return false;
	}

	// look-ups:
	public ConfigDocument getValue(final String key)
	{
		return null;
	}
	public boolean containsKey(final String key)
	{
		return false;
	}
	public int indexOfKey(final String key)
	{
		return -1;
	}
	public String keyAt(final int n)
	{
		return null;
	}
	public ConfigDocument getElementAt(final int index)
	{
		return null;
	}
	public String getStringAt(final int index)
	{
		return null;
	}
	public int indexOf(final Object node)
	{
		return -1;
	}
	public boolean contains(final Object node)
	{
		return false;
	}

	// changes:
	public void put(final String key, final ConfigDocument value)
	{
		// getClass() prints as "class " plus the full name, so the message reads "class
		// <name>.put: not a dict!".
		throw new DictError(getClass() + ".put: not a dict!");
	}
	public void insertAt(final String key, final int n, final ConfigDocument v)
	{
		throw new DictError(getClass() + ".insertAt: not a dict!");
	}
	public void insertAt(final int index, final ConfigDocument node)
	{
		throw new DictError(getClass() + ".insertAt: not a vector!");
	}
	public void insertStringAt(final int index, final String value)
	{
		throw new DictError(getClass() + ".insertStringAt: not a vector!");
	}
	public void setElementAt(final int index, final ConfigDocument node)
	{
		throw new DictError(getClass() + ".setElementAt: not a vector!");
	}
	public void setValue(final String value)
	{
		throw new DictError(getClass() + ".setValue: not a string!");
	}
	public void removeAt(final int index)
	{
		throw new DictError(getClass() + ".removeAt: has no entries!");
	}
	public int removeElement(final ConfigDocument node)
	{
		throw new DictError(getClass() + ".removeElement: not a vector!");
	}

	/**
	 * Puts a backslash before '\\' and '"' and writes line ends as \n and \r, so the text reads
	 * back unchanged as a quoted string.
	 */
	public String escape(final String s)
	{
		final StringBuffer result = new StringBuffer();
		// Example: say "hi" followed by a line end becomes say \"hi\"\n, with \n as two
		// characters.
		for (int i = 0; i < s.length(); i++)
		{
			final char c = s.charAt(i);
			// The backslash needs escaping too, or a trailing one would swallow the closing quote.
			if (c == '\\' || c == '"')
			{
				result.append('\\').append(c);
			}
			else if (c == '\n')
			{
				result.append("\\n");
			}
			else if (c == '\r')
			{
				result.append("\\r");
			}
			else
			{
				// Tabs and other control characters pass through unescaped.
				result.append(c);
			}
		}
		return result.toString();
	}
	/**
	 * A key made only of Parser word characters stays bare; any other key is quoted.
	 */
	public String formatKey(final String key)
	{
		// Same character set as Parser's word characters: "hello-1" stays bare,
		// "IDL:example/Hello:1.0" has ':' and '/' and is quoted; an empty key fails the '+' and is
		// quoted.
		if (key.matches("[A-Za-z0-9_.-]+"))
		{
			return key;
		}
		return "\"" + escape(key) + "\"";
	}
}
