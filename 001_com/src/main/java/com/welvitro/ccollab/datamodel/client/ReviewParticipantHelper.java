package com.welvitro.ccollab.datamodel.client;

import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewParticipantAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Helper class for keeping track of state changes in {@link IReviewParticipant IReviewParticipants} that are
 * part of {@link IReviewSummary IReviewSummaries} that a {@link IUser} is participating in.
 */
public abstract class ReviewParticipantHelper extends ReviewSummaryAdapter {
	
	/**
	 * Attached to the {@link IReviewParticipant IReviewParticipants} that represent the {@link IUser} this class
	 * is registered to.
	 */
	private final IReviewParticipantListener participantListener = new ReviewParticipantAdapter(){
		// The participant argument is dropped. The helper tracks one user, so subclasses receive
		// only the old value.
		@Override
		public void roleChanged(IReviewParticipant participant, IRole oldValue){
			ReviewParticipantHelper.this.roleChanged(oldValue);
		}
		
		@Override
		public void stateChanged(IReviewParticipant participant, AssignmentState oldValue){
			ReviewParticipantHelper.this.stateChanged(oldValue);
		}
		
		@Override
		public void requiredToSignChanged(IReviewParticipant participant, boolean oldValue){
			ReviewParticipantHelper.this.requiredToSignChanged(oldValue);
		}

		@Override
		public void signatureStatusChanged(IReviewParticipant participant, SignatureStatus oldValue){
			ReviewParticipantHelper.this.signatureStatusChanged(oldValue);
		}
	};

	/**
	 * Listener for pool participants that might set themselves as the ReviewParticipant for the
	 * {@link IUser} that this class is listening to.
	 */
	private final IReviewParticipantListener reviewPoolParticipantListener = new ReviewParticipantAdapter() {
		// Fires when a pool participant is given a user. It can then be rechecked as the tracked
		// user.
		@Override
		public void userChanged(IReviewParticipant participant, IContributor oldUser) {
			// Detach first so this pool fires at most once. If the new user is not the tracked
			// user, this participant is no longer watched by either listener.
			participant.removeParticipantListener(this);
			changeListenersForUser(Collections.singletonList(participant));
		}
	};
	
	/**
	 * Compared with equals against each participant's user. Participants with a null user are
	 * review pools.
	 */
	private final IUser user;

	/**
	 * Creates a new {@link ReviewParticipantHelper}
	 * 
	 * @param director The user whose participants are tracked.
	 */
	public ReviewParticipantHelper(IUser director) {
		this.user = director;
	}

	/**
	 * Called when the signature status of this {@link ReviewParticipantHelper}s {@link IUser} changes.
	 * Override to get notified.
	 * 
	 * @param oldValue the signature status reported by the {@link IReviewParticipant}
	 */
	protected void signatureStatusChanged(SignatureStatus oldValue){
	}
	
	/**
	 * Called when the required-to-sign flag of this {@link ReviewParticipantHelper}s {@link IUser} changes,
	 * and with false when the {@link IUser} is removed from the review. Override to get notified.
	 * 
	 * @param oldValue the required-to-sign flag reported by the {@link IReviewParticipant}
	 */
	protected void requiredToSignChanged(boolean oldValue){
	}

	/**
	 * Called when the role of this {@link ReviewParticipantHelper}s {@link IUser} changes,
	 * and with null when the {@link IUser} is removed from the review. Override to get notified.
	 * 
	 * @param oldValue The role reported by the {@link IReviewParticipant}
	 */
	public void roleChanged(IRole oldValue){
	}
	/**
	 * Called when the state of this {@link ReviewParticipantHelper}s {@link IUser} changes,
	 * and with null when the {@link IUser} is removed from the review. Override to get notified.
	 * 
	 * @param oldValue The state reported by the {@link IReviewParticipant}
	 */
	public void stateChanged(AssignmentState oldValue){
	}
	
	/**
	 * Returns true at the first participant whose user equals the tracked user, after attaching
	 * the participant listener to it. Later entries are not examined. An empty list returns false.
	 */
	private boolean changeListenersForUser(List<? extends IReviewParticipant> participants){

		for(IReviewParticipant participant : participants){
			//Is this participant the tracked user?
			if(user.equals(participant.getUser())){
				participant.addParticipantListener(participantListener);
				ReviewParticipantAdapter.init(participant, participantListener);

				//Remove listeners on review pools, they are not needed anymore for 
				//this review since the director was found.
				for(IReviewParticipant pool : participant.getReviewSummary().getParticipants()){
					// Every pool in the whole review is detached, not only those in the given
					// list.
					if(pool.getUser() == null){
						pool.removeParticipantListener(reviewPoolParticipantListener);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final void participantsAdded(IReviewSummary review, ArrayList<? extends IReviewParticipant> participants) {
		//change the listeners. This method returns true if it changed listeners to the director
		if(changeListenersForUser(participants)){
			return; //No need to look for the review pool if the director was found
		}
		//if the director was not found within participants add listeners to any review pools
		if(findParticipant(review, user) != null){
			return; //No need to register listeners since the director participates.
		}
		//all pool participants have a null user.
		for(IReviewParticipant participant : participants){
			if(participant.getUser() == null){
				participant.addParticipantListener(reviewPoolParticipantListener);
			}
		}
	}
	
	@Override
	public final void participantsRemoved(IReviewSummary review, ArrayList<? extends IReviewParticipant> participants) {
		//is the director or a pool removed
		for(IReviewParticipant participant : participants){
			// A null user marks a pool, so its pool listener is detached in the else branch.
			if(participant.getUser() != null){
				if(participant.getUser().equals(user)){
					//remove listener, clear state and role
					participant.removeParticipantListener(participantListener);
					// Removal is reported as null role, null state and false required-to-sign.
					// signatureStatusChanged is not called here.
					roleChanged(null);
					stateChanged(null);
					requiredToSignChanged(false);
										
					//add listeners to all review pools
					for(IReviewParticipant reviewPoolParticipant : review.getParticipants()){
						if(reviewPoolParticipant.getUser() == null){
							reviewPoolParticipant.addParticipantListener(reviewPoolParticipantListener);
						}
					}
				}
			}else{
				participant.removeParticipantListener(reviewPoolParticipantListener);
			}
		}
	}
	
	/**
	 * Convenience method for finding a participant in a {@link IReviewSummary} with a given {@link IUser}.
	 * If no such participant is found, this method returns null.
	 * 
	 * @param review The review to find the {@link IReviewParticipant} in.
	 * @param user The user to find the participant for.
	 * 
	 * @return the found {@link IReviewParticipant} or null if no participant is found.
	 */
	public static IReviewParticipant findParticipant(IReviewSummary review, IUser user){
		for(IReviewParticipant participant : review.getParticipants()){
			// The null check skips pools before equals is called. The first match is returned.
			if((participant.getUser() != null) && participant.getUser().equals(user)){
				return participant;
			}
		}
		return null;
	}
	
	/**
	 * Convenience method for finding all participants with a specific {@link IGroup} from a {@link IReviewSummary}
	 * If no such participants can be found this method will return an empty set.
	 * 
	 * @param review The review to find the {@link IReviewParticipant}s in.
	 * @param pool The {@link IGroup} to find all participants for
	 * 
	 * @return all participants from the review that have this {@link IGroup} as their review pool.
	 */	
	public static Set<IReviewParticipant> findParticipants(IReviewSummary review, IGroup pool){
		Set<IReviewParticipant> result = Sets.newHashSet();
		for(IReviewParticipant participant : review.getParticipants()){
			// pool must be non-null. Participants whose pool group is null never match. The result
			// is a new mutable set, empty when nothing matches.
			if(pool.equals(participant.getPoolGroup())){
				result.add(participant);
			}
		}
		return result;
	}
}
