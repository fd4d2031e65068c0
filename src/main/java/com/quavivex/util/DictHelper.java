/*
 * Static helpers that look up a ConfigDocument node by key, index or value and, when it is missing
 * or of the wrong kind, store a default in its place. They change the caller's tree in place
 * through ConfigDocument calls and build new map nodes as MapNode. The last helpers turn a node's
 * children into arrays.
 */
package com.quavivex.util;

public final class DictHelper
{

	// setAt helpers:
	public final static void putBooleanIfUnset(final ConfigDocument dict, final String key, final boolean b)
	{
		final ConfigDocument d = dict.getNode(key);
		if (d == null || !(d.toString().equalsIgnoreCase("true") || d.toString().equalsIgnoreCase("yes") || d.toString().equalsIgnoreCase("on") || d.toString().equalsIgnoreCase("false")
				|| d.toString().equalsIgnoreCase("off") || d.toString().equalsIgnoreCase("no")))
		{
			dict.putString(key, StringUtils.boolToString(b));
		}
	}

	/**
	 * Keys are alternative names tried in order, and the first one present wins whatever its kind.
	 * Only when none exists is an empty map stored under keys[0]. A non-map d gives null, and an
	 * empty keys array throws on keys[0].
	 */
	public final static ConfigDocument getOrCreateFromKeys(final ConfigDocument d, final String[] keys)
	{
		if (!d.isMap())
			return null;
		boolean foundKey = false;
		ConfigDocument x = null;
		for (int i = 0; i < keys.length; i++)
		{
			x = d.getNode(keys[i]);
			if (x != null)
			{
				foundKey = true;
				break;
			}
		}
		if (!foundKey)
		{
			x = new MapNode();
			d.putNode(keys[0], x);
		}
		return x;
	}

	// get With Create helpers:
	public final static ConfigDocument getOrCreateDict(final ConfigDocument dict, final String key)
	{
		ConfigDocument d = dict.getNode(key);
		if (d == null || !d.isMap())
		{
			d = new MapNode();
			dict.putNode(key, d);
		}
		return d;
	}
	/**
	 * Scans the children of each dict in turn for the first whose key entry's text equals value
	 * exactly. If none matches, a new map holding just that pair goes to dicts[0].setNodeAt with
	 * index -1.
	 */
	public final static ConfigDocument findOrAppendByValue(final ConfigDocument[] dicts, final String key, final String value)
	{
		boolean found = false;
		ConfigDocument result = null;
		ConfigDocument x = null;
		outer: for (int i = 0; i < dicts.length; i++)
		{
			for (int j = 0; j < dicts[i].size(); j++)
			{
				x = dicts[i].getNodeAt(j);
				final ConfigDocument y = x.getNode(key);
				if (y != null && y.toString().equals(value))
				{
					found = true;
					result = x;
					break outer;
				}
			}
		}
		if (!found)
		{
			result = new MapNode();
			result.putString(key, value);
			dicts[0].setNodeAt(-1, result);
		}
		return result;
	}
	/**
	 * Uses the same alternative-key search as getOrCreateFromKeys, but writes a string under
	 * keys[0]; a non-map d is left unchanged.
	 */
	public final static void setIfAbsentAny(final ConfigDocument d, final String[] keys, final String value)
	{
		if (!d.isMap())
			return;
		boolean foundKey = false;
		for (int i = 0; i < keys.length; i++)
		{
			final ConfigDocument x = d.getNode(keys[i]);
			if (x != null)
			{
				foundKey = true;
				break;
			}
		}
		if (!foundKey)
		{
			d.putString(keys[0], value);
		}
	}
	/**
	 * An index that is negative or at least size is not an error: the value goes to setValueAt(-1,
	 * ...). In range, a null child or one with empty text is overwritten and any other is kept.
	 */
	public final static void setIfEmptyAt(final ConfigDocument dict, final int index, final String value)
	{
		if (index >= dict.size() || index < 0)
		{
			dict.setValueAt(-1, value);
		}
		else
		{
			final ConfigDocument d = dict.getNodeAt(index);
			if (d == null || d.toString().equals(""))
			{
				dict.setValueAt(index, value);
			}
		}
	}
	/**
	 * Unlike putBooleanIfUnset, any non-empty text counts as set here.
	 */
	public final static void setIfEmpty(final ConfigDocument dict, final String key, final String value)
	{
		final ConfigDocument d = dict.getNode(key);
		if (d == null || d.toString().equals(""))
			dict.putString(key, value);
	}

	// get with default helpers:
	public final static ConfigDocument getOrCreateNumber(final ConfigDocument dict, final String key, final int num)
	{
		ConfigDocument d = dict.getNode(key);
		if (d == null || !d.isList())
		{
			d = new MapNode(num);
			dict.putNode(key, d);
		}
		return d;
	}
	/**
	 * A present node is returned as its toString text, whatever its kind; dfl is used only when
	 * the key is missing.
	 */
	public final static String getStringOrDefault(final ConfigDocument dict, final String key, final String dfl)
	{
		final ConfigDocument d = dict.getNode(key);
		return (d != null ? d.toString() : dfl);
	}

	// lookup helpers:
	public final static ConfigDocument lookupByValue(final ConfigDocument dict, final String key, final String value)
	{
		final int index = dict.indexOf(value);
		return (index > -1 ? dict.getNodeAt(index) : null);
	}

	// factories:
	public final static ConfigDocument buildTreeFromPaths(final String[] paths)
	{
		final MapNode root = new MapNode();
		for (int i = 0; i < paths.length; i++)
		{
			final String[] bits = StringUtils.splitBy(paths[i], ".");
			String path = "";
			for (int j = 0; j < bits.length - 1; j++)
			{
				path = (j == 0 ? bits[0] : path + "." + bits[j]);
			}
			System.out.println("path: " + path);
			final ConfigDocument d = getOrCreateNumber(root, path, 10);
			d.setValueAt(-1, bits[bits.length - 1]);
		}
		return root;
	}
	public final static String[] toStringArray(final ConfigDocument d)
	{
		final String[] result = new String[d.size()];
		for (int i = 0; i < d.size(); i++)
		{
			result[i] = d.getNodeAt(i).toString();
		}
		return result;
	}
	/**
	 * Exchange sort on toString text, ignoring case; only the returned array is reordered, not d.
	 */
	public final static ConfigDocument[] sortedChildren(final ConfigDocument d)
	{
		final ConfigDocument[] c = new ConfigDocument[d.size()];
		for (int i = 0; i < d.size(); i++)
		{
			c[i] = d.getNodeAt(i);
		}
		for (int i = 0; i < c.length; i++)
		{
			for (int j = i + 1; j < c.length; j++)
			{
				if (c[i].toString().compareToIgnoreCase(c[j].toString()) > 0)
				{
					final ConfigDocument t = c[i];
					c[i] = c[j];
					c[j] = t;
				}
			}
		}
		return c;
	}

}
