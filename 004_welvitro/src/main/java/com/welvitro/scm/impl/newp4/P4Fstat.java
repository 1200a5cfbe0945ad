/*
 * Holds one fstat record for a file: client and depot paths, have and head revisions, pending and
 * head changes, move and resolve details, and open and head actions. The nested Action enum turns
 * action text into constants and dispatches through IP4FstatActionVisitor, so a caller handles
 * each action kind in its own method and gets a typed result back.
 */
package com.welvitro.scm.impl.newp4;

import com.google.common.base.Strings;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.DeepObject;

import java.util.List;

@SuppressWarnings("HardCodedStringLiteral")
public class P4Fstat extends DeepObject
{
	public String clientFile;
	public String depotFile;
	public String movedFile;
	public String shelved;

	public Action headAction;
	public Action action;

	public String type;
	public String headType;

	// paired with clientFile, for local changes
	public String haveRev;

	// paired with depotFile, for server version optional depending on flags
	public String headRev;

	public String change;
	public String headChange; // if exists

	public String movedRev;

	public String resolved; // number of pending resolves

	public List<String> resolveActions;

	/**
	 * Has one method per Action constant, UNKNOWN included; each accept call invokes exactly one
	 * of them and returns its result.
	 */
	public interface IP4FstatActionVisitor<T>
	{
		T visitAdd() throws ScmCommunicationException;

		T visitMoveDelete() throws ScmCommunicationException;

		T visitMoveAdd() throws ScmCommunicationException;

		T visitEdit() throws ScmCommunicationException;

		T visitIntegrate() throws ScmCommunicationException;

		T visitBranch() throws ScmCommunicationException;

		T visitDelete() throws ScmCommunicationException;

		T visitUnknown() throws ScmCommunicationException;
	}

	public enum Action
	{
		ADD("add")
		{
			@Override
			public <T> T accept(IP4FstatActionVisitor<T> visitor) throws ScmCommunicationException
			{
				return visitor.visitAdd();
			}
		},
		MOVE_DELETE("move/delete")
		{
			@Override
			public <T> T accept(IP4FstatActionVisitor<T> visitor) throws ScmCommunicationException
			{
				return visitor.visitMoveDelete();
			}
		},
		MOVE_ADD("move/add")
		{
			@Override
			public <T> T accept(IP4FstatActionVisitor<T> visitor) throws ScmCommunicationException
			{
				return visitor.visitMoveAdd();
			}
		},
		EDIT("edit")
		{
			@Override
			public <T> T accept(IP4FstatActionVisitor<T> visitor) throws ScmCommunicationException
			{
				return visitor.visitEdit();
			}
		},
		INTEGRATE("integrate")
		{
			@Override
			public <T> T accept(IP4FstatActionVisitor<T> visitor) throws ScmCommunicationException
			{
				return visitor.visitIntegrate();
			}
		},
		BRANCH("branch")
		{
			@Override
			public <T> T accept(IP4FstatActionVisitor<T> visitor) throws ScmCommunicationException
			{
				return visitor.visitBranch();
			}
		},
		DELETE("delete")
		{
			@Override
			public <T> T accept(IP4FstatActionVisitor<T> visitor) throws ScmCommunicationException
			{
				return visitor.visitDelete();
			}
		},
		UNKNOWN("")
		{
			@Override
			public <T> T accept(IP4FstatActionVisitor<T> visitor) throws ScmCommunicationException
			{
				return visitor.visitUnknown();
			}
		};


		/**
		 * This text is compared exactly and case-sensitively by fromString.
		 */
		private String action;

		Action(String action)
		{
			this.action = action;
		}

		public abstract <T> T accept(IP4FstatActionVisitor<T> visitor) throws ScmCommunicationException;

		/**
		 * Returns null for null or empty input, the first constant whose text equals the input, or
		 * UNKNOWN when nothing matches. For example, "move/add" gives MOVE_ADD and "archive" gives
		 * UNKNOWN.
		 */
		public static Action fromString(String action)
		{
			if( Strings.isNullOrEmpty( action ) )
			{
				return null;
			}
			for( Action a : values() )
			{
				if( a.action.equals( action ) )
				{
					return a;
				}
			}
			return UNKNOWN;
		}
	}


}
