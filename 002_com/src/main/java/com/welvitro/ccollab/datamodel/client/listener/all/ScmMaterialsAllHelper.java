package com.welvitro.ccollab.datamodel.client.listener.all;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ScmMaterialsAdapter;

import java.util.ArrayList;

/**
 * Attaches an SCM materials listener to every SCM materials object of the review summaries reachable
 * through the parent, including materials added later.
 */
public class ScmMaterialsAllHelper {
	private final ReviewSummaryAllHelper parent;

	ScmMaterialsAllHelper(ReviewSummaryAllHelper parent) {
		this.parent = parent;
	}

	public ReviewSummaryChangelistAllHelper allChangelists() {
		return new ReviewSummaryChangelistAllHelper(this);
	}

	public void addScmMaterialsListener(IScmMaterialsListener listener, boolean init) {
		CascadeListener cascadeListener = new CascadeListener(listener, init);
		// Existing materials are replayed so the listener reaches them; init only controls whether
		// their state is reported.
		parent.addReviewSummaryListener(cascadeListener, true);
		// Materials seen after registration are new, so their state is always reported.
		cascadeListener.init = true;
	}

	public void removeScmMaterialsListener(IScmMaterialsListener listener) {
		parent.removeReviewSummaryListener(new CascadeListener(listener, true));
	}

	private static class CascadeListener extends ReviewSummaryAdapter {
		private final IScmMaterialsListener listener;
		private boolean init;

		private CascadeListener(IScmMaterialsListener listener, boolean init) {
			this.listener = listener;
			this.init = init;
		}

		@Override
		public void scmMaterialsAdded(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> addedScmMaterials) {
			for (IScmMaterials materials : addedScmMaterials) {
				materials.addMaterialsListener(listener);
				if (init) {
					ScmMaterialsAdapter.init(materials, listener);
				}
			}
		}

		@Override
		public void scmMaterialsDeleted(IReviewSummary reviewSummary, ArrayList<? extends IScmMaterials> deletedScmMaterials) {
			for (IScmMaterials materials : deletedScmMaterials) {
				materials.removeMaterialsListener(listener);
				ScmMaterialsAdapter.deInit(materials, listener);
			}
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(listener);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof CascadeListener && listener.equals(((CascadeListener) obj).listener);
		}
	}
}
