package com.welvitro.ccollab.datamodel.client;

/**
 * An object that is kept in the database and can be saved to it or deleted from it.
 */
public interface IStorable {

	void save();

	void delete();
}
