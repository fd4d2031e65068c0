/*
 * Receives text output one string at a time; each write may throw IOException.
 */
package com.quavivex.util;

import java.io.IOException;

public interface TextSink
{
	void write(String text) throws IOException;
}
