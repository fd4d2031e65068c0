package com.quavivex.util;

/**
 * Simple class to convert arbitrary byte sequences into Base-64 (RFC 1521)
 * strings.
 * 
 */
public final class Base64Codec {

    /**
     * Only indices 0..127 are used, because isBase64 rejects negative bytes before indexing.
     */
    private static final int DECODE_TABLE_SIZE = 255;
    private static final int ENCODE_TABLE_SIZE = 64;
    private static final int BITS_PER_TRIPLET = 24;
    private static final int BITS_PER_BYTE = 8;
    private static final int BITS_PER_SHORT = 16;
    private static final int BITS_PER_NIBBLE = 4;
    /**
     * As an int this is 0x80, the sign bit of a byte. A negative byte's >> fills the vacated high
     * bits with ones.
     */
    private static final int HIGH_BIT_MASK = -128;
    private static final byte PAD_BYTE = (byte) '=';

    private static final boolean URL_SAFE = false;

    private static byte DECODE_TABLE[] = new byte[DECODE_TABLE_SIZE];
    private static byte ENCODE_TABLE[] = new byte[ENCODE_TABLE_SIZE];

    // Static initializer to decode base64 string to 64 values
    static {
        // 0xff marks bytes outside the alphabet. The standard alphabet is A-Z, a-z, 0-9, '+', '/',
        // mapping to 0..63.
        int t = 0;
        for (t = 0; t < DECODE_TABLE_SIZE; t++) {
            DECODE_TABLE[t] = (byte) 0xff;
        }
        for (t = 'Z'; t >= 'A'; t--) {
            // cast to byte value allowed, because we are inside byte range...
            DECODE_TABLE[t] = (byte) (t - 'A');
        }
        for (t = 'z'; t >= 'a'; t--) {
            // cast to byte value allowed, because we are inside byte range...
            DECODE_TABLE[t] = (byte) ((t - 'a') + 26);
        }
        for (t = '9'; t >= '0'; t--) {
            // cast to byte value allowed, because we are inside byte range...
            DECODE_TABLE[t] = (byte) ((t - '0') + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        for (t = 0; t <= 25; t++) {
            // cast to byte value allowed, because we are inside byte range...
            ENCODE_TABLE[t] = (byte) ('A' + t);
        }
        int off = 0;
        for (t = 26; t <= 51; t++) {
            // cast to byte value allowed, because we are inside byte range...
            ENCODE_TABLE[t] = (byte) ('a' + off);
            off++;
        }
        off = 0;
        for (t = 52; t <= 61; t++) {
            // cast to byte value allowed, because we are inside byte range...
            ENCODE_TABLE[t] = (byte) ('0' + off);
            off++;
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    /**
     * Returns true iff chr is whitespace as described in RFC 1521.
     * 
     * 
     * @param chr
     *            the byte to check.
     * @return true iff the byte is whitespace.
     */
    protected static boolean isWhitespace(byte chr) {
        // Only space, CR, LF and tab count; other control bytes make decode return null.
        return (chr == (byte) ' ' || chr == (byte) '\r' || chr == (byte) '\n' || chr == (byte) '\t');
    }

    /**
     * Returns true iff chr equals '='.
     * 
     * 
     * @param chr
     *            the byte to check.
     * @return true iff chr equals '='.
     */
    protected static boolean isPad(byte chr) {
        return (chr == PAD_BYTE);
    }

    /**
     * Returns true iff chr represents a valid Base64 encoding.
     * 
     * 
     * @param chr
     *            the byte to check.
     * @return true iff chr represents a valid Base64 encoding.
     */
    protected static boolean isBase64(byte chr) {
        // Negative bytes are rejected before indexing, which also keeps the index in range.
        return (chr >= 0 && DECODE_TABLE[chr] != ((byte) 0xff));
    }

    /**
     * Returns true iff chr is whitespace, '=' or a valid Base64 encoding
     * value.
     * 
     * 
     * @param chr
     *            the byte to check.
     * @return true iff chr is whitespace, '=' or a valid Base64 encoding
     *         value.
     */
    protected static boolean isValidChar(byte chr) {
        return (isWhitespace(chr) || isPad(chr) || isBase64(chr));
    }

    /**
     * Converts the specified binary data into a Base64 String.
     * 
     * @param bindata
     *            the binary data to be converted
     * @return the converted bytearray
     */

    public static byte[] encode(byte[] bindata) {
        if (bindata == null) {
            return null;
        }

        // how many bits must be padded by encoding scheme?
        // must be 0, 8, or 16.
        int encodedLength = bindata.length * BITS_PER_BYTE;
        // Four output bytes per started 3-byte group. 5 bytes are 40 bits: one full triplet plus
        // 16 leftover bits, giving 8 output bytes that end in one '='.
        int encodedMod = encodedLength % BITS_PER_TRIPLET;
        int encodedTriplets = encodedLength / BITS_PER_TRIPLET;

        byte[] returnArray = null;
        if (encodedMod != 0) {
            returnArray = new byte[(encodedTriplets + 1) * 4];
        } else {
            returnArray = new byte[encodedTriplets * 4];
        }

        // need unique bytes to build up encoded bytes
        int byte1sign;
        int byte2sign;
        int byte3sign;
        byte byte1higher6;
        byte byte1lower2;
        byte byte2higher4;
        byte byte2lower4;
        byte byte3higher2;
        byte byte3lower6;

        int t;
        for (t = 0; t < encodedTriplets; t++) {
            byte1higher6 = bindata[t * 3];
            byte1sign = byte1higher6 & HIGH_BIT_MASK;
            byte1lower2 = (byte) (byte1higher6 & 0x3);
            // >> sign-extends a negative byte; XOR with 0xC0 clears the copied bits. 0xFF (-1) >>
            // 2 is -1, and XOR 0xC0 gives 0x3F = 63.
            byte1higher6 = (byte1sign == 0) ? (byte) (byte1higher6 >> 2) : (byte) ((byte1higher6 >> 2) ^ 0xC0);
            byte2higher4 = bindata[t * 3 + 1];
            byte2sign = byte2higher4 & HIGH_BIT_MASK;
            byte2lower4 = (byte) (byte2higher4 & 0xF);
            // XOR 0xF0 likewise keeps the result in 0..15, and 0xFC at byte 3 keeps it in 0..3.
            byte2higher4 = (byte2sign == 0) ? (byte) (byte2higher4 >> 4) : (byte) ((byte2higher4 >> 4) ^ 0xF0);
            byte3higher2 = bindata[t * 3 + 2];
            byte3sign = byte3higher2 & HIGH_BIT_MASK;
            byte3lower6 = (byte) (byte3higher2 & 0x3f);
            byte3higher2 = (byte3sign == 0) ? (byte) (byte3higher2 >> 6) : (byte) ((byte3higher2 >> 6) ^ 0xFC);
            returnArray[t * 4] = ENCODE_TABLE[byte1higher6];
            // byte 1's low two bits become the top of the second index.
            returnArray[t * 4 + 1] = ENCODE_TABLE[byte2higher4 | (byte1lower2 << 4)];
            returnArray[t * 4 + 2] = ENCODE_TABLE[byte3higher2 | (byte2lower4 << 2)];
            returnArray[t * 4 + 3] = ENCODE_TABLE[byte3lower6];

        }
        // t becomes the index of the first leftover input byte.
        t = t * 3;
        // One leftover byte gives two characters then "==".
        if (encodedMod == BITS_PER_BYTE) {
            byte1higher6 = bindata[t];
            byte1sign = byte1higher6 & HIGH_BIT_MASK;
            byte1lower2 = (byte) (byte1higher6 & 0x3);
            byte1higher6 = (byte1sign == 0) ? (byte) (byte1higher6 >> 2) : (byte) ((byte1higher6 >> 2) ^ 0xC0);
            returnArray[t / 3 * 4] = ENCODE_TABLE[byte1higher6];
            returnArray[t / 3 * 4 + 1] = ENCODE_TABLE[byte1lower2 << 4];
            returnArray[t / 3 * 4 + 2] = PAD_BYTE;
            returnArray[t / 3 * 4 + 3] = PAD_BYTE;

        } else if (encodedMod == BITS_PER_SHORT) {
            // Two leftover bytes give three characters then one '='.
            byte1higher6 = bindata[t];
            byte1sign = byte1higher6 & HIGH_BIT_MASK;
            byte1lower2 = (byte) (byte1higher6 & 0x3);
            byte1higher6 = (byte1sign == 0) ? (byte) (byte1higher6 >> 2) : (byte) ((byte1higher6 >> 2) ^ 0xC0);
            byte2higher4 = bindata[t + 1];
            byte2sign = byte2higher4 & HIGH_BIT_MASK;
            byte2lower4 = (byte) (byte2higher4 & 0xF);
            byte2higher4 = (byte2sign == 0) ? (byte) (byte2higher4 >> 4) : (byte) ((byte2higher4 >> 4) ^ 0xF0);
            returnArray[t / 3 * 4] = ENCODE_TABLE[byte1higher6];
            returnArray[t / 3 * 4 + 1] = ENCODE_TABLE[byte2higher4 | (byte1lower2 << 4)];
            returnArray[t / 3 * 4 + 2] = ENCODE_TABLE[(byte) (byte2lower4 << 2)];
            returnArray[t / 3 * 4 + 3] = PAD_BYTE;

        }

        return returnArray;
    }

    public static byte[] decode(byte[] b64Array) {
        if (b64Array == null) {
            return null;
        }

        // Whitespace goes first; the remaining length must be a multiple of 4. Bad length or
        // characters give null, not an exception, and empty input gives an empty array.
        b64Array = discardWhitespace(b64Array);

        if (b64Array.length % 4 != 0) {
            return null; // bad base64 length!
        }
        int rtnLength = b64Array.length / 4;

        if (rtnLength == 0) {
            return new byte[0];
        }

        int t = 0, converterIndex = 0;
        byte[] returnArray = null;
        
        int dp1, dp2, dp3, dp4;
        byte base64byte1, base64byte2, base64byte3, base64byte4;    
        int base64_lPos = 0;
        
        // decode all full quadruplets, checking each char
        returnArray = new byte[rtnLength * 3];
        converterIndex = 0;
        // Every quadruplet except the last is decoded here; only the last may carry padding.
        for (t = 0; t < rtnLength - 1; t++) {
            base64byte1 = b64Array[base64_lPos++];
            base64byte2 = b64Array[base64_lPos++];
            base64byte3 = b64Array[base64_lPos++];
            base64byte4 = b64Array[base64_lPos++];                      
            if (isBase64(base64byte1) && isBase64(base64byte2) && isBase64(base64byte3) && isBase64(base64byte4)) {
                // byte sized limits came from range check before...
                dp1 = DECODE_TABLE[base64byte1];
                dp2 = DECODE_TABLE[base64byte2];
                dp3 = DECODE_TABLE[base64byte3];
                dp4 = DECODE_TABLE[base64byte4];
                returnArray[converterIndex++] = (byte) (dp1 << 2 | dp2 >> 4);
                // >> binds tighter than &, so this takes bits 5..2 of dp3.
                returnArray[converterIndex++] = (byte) (((dp2 & 0xf) << 4) | (dp3 >> 2 & 0xf));
                // The cast keeps only dp3's low two bits, moved to the top of the byte.
                returnArray[converterIndex++] = (byte) (dp3 << 6 | dp4);
            } else {
                return null;
            }
        }
        base64byte1 = b64Array[base64_lPos++];
        base64byte2 = b64Array[base64_lPos++];
        // last quadruplet, may contain padding
        if (!isBase64(base64byte1) || !isBase64(base64byte2)) {
            // The first two characters must be real even in a padded group.
            return null;
        }
        dp1 = DECODE_TABLE[base64byte1];
        dp2 = DECODE_TABLE[base64byte2];
        base64byte3 = b64Array[base64_lPos++];
        base64byte4 = b64Array[base64_lPos++];
        if (isBase64(base64byte3) && isBase64(base64byte4)) {
            dp3 = DECODE_TABLE[base64byte3];
            dp4 = DECODE_TABLE[base64byte4];
            returnArray[converterIndex++] = (byte) (dp1 << 2 | dp2 >> 4);
            returnArray[converterIndex++] = (byte) (((dp2 & 0xf) << 4) | (dp3 >> 2 & 0xf));
            returnArray[converterIndex++] = (byte) (dp3 << 6 | dp4);
        } else if (isPad(base64byte3) && isPad(base64byte4)) {
            // "==" leaves one byte, and dp2's low 4 bits fall past it, so they must be zero.
            // "QQ==" decodes to the single byte 0x41.
            if ((dp2 & 0xf) != 0) {
                // non-canonical padding bits
                return null;
            }
            // converterIndex equals t*3 here, so the result is the full bytes plus one.
            byte[] b2 = new byte[t*3+1];
            System.arraycopy(returnArray,0,b2,0,t*3);
            b2[converterIndex] = (byte) (dp1 << 2 | dp2 >> 4);
            returnArray = b2;
        } else if (isBase64(base64byte3) && isPad(base64byte4)){
            // a single "=" pad: the last quadruplet holds two bytes
            dp3 = DECODE_TABLE[base64byte3];
            // One '=' leaves two bytes, and dp3's low 2 bits fall past them, so they must be zero.
            if ((dp3 & 0x3) != 0) {
                // non-canonical padding bits
                return null;
            }
            byte[] b2 = new byte[t*3+2];
            System.arraycopy(returnArray,0,b2,0,t*3);
            b2[converterIndex++] = (byte) (dp1 << 2 | dp2 >> 4);
            b2[converterIndex] = (byte) (((dp2 & 0xf) << 4) | (dp3 >> 2 & 0xf));
            returnArray = b2;
        } else {
            // Rejects a data character after '=' and any other invalid character.
            return null;
        }
        
        return returnArray;
    }

    /**
     * Returns the decoding of the supplied baseString.
     * 
     * @param baseString
     * @return A decoded String on success or null on error.
     */
    public static String decodeString(String baseString) {
        if (baseString == null) {
            return null;
        }

        byte[] barray = null;
        String rtnString = null;
        try {
            // Input is read as UTF-8 and output built with the platform default charset. A null
            // from decode makes new String throw, which the catch turns into null.
            barray = decode(baseString.getBytes("utf-8"));
            rtnString = new String(barray);
        } catch (Throwable e) {
            rtnString = null;
        }
        return rtnString;
    }

    /**
     * Returns a byte-array representation of a base64Array array with all
     * whitespace removed.
     * 
     * @param base64Array
     *            with whitespace byte-elements in it.
     * @return A byte array without whitespace.
     */
    protected static byte[] discardWhitespace(byte[] base64Array) {
        if (base64Array == null) {
            return null;
        }

        byte[] returnArray = null;
        int nonWhitespaceCount = 0;

        for (int i = 0, baseLength = base64Array.length; i < baseLength; i++) {
            if (!isWhitespace(base64Array[i])) {
                ++nonWhitespaceCount;
            }
        }

        // With no whitespace, the input array itself is returned, not a copy.
        if (nonWhitespaceCount == base64Array.length) {
            return base64Array;
        }

        returnArray = new byte[nonWhitespaceCount];

        for (int i = 0, baseLength = base64Array.length, converterIndex = 0; i < baseLength; i++) {
            if (!isWhitespace(base64Array[i])) {
                returnArray[converterIndex++] = base64Array[i];
            }
        }
        return returnArray;
    }
}
