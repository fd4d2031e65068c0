/*
 * Splits one line into comma-separated tokens, one per nextToken() call, with position holding the
 * index of the last comma consumed (-1 before the first call). Text in double quotes keeps its
 * commas, a backslash makes the next character literal, and each token is trimmed.
 */
package com.quavivex.util;

public class CsvTokenizer {

    private StringBuffer tokenBuffer;
    private int position;
    private String input;

    public CsvTokenizer(String line) {
        tokenBuffer = new StringBuffer();
        input = line;
        position = -1;
    }

    public boolean hasMoreTokens() {
        // After the last token position equals the length; a trailing comma, as in "a,", still
        // yields one more empty token.
        return position != input.length();
    }

    public String nextToken() {
        if (position == input.length()) {
            return null;
        }
        int i = position + 1;
        boolean escaped_sequence = false;
        boolean escaped_character = false;
        tokenBuffer.setLength(0);
        for (; i != input.length(); i++) {
            char ch = input.charAt(i);
            if (ch == '"') {
                if (!escaped_character) {
                    // An unescaped quote toggles quoted mode and is dropped, so "a,b" in quotes
                    // becomes the single token a,b.
                    escaped_sequence = !escaped_sequence;
                } else {
                    tokenBuffer.append(ch);
                }
                escaped_character = false;
            } else if (escaped_character || escaped_sequence) {
                tokenBuffer.append(ch);
                escaped_character = false;
            } else if (ch == '\\') {
                escaped_character = true;
            } else if (ch == ',') {
                break;
            } else {
                tokenBuffer.append(ch);
            }
        }
        position = i;
        return tokenBuffer.toString().trim();
    }

}
