/*
 * Checked exception carrying a message, thrown when server token data fails to parse.
 */
package com.Android.Afaria.security;

public class TokenError extends Exception
{
	/**
	 * Serializable Id
	 */
	private static final long serialVersionUID = 1L;

	public TokenError(String s) 
	{
		super(s);
	}
}
