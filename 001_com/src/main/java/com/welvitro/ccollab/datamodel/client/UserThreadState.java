/*
 * Lists the states a user thread can be in. Only the three defect states carry a matching
 * DefectState. NO_COMMENT is the @ConvertDefault value. Callers branch on a state through accept,
 * which calls the visitor method that matches it.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.convert.ConvertDefault;

/**
 * Represents an important state a {@link IUserThread} can be in.
 */
public enum UserThreadState
{
	@ConvertDefault
	NO_COMMENT(null)
	{
		@Override
		public <T> T accept(IUserThreadStateVisitor<T> vis)
		{
			return vis.visitNoComment();
		}
	},
	ACCEPTED(null)
	{
		@Override
		public <T> T accept(IUserThreadStateVisitor<T> vis)
		{
			return vis.visitAccepted();
		}
	},
	CHATTING(null)
	{
		@Override
		public <T> T accept(IUserThreadStateVisitor<T> vis)
		{
			return vis.visitChatting();
		}
	},
	DEFECT_FIXED(DefectState.FIXED)
	{
		@Override
		public <T> T accept(IUserThreadStateVisitor<T> vis)
		{
			return vis.visitDefectFixed();
		}
	},
	DEFECT_EXTERNALIZED(DefectState.EXTERNAL)
	{
		@Override
		public <T> T accept(IUserThreadStateVisitor<T> vis)
		{
			return vis.visitDefectExternalized();
		}
	},
	DEFECT_OPEN(DefectState.OPEN)
	{
		@Override
		public <T> T accept(IUserThreadStateVisitor<T> vis)
		{
			return vis.visitDefectOpen();
		}
	};
	
	/**
	 * Null for NO_COMMENT, ACCEPTED and CHATTING, so a caller of getDefectState must check for
	 * null before using the result.
	 */
	private final DefectState defectState;
	
	UserThreadState(DefectState defectState)
	{
		this.defectState = defectState;
	}
		
	public DefectState getDefectState()
	{
		return this.defectState;
	}
	
	public static interface IUserThreadStateVisitor<T>
	{
		public T visitNoComment();
		public T visitAccepted();
		public T visitChatting();
		public T visitDefectFixed();
		public T visitDefectExternalized();
		public T visitDefectOpen();
	}
	
	/**
	 * Each constant overrides this to call its own visitor method. Adding a state therefore also
	 * needs a new method in IUserThreadStateVisitor.
	 */
	public abstract <T> T accept(IUserThreadStateVisitor<T> vis);
}
