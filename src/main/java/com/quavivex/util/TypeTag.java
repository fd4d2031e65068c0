/*
 * A fixed set of eight access and authentication outcomes, each a shared instance paired with an
 * int code from 0 to 7. fromCode maps a code back to its shared instance rather than building a
 * new one. getCode gives the index that FlagSet uses. Codes outside 0 to 7 make fromCode throw the
 * CORBA BAD_PARAM runtime exception.
 */
package com.quavivex.util;

import org.omg.CORBA.BAD_PARAM;

public final class TypeTag
{
	/**
	 * The constructor always sets this, so -1 is never seen on a built instance.
	 */
	private int code = -1;
	public final static int _ACCESS_GRANTED = 0;
	public final static TypeTag ACCESS_GRANTED = new TypeTag(TypeTag._ACCESS_GRANTED);
	public final static int _ACCESS_DENIED = 1;
	public final static TypeTag ACCESS_DENIED = new TypeTag(TypeTag._ACCESS_DENIED);
	public final static int _BASIC_AUTH_SUCCESS = 2;
	public final static TypeTag BASIC_AUTH_SUCCESS = new TypeTag(TypeTag._BASIC_AUTH_SUCCESS);
	public final static int _BASIC_AUTH_FAILURE = 3;
	public final static TypeTag BASIC_AUTH_FAILURE = new TypeTag(TypeTag._BASIC_AUTH_FAILURE);
	public final static int _IP_AUTH_SUCCESS = 4;
	public final static TypeTag IP_AUTH_SUCCESS = new TypeTag(TypeTag._IP_AUTH_SUCCESS);
	public final static int _IP_AUTH_FAILURE = 5;
	public final static TypeTag IP_AUTH_FAILURE = new TypeTag(TypeTag._IP_AUTH_FAILURE);
	public final static int _CERTIFICATE_AUTH_SUCCESS = 6;
	public final static TypeTag CERTIFICATE_AUTH_SUCCESS = new TypeTag(TypeTag._CERTIFICATE_AUTH_SUCCESS);
	public final static int _CERTIFICATE_AUTH_FAILURE = 7;
	public final static TypeTag CERTIFICATE_AUTH_FAILURE = new TypeTag(TypeTag._CERTIFICATE_AUTH_FAILURE);

	public int getCode()
	{
		return this.code;
	}
	public static TypeTag fromCode(final int code)
	{
		TypeTag result = null;
		switch (code)
		{
		case TypeTag._ACCESS_GRANTED:
			result = TypeTag.ACCESS_GRANTED;
			break;
		case TypeTag._ACCESS_DENIED:
			result = TypeTag.ACCESS_DENIED;
			break;
		case TypeTag._BASIC_AUTH_SUCCESS:
			result = TypeTag.BASIC_AUTH_SUCCESS;
			break;
		case TypeTag._BASIC_AUTH_FAILURE:
			result = TypeTag.BASIC_AUTH_FAILURE;
			break;
		case TypeTag._IP_AUTH_SUCCESS:
			result = TypeTag.IP_AUTH_SUCCESS;
			break;
		case TypeTag._IP_AUTH_FAILURE:
			result = TypeTag.IP_AUTH_FAILURE;
			break;
		case TypeTag._CERTIFICATE_AUTH_SUCCESS:
			result = TypeTag.CERTIFICATE_AUTH_SUCCESS;
			break;
		case TypeTag._CERTIFICATE_AUTH_FAILURE:
			result = TypeTag.CERTIFICATE_AUTH_FAILURE;
			break;
		// An unknown code throws instead of being returned as null.
		default:
			throw new BAD_PARAM();
		}
		return result;
	}

	/**
	 * Protected, so callers get tags through the constants or fromCode. A new code needs its own
	 * case in fromCode and must stay below FlagSet.SIZE, or FlagSet indexing throws.
	 */
	protected TypeTag(final int code)
	{
		this.code = code;
	}
}
