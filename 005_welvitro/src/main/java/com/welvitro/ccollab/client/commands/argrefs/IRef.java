/*
 * Exposes one reference value as a string through its only getter.
 */
package com.welvitro.ccollab.client.commands.argrefs;

public interface IRef {

	String getRef();
}
