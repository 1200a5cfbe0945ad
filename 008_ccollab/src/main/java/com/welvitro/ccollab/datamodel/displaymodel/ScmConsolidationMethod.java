/*
 * Decides which changelists may be rolled up into one logical changelist, and which SCMs each
 * choice suits. Each constant carries a one-letter code and a display description. getFromCode
 * maps codes back through a map filled once from values() when the class loads, and unknown codes
 * give CONSOLIDATE_NONE.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.api.IChangelist;
import com.welvitro.ccollab.datamodel.api.IScm;
import com.welvitro.ccollab.datamodel.api.IScmConfig;
import com.welvitro.collections.UnmodifiableFastFactory;
import com.welvitro.scm.IScmSystem;

import java.util.HashMap;
import java.util.Map;

public enum ScmConsolidationMethod {
	/**
	 * Never groups, so each changelist becomes its own logical changelist.
	 */
	CONSOLIDATE_NONE("N", "Do Not Roll Up") {
		@Override
		boolean isSameLogicalChangelist(IChangelist c1, IChangelist c2) {
			return false;
		}

		@Override
		public boolean isApplicableToScm(IScm scm) {
			return true;
		}
	},

	/**
	 * Groups any changelists on the same SCM or SCM config.
	 */
	CONSOLIDATE_ALL("A", "Roll Up All Changelists") {
		@Override
		boolean isSameLogicalChangelist(IChangelist c1, IChangelist c2) {
			return isSameScmOrScmConfig(c1, c2);
		}

		@Override
		public boolean isApplicableToScm(IScm scm) {
			return true;
		}
	},

	/**
	 * Groups changelists on the same SCM or SCM config only when neither is atomic. It is offered
	 * only for SCM systems that support submitted or local atomic changelists.
	 */
	CONSOLIDATE_NONATOMIC("L", "Roll Up Non-Atomic Changelists") {
		@Override
		boolean isSameLogicalChangelist(IChangelist c1, IChangelist c2) {
			if (isSameScmOrScmConfig(c1, c2)) {
				return !c1.isAtomic() && !c2.isAtomic();
			} else {
				return false;
			}
		}

		@Override
		public boolean isApplicableToScm(IScm scm) {
			IScmSystem system = scm.getScmSystem();
			if (system != null) {
				return system.supportsSubmittedAtomicChangelists() || system.supportsLocalAtomicChangelists();
			} else {
				return false;
			}
		}
	};


	/**
	 * True when the SCMs are equal, or when both have a config and the configs are equal; a null
	 * config on either side counts as different.
	 */
	private static boolean isSameScmOrScmConfig(IChangelist c1, IChangelist c2) {
		IScm scm1 = c1.getScm();
		IScm scm2 = c2.getScm();
		if (scm1.equals(scm2)) {
			return true;
		} else {
			IScmConfig config1 = scm1.getScmConfig();
			IScmConfig config2 = scm2.getScmConfig();

			if (config1 == null || config2 == null) {
				return false;
			} else {
				return config1.equals(config2);
			}
		}
	}

	private final String code;
	private String description;

	ScmConsolidationMethod(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	abstract boolean isSameLogicalChangelist(IChangelist c1, IChangelist c2);

	public abstract boolean isApplicableToScm(IScm scm);

	private static final Map<String, ScmConsolidationMethod> BY_CODE;

	static {
		BY_CODE = initializeCodesMap();
	}

	public static final ScmConsolidationMethod getFromCode(String code) {
		ScmConsolidationMethod result = BY_CODE.get(code);
		if (result == null) {
			return CONSOLIDATE_NONE;
		}
		return result;
	}

	/**
	 * The codes N, A and L are distinct, so each constant has its own entry; the map is wrapped as
	 * unmodifiable.
	 */
	private static Map<String, ScmConsolidationMethod> initializeCodesMap() {
		HashMap<String, ScmConsolidationMethod> result = new HashMap<String, ScmConsolidationMethod>();
		for (ScmConsolidationMethod method : values()) {
			result.put(method.getCode(), method);
		}

		return UnmodifiableFastFactory.unmodifiableMap(result);
	}
}
