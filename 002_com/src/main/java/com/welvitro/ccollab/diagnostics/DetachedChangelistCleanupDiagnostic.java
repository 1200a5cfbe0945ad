/*
 * Goes through every review and finds changelists whose versions are used by the review's comments
 * or defects but which are no longer attached to the review. It re-attaches each of them as the
 * system user. Each re-attachment is reported to the runner, and the engine is saved and its
 * caches purged after every review.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class DetachedChangelistCleanupDiagnostic implements IDiagnostic
{
	@Override
	public String getTitle() {
		return "Clean up Reviews with invalid detached Changelists";
	}

	@Override
	public String getDescription() {
		return "Re-attach Changelists to reviews that were detached and resulted in orphaned comments or defects";
	}

	/*
    Finds changelists referenced by the versions of a review's comments and defects which aren't currently
    attached to that review, and re-attaches them.
	 */
	@Override
	@SuppressWarnings({"unchecked"})
	public void run(IDiagnosticRunner runner, IProgressMonitor progress)
	{
		Engine engine = runner.getEngine();
		// Re-attachments are recorded as made by the system user, not by whoever runs the
		// diagnostic.
		final User system = engine.userGetSystem();
		// The total is the review count times 5/4 in integer arithmetic, with one unit per review;
		// for example, 100 reviews gives 125 units.
		int estimate = (engine.reviewCount()*5)/4;
		progress.beginTask("Find and Fix Reviews with orphaned comments", estimate);		
		Iterator<Review> reviews = engine.reviewsIterate(null, null, null);
		while (reviews.hasNext())
		{
			Review review = reviews.next();
			List<VersionLocatableEngineObjectBase<?, ?>> allLocatables = new ArrayList<VersionLocatableEngineObjectBase<?, ?>>();
			allLocatables.addAll(review.getComments());
			allLocatables.addAll(review.getDefects());
			// A set, so a changelist used by many comments or defects is re-attached only once.
			Set<Changelist> danglers = new HashSet<Changelist>();
			for (VersionLocatableEngineObjectBase<?, ?> vl : allLocatables)
			{
				Version v = vl.getVersion();
				// Comments or defects without a version have no changelist and are skipped.
				if (v != null)
					danglers.add(v.getChangelist());
			}
			allLocatables = null;
			// try to reattach changelists no longer in this review
			List<Changelist> changelists = review.getChangelists();
			// Removes the changelists still attached, leaving only those that were detached.
			danglers.removeAll(changelists);
			if (!danglers.isEmpty())
			{
				for (Changelist c : danglers)
				{
					engine.joinReviewChangelistCreate(review, c, system);
					String message = "Re-attached changelist " + c.getId() + " to Review " + review.getId();
					runner.registerDiagnosticCompletion(message, IDiagnosticRunner.Result.SUCCESS, null);
				}
			}
			// Runs for every review, including those where nothing was re-attached.
			engine.saveAll();
			engine.purgeCaches(true);
			progress.worked(1);
		}
		progress.done();
	}
}
