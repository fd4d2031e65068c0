/*
 * Keeps map entries in insertion order in a Vector of Pair and finds them by key through a
 * Hashtable from key to position. Any insert, removal or rename must leave each key's stored
 * position equal to its Pair's index, and reindexFrom restores this for every entry after the
 * changed one. Merging walks this dict's entries into another map node: values present on both
 * sides are merged through their own mergeInto, and the rest are added as copies.
 */
package com.quavivex.util;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

public class OrderedDict extends Value
{
	/**
	 * Order of the entries; keyAt, getElementAt and size read from it.
	 */
	private Vector<Pair> entries;
	/**
	 * Maps each key to its position in entries and must be changed together with entries.
	 */
	private Hashtable<String, Integer> keyIndex;

	public OrderedDict()
	{
		this.entries = new Vector<Pair>();
		this.keyIndex = new Hashtable<String, Integer>();
	}

	public void clear()
	{
		this.entries.removeAllElements();
		this.keyIndex.clear();
	}
	/**
	 * Each value goes through its own copy() before it is put into the new dict.
	 */
	public Value copy()
	{
		final Value result = new OrderedDict();
		for (int i = 0; i < this.entries.size(); i++)
		{
			final Pair e = this.entries.elementAt(i);
			result.put(e.key, ((ConfigDocument) e.value).copy());
		}
		return result;
	}


	// dict specific methods:
	public void mergeInto(final ConfigDocument dest)
	{
		if (!dest.isMap())
		{
			throw new DictError(getClass() + ".mergeInto: dest is not a dict!");
		}
		for (int i = 0; i < this.entries.size(); i++)
		{
			final Pair e = this.entries.elementAt(i);
			final ConfigDocument y = dest.getNode(e.key);
			if (y != null)
			{
				((ConfigDocument) e.value).mergeInto(y);
			}
			else
			{
				dest.putNode(e.key, ((ConfigDocument) e.value).copy());
			}
		}
	}
	/**
	 * Removes dest's keys that are absent here, walking backward so that removals do not shift
	 * positions still to be visited, then merges as mergeInto does. Example: this {a,b} with dest
	 * {a,c} leaves dest {a,b}.
	 */
	public void copyChangesInto(final ConfigDocument dest)
	{
		if (!dest.isMap())
		{
			throw new DictError(getClass() + ".copyChangesInto: dest is not a dict!");
		}
		for (int i = dest.size() - 1; i >= 0; i--)
		{
			if (!this.containsKey(dest.keyAt(i)))
			{
				dest.removeAt(i);
			}
		}
		for (int i = 0; i < this.entries.size(); i++)
		{
			final Pair e = this.entries.elementAt(i);
			final ConfigDocument y = dest.getNode(e.key);
			if (y != null)
			{
				((ConfigDocument) e.value).mergeInto(y);
			}
			else
			{
				dest.putNode(e.key, ((ConfigDocument) e.value).copy());
			}
		}
	}

	/**
	 * Every later entry moves down one, so reindexFrom(index) rewrites their positions. Removing
	 * index 1 of {a,b,c} maps c to 1.
	 */
	public void removeAt(final int index)
	{
		final String key = this.entries.elementAt(index).key;
		this.entries.remove(index);
		this.keyIndex.remove(key);
		this.reindexFrom(index);
	}
	/**
	 * Returns the old position, or -1 when the key is absent and nothing changes.
	 */
	public int removeByKey(final String key)
	{
		final Integer i = this.keyIndex.get(key);
		int result = -1;
		if (i != null)
		{
			this.entries.remove(i.intValue());
			this.keyIndex.remove(key);
			this.reindexFrom(i.intValue());
			result = i.intValue();
		}
		return result;
	}
	public int indexOfKey(final String key)
	{
		final Integer i = this.keyIndex.get(key);
		int result = -1;
		if (i != null)
		{
			result = i.intValue();
		}
		return result;
	}
	public String keyAt(final int n)
	{
		return this.entries.elementAt(n).key;
	}
	public ConfigDocument getElementAt(final int n)
	{
		return (ConfigDocument) this.entries.elementAt(n).value;
	}
	public ConfigDocument getValue(final String key)
	{
		final Integer i = this.keyIndex.get(key);
		ConfigDocument result = null;
		if (i != null)
		{
			result = (ConfigDocument) this.entries.elementAt(i.intValue()).value;
		}
		return result;
	}
	public boolean containsKey(final String key)
	{
		return this.keyIndex.containsKey(key);
	}

	// setters:
	public void insertAt(final String key, final int n, final ConfigDocument v)
	{
		final Integer i = this.keyIndex.get(key);
		if (i != null)
		{
			throw new DictError("error: key already in use (insertValueByKeyWithIndex)");
		}
		else
		{
			this.entries.insertElementAt(new Pair(key, v), n);
			this.keyIndex.put(key, new Integer(n));
			this.reindexFrom(n + 1);
		}
	}

	public boolean isDict()
	{
		return true;
	}
	/**
	 * Writes one entry per line, indented two spaces past tabs, with the key quoted after escape
	 * and the value written by its printTo at the deeper indent. No newline follows the closing
	 * brace.
	 */
	public void dump(final PrintStream stream, final String tabs)
	{
		stream.println("{");
		for (int i = 0; i < this.entries.size(); i++)
		{
			final Pair p = this.entries.elementAt(i);
			stream.print(tabs + "  \"" + escape(p.key) + "\" = ");
			((ConfigDocument) p.value).printTo(stream, tabs + "  ");
			stream.println();
		}
		stream.print(tabs + "}");
	}
	public String toText()
	{
		return this.toString();
	}

	// refreshes the stored index of every entry from position n on
	private void reindexFrom(final int n)
	{
		// Cost grows with the number of entries after n, so changes near the front rewrite most
		// keys.
		for (int i = n; i < this.entries.size(); i++)
		{
			final Pair e = this.entries.elementAt(i);
			this.keyIndex.put(e.key, new Integer(i));
		}
	}
	/**
	 * The entry keeps its position; only the key in the Pair and in the index changes. Renaming to
	 * a key that is already present, including the entry's own key, throws.
	 */
	public void renameKey(final int n, final String newKey)
	{
		if (this.keyIndex.containsKey(newKey))
		{
			throw new DictError("ambiguous key");
		}

		final Pair e = this.entries.elementAt(n);
		this.keyIndex.remove(e.key);
		e.key = newKey;
		this.keyIndex.put(e.key, new Integer(n));
	}
	/**
	 * Only the value changes, so no reindexing is needed; an n outside 0..size-1 throws from the
	 * Vector.
	 */
	public void setValueAt(final int n, final ConfigDocument value)
	{
		final Pair e = this.entries.elementAt(n);
		e.value = value;
	}
	/**
	 * An existing key keeps its position and gets the new value. A new key is appended at position
	 * size-1.
	 */
	public void put(final String key, final ConfigDocument value)
	{
		final Integer i = this.keyIndex.get(key);
		if (i != null)
		{
			this.setValueAt(i.intValue(), value);
		}
		else
		{
			this.entries.addElement(new Pair(key, value));
			this.keyIndex.put(key, new Integer(this.entries.size() - 1));
		}
	}
	public int size()
	{
		return this.entries.size();
	}
	/**
	 * Writes, inside braces, each formatted key, then '=', then the value's asString, then a
	 * trailing space.
	 */
	public String toString()
	{
		final StringBuffer result = new StringBuffer();
		result.append('{');
		for (int i = 0; i < this.entries.size(); i++)
		{
			result.append(formatKey(this.entries.elementAt(i).key));
			result.append('=');
			result.append(((ConfigDocument) this.entries.elementAt(i).value).asString());
			result.append(' ');
		}
		result.append('}');
		return result.toString();
	}
}
