package com.quavivex.corba.security.util;

import com.quavivex.util.CsvTokenizer;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A simple directory name made of RDNs. Attributes (RDN) that are not listed
 * in the known attributes are rejected upon creation.
 */
public class X500Name {

	/**
	 * Keys are stored upper case, so attribute names in input match without regard to case, but
	 * values keep their case.
	 */
	private static final Set KNOWN_ATTRIBUTES;
	static {

		Set tmp = new HashSet();
		tmp.add("CN"); // common name
		tmp.add("L"); // locality name
		tmp.add("ST"); // state or province name
		tmp.add("O"); // organization name
		tmp.add("OU"); // organizational unit name
		tmp.add("C"); // country name
		tmp.add("STREET"); // street address
		tmp.add("DC"); // domain component
		tmp.add("UID"); // user id
		KNOWN_ATTRIBUTES = tmp;
	}

	private String cachedString = null;
	/**
	 * Keyed by attribute, so a repeated attribute keeps only its last value: "OU=a,OU=b" holds
	 * just OU=b.
	 */
	private Map rdns = new HashMap();

	public X500Name(String principal) {
		CsvTokenizer pt = new CsvTokenizer(principal);
		// An empty string gives a name with no RDNs, which equals any other empty name.
		while (principal.length() > 0 && pt.hasMoreTokens()) {
			String rdn = pt.nextToken();
			// parse a single rdn of the form <attribute> '=' <value>
			int eq = rdn.indexOf('=');
			if (eq == -1) {
				throw new IllegalArgumentException("badly formated directory string ("
						+ rdn + ")");
			}

			// The tokenizer trims the RDN, but whitespace before '=' is kept, so "CN =a" is rejected.
			String key = rdn.substring(0, eq).toUpperCase();
			if (!KNOWN_ATTRIBUTES.contains(key)) {
				throw new IllegalArgumentException(
						"badly formated directory string, illegal RDN: " + key);
			} else {
				rdns.put(key, rdn.substring(eq + 1));
			}
		}
	}

	public X500Name(Principal principal) {
		this(principal.toString());
	}

	public boolean equals(Object obj) {
		if (obj instanceof X500Name) {
			return rdns.equals(((X500Name) obj).rdns);
		} else if (obj instanceof Principal) {
			// Any Principal is compared by parsing its string form; one that does not parse is
			// simply not equal.
			try {
				X500Name other = new X500Name(((Principal) obj).toString());
				return this.equals(other);
			} catch (IllegalArgumentException e) {
				return false;
			}
		}

		// all other cases
		return false;
	}

	public int hashCode() {
		return rdns.hashCode();
	}

	/**
	 * Order follows HashMap iteration, not the input, so the output may reorder RDNs, e.g. "O=x,
	 * CN=y". The cached result is valid because the map is never changed after construction.
	 */
	public String toString() {
		if (cachedString == null) {
			StringBuffer buf = new StringBuffer();
			for (Iterator itr = rdns.keySet().iterator(); itr.hasNext();) {
				String key = (String) itr.next();
				buf.append(key);
				buf.append("=");
				buf.append((String) rdns.get(key));
				if (itr.hasNext()) {
					buf.append(", ");
				}
			}
			cachedString = buf.toString();
		}
		return cachedString;
	}

}
