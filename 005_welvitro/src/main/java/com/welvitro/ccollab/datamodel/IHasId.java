package com.welvitro.ccollab.datamodel;

/**
 * An object with an integer identifier - and the identifier alone; unlike IEngineObject, which allows access to its
 * entity data.
 */
public interface IHasId
{
	/**
	 * IEngineObject extends this interface, so this is the same id its getId returns.
	 */
	Integer getId();
}
