package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewChecklist;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;

import java.util.ArrayList;
import java.util.List;

public interface IReviewSummaryListener
{
	void nameChanged(IReviewSummary source, String value);
	void isCommitTodoChanged(IReviewSummary source, boolean value);

	void participantsAdded(IReviewSummary source, ArrayList<? extends IReviewParticipant> value);
	void participantsRemoved(IReviewSummary source, ArrayList<? extends IReviewParticipant> value);

	/**
	 * Checklist callbacks take a List, while the other batch callbacks take an ArrayList, so each
	 * implementation must match its signature exactly to override it.
	 */
	void reviewChecklistAdded(IReviewSummary source, List<? extends IReviewChecklist> value);
	void reviewChecklistRemoved(IReviewSummary source, List<? extends IReviewChecklist> value);
	/**
	 * Template checklists have a single changed callback carrying the whole list, not added and
	 * removed batches.
	 */
	void templateChecklistChanged(IReviewSummary source, List<? extends ITemplateChecklist> value);
	
	void defectLogAdded(IReviewSummary source, ArrayList<? extends IDefectLogEntry> value);
	void defectLogDeleted(IReviewSummary source, ArrayList<? extends IDefectLogEntry> value);
	
	void scmMaterialsAdded(IReviewSummary source, ArrayList<? extends IScmMaterials> value);
	void scmMaterialsDeleted(IReviewSummary source, ArrayList<? extends IScmMaterials> value);
	
	void remoteSystemItemsAdded(IReviewSummary source, ArrayList<? extends IRemoteSystemItem> value);
	void remoteSystemItemsDeleted(IReviewSummary source, ArrayList<? extends IRemoteSystemItem> value);

	void hasOpenDefectsChanged(IReviewSummary source, boolean value);
}
