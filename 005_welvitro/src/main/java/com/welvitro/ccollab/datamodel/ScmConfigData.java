/*
 * Holds the stored fields of one SCM configuration, which ScmConfig reads and writes directly.
 * These are a title, the provider token that ScmConfig turns back into an IScmSystem, the option
 * properties encoded as text, five matching regular expressions and two Y/N flags. getValidators
 * registers a length limit for each field, and initialize fills the provider from a chosen system.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.scm.IScmSystem;

import java.util.Map;

/* package */ class ScmConfigData extends DataObjectBase<ScmConfig, ScmConfigData>{

	public ScmConfigData() {
	}

	public String title = "";
	public String provider = "";
	public String config = "";
	/**
	 * A blank pattern adds no check. ScmConfig compiles it to null, and a config whose five
	 * patterns are all blank matches no Scm at all.
	 */
	public String scmPatternA = "";
	public String scmPatternB = "";
	public String scmPatternC = "";
	public String scmPatternD = "";
	public String scmPatternE = "";
	public Character enforceAccessPerm = Engine.CHAR_N;
	public Character attachFromServer = Engine.CHAR_N;

	/* package */ final static String FIELD_TITLE = "title";
	/* package */ final static String FIELD_PROVIDER = "provider";
	/* package */ final static String FIELD_CONFIG = "config";
	/* package */ final static String FIELD_SCM_PATTERN_A = "scmPatternA";
	/* package */ final static String FIELD_SCM_PATTERN_B = "scmPatternB";
	/* package */ final static String FIELD_SCM_PATTERN_C = "scmPatternC";
	/* package */ final static String FIELD_SCM_PATTERN_D = "scmPatternD";
	/* package */ final static String FIELD_SCM_PATTERN_E = "scmPatternE";
	/* package */ final static String FIELD_ENFORCE_ACCESS_PERM = "enforceAccessPerm";
	/* package */ final static String FIELD_ATTACH_FROM_SERVER = "attachFromServer";

	@Override
	public void getValidators(Map<String, DataValidator> validators) {
		super.getValidators(validators);
		validators.put(FIELD_TITLE, new DataValidator(0, 255).setSince(503));
		validators.put(FIELD_PROVIDER, new DataValidator(0, 100).setSince(503));
		validators.put(FIELD_CONFIG, new DataValidator(0, 4096).setSince(503));
		validators.put(FIELD_SCM_PATTERN_A, new DataValidator(0, 255).setSince(506));
		validators.put(FIELD_SCM_PATTERN_B, new DataValidator(0, 255).setSince(506));
		validators.put(FIELD_SCM_PATTERN_C, new DataValidator(0, 255).setSince(506));
		validators.put(FIELD_SCM_PATTERN_D, new DataValidator(0, 255).setSince(506));
		validators.put(FIELD_SCM_PATTERN_E, new DataValidator(0, 255).setSince(506));
		// Both flags must be exactly one character, the Y or N that ScmConfig writes. Both default
		// to N, so access checking and attaching from the server start switched off.
		validators.put(FIELD_ENFORCE_ACCESS_PERM, new DataValidator(1, 1).setSince(517));
		validators.put(FIELD_ATTACH_FROM_SERVER, new DataValidator(1, 1).setSince(536));
	}

	/**
	 * Stores only the token. ScmConfig.getScmSystem looks the system up again from this token each
	 * time it is called.
	 */
	public void initialize(IScmSystem scmSystem) {
		provider = scmSystem.getToken();
	}
}
