package com.welvitro.ccollab.datamodel.client.listener.all;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryChangelistAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ScmMaterialsAdapter;

import java.util.List;

/**
 * Spreads a changelist listener onto every changelist of the parent materials, attaching and
 * detaching it as changelists are added and deleted.
 */
public class ReviewSummaryChangelistAllHelper {
	/**
	 * The ScmMaterialsAllHelper we use to add and remove listeners.
	 */
	private final ScmMaterialsAllHelper parent;

	ReviewSummaryChangelistAllHelper(ScmMaterialsAllHelper parent) {
		this.parent = parent;
	}

	public ReviewSummaryFileAllHelper allFiles() {
		return new ReviewSummaryFileAllHelper(this);
	}

	public void addReviewSummaryChangelistListener(IReviewSummaryChangelistListener listener, boolean supplyDefaultValues) {
		// supplyDefaultValues only affects changelists that exist when the listener is attached,
		// because the parent replays them through changelistsAdded during this call. Setting init
		// afterwards means changelists added later always get their values replayed.
		CascadeListener cascadeListener = new CascadeListener(listener, supplyDefaultValues);
		// We always supply default values to changelists because we have to attach a listener to them to support any of the
		// "all" listeners.
		parent.addScmMaterialsListener(cascadeListener, true);
		// Now that we've added the change listener, when we add the change list listeners, we'll supply the default values.
		cascadeListener.init = true;
	}

	public void removeReviewSummaryChangelistListener(IReviewSummaryChangelistListener listener) {
		// A fresh wrapper is enough to remove the listener, since equality depends only on the
		// wrapped listener. The flag passed here makes no difference.
		parent.removeScmMaterialsListener(new CascadeListener(listener, true));

	}

	// Attach a listener to the changelists when we get the change list change event. If we have a change that we
	// need to cascade but don't get a change list change, then something is wrong in the data model.
	private class CascadeListener extends ScmMaterialsAdapter {
		private final IReviewSummaryChangelistListener listener;
		private boolean init;

		private CascadeListener(IReviewSummaryChangelistListener listener, boolean supplyDefaultValues) {
			this.listener = listener;
			this.init = supplyDefaultValues;
		}

		@Override
		public void changelistsAdded(IScmMaterials source, List<? extends IReviewSummaryChangelist> addedChangelists) {
			super.changelistsAdded(source, addedChangelists);
			for (IReviewSummaryChangelist changelist : addedChangelists) {
				// Attach before replaying, so the listener is registered by the time it sees the
				// initial values.
				changelist.addChangelistListener(listener);
				if (init) {
					ReviewSummaryChangelistAdapter.init(changelist, listener);
				}
			}
		}

		@Override
		public void changelistsDeleted(IScmMaterials source, List<? extends IReviewSummaryChangelist> deletedChangelists) {
			super.changelistsDeleted(source, deletedChangelists);
			for (IReviewSummaryChangelist changelist : deletedChangelists) {
				changelist.removeChangelistListener(listener);
				// Every deleted changelist gets deInit, so the listener receives authorsDeleted
				// and filesDeleted for its contents.
				ReviewSummaryChangelistAdapter.deInit(changelist, listener);
			}
		}

		// Equality by wrapped listener, so a new wrapper can remove the one that was added.
		@Override
		public int hashCode() {
			return Objects.hashCode(listener);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof CascadeListener && listener.equals(((CascadeListener)other).listener);
		}
	}
}
