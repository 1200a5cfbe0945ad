/*
 * Wraps a RoleData record as an engine object and exposes typed getters and setters for its
 * permissions, which are stored as single characters. Setters write to the shared data object at
 * once, and getters decode the stored value on each call. The role kind comes only from the id
 * modulo TOTAL_NUMBER_OF_ROLES. Static helpers pick the first role of a kind from a list. Two
 * nested enums map one-character codes to redact and defect privileges and answer what each level
 * allows.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.collections.UnmodifiableFastFactory;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Role extends EngineObjectBase<Role, RoleData> implements IDropDownItem
{
    /**
     * This logger is written only by RedactPrivilege.fromCode, when it meets an unrecognized code.
     */
    private static final Log LOG = LogFactory.getLog( Role.class );
    public static final Role[] EMPTY_ARRAY = new Role[0];
    /**
     * The is* checks reduce an id modulo this count, so ids 2, 6 and 10 are all author roles. The
     * MODED_ constants are those remainders, while OBSERVER_ID is the unreduced value 4.
     */
    public static final int TOTAL_NUMBER_OF_ROLES = 4;
    public static final int OBSERVER_ID = 4;
    public static final int MODERATOR_ID = 1;
    public static final int AUTHOR_ID = 2;
    public static final int REVIEWER_ID = 3;
    public static final int MODED_OBSERVER_ID = 0;
    public static final int MODED_MODERATOR_ID = 1;
    public static final int MODED_AUTHOR_ID = 2;
    public static final int MODED_REVIEWER_ID = 3;
    public static final DataValidator REDACT_COMMENT_PRIVILEGES_VALIDATOR = new DataValidator( 1, 1 ).setSince( 603 );

    public Role( Engine engine, RoleData data )
    {
        super( engine, data );
    }

    @Override
    public String toString()
    {
        // The label shows the id and the system name, e.g. "[role:6:" followed by the system name
        // and "]".
        return "[role:" + getId() + ":" + getSystemName() + "]";
    }

    @Override
    public int compareTo( Role r )
    {
        // Roles are ordered by template string first and by id second, so sorting groups roles by
        // template.
        int cmp = getTemplate().compareTo( r.getTemplate() );
        if ( cmp == 0 )
        {
            cmp = getId().compareTo( r.getId() );
        }
        return cmp;
    }

    //---------------------------------------------------
    // convenience
    //---------------------------------------------------

    /**
     * Is this role an author role?
     *
     * @return true if it is an author role, otherwise false
     */
    public boolean isAuthor()
    {
        return isAuthor( getId() );
    }

    static boolean isAuthor( int id )
    {
        // Id 6 gives 6 % 4 = 2, which is AUTHOR_ID, so it counts as an author.
        return id % TOTAL_NUMBER_OF_ROLES == AUTHOR_ID;
    }

    /**
     * Is this role a reviewer role?
     *
     * @return true if it is an reviewer role, otherwise false
     */
    public boolean isReviewer()
    {
        return isReviewer( getId() );
    }

    static boolean isReviewer( int id )
    {
        return id % TOTAL_NUMBER_OF_ROLES == REVIEWER_ID;
    }

    /**
     * Is this role an observer role?
     *
     * @return true if it is an observer role, otherwise false
     */
    public boolean isObserver()
    {
        return isObserver( getId() );
    }

    static boolean isObserver( int id )
    {
        // The id > 0 guard stops id 0, whose remainder is also 0, from counting as an observer,
        // while 4 and 8 do count.
        return id > 0 && ( id % TOTAL_NUMBER_OF_ROLES == MODED_OBSERVER_ID );
    }

    /**
     * Is this role a moderator role?
     *
     * @return true if it is an moderator role, otherwise false
     */
    public boolean isModerator()
    {
        return isModerator( getId() );
    }

    static boolean isModerator( int id )
    {
        // This check has no positive-id guard; ids 1, 5 and 9 all give remainder 1.
        return ( id % TOTAL_NUMBER_OF_ROLES == MODERATOR_ID );
    }

    public boolean isPassiveAuthor()
    {
        // An author role counts as passive when its finish code is not 'C'; both 'F' and N
        // qualify.
        return isAuthor() && !isRequiredToFinishReviews();
    }

    //---------------------------------------------------
    // Role lookup
    //---------------------------------------------------
    public static Role findAuthor( final List<Role> roles )
    {
        // Each find helper scans in list order and returns the first match, or null for an empty
        // list or when no role matches.
        for ( Role r : roles )
        {
            if ( r.isAuthor() )
            {
                return r;
            }
        }
        return null;
    }

    public static Role findReviewer( final List<Role> roles )
    {
        for ( Role r : roles )
        {
            if ( r.isReviewer() )
            {
                return r;
            }
        }
        return null;
    }

    public static Role findModerator( final List<Role> roles )
    {
        for ( Role r : roles )
        {
            if ( r.isModerator() )
            {
                return r;
            }
        }
        return null;
    }

    public static Role findObserver( final List<Role> roles )
    {
        for ( Role r : roles )
        {
            if ( r.isObserver() )
            {
                return r;
            }
        }
        return null;
    }

    public String getTemplate()
    {
        return data.template;
    }

    public void setTemplate( String template )
    {
        data.template = template;
    }

    public String getSystemName()
    {
        return data.systemName;
    }

    @Override
    public String getDisplayName()
    {
        return data.displayName;
    }

    /**
     * A null argument is ignored, so this setter never stores null. An empty string is accepted,
     * and disable uses it to switch a role off.
     */
    public void setDisplayName( String name )
    {
        if ( name != null )
        {
            data.displayName = name;
        }
    }

    public boolean isEnabled()
    {
        // A role is enabled exactly when its display name is non-empty.
        return getDisplayName().length() > 0;
    }

    public String getDescription()
    {
        return data.description;
    }

    public void setDescription( String desc )
    {
        if ( desc != null )
        {
            data.description = desc;
        }
    }

    public int getMinimumRequiredInReview()
    {
        return data.minRequiredInReview;
    }

    public void setMinimumRequiredInReview( int x )
    {
        data.minRequiredInReview = x;
    }

    public int getMaximumAllowedInReview()
    {
        return data.maxAllowedInReview;
    }

    public void setMaximumAllowedInReview( int x )
    {
        data.maxAllowedInReview = x;
    }

    /**
     * This always returns true, and the matching setter discards its argument, so the value cannot
     * be changed here.
     */
    public boolean isAllowedToCreateDefects()
    {
        //defect creation is always allowed
        return true;
    }

    public void setAllowedToCreateDefects( boolean x )
    {
        // intentionally does nothing
    }

    public DefectPrivilege getOwnDefectPrivileges()
    {
        // The stored character is looked up in DefectPrivilege; an unknown code yields null rather
        // than a default.
        return DefectPrivilege.fromCode( data.ownDefectPrivileges );
    }

    public void setRedactPrivileges( RedactPrivilege privilege )
    {
        data.redactCommentPrivileges = privilege.getCode();
    }

    public RedactPrivilege getRedactPrivileges()
    {
        // Unlike the defect lookup, an unknown or null code falls back to NONE.
        return RedactPrivilege.fromCode( data.redactCommentPrivileges );
    }

    public void setOwnDefectPrivileges( DefectPrivilege privilege )
    {
        data.ownDefectPrivileges = privilege.getCode();
    }

    public DefectPrivilege getOtherDefectPrivileges()
    {
        return DefectPrivilege.fromCode( data.otherDefectPrivileges );
    }

    public void setOtherDefectPrivileges( DefectPrivilege privilege )
    {
        data.otherDefectPrivileges = privilege.getCode();
    }

    /**
     * One character holds three states: 'C' means required (and therefore allowed), 'F' means
     * allowed only, and Engine.CHAR_N means neither.
     */
    public boolean isAllowedToFinishReviews()
    {
        return data.completingReviews == 'F' || data.completingReviews == 'C';
    }

    public void setAllowedToFinishReviews( boolean x )
    {
        // The current "required" state is passed through so it is kept. While required is true,
        // passing false still leaves the code at 'C'.
        setCompletingReviews( x, isRequiredToFinishReviews() );
    }

    public boolean isRequiredToFinishReviews()
    {
        return data.completingReviews == 'C';
    }

    public void setRequiredToFinishReviews( boolean x )
    {
        setCompletingReviews( isAllowedToFinishReviews(), x );
    }

    /**
     * Required takes precedence: (false, true) stores 'C', after which isAllowedToFinishReviews
     * reports true anyway.
     */
    private void setCompletingReviews( boolean allowedToFinish, boolean requiredToFinish )
    {
        if ( requiredToFinish )
        {
            data.completingReviews = 'C';
        }
        else if ( allowedToFinish )
        {
            data.completingReviews = 'F';
        }
        else
        {
            data.completingReviews = Engine.CHAR_N;
        }
    }

    public boolean forcedToReadAllComments()
    {
        // Any value other than Y, null included, reads as false. The setter writes only Y or N.
        return Engine.CHAR_Y.equals( data.forcedToReadComments );
    }

    public void setForcedToReadAllComments( boolean forcedToReadAllComments )
    {
        data.forcedToReadComments = forcedToReadAllComments ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    public boolean isAllowedToModifyReviews()
    {
        return Engine.CHAR_Y.equals( data.allowedToModifyReviewData );
    }

    public void setAllowedToModifyReviews( boolean allowed )
    {
        data.allowedToModifyReviewData = allowed ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    public boolean isAllowedToModifyChecklist()
    {
        return Engine.CHAR_Y.equals( data.allowedToModifyChecklist );
    }

    public void setAllowedToModifyChecklist( boolean allowed )
    {
        data.allowedToModifyChecklist = allowed ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    public boolean isAllowedToModifyParticipants()
    {
        return Engine.CHAR_Y.equals( data.allowedToModifyParticipants );
    }

    public void setAllowedToModifyParticipants( boolean allowed )
    {
        data.allowedToModifyParticipants = allowed ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    public boolean isRequiredElectronicSignature()
    {
        return Engine.CHAR_Y.equals( data.requiredElectronicSignature );
    }

    public void setRequiredElectronicSignature( boolean required )
    {
        data.requiredElectronicSignature = required ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    public void setMinimumNumberRequiredToFinish( int minNumberRequiredToFinishReview )
    {
        data.minNumberToFinishReview = minNumberRequiredToFinishReview;
    }

    public int getMinimumNumberRequiredToFinish()
    {
        return data.minNumberToFinishReview;
    }

    /**
     * Example: with 5 in the role, 3 finished and a minimum of 2, this returns true; with a
     * minimum of 0 all 5 must finish; with 1 in the role, 1 finished and a minimum of 3, the first
     * branch returns true.
     */
    public boolean metMinimumNumberRequiredToFinish( int totalInRole, int numFinishedInRole )
    {
        // if everyone in the role has finished, then return true no matter what the role configuration
        if ( totalInRole == numFinishedInRole )
        {
            return true;
        }
        else if ( getMinimumNumberRequiredToFinish() == 0 )
        {
            // a minimum of 0 means everyone in the role has to finish
            return numFinishedInRole >= totalInRole;
        }
        else
        {
            return numFinishedInRole >= getMinimumNumberRequiredToFinish();
        }
    }

    /**
     * Clearing the display name makes isEnabled return false from then on.
     */
    public void disable()
    {
        setDisplayName( "" );
        setDescription( "" );
    }

    /**
     * The raw stored code is returned: 'C', 'F' or Engine.CHAR_N, or whatever else the record
     * holds.
     */
    public Character getFinishReviewCode()
    {
        return data.completingReviews;
    }

    @Override
    public String getValue()
    {
        // The drop-down value is the id as a decimal string, e.g. "6".
        return Integer.toString( getId().intValue() );
    }

    @Override
    public String getHelpText()
    {
        return getDescription();
    }

    public enum RedactPrivilege implements IDropDownItem
    {
        NONE( "None", "Cannot redact any comments", 'N', false, false ),
        SELF( "Own", "Can redact their own comments", 'S', true, false ),
        OTHERS( "Others", "Can redact others' comments", 'O', false, true ),
        ALL( "All", "Can redact any comment", 'A', true, true );

        /**
         * Maps.uniqueIndex throws if two constants share a code, so the codes must stay distinct.
         */
        private static final ImmutableMap<Character, RedactPrivilege> fromCodeMap;

        private final String displayName;
        private final String helpText;
        private final char code;
        private final boolean redactOwn;
        private final boolean redactOthers;

        /**
         * The static block runs after all four constants exist, so EnumSet.allOf indexes every one
         * of them.
         */
        static
        {
            Iterable<RedactPrivilege> privileges = EnumSet.allOf( RedactPrivilege.class );
            fromCodeMap = Maps.uniqueIndex( privileges, new Function<RedactPrivilege, Character>()
            {
                @Override
                public Character apply( @Nonnull RedactPrivilege from )
                {
                    return from.getCode();
                }
            } );
        }

        /**
         * A null or unknown code is logged at info level and mapped to NONE, so callers always
         * receive a privilege.
         */
        public static RedactPrivilege fromCode( Character code )
        {
            RedactPrivilege result = fromCodeMap.get( code );
            if ( result != null )
            {
                return result;
            }

            LOG.info( "Using NONE for unrecognized RedactPrivilege: " + code );
            return NONE;
        }

        RedactPrivilege( String displayName, String helpText, char code, boolean redactOwn, boolean redactOthers )
        {
            this.displayName = displayName;
            this.helpText = helpText;
            this.code = code;
            this.redactOwn = redactOwn;
            this.redactOthers = redactOthers;
        }

        public char getCode()
        {
            return code;
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        @Override
        public String getHelpText()
        {
            return helpText;
        }

        @Override
        public String getValue()
        {
            return Character.toString( code );
        }

        /**
         * The method returns null when redaction is allowed and a reason string otherwise.
         * Ownership is decided by equals between the comment creator and the user, so under SELF
         * another person's comment gets "Cannot redact others' comments".
         */
        public String whyDenyRedact( User user, Comment comment )
        {
            if ( comment.getCreator().equals( user ) )
            {
                return redactOwn ? null : "Cannot redact your own comments";
            }
            else
            {
                return redactOthers ? null : "Cannot redact others' comments";
            }
        }
    }

    public enum DefectPrivilege implements IDropDownItem
    {
        /**
         * The levels grow step by step: EDIT modifies without fixing, MODIFY adds fixing, and
         * DELETE adds deletion.
         */
        NONE( "None", "Cannot fix, edit, or delete defects", false, false, false, 'N' ),
        EDIT( "Edit", "Edit defects", false, true, false, 'E' ),
        MODIFY( "Fix and Edit", "Fix and Edit defects", true, true, false, 'M' ),
        DELETE( "Fix, Edit, and Delete", "Fix, edit, and delete defects", true, true, true, 'D' );

        private final String displayName;
        private final String helpText;
        private final boolean fix;
        private final boolean modify;
        private final boolean delete;
        private final char code;
        /**
         * This field is initialized after the constants, so values() inside the initializer sees
         * all four.
         */
        private static final Map<Character, DefectPrivilege> privilegeByCode = initializeDefectPrivilegesByCodeMap();

        private DefectPrivilege( String displayName, String helpText, boolean fix, boolean modify, boolean delete,
                                 char code )
        {
            this.displayName = displayName;
            this.helpText = helpText;
            this.fix = fix;
            this.modify = modify;
            this.delete = delete;
            this.code = code;
        }

        @Override
        public String getValue()
        {
            return Character.toString( code );
        }

        public char getCode()
        {
            return code;
        }

        /**
         * The char is boxed for the lookup, and an unknown code returns null, unlike
         * RedactPrivilege.fromCode, which returns NONE.
         */
        public static DefectPrivilege fromCode( char code )
        {
            DefectPrivilege privilege = privilegeByCode.get( code );

            if ( privilege != null )
            {
                return privilege;
            }
            return null;
        }

        @Override
        public String getDisplayName()
        {
            return displayName;
        }

        @Override
        public String getHelpText()
        {
            return helpText;
        }

        public boolean canFixDefect()
        {
            return fix;
        }

        public boolean canModifyDefect()
        {
            return modify;
        }

        public boolean canDeleteDefect()
        {
            return delete;
        }

        private static Map<Character, DefectPrivilege> initializeDefectPrivilegesByCodeMap()
        {
            Map<Character, DefectPrivilege> result = new HashMap<Character, DefectPrivilege>();
            for ( DefectPrivilege privilege : DefectPrivilege.values() )
            {
                // A code shared by two constants would silently keep the later one, because put
                // overwrites.
                result.put( privilege.getCode(), privilege );
            }
            return UnmodifiableFastFactory.unmodifiableMap( result );
        }
    }
}
