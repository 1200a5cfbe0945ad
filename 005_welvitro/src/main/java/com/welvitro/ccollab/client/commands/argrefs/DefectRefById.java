/*
 * Refers to a defect by a fixed integer id. getId returns the id boxed without checks, and
 * getDefect loads it through the engine, throwing an invalid-input error when no such defect
 * exists.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;

public class DefectRefById implements IDefectRef {

	public DefectRefById(int id) {
		this.id = id;
	}

	public Integer getId() throws CollabClientInvalidInputException {
		return id;
	}

	public Defect getDefect(Engine engine) throws CollabClientInvalidInputException {
		final Defect defect = engine.loadEngineObjectById(Defect.class, id);
		if (defect == null) {
			throw new CollabClientInvalidInputException("No defect with id '" + id + "'");
		}
		return defect;
	}

	private final int id;
}
