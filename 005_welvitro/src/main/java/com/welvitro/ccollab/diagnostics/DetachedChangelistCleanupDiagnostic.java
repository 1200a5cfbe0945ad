/*
 * For each review, finds the changelists of the versions that the review's comments and defects
 * point at, and attaches to the review any that it no longer lists, adding one success entry per
 * re-attached changelist. The engine saves and purges its data caches after every review, so each
 * review's changes are saved before the next one is read.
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
	public String getTitle()
	{
		return "Clean up Reviews with invalid detached Changelists";
	}

	public String getDescription()
	{
		return "Re-attach Changelists to reviews that were detached and resulted in orphaned comments or defects";
	}

	public void run(IDiagnosticRunner runner, IProgressMonitor progress)
	{
		final Engine engine = runner.getEngine();
		final User system = engine.userGetSystem();
		// The task total is a quarter larger than the review count while each review adds 1, so
		// with 100 reviews the total is 125 and the loop ends at 100 of 125 units before done().
		final int estimate = engine.reviewCount() * 5 / 4;
		progress.beginTask("Find and Fix Reviews with orphaned comments", estimate);
        
        for (final Iterator<Review> reviews = engine.reviewsIterate(null, null, null); reviews.hasNext();) {
        	final Review review = reviews.next();
            
			List<VersionLocatableEngineObjectBase<?, ?>> allLocatables = new ArrayList<VersionLocatableEngineObjectBase<?, ?>>();
			allLocatables.addAll(review.getComments());
			allLocatables.addAll(review.getDefects());

			//grab all changelists referenced by the locatables
			final Set<Changelist> danglers = new HashSet<Changelist>();
			for(VersionLocatableEngineObjectBase<?, ?> vl:allLocatables){
				final Version v = vl.getVersion();
				if(v != null)
				{
					danglers.add(v.getChangelist());
				}
			}

			allLocatables = null;

			final List<Changelist> changelists = review.getChangelists();

			//if the dangling changelist is NOT in the list of good ones, reattach it to the review.
			danglers.removeAll(changelists);
			if(!danglers.isEmpty())
			{
				for (final Changelist c: danglers)
				{
					engine.joinReviewChangelistCreate(review, c, system);

					final String message = "Re-attached changelist " + c.getId() + " to Review " + review.getId();
					runner.registerDiagnosticCompletion(message, true, null);
				}
			}

			engine.saveAll();
			engine.purgeCaches(/* dataOnly= */ true); // reclaim some memory
			progress.worked(1);
        }
        progress.done();
    }
}
