package com.quavivex.util;

import org.omg.CORBA.BAD_PARAM;

/**
 * Fixed set of eight shared instances whose codes 0 to 7 index FlagSet; the constructor is
 * protected, so compare by code.
 */
public final class TypeTag
{
	private int code = -1;
	public final static int CODE_0 = 0;
	public final static TypeTag TYPE_0 = new TypeTag(TypeTag.CODE_0);
	public final static int CODE_1 = 1;
	public final static TypeTag TYPE_1 = new TypeTag(TypeTag.CODE_1);
	public final static int CODE_2 = 2;
	public final static TypeTag TYPE_2 = new TypeTag(TypeTag.CODE_2);
	public final static int CODE_3 = 3;
	public final static TypeTag TYPE_3 = new TypeTag(TypeTag.CODE_3);
	public final static int CODE_4 = 4;
	public final static TypeTag TYPE_4 = new TypeTag(TypeTag.CODE_4);
	public final static int CODE_5 = 5;
	public final static TypeTag TYPE_5 = new TypeTag(TypeTag.CODE_5);
	public final static int CODE_6 = 6;
	public final static TypeTag TYPE_6 = new TypeTag(TypeTag.CODE_6);
	public final static int CODE_7 = 7;
	public final static TypeTag TYPE_7 = new TypeTag(TypeTag.CODE_7);
	public final static TypeTag ACCESS_GRANTED = TypeTag.TYPE_0;
	public final static TypeTag ACCESS_DENIED = TypeTag.TYPE_1;
	public final static TypeTag BASIC_AUTH_SUCCESS = TypeTag.TYPE_2;
	public final static TypeTag BASIC_AUTH_FAILURE = TypeTag.TYPE_3;
	public final static TypeTag IP_AUTH_SUCCESS = TypeTag.TYPE_4;
	public final static TypeTag IP_AUTH_FAILURE = TypeTag.TYPE_5;
	public final static TypeTag CERTIFICATE_AUTH_SUCCESS = TypeTag.TYPE_6;
	public final static TypeTag CERTIFICATE_AUTH_FAILURE = TypeTag.TYPE_7;

	public int getCode()
	{
		return this.code;
	}
	/**
	 * Returns the shared instance for a code; any code outside 0 to 7 throws BAD_PARAM.
	 */
	public static TypeTag fromCode(final int code)
	{
		TypeTag result = null;
		switch (code)
		{
		case TypeTag.CODE_0:
			result = TypeTag.TYPE_0;
			break;
		case TypeTag.CODE_1:
			result = TypeTag.TYPE_1;
			break;
		case TypeTag.CODE_2:
			result = TypeTag.TYPE_2;
			break;
		case TypeTag.CODE_3:
			result = TypeTag.TYPE_3;
			break;
		case TypeTag.CODE_4:
			result = TypeTag.TYPE_4;
			break;
		case TypeTag.CODE_5:
			result = TypeTag.TYPE_5;
			break;
		case TypeTag.CODE_6:
			result = TypeTag.TYPE_6;
			break;
		case TypeTag.CODE_7:
			result = TypeTag.TYPE_7;
			break;
		default:
			throw new BAD_PARAM();
		}
		return result;
	}

	protected TypeTag(final int code)
	{
		this.code = code;
	}
}
