/*
 * Declares a one-method contract that maps an input string to an output string.
 */
package com.welvitro.ccollab;

public interface ILineCanonicalizer
{
	public String canonicalize(String data);
}
