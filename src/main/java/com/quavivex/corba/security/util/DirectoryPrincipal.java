package com.quavivex.corba.security.util;

import java.security.Principal;

/**
 * This class provides a principal that supports directory names.
 */
public class DirectoryPrincipal implements Principal {

	/**
	 * Equality and hash both come from this name's RDN map, so two principals are equal when their
	 * attribute sets match.
	 */
	X500Name name;

	/**
	 * Creates a new DirectoryPrincipal parsing the given string.
	 * 
	 * @throws IllegalArgumentException
	 *             if the string is badly formatted
	 * 
	 */
	public DirectoryPrincipal(String dn) {
		name = new X500Name(dn);
	}

	/**
	 * Returns the X500 name for this principal
	 */
	public X500Name x500Name() {
		return name;
	}

	public boolean equals(Object other) {
		if (other instanceof DirectoryPrincipal) {
			// Compares the other principal's name with this one, so the check is symmetric only
			// for DirectoryPrincipal on both sides.
			return ((DirectoryPrincipal) other).x500Name().equals(name);
		} else {
			return false;
		}
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String getName() {
		return this.toString();
	}

	public String toString() {
		return name.toString();
	}

}
