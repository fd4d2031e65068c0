/*
 * Static string helpers for boolean text, token splitting, parsing with defaults, line wrapping,
 * sorting and hex-escaped characters. Hex conversion shares two tables: HEX_CHARS for writing a
 * digit and HEX_VALUES for reading one. The static block fills HEX_VALUES before any method of the
 * class can run. parseDict reads a string into a new MapNode through a Parser.
 */
package com.quavivex.util;

import java.io.StringReader;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.digester.RegexMatcher;
import org.apache.commons.digester.SimpleRegexMatcher;

public final class StringUtils
{
	/**
	 * A single shared matcher from Commons Digester, used by matchesPattern.
	 */
	private static final RegexMatcher matcher = new SimpleRegexMatcher();

	private StringUtils()
	{}

	public final static String boolToString(final boolean b)
	{
		if (b)
		{
			return "true";
		}
		return "false";
	}
	public final static boolean anyStartsWith(final String[] strings, final String pattern)
	{
		for (int i = 0; i < strings.length; i++)
		{
			if (strings[i].startsWith(pattern))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Accepts "1" besides the three words, and null input throws; any other text, including
	 * "false" or empty, gives false.
	 */
	public final static boolean isTrue(final String str)
	{
		return (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("1") || str.equalsIgnoreCase("on"));
	}
	/**
	 * Any parse failure, such as null, non-digits or overflow, gives -1, which cannot be told
	 * apart from parsing "-1".
	 */
	public final static int parseIntOrDefault(final String s)
	{
		int result = -1;
		try
		{
			result = Integer.parseInt(s);
		}
		catch (final Throwable thr)
		{
			result = -1;
		}
		return result;
	}
	/**
	 * Returns the toVals entry at the index of the first fromVals match, or aStr itself if nothing
	 * matches. With fromVals {"y","n"} and toVals {"yes","no"}, "n" gives "no".
	 */
	public final static String mapValue(final String aStr, final String[] fromVals, final String[] toVals)
	{
		int i;
		final int n = fromVals.length;
		String result = aStr;
		for (i = 0; i < n; i++)
		{
			if (aStr.equals(fromVals[i]))
			{
				result = toVals[i];
				break;
			}
		}
		return result;
	}
	/**
	 * Only a DictError becomes null; any other exception propagates to the caller.
	 */
	public final static ConfigDocument parseDict(final String s)
	{
		ConfigDocument result;
		if (s == null)
		{
			return null;
		}
		try
		{
			result = new MapNode();
			result.readFrom(new Parser(new StringReader(s)));
		}
		catch (final DictError e)
		{
			return null;
		}
		return result;
	}
	/**
	 * Uses StringTokenizer's default delimiters (space, tab, newline, carriage return, form feed),
	 * so runs of them yield no empty tokens.
	 */
	public final static String[] splitWhitespace(final String s)
	{
		if (s == null)
		{
			return new String[0];
		}
		final Vector<String> tmp = new Vector<String>();
		final StringTokenizer st = new StringTokenizer(s);
		while (st.hasMoreTokens())
		{
			tmp.addElement(st.nextToken());
		}
		final String[] result = new String[tmp.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = tmp.elementAt(i);
		}
		return result;
	}
	/**
	 * Keeps the first occurrence of each string in its original order: {b,a,b} gives {b,a}.
	 */
	public final static String[] unique(final String[] s)
	{
		final HashSet<String> hs = new HashSet<String>();
		final Vector<String> tmp = new Vector<String>();
		for (int i = 0; i < s.length; i++)
		{
			if (!hs.contains(s[i]))
			{
				hs.add(s[i]);
				tmp.addElement(s[i]);
			}
		}
		final String[] result = tmp.toArray(new String[tmp.size()]);
		return result;
	}
	/**
	 * sep is a set of delimiter characters, and empty pieces are dropped: splitBy("a.b..c", ".")
	 * gives {a,b,c}.
	 */
	public final static String[] splitBy(final String s, final String sep)
	{
		if (s == null)
		{
			return new String[0];
		}
		final Vector<String> tmp = new Vector<String>();
		final StringTokenizer st = new StringTokenizer(s, sep);
		while (st.hasMoreTokens())
		{
			tmp.addElement(st.nextToken());
		}
		final String[] result = new String[tmp.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = tmp.elementAt(i);
		}
		return result;
	}
	/**
	 * Within each token split on sep, the text before the first delim is kept. Then delim is added
	 * once per delim.length() characters from that point to the token's end. Example: "ab::" with
	 * delim ":" gives "ab", ":", ":".
	 */
	public final static String[] splitKeepingDelimiter(final String s, final String delim, final String sep)
	{
		if (s == null)
		{
			return new String[0];
		}

		final Vector<String> tmp = new Vector<String>();
		final StringTokenizer st = new StringTokenizer(s, sep);
		while (st.hasMoreTokens())
		{
			final String token = st.nextToken();
			final int index = token.indexOf(delim);
			if (index != -1)
			{
				tmp.addElement(token.substring(0, index));
				for (int i = index; i < token.length(); i += delim.length())
				{
					tmp.addElement(delim);
				}
			}
			else
			{
				tmp.addElement(token);
			}
		}
		final String[] result = new String[tmp.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = tmp.elementAt(i);
		}
		return result;
	}
	public final static boolean matchesPattern(final String s, final String pattern)
	{
		// a very simple regex-matcher
		return StringUtils.matcher.match(s, pattern);
	}

	/**
	 * Returns the text after the first '=' of the first string that starts with pf, or null if no
	 * string does. Without '=', indexOf gives -1 and the whole string is returned. {"port=80"}
	 * with "port" gives "80".
	 */
	public final static String valueAfterPrefix(final String[] s, final String pf)
	{
		for (int i = 0; i < s.length; i++)
		{
			if (s[i].startsWith(pf))
			{
				return s[i].substring(s[i].indexOf("=") + 1);
			}
		}
		return null;
	}

	public final static String replacePercent(final String x)
	{
		return x.replace('%', ' ');
	}
	/**
	 * A leading space (index 0), or no space at all, returns s unchanged.
	 */
	public final static String firstWord(final String s)
	{
		final int index = s.indexOf(' ');
		if (index > 0)
		{
			return s.substring(0, index);
		}
		else
		{
			return s;
		}
	}
	public final static String urlPath(final String s)
	{
		final int i = s.indexOf("//");
		if (i < 0)
			return "/";
		final String r = s.substring(i + 2);
		final int j = r.indexOf("/");
		if (j > 0)
		{
			return r.substring(j);
		}
		else
		{
			return "/";
		}
	}
	/**
	 * Wraps to width l by turning spaces into newlines in place. From each column it searches back
	 * toward lineStart for a space. If that search ends at or before lineStart, it searches
	 * forward instead, so a word longer than l stays whole. Newlines stop either search. A newline
	 * within the next l characters becomes the next line start. Example: "aaa bbb ccc" with l 5
	 * becomes "aaa", "bbb", "ccc" on three lines.
	 */
	public static final String wrapText(final String s, final int l)
	{
		if (s == null)
		{
			return "";
		}
		final StringBuffer buf = new StringBuffer(s);
		int lineStart = 0;
		int lastSpaceBeforeColumn = 0;
		int column = l;
		while (column < buf.length())
		{
			lastSpaceBeforeColumn = column;
			while (lastSpaceBeforeColumn >= lineStart && buf.charAt(lastSpaceBeforeColumn) != '\n')
			{
				if (buf.charAt(lastSpaceBeforeColumn) == ' ')
				{
					buf.replace(lastSpaceBeforeColumn, lastSpaceBeforeColumn + 1, "\n");
					break;
				}
				lastSpaceBeforeColumn--;
			}
			if (lastSpaceBeforeColumn <= lineStart)
			{
				lastSpaceBeforeColumn = column;
				while (lastSpaceBeforeColumn < buf.length() && buf.charAt(lastSpaceBeforeColumn) != '\n')
				{
					if (buf.charAt(lastSpaceBeforeColumn) == ' ')
					{
						buf.replace(lastSpaceBeforeColumn, lastSpaceBeforeColumn + 1, "\n");
						break;
					}
					lastSpaceBeforeColumn++;
				}
			}
			lineStart = lastSpaceBeforeColumn;
			final String s2 = buf.substring(column);
			final int nextnewline = s2.indexOf('\n');
			if (nextnewline > 0 && nextnewline < l)
			{
				lineStart = column + nextnewline;
			}
			column = lineStart + l;
		}
		return buf.toString();
	}
	/**
	 * Exchange sort ignoring case on a new array, leaving x in its order; null elements throw.
	 */
	public static final String[] sortedCopy(final String[] x)
	{
		final String[] c = new String[x.length];
		for (int i = 0; i < x.length; i++)
		{
			c[i] = x[i];
		}
		for (int i = 0; i < c.length; i++)
		{
			for (int j = i + 1; j < c.length; j++)
			{
				if (c[i].compareToIgnoreCase(c[j]) > 0)
				{
					final String t = c[i];
					c[i] = c[j];
					c[j] = t;
				}
			}
		}
		return c;
	}

	/**
	 * Characters 0 to 127 pass through, since their bits above 0x7F are zero. Any other char
	 * becomes a backslash, 'u' and four uppercase hex digits of its UTF-16 unit, with an extra
	 * backslash first when keepSingle is set. Example: 'é' (0xE9) gives backslash, 'u', "00E9".
	 */
	public static final String escapeUnicode(final String in, final boolean keepSingle)
	{
		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < in.length(); i++)
		{

			final char c = in.charAt(i);
			if ((c & (char) 0xFF80) == 0)
			{
				buf.append(c);
			}
			else
			{
				buf.append('\\');
				if (keepSingle)
				{
					buf.append('\\');
				}
				buf.append('u');
				buf.append(StringUtils.HEX_CHARS[c >> 12 & 0xF]);
				buf.append(StringUtils.HEX_CHARS[c >> 8 & 0xF]);
				buf.append(StringUtils.HEX_CHARS[c >> 4 & 0xF]);
				buf.append(StringUtils.HEX_CHARS[c & 0xF]);
			}

		}
		return buf.toString();
	}

	/**
	 * The range check comes first, so chars above 255 never index HEX_VALUES.
	 */
	public static final boolean isHexDigit(final char c)
	{
		return c >= 0 && c < 256 && StringUtils.HEX_VALUES[c] != -1;
	}
	/**
	 * Turns a backslash, 'u' and four hex digits into one char. With keepSingle, one more
	 * character after the backslash is skipped, matching escapeUnicode's doubled backslash.
	 * Anything that is not a complete escape, including one cut off at the end, is copied as it
	 * is.
	 */
	public static final String unescapeUnicode(final String intxt, final boolean keepSingle)
	{
		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < intxt.length(); i++)
		{
			if (intxt.charAt(i) == '\\')
			{
				int offs = 0;
				if (keepSingle)
				{
					offs = 1;
				}
				if (i + offs + 5 < intxt.length())
				{
					if ('u' == intxt.charAt(i + offs + 1))
					{
						final char d0 = intxt.charAt(i + offs + 2);
						final char d1 = intxt.charAt(i + offs + 3);
						final char d2 = intxt.charAt(i + offs + 4);
						final char d3 = intxt.charAt(i + offs + 5);
						if (StringUtils.isHexDigit(d0) && StringUtils.isHexDigit(d1) && StringUtils.isHexDigit(d2) && StringUtils.isHexDigit(d3))
						{
							buf.append((char) (StringUtils.HEX_VALUES[d0] << 12 | StringUtils.HEX_VALUES[d1] << 8 | StringUtils.HEX_VALUES[d2] << 4 | StringUtils.HEX_VALUES[d3]));
							i += 5 + offs;
							continue;
						}
					}
				}
			}
			buf.append(intxt.charAt(i));
		}
		return buf.toString();
	}
	/**
	 * Maps values 0 to 15 to uppercase hex digits for output.
	 */
	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * Maps a char code below 256 to its hex digit value, or -1 if it is not a hex digit.
	 */
	private static final short[] HEX_VALUES = new short[256];

	static
	{
		// Every entry is first set to -1 so that only the 22 digits filled in below count as hex.
		for (int i = 0; i < 256; i++)
		{
			StringUtils.HEX_VALUES[i] = -1;
		}
		StringUtils.HEX_VALUES['0'] = 0;
		StringUtils.HEX_VALUES['1'] = 1;
		StringUtils.HEX_VALUES['2'] = 2;
		StringUtils.HEX_VALUES['3'] = 3;
		StringUtils.HEX_VALUES['4'] = 4;
		StringUtils.HEX_VALUES['5'] = 5;
		StringUtils.HEX_VALUES['6'] = 6;
		StringUtils.HEX_VALUES['7'] = 7;
		StringUtils.HEX_VALUES['8'] = 8;
		StringUtils.HEX_VALUES['9'] = 9;
		StringUtils.HEX_VALUES['A'] = 10;
		StringUtils.HEX_VALUES['B'] = 11;
		StringUtils.HEX_VALUES['C'] = 12;
		StringUtils.HEX_VALUES['D'] = 13;
		StringUtils.HEX_VALUES['E'] = 14;
		StringUtils.HEX_VALUES['F'] = 15;
		StringUtils.HEX_VALUES['a'] = 10;
		StringUtils.HEX_VALUES['b'] = 11;
		StringUtils.HEX_VALUES['c'] = 12;
		StringUtils.HEX_VALUES['d'] = 13;
		StringUtils.HEX_VALUES['e'] = 14;
		StringUtils.HEX_VALUES['f'] = 15;
	}

}
