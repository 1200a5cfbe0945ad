/*
 * Holds the stored fields of one Scm: title, provider token, command-line path, and the five
 * connection values configA to configE that ScmConfig.matches tests against its patterns.
 * scmConfigId links to the matched config, and it is the only field given an extra validator,
 * which it shares with Scm.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

/* package */ class ScmData extends DataObjectBase<Scm, ScmData> {

	public ScmData() {
	}

	public String title = "";
	public String provider = "";
	public String cmdlinePath = "";
	public String configA = "";
	public String configB = "";
	public String configC = "";
	public String configD = "";
	public String configE = "";
	public Integer scmConfigId = 0;

	public final static String FIELD_SCM_CONFIG_ID = "scmConfigId";

	@Override
	public void getValidators(Map<String, DataValidator> validators) {
		super.getValidators(validators);
		validators.put(FIELD_SCM_CONFIG_ID, Scm.FIELD_VALIDATOR_SCM_CONFIG_ID);
	}
}
