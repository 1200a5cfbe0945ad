/*
 * Lists three ways of rolling up changelists, each with a one-letter code for storage and a
 * description for display. Codes map back to constants through BY_CODE, which is built once when
 * the class loads. An unknown code falls back to CONSOLIDATE_NONE, the same constant marked
 * @ConvertDefault. Callers branch on a constant through accept, which calls the visitor method
 * that matches it.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;

public enum ScmConsolidationMethod
{
	@ConvertDefault CONSOLIDATE_NONE("N", "Do Not Roll Up")
	{
		@Override
		public <T> T accept(IScmConsolidationMethodVisitor<T> vis)
		{
			return vis.visitNone();
		}
	},
	CONSOLIDATE_ALL("A", "Roll Up All Changelists")
	{
		@Override
		public <T> T accept(IScmConsolidationMethodVisitor<T> vis)
		{
			return vis.visitAll();
		}
	},
	CONSOLIDATE_NONATOMIC("L", "Roll Up Non-Atomic Changelists")
	{
		@Override
		public <T> T accept(IScmConsolidationMethodVisitor<T> vis)
		{
			return vis.visitNonAtomic();
		}
	};
	
	private final String code;
	private String description;
	
	/**
	 * This static field is declared after the constants, so values() is complete when
	 * initializeCodesMap runs. Maps.uniqueIndex throws on a duplicate key, so two constants
	 * sharing a code would make class initialization fail.
	 */
	private static final Map<String, ScmConsolidationMethod> BY_CODE = initializeCodesMap();
	
	ScmConsolidationMethod(String inCode, String inDescription)
	{
		code = inCode;
		description = inDescription;
	}

	public String getCode()
	{
		return code;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public static interface IScmConsolidationMethodVisitor<T>
	{
		public T visitNone();
		public T visitAll();
		public T visitNonAtomic();
	}
	
	public abstract <T> T accept(IScmConsolidationMethodVisitor<T> vis);
	
	/**
	 * For example, "A" returns CONSOLIDATE_ALL, while "X" finds no map entry and returns
	 * CONSOLIDATE_NONE instead of null.
	 */
	public static final ScmConsolidationMethod getFromCode(String inCode)
	{
		ScmConsolidationMethod result = BY_CODE.get(inCode);
		if(result == null)
		{
			result = CONSOLIDATE_NONE;
		}
		return result;
	}
	
	private static Map<String, ScmConsolidationMethod> initializeCodesMap()
	{
		return Maps.uniqueIndex(Arrays.asList(ScmConsolidationMethod.values()), new Function<ScmConsolidationMethod, String>()
		{
			@Override
			public String apply(@Nonnull ScmConsolidationMethod inConsolidationMethod)
			{
				return inConsolidationMethod.getCode();
			}
		});
	}
}
