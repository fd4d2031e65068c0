package com.quavivex.corba.security.csiv2;

import com.sun.corba.ee.org.omg.GSSUP.InitialContextToken;
import com.sun.corba.ee.org.omg.GSSUP.InitialContextTokenHelper;

import org.apache.avalon.framework.logger.Logger;
import org.omg.IOP.Codec;

/**
 * Decodes the GSS tokens that a CSIv2 EstablishContext message carries.
 */
public class CsiTokenDecoder {

	/** DER encoding of the GSSUP mechanism OID 2.23.130.1.1.1. */
	static final byte[] GSSUP_OID = { 0x06, 0x06, 0x67, (byte) 0x81, 0x02, 0x01, 0x01, 0x01 };

	/**
	 * Decodes a GSS initial context token: 0x60, its DER length, the GSSUP mechanism OID, then
	 * the CDR encapsulation of an InitialContextToken. Returns null when it doesn't decode.
	 */
	public static InitialContextToken decodeInitialContextToken(byte[] token, Codec codec, Logger logger) {
		// Any index or CDR error on a short or corrupt token lands in the catch and gives null.
		try {
			if (token[0] != 0x60) {
				logger.debug("Authentication token is not a GSS initial context token");
				return null;
			}
			int pos = 1;
			// Short form is one byte below 0x80. Long form is 0x8N followed by N big-endian bytes:
			// 0x82 0x01 0x2C means 300.
			int length = token[pos++] & 0xff;
			if ((length & 0x80) != 0) {
				int octets = length & 0x7f;
				length = 0;
				for (int i = 0; i < octets; i++) {
					length = (length << 8) | (token[pos++] & 0xff);
				}
			}
			// The length covers the OID and the body and must reach exactly to the end; extra or
			// missing bytes are rejected.
			if (pos + length != token.length) {
				logger.debug("GSS token length doesn't match");
				return null;
			}
			for (int i = 0; i < GSSUP_OID.length; i++) {
				if (token[pos++] != GSSUP_OID[i]) {
					logger.debug("GSS token is not of the GSSUP mechanism");
					return null;
				}
			}
			byte[] body = new byte[token.length - pos];
			System.arraycopy(token, pos, body, 0, body.length);
			return InitialContextTokenHelper.extract(codec.decode_value(body, InitialContextTokenHelper.type()));
		} catch (Exception e) {
			logger.warn("Could not decode GSSUP initial context token: " + e);
			return null;
		}
	}

	/**
	 * Decodes a GSS exported name: 0x04 0x01, a two-byte OID length, the OID, a four-byte name
	 * length, then the name in UTF-8. Returns null when it is malformed.
	 */
	public static String decodePrincipalName(byte[] name, Logger logger) {
		try {
			if (name[0] != 0x04 || name[1] != 0x01) {
				logger.debug("Identity token is not a GSS exported name");
				return null;
			}
			// Skips the two id bytes, the two OID length bytes and the OID itself; the OID is not
			// compared with GSSUP.
			int pos = 4 + (((name[2] & 0xff) << 8) | (name[3] & 0xff));
			int length = 0;
			for (int i = 0; i < 4; i++) {
				length = (length << 8) | (name[pos++] & 0xff);
			}
			// A length with its top bit set comes out negative and is rejected here.
			if (length < 0 || pos + length != name.length) {
				logger.debug("GSS exported name length doesn't match");
				return null;
			}
			return new String(name, pos, length, "UTF-8");
		} catch (Exception e) {
			logger.warn("Could not decode GSS exported name: " + e);
			return null;
		}
	}
}
