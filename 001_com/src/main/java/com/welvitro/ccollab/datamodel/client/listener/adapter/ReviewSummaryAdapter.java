package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewChecklist;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.all.ReviewSummaryAllHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Convenience methods for initializing and disposing of all properties and events of IReviewSummary
 * objects.
 * 
 * @see IReviewSummaryListener
 * @see IReviewSummary
 */
public class ReviewSummaryAdapter implements IReviewSummaryListener {

	/**
	 * Every callback in this class is empty, so subclasses override only the events they handle.
	 */
	@Override
	public void participantsAdded(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> addedParticipants) {
	}

	@Override
	public void participantsRemoved(IReviewSummary reviewSummary, ArrayList<? extends IReviewParticipant> removedParticipants) {
	}

	@Override
	public void reviewChecklistAdded(IReviewSummary reviewSummary, List<? extends IReviewChecklist> addedReviewChecklists) {
	}
	
	@Override
	public void reviewChecklistRemoved(IReviewSummary reviewSummary, List<? extends IReviewChecklist> removedReviewChecklists) {
	}

	@Override
	public void templateChecklistChanged(IReviewSummary reviewSummary, List<? extends ITemplateChecklist> templateChecklists) {
	}

	@Override
	public void defectLogAdded(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> addedDefectLog) {
	}
	
	@Override
	public void defectLogDeleted(IReviewSummary reviewSummary, ArrayList<? extends IDefectLogEntry> deletedDefectLog) {
	}
	
	@Override
	public void nameChanged(IReviewSummary reviewSummary, String name) {
	}
	
	@Override
	public void isCommitTodoChanged(IReviewSummary reviewSummary, boolean isCommitTodo) {
	}
	
	@Override
	public void scmMaterialsAdded(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> addedScmMaterials) {
	}
	
	@Override
	public void scmMaterialsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> removedScmMaterials) {
	}
	
	@Override
	public void remoteSystemItemsAdded(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> addedWorkItems) {
	}
	
	@Override
	public void remoteSystemItemsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IRemoteSystemItem> addedWorkItems) {
	}
	
	@Override
	public void hasOpenDefectsChanged(IReviewSummary reviewSummary, boolean hasOpenDefects) {
	}
	
	/**
	 * Calls all callback methods to initialize the listener.
	 *  
	 * @param reviewSummary IReviewSummary object to be initialized by all callback methods
	 * @param listener IReviewSummaryListener object with registered callback methods
	 */
	public static void init(IReviewSummary reviewSummary, IReviewSummaryListener listener) {
		
		// getParticipants yields a HashSet, as deInit shows, so Guava's Lists.newArrayList copies
		// it into an ArrayList to fit the callback's ArrayList parameter. The copy follows the
		// set's iteration order, which HashSet does not define.
		ArrayList<IReviewParticipant> participants = Lists.newArrayList(reviewSummary.getParticipants());
		// An empty collection produces no added event, so participantsAdded fires only when there
		// is at least one participant.
		if(participants.isEmpty() == false) {
			listener.participantsAdded(reviewSummary, participants);
		}
		
		// Checklists are likewise copied into a new list before being passed on.
		List<IReviewChecklist> reviewChecklists = Lists.newArrayList(reviewSummary.getReviewChecklists());
		if(reviewChecklists.isEmpty() == false) {
			listener.reviewChecklistAdded(reviewSummary, reviewChecklists);
		}
		
		// The defect log list returned by the getter is handed to the listener as is; no copy is
		// made here.
		ArrayList<? extends IDefectLogEntry> defectLog = reviewSummary.getDefectLog();
		if (defectLog.isEmpty() == false) {
			listener.defectLogAdded(reviewSummary, defectLog);
		}
		
		listener.nameChanged(reviewSummary, reviewSummary.getName());
		listener.isCommitTodoChanged(reviewSummary, reviewSummary.isCommitTodo());
		
		ArrayList<? extends IScmMaterials> materials = reviewSummary.getMaterials();
		if(materials.isEmpty() == false) {
			listener.scmMaterialsAdded(reviewSummary, materials);
		}
	}
	
	/**
	 * Calls some callback methods in order to dispose the listener. 
	 *  
	 * @param reviewSummary IReviewSummary object to be disposed by some callback methods
	 * @param listener IReviewSummaryListener object with registered callback methods
	 */
	public static void deInit(IReviewSummary reviewSummary, IReviewSummaryListener listener) {
		
		// deInit mirrors init only for participants, the defect log and materials; checklists get
		// no removal event here.
		HashSet<? extends IReviewParticipant>participants = reviewSummary.getParticipants();
		if(participants.isEmpty() == false) {
			// The set is again copied into an ArrayList to match the callback's parameter type.
			listener.participantsRemoved(reviewSummary, Lists.newArrayList(participants));
		}
		
		ArrayList<? extends IDefectLogEntry> defectLog = reviewSummary.getDefectLog();
		if(defectLog.isEmpty() == false) {
			listener.defectLogDeleted(reviewSummary, defectLog);
		}
		
		ArrayList<? extends IScmMaterials> materials = reviewSummary.getMaterials();
		if(materials.isEmpty() == false) {
			listener.scmMaterialsDeleted(reviewSummary, materials);
        }		
	}
	
	/**
	 * Creates new ReviewSummaryAllHelper with the given IReviewSummary object.
	 * 
	 * @param reviewSummary IReviewSummary object to be initialized
	 * @return ReviewSummaryAllHelper object for the given review summary
	 */
	public static ReviewSummaryAllHelper allHelper(IReviewSummary reviewSummary) {
		// Each call returns a new helper bound to the given summary.
		return new ReviewSummaryAllHelper(reviewSummary);
	}
}
