/*
 * Resolves a defect argument that is either an integer id or the word "last", meaning the defect
 * last recorded through ConfigUtils. The id is resolved once and cached. getDefect loads the
 * defect and records it as the new last defect, so a later "last" picks it up.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefectRefBySpec implements IDefectRef {
	public static final String DEFECT_DESCRIPTION = "Must be either an integer defect-id or 'last'";
	public static final String DEFECTSPEC_LAST = "last";

	public DefectRefBySpec(String defectSpec) {
		this.defectSpec = defectSpec;
	}

	public Integer getId() throws CollabClientInvalidInputException {
		// Resolution runs only on the first call. Later calls reuse defectId even if the stored
		// last defect has changed since.
		if (defectId == null) {
			if (DEFECTSPEC_LAST.equalsIgnoreCase(defectSpec)) {
				final int lastDefect = ConfigUtils.getLastDefect();
				// A -1 from getLastDefect means no defect has been recorded yet.
				if (lastDefect == -1) {
					throw new CollabClientInvalidInputException("No 'last' defect has been recorded");
				}
				defectId = Integer.valueOf(lastDefect);
				log.debug("using last defect: " + defectId);
			} else {
				try {
					// "42" gives 42. Non-numeric text, or a null spec, raises
					// NumberFormatException and is reported as the input error.
					defectId = Integer.parseInt(defectSpec);
				} catch (NumberFormatException e) {
					throw new CollabClientInvalidInputException("Could not resolve defect: " +
								DEFECT_DESCRIPTION);
				}
			}
		}
		return defectId;
	}

	public Defect getDefect(Engine engine) throws CollabClientInvalidInputException {
		final Integer defectId = getId();
		final Defect defect = engine.loadEngineObjectById(Defect.class, defectId);
		if (defect == null) {
			throw new CollabClientInvalidInputException(
					"No defect found with id '" + defectId + "'");
		}
		ConfigUtils.saveLastDefect(defect.getId());
		return defect;
	}

	private final String defectSpec;
	private Integer defectId;

	private static final Log log = LogFactory.getLog(DefectRefBySpec.class);

}
