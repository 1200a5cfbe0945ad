/*
 * Mixin that gives any implementing type a readable and writable string guid property.
 */
package com.welvitro.collaborator.json.interfaces;

public interface HasGuid {

	String getGuid();

	void setGuid(String guid);

}
