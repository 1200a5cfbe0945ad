/*
 * Enumerates the states of a participant's assignment, each with a one-character code that serves
 * as its id and its string form. A static map from code to state is built when the class loads,
 * and fromCharacter uses it to turn stored codes back into constants. Besides NEW and ACTIVE, four
 * waiting states are paired with four finished-until states. isWaiting and isFinished classify
 * them, and getActivityType maps each pair to the ActivityType it depends on. accept sends each
 * constant to its own visitor method.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.Arrays;
import java.util.Map;

public enum AssignmentState implements IHasId
{
    NEW( 'N', "Newly Assigned" ) {
        @Override
        public <T> T accept(IAssignmentStateVisitor<T> visitor) {
            return visitor.visitNew();
        }
    },
    /**
     * Marked as the convert default.
     */
    @ConvertDefault
    ACTIVE( 'A', "Active Participant" ) {
        @Override
        public <T> T accept(IAssignmentStateVisitor<T> visitor) {
            return visitor.visitActive();
        }
    },
    WAITING_FOR_ANY( 'W', "Waiting for any activity" ) {
        @Override
        public <T> T accept(IAssignmentStateVisitor<T> visitor) {
            return visitor.visitWaitingForAny();
        }
    },
    /**
     * Has no stored description. With a null role name it falls back to "Author", so
     * getDescription() gives "Waiting for Author activity".
     */
    WAITING_FOR_AUTHOR( 'X' ) {
        @Override
        public <T> T accept(IAssignmentStateVisitor<T> visitor) {
            return visitor.visitWaitingForAuthor();
        }

        @Override
        public String getDescription(String authorName) {
            if (authorName == null) {
                authorName = DEFAULT_AUTHOR_ROLE_DISPLAYNAME;
            }
            return "Waiting for " + authorName + " activity";
        }
    },
    WAITING_FOR_FILES( 'Y',"Waiting for file activity" ) {
        @Override
        public <T> T accept(IAssignmentStateVisitor<T> visitor) {
            return visitor.visitWaitingForFiles();
        }
    },
    WAITING_FOR_POKE( 'Z', "Waiting to be poked") {
        @Override
        public <T> T accept(IAssignmentStateVisitor<T> visitor) {
            return visitor.visitWaitingForPoke();
        }
    },
    FINISHED_UNTIL_ANY( 'F', "Finished unless any activity occurs" ) {
        @Override
        public <T> T accept(IAssignmentStateVisitor<T> visitor) {
            return visitor.visitFinishedUntilAny();
        }
    },
    /**
     * Same fallback as WAITING_FOR_AUTHOR, so getDescription() gives "Finished unless activity by
     * Author occurs".
     */
    FINISHED_UNTIL_AUTHOR( 'G' ) {
        @Override
        public <T> T accept(IAssignmentStateVisitor<T> visitor) {
            return visitor.visitFinishedUntilAuthor();
        }

        @Override
        public String getDescription(String authorName) {
            if (authorName == null) {
                authorName = DEFAULT_AUTHOR_ROLE_DISPLAYNAME;
            }
            return "Finished unless activity by " + authorName + " occurs";
        }
    },
    FINISHED_UNTIL_FILES( 'H', "Finished unless file activity occurs" ) {
        @Override
        public <T> T accept(IAssignmentStateVisitor<T> visitor) {
            return visitor.visitFinishedUntilFiles();
        }
    },
    FINISHED_UNTIL_POKE( 'I', "Finished unless poked" ) {
        @Override
        public <T> T accept(IAssignmentStateVisitor<T> visitor) {
            return visitor.visitFinishedUntilPoke();
        }
    };
    
    /**
     * Leaves the description null. Only WAITING_FOR_AUTHOR and FINISHED_UNTIL_AUTHOR use this
     * constructor, and both override getDescription.
     */
    private AssignmentState( char charRep )
    {
        this( charRep, null );
    }
    
    private AssignmentState( char charRep, String description )
    {
        this.charRep = Character.valueOf( charRep );
        this.description = description;
    }

    /**
     * Codes must differ across constants, because uniqueIndex in generateMap throws on a duplicate
     * key and class initialization would fail.
     */
    private Character charRep;
    private String description;
    private static final String DEFAULT_AUTHOR_ROLE_DISPLAYNAME = "Author";

    public Character toCharacter()
    {
        return this.charRep;
    }
    
    /**
     * 
     * @param authorRoleDisplayName - a role display name to substitute in which will allow us to customize the explanation
     * @return the description.
     */
    public String getDescription( String authorRoleDisplayName ) 
    {
        // Ignores the role name and returns the stored text.
        return this.description;
    }

    /**
     * Widens the code to its character value, so NEW ('N') gives 78.
     */
    public Integer getId()
    {
        return (int)this.charRep.charValue();
    }
    
    public String getDescription()
    {
        // Passing null makes the two author states fall back to the "Author" role name.
        return getDescription( null );
    }
    
    /**
     * NEW and ACTIVE fall through to "Active". The finished-until states report "Approved".
     */
    public String getShortDescription()
    {
        if ( isWaiting() )
        {
            return "Waiting";
        }
        else if ( isFinished() )
        {
            return "Approved";
        }
        else
        {
            return "Active";
        }
    }

    @Override
    public String toString()
    {
        // Returns the one-letter code, for example "W" for WAITING_FOR_ANY, so use name() for the
        // constant name.
        return charRep.toString();
    }

    public char charValue() {
        return this.charRep;
    }

    /**
     * Static fields are initialized after the enum constants, so values() is complete when this
     * map is built.
     */
    private static final Map<Character, AssignmentState> charToState =  generateMap();

    private static Map<Character,AssignmentState> generateMap()
    {
        return Maps.uniqueIndex(Arrays.asList(AssignmentState.values()), new Function<AssignmentState, Character>() {
            public Character apply(AssignmentState assignmentState) {
                return assignmentState.toCharacter();
            }
        });
    }

    /**
     * Returns null for a code that matches no constant.
     */
    public static AssignmentState fromCharacter(Character c)
    {
        return charToState.get(c);
    }


    public boolean isWaiting()
    {
        switch ( this )
        {
            case WAITING_FOR_ANY:
            case WAITING_FOR_AUTHOR:
            case WAITING_FOR_FILES:
            case WAITING_FOR_POKE:
            {
                return true;
            }
            default:
            {
                return false;
            }
        }
    }

    public boolean isFinished()
    {
        switch ( this )
        {
            case FINISHED_UNTIL_ANY:
            case FINISHED_UNTIL_AUTHOR:
            case FINISHED_UNTIL_FILES:
            case FINISHED_UNTIL_POKE:
            {
                return true;
            }
            default:
            {
                return false;
            }
        }
    }
    
    /**
     * NEW and ACTIVE give null. Each waiting state and its finished-until partner give the same
     * type; for example, WAITING_FOR_FILES and FINISHED_UNTIL_FILES both give File. This inverts
     * ActivityType's wait and finish states.
     */
    public ActivityType getActivityType()
    {
        return this.accept(new AssignmentState.IAssignmentStateVisitor<ActivityType>() {
                public ActivityType visitNew() {
                    return null;
                }

                public ActivityType visitActive() {
                    return null;
                }

                public ActivityType visitWaitingForAny() {
                    return ActivityType.Any;
                }

                public ActivityType visitWaitingForAuthor() {
                    return ActivityType.Author;
                }

                public ActivityType visitWaitingForFiles() {
                    return ActivityType.File;
                }

                public ActivityType visitWaitingForPoke() {
                    return ActivityType.Poke;
                }

                public ActivityType visitFinishedUntilAny() {
                    return ActivityType.Any;
                }

                public ActivityType visitFinishedUntilAuthor() {
                    return ActivityType.Author;
                }

                public ActivityType visitFinishedUntilFiles() {
                    return ActivityType.File;
                }

                public ActivityType visitFinishedUntilPoke() {
                    return ActivityType.Poke;
                }
            });
    }

    /**
     * True exactly for the two states whose description includes the author role name.
     */
    public boolean dependsOnAuthor()
    {
        switch (this)
        {
            case WAITING_FOR_AUTHOR:
            case FINISHED_UNTIL_AUTHOR:
                return true;
            default:
                return false;
        }
    }
    
    public abstract <T> T accept(IAssignmentStateVisitor<T> visitor);

    /**
     * Has one method per constant. A new state needs a method here and a case in getActivityType's
     * visitor.
     */
    public interface IAssignmentStateVisitor<T> {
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
}
