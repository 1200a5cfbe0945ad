package com.welvitro.jsonrpc.review;

/**
 * Lists five file source kinds, from UNKNOWN to PRINTED.
 */
public enum Source
{
	UNKNOWN,
	LOCAL,
	CHECKEDIN,
	URL,
	PRINTED
}
