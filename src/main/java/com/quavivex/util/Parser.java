package com.quavivex.util;

import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * Tokenizer for dictionary text. Bare keys (letters, digits, '_', '.', '-') are word tokens;
 * control characters and spaces separate tokens; every other character is a token of its own.
 * MapNode.readFrom sets the quote and comment characters.
 */
public class Parser extends StreamTokenizer
{
	public Parser(final Reader reader)
	{
		super(reader);
		// Drops StreamTokenizer's defaults, such as number parsing and '/' comments, so only the
		// rules below apply.
		resetSyntax();
		wordChars('a', 'z');
		wordChars('A', 'Z');
		wordChars('0', '9');
		wordChars('_', '_');
		wordChars('.', '.');
		wordChars('-', '-');
		// Every character up to and including space separates tokens, so tabs and line ends never
		// become tokens.
		whitespaceChars(0, ' ');
	}
}
