package com.welvitro.ccollab.datamodel;

import com.welvitro.collections.UnmodifiableFastFactory;
import com.welvitro.convert.ConvertDefault;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * An enum for the user's assignment state in a review
 */
public enum AssignmentState
{
	/**
	 * These characters are what gets stored, and they must stay unique: generateMap keys on them,
	 * so a duplicate would make one state unreachable through fromCharacter.
	 */
	NEW('N', "Newly Assigned")
	{
		@Override
		public <T> T accept(IAssignmentStateVisitor<T> visitor)
		{
			return visitor.visitNew();
		}
	},
	@ConvertDefault ACTIVE('A', "Active Participant")
	{
		@Override
		public <T> T accept(IAssignmentStateVisitor<T> visitor)
		{
			return visitor.visitActive();
		}
	},
	WAITING_FOR_ANY('W', "Waiting for any activity")
	{
		@Override
		public <T> T accept(IAssignmentStateVisitor<T> visitor)
		{
			return visitor.visitWaitingForAny();
		}
	},
	/**
	 * {0} is filled with the author role's name by getDescription.
	 */
	WAITING_FOR_AUTHOR('X', "Waiting for {0} activity")
	{
		@Override
		public <T> T accept(IAssignmentStateVisitor<T> visitor)
		{
			return visitor.visitWaitingForAuthor();
		}
	},
	WAITING_FOR_FILES('Y', "Waiting for file activity")
	{
		@Override
		public <T> T accept(IAssignmentStateVisitor<T> visitor)
		{
			return visitor.visitWaitingForFiles();
		}
	},
	WAITING_FOR_POKE('Z', "Waiting to be poked")
	{
		@Override
		public <T> T accept(IAssignmentStateVisitor<T> visitor)
		{
			return visitor.visitWaitingForPoke();
		}
	},
	FINISHED_UNTIL_ANY('F', "Finished unless any activity occurs")
	{
		@Override
		public <T> T accept(IAssignmentStateVisitor<T> visitor)
		{
			return visitor.visitFinishedUntilAny();
		}
	},
	FINISHED_UNTIL_AUTHOR('G', "Finished unless activity by {0} occurs")
	{
		@Override
		public <T> T accept(IAssignmentStateVisitor<T> visitor)
		{
			return visitor.visitFinishedUntilAuthor();
		}
	},
	FINISHED_UNTIL_FILES('H', "Finished unless file activity occurs")
	{
		@Override
		public <T> T accept(IAssignmentStateVisitor<T> visitor)
		{
			return visitor.visitFinishedUntilFiles();
		}
	},
	FINISHED_UNTIL_POKE('I', "Finished unless poked")
	{
		@Override
		public <T> T accept(IAssignmentStateVisitor<T> visitor)
		{
			return visitor.visitFinishedUntilPoke();
		}
	};

	/**
	 * Character representation of this enumeration which is persisted in the database.
	 * WARNING: DO NOT CHANGE unless you want to update the database and clients.
	 */
	private Character charRep;

	private String description;

	private static final String DEFAULT_AUTHOR_ROLE_DISPLAYNAME = "Author";

	/**
	 * Constructor
	 */
	private AssignmentState(char c, String desc)
	{
		charRep = c;
		description = desc;
	}

	/**
	 * Get the character representation
	 */
	public Character toCharacter()
	{
		return charRep;
	}

	/**
	 * Returns the description of this state, for a given domain value of the author role's displayname.
	 */
	public String getDescription(String authorName)
	{
		// Only the two author states go through MessageFormat, so the other descriptions are
		// returned unchanged. For example, with "Developer", WAITING_FOR_AUTHOR gives "Waiting for
		// Developer activity". An apostrophe in these two descriptions would be read as
		// MessageFormat quoting.
		if(authorName == null)
			authorName = DEFAULT_AUTHOR_ROLE_DISPLAYNAME;
		switch(this)
		{
			case WAITING_FOR_AUTHOR:
			case FINISHED_UNTIL_AUTHOR:
				return MessageFormat.format(description, authorName);
			default:
				return description;
		}
	}

	public String getDescription()
	{
		return getDescription(null);
	}

	/**
	 * Implementation of toString() to return the character representation
	 */
	@Override
	public String toString()
	{
		// Returns the persisted character, not the constant name, so string concatenation shows
		// codes such as "A".
		return charRep.toString();
	}

	/**
	 * Returns the internal char value.
	 */
	public char charValue()
	{
		return charRep;
	}

	/**
	 * Get the AssignmentState for a character id
	 */
	public static AssignmentState fromCharacter(Character c)
	{
		// An unknown or null character returns null.
		return charToState.get(c);
	}

	/**
	 * Return true if the state is merely waiting for user activity.
	 */
	public boolean isWaiting()
	{
		// isWaiting and isFinished never overlap, and NEW and ACTIVE are in neither.
		switch(this)
		{
			case WAITING_FOR_AUTHOR:
			case WAITING_FOR_ANY:
			case WAITING_FOR_FILES:
			case WAITING_FOR_POKE:
				return true;

			default:
				return false;
		}
	}

	/**
	 * Return true if the state is one of the finished states.
	 */
	public boolean isFinished()
	{
		switch(this)
		{
			case FINISHED_UNTIL_AUTHOR:
			case FINISHED_UNTIL_ANY:
			case FINISHED_UNTIL_FILES:
			case FINISHED_UNTIL_POKE:
				return true;

			default:
				return false;
		}
	}

	/**
	 * Indicates whether the assignment is in state which takes the current activities by the author
	 */
	public boolean dependsOnAuthor()
	{
		switch(this)
		{
			case WAITING_FOR_AUTHOR:
			case FINISHED_UNTIL_AUTHOR:
				return true;

			default:
				return false;
		}
	}

	/**
	 * Visitor over the assignment states.
	 */
	public static interface IAssignmentStateVisitor<T>
	{
		/**
		 * Adding a state needs a new method here and an accept override on the constant.
		 */
		T visitNew();
		T visitActive();
		T visitWaitingForAny();
		T visitWaitingForAuthor();
		T visitWaitingForFiles();
		T visitWaitingForPoke();
		T visitFinishedUntilAny();
		T visitFinishedUntilAuthor();
		T visitFinishedUntilFiles();
		T visitFinishedUntilPoke();
	}

	/** Accept a visitor. */
	public abstract <T> T accept(IAssignmentStateVisitor<T> visitor);

	/**
	 * Mapping from character representations to the enum, based on the
	 * internal character representation.
	 */
	private static final Map<Character, AssignmentState> charToState;

	private static Map<Character, AssignmentState> generateMap()
	{
		Map<Character, AssignmentState> result = new HashMap<Character, AssignmentState>(values().length);
		for(AssignmentState s : AssignmentState.values())
			result.put(s.toCharacter(), s);
		return UnmodifiableFastFactory.unmodifiableMap(result);
	}

	/**
	 * This runs after every constant is constructed, so values() is complete when the map is
	 * built.
	 */
	static
	{
		charToState = generateMap();
	}
}
