/*
 * Enumerates the origin values a version descriptor reports through getSource.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public enum Source
{
	UNKNOWN,
	LOCAL,
	CHECKEDIN,
	URL,
	SIMULINK,
	PRINTED
}
