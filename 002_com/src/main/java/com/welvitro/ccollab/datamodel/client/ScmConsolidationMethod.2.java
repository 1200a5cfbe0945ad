package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.Arrays;
import java.util.Map;

public enum ScmConsolidationMethod {
	/**
	 * Don't consolidate
	 */
	@ConvertDefault
	CONSOLIDATE_NONE("N", "Do Not Roll Up") {
		@Override
		public <T> T accept(final IScmConsolidationMethodVisitor<T> visitor) {
			return visitor.visitNone();
		}
	},

	/**
	 * Consolidate all revisions between baseline and review CL
	 */
	CONSOLIDATE_ALL("A", "Roll Up All Changelists") {
		@Override
		public <T> T accept(final IScmConsolidationMethodVisitor<T> visitor) {
			return visitor.visitAll();
		}
	},

	/**
	 * Consolidate all non-atomic revisions between baseline and review CL
	 */
	CONSOLIDATE_NONATOMIC("L", "Roll Up Non-Atomic Changelists") {
		@Override
		public <T> T accept(final IScmConsolidationMethodVisitor<T> visitor) {
			return visitor.visitNonAtomic();
		}
	};

	private final String code;
	private String description;

	private ScmConsolidationMethod(final String code, final String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public abstract <T> T accept(IScmConsolidationMethodVisitor<T> visitor);

	/**
	 * Given a string code of the consolidation method, returns a {@link ScmConsolidationMethod}
	 * 
	 * @param code
	 *            -- string code of {@link ScmConsolidationMethod}
	 * @return -- the {@link ScmConsolidationMethod} that `code' represents
	 */
	public static final ScmConsolidationMethod getFromCode(final String code) {
		final ScmConsolidationMethod result = BY_CODE.get(code);
		if (result == null) {
			return CONSOLIDATE_ALL;
		}

		return result;
	}

	private static final Map<String, ScmConsolidationMethod> BY_CODE = initializeCodesMap();

	private static Map<String, ScmConsolidationMethod> initializeCodesMap() {
		return Maps.uniqueIndex(Arrays.asList(ScmConsolidationMethod.values()),
				new Function<ScmConsolidationMethod, String>() {
					@Override
					public String apply(final ScmConsolidationMethod method) {
						return method.getCode();
					}
				});
	}

	/**
	 * A must override visitor interface to ensure all scm consolidation methods
	 * are handled for switch statements
	 * 
	 */
	public interface IScmConsolidationMethodVisitor<T> {
		T visitNone();

		T visitAll();

		T visitNonAtomic();
	}
}
