/*
 * Mixin that gives implementing types a readable and writable Integer id; several request and
 * response interfaces here extend it.
 */
package com.welvitro.collaborator.json.interfaces;

public interface HasId {

	Integer getId();

	void setId(Integer id);

}
