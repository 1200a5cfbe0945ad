/*
 * Lists the kinds of activity an assignment can wait on or be finished until. Each kind is paired
 * with its waiting AssignmentState, its finished-until AssignmentState and a display name.
 * canFinish decides for each kind whether a participant may finish, and accept sends each constant
 * to its visitor method. AssignmentState.getActivityType maps both paired states back to these
 * constants.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.convert.ConvertDefault;

public enum ActivityType
{
    /**
     * Marked as the convert default. Unlike the other three, its canFinish ignores
     * roleMustReadAllComments.
     */
    @ConvertDefault
    Any( "Any Activity Occurs", AssignmentState.WAITING_FOR_ANY, AssignmentState.FINISHED_UNTIL_ANY ) {
        @Override
        public <T> T accept(IActivityTypeVisitor<T> visitor) {
            return visitor.visitAny();
        }

        @Override
        public boolean canFinish(boolean hasUnreadComments, boolean roleMustReadAllComments, boolean reviewCanBeFinished)
        {
            // must read all comments to finish review
            return ( ! hasUnreadComments ) && reviewCanBeFinished;
        }

    },

    /**
     * No fixed display name. The override below builds one from the given name, so "Author" gives
     * "Activity by Author Occurs".
     */
    Author( null, AssignmentState.WAITING_FOR_AUTHOR, AssignmentState.FINISHED_UNTIL_AUTHOR ) {
        public String getDisplayName( String authorName )
        {
            return "Activity by " + authorName + " Occurs";
        }

        @Override
        public <T> T accept(IActivityTypeVisitor<T> visitor) {
            return visitor.visitAuthor();
        }

        @Override
        public boolean canFinish(boolean hasUnreadComments, boolean roleMustReadAllComments, boolean reviewCanBeFinished)
        {
            // Unread comments block finishing only when the role must read all of them. For
            // example, unread=true, mustRead=false and reviewCanBeFinished=true give true, while
            // mustRead=true gives false.
            return ( ! hasUnreadComments || ! roleMustReadAllComments ) && reviewCanBeFinished;
        }

    },
    
    File ( "File Activity Occurs", AssignmentState.WAITING_FOR_FILES, AssignmentState.FINISHED_UNTIL_FILES ) {
        public <T> T accept( IActivityTypeVisitor<T> visitor ) {
            return visitor.visitFile();
        }

        @Override
        public boolean canFinish(boolean hasUnreadComments, boolean roleMustReadAllComments, boolean reviewCanBeFinished)
        {
            return ( ! hasUnreadComments || ! roleMustReadAllComments ) && reviewCanBeFinished;
        }

    },
    
    Poke( "Someone Pokes Me", AssignmentState.WAITING_FOR_POKE, AssignmentState.FINISHED_UNTIL_POKE ) {
        public <T> T accept( IActivityTypeVisitor<T> visitor ) {
            return visitor.visitPoke();
        }

        @Override
        public boolean canFinish(boolean hasUnreadComments, boolean roleMustReadAllComments, boolean reviewCanBeFinished)
        {
            return ( ! hasUnreadComments || ! roleMustReadAllComments ) && reviewCanBeFinished;
        }

    };

    /**
     * The second argument becomes the waiting state and the third the finished-until state; the
     * getters return them in that pairing.
     */
    private ActivityType( String defaultDisplayName, AssignmentState assignmentState, AssignmentState assignmentState2 )
    {
        this.displayName = defaultDisplayName;
        this.assignmentWaitState = assignmentState;
        this.assignmentFinishState = assignmentState2;
    }
    
    final String displayName;

    final AssignmentState assignmentWaitState;
    final AssignmentState assignmentFinishState;

    /**
     * Ignores authorName and returns the fixed name. Only Author overrides this, because its fixed
     * name is null.
     */
    public String getDisplayName( String authorName )
    {
        return this.displayName;
    }

    public AssignmentState getAssignmentWaitState()
    {
        return this.assignmentWaitState;
    }

    public AssignmentState getAssignmentFinishState()
    {
        return this.assignmentFinishState;
    }


	/**
	 * In every constant, a false reviewCanBeFinished makes the result false whatever the comment
	 * flags are.
	 */
	public abstract boolean canFinish(boolean hasUnreadComments, boolean roleMustReadAllComments, boolean reviewCanBeFinished);
    public abstract <T> T accept( IActivityTypeVisitor<T> visitor );

    public interface IActivityTypeVisitor<T>
    {
        T visitAny();

        T visitAuthor();

        T visitFile();

        T visitPoke();
    }



}
