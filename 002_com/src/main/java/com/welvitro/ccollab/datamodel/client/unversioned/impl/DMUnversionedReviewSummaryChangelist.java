/*
 * Holds a change set for an unversioned review summary. The snapshot constructor fills the table
 * HTML, conversation count and path versions. The delta constructor fills new, overall and changed
 * conversation rows and changed annotations. updateFrom merges another changelist into this one:
 * it assigns fields right away, and returns deferred IUpdate objects that notify the registered
 * listeners only when the caller runs them. flushAfterCopy hands any pending table HTML to
 * listeners once and then clears it. The listener list is GWT-transient, so it is not sent over
 * RPC.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelistListener;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Model of what changed between two states of a ReviewSummary.
 */
public class DMUnversionedReviewSummaryChangelist extends DMReviewSummaryChangelist implements IUnversionedReviewSummaryChangelist, IsSerializable
{
	// fields copied from the remote/model version if it is available
	// never modify the object to which the listeners list refers,
	// since it is not serializable.
	@GwtTransient
	private final ListenerList<IUnversionedReviewSummaryChangelistListener> listeners = new ListenerList<IUnversionedReviewSummaryChangelistListener>();


	/**
	 * Null in the delta constructor, meaning no count was supplied; updateFrom only adopts a
	 * non-null count.
	 */
	private Integer numConvos;
	/**
	 * Null in the delta form; updateFrom replaces the receiver's map only when this is non-null
	 * and different.
	 */
	private LinkedHashMap<String, Integer> pathVersions;

	// fields below this line are optional and may be null.

	private SafeHtml tableHtml;

	/**
	 * Each entry counts as one new conversation in updateFrom, and the map is passed whole to
	 * convoRowsAdded.
	 */
	private LinkedHashMap<String, SafeHtml> newConvoRows;
	/**
	 * Each entry here also adds one to numConvos in updateFrom.
	 */
	private HashMap<Integer, SafeHtml> newOverallConvoRowUpdates;
	/**
	 * Rows that changed rather than appeared, so updateFrom leaves numConvos unchanged for these.
	 */
	private HashMap<String, SafeHtml> convoRowUpdates;
	private HashMap<Integer, SafeHtml> changedAnnotations;

	/**
	 * Whether reverted files in this changelist are hidden.
	 *  Note that this may be null if it was not available. */
	private Boolean hiddenRevertedFiles;


	/** Constructor used by copy(); starts with no conversations and no path versions. */
	DMUnversionedReviewSummaryChangelist(InitData superInitData)
	{
		super(superInitData, null);

		// A zero count and an empty map keep getNumConvos' unboxing from failing; copy()
		// overwrites both right after.
		this.numConvos = 0;
		this.pathVersions = Maps.newLinkedHashMap();
	}

	/** This shallow default constructor is used only by GWT. */
	private DMUnversionedReviewSummaryChangelist()
	{
		// Leaves every field null until GWT serialization fills it in.
		super();
	}

	/** Constructor taking data copied from the remote/model object. */
	DMUnversionedReviewSummaryChangelist(
		InitData superInitData,
		SafeHtml tableHtml,
		int numConvos, LinkedHashMap<String, Integer> pathVersions,
		Boolean hiddenRevertedFiles)
	{
		super(superInitData, null);

		// Snapshot form: the four delta maps stay null, so updateFrom sends no row or annotation
		// events for them.
		this.tableHtml = tableHtml;
		this.numConvos = numConvos;
		this.pathVersions = pathVersions;
		this.hiddenRevertedFiles = hiddenRevertedFiles;
	}

	/** Constructor taking an update/diff upon a remote/model object. */
	DMUnversionedReviewSummaryChangelist(
		InitData superInitData,
		LinkedHashMap<String, SafeHtml> newConvoRows,
		HashMap<Integer, SafeHtml> newOverallConvoRowUpdates,
		HashMap<String, SafeHtml> convoRowUpdates,
		HashMap<Integer, SafeHtml> changedAnnotations,
		Boolean hiddenRevertedFiles)
	{
		super(superInitData, null);

		this.newConvoRows = newConvoRows;
		this.newOverallConvoRowUpdates = newOverallConvoRowUpdates;
		this.convoRowUpdates = convoRowUpdates;
		this.changedAnnotations = changedAnnotations;
		// Null marks the count and path versions as not supplied, so updateFrom keeps the
		// receiver's values.
		this.numConvos = null;
		this.pathVersions = null;

		this.hiddenRevertedFiles = hiddenRevertedFiles;
	}


	////////////////////////////////////////////////////////////////////////////
	// Copying, flushing, and updating
	////////////////////////////////////////////////////////////////////////////

	@Override
	public DMUnversionedReviewSummaryChangelist copy()
	{
		// The copy shares the same map and SafeHtml references, since the fields are assigned, not
		// cloned. It starts with its own empty listener list.
		DMUnversionedReviewSummaryChangelist newChangelist =
			new DMUnversionedReviewSummaryChangelist(copyInitData());

		newChangelist.numConvos = numConvos;
		newChangelist.pathVersions = pathVersions;
		newChangelist.tableHtml = tableHtml;
		newChangelist.newConvoRows = newConvoRows;
		newChangelist.newOverallConvoRowUpdates = newOverallConvoRowUpdates;
		newChangelist.convoRowUpdates = convoRowUpdates;
		newChangelist.changedAnnotations = changedAnnotations;
		newChangelist.hiddenRevertedFiles = hiddenRevertedFiles;

		newChangelist.initBackReferences(scmMaterials, ids);

		return newChangelist;
	}

	public List<IUpdate> flushAfterCopy()
	{
		// Nothing is pending, so the caller gets an empty list and no event fires.
		if (tableHtml == null)
		{
			return Collections.<IUpdate>emptyList();
		}

		return Collections.<IUpdate>singletonList(new IUpdate()
		{
			@Override
			public void run()
			{
				for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners())
				{
					listener.tableChanged(DMUnversionedReviewSummaryChangelist.this, tableHtml);
				}

				// Cleared after notifying, so running this update again, or a later flush, sends
				// no second tableChanged.
				tableHtml = null;
			}
		});
	}

	@Override
	public ArrayList<IUpdate> updateFrom(DMReviewSummaryChangelist other)
	{
		// The superclass's updates come first in the list, so they run before this class's events.
		ArrayList<IUpdate> updates = Lists.newArrayList(super.updateFrom(other));
		// other must be this subclass, or the cast throws ClassCastException.
		final DMUnversionedReviewSummaryChangelist update = (DMUnversionedReviewSummaryChangelist)other;

		boolean numConvosChanged = false;

		// Objects.equal handles a null receiver count, so a missing count on this side counts as a
		// change.
		if (update.numConvos != null && !Objects.equal(numConvos, update.numConvos))
		{
			numConvos = update.numConvos;
			numConvosChanged = true;
		}

		if (update.pathVersions != null && !Objects.equal(pathVersions, update.pathVersions))
		{
			pathVersions = update.pathVersions;

			// The update reads the pathVersions field when it runs, not when it is queued, so it
			// reports whatever value is current at that time.
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners())
					{
						listener.pathVersionsChanged(
							DMUnversionedReviewSummaryChangelist.this, pathVersions);
					}
				}
			});
		}

		// equals is called on the update's non-null value, so a null on the receiver counts as a
		// change.
		if (update.hiddenRevertedFiles != null &&
			!update.hiddenRevertedFiles.equals(this.hiddenRevertedFiles))
		{
			this.hiddenRevertedFiles = update.hiddenRevertedFiles;

			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IUnversionedReviewSummaryChangelistListener listener
						: listeners.getListeners())
					{
						listener.hiddenRevertedFilesChanged(
							DMUnversionedReviewSummaryChangelist.this, hiddenRevertedFiles);
					}
				}
			});
		}

		// tableHtml
		if (update.tableHtml != null)
		{
			// The update's table HTML is passed straight to listeners and is not stored on the
			// receiver.
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners())
					{
						listener.tableChanged(DMUnversionedReviewSummaryChangelist.this, update.tableHtml);
					}
				}
			});
		}

		// newConvoRows
		if (update.newConvoRows != null)
		{
			// The increment applies after any count copied above. For example, a receiver at 3 and
			// an update with count 5 and 2 new rows end at 7.
			numConvos += update.newConvoRows.size();
			numConvosChanged = true;

			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners())
					{
						listener.convoRowsAdded(DMUnversionedReviewSummaryChangelist.this, update.newConvoRows);
					}
				}
			});
		}

		// newOverallConvoRowUpdates
		if (update.newOverallConvoRowUpdates != null)
		{
			// With 2 new rows and 1 overall row on a receiver at 3 whose count is not replaced,
			// the result is 6, announced once.
			numConvos += update.newOverallConvoRowUpdates.size();
			numConvosChanged = true;

			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners())
					{
						listener.overallConvosAdded(DMUnversionedReviewSummaryChangelist.this, update.newOverallConvoRowUpdates);
					}
				}
			});
		}

		// convoRowUpdates
		if (update.convoRowUpdates != null)
		{
			// TODO: Should this affect numConvos?
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners())
					{
						listener.convoRowsChanged(DMUnversionedReviewSummaryChangelist.this, update.convoRowUpdates);
					}
				}
			});
		}

		// changedAnnotations
		if (update.changedAnnotations != null)
		{
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners())
					{
						listener.annotationsChanged(DMUnversionedReviewSummaryChangelist.this, update.changedAnnotations);
					}
				}
			});

		}

		// Queued last, so listeners see the final count after the row events. A count that was
		// both replaced and incremented still fires only one event.
		if (numConvosChanged)
		{
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					for (IUnversionedReviewSummaryChangelistListener listener : listeners.getListeners())
					{
						listener.numConvosChanged(DMUnversionedReviewSummaryChangelist.this, numConvos);
					}
				}
			});
		}

		return updates;
	}


	////////////////////////////////////////////////////////////////////////////
	// Getters and setters
	////////////////////////////////////////////////////////////////////////////

	@Override
	public Boolean getHiddenRevertedFiles()
	{
		return this.hiddenRevertedFiles;
	}

	@Override
	public int getNumConvos()
	{
		// Unboxes the Integer, so this relies on numConvos being non-null.
		return numConvos;
	}

	@Override
	public LinkedHashMap<String, Integer> getPathVersions()
	{
		return pathVersions;
	}


	////////////////////////////////////////////////////////////////////////////
	// Listeners
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void addUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener)
	{
		listeners.remove(listener);
	}


	@Override
	public String toString()
	{
		final ToStringBuilder builder = new ToStringBuilder(this);

		builder.append("super()", super.toString());
		builder.append("numConvos", numConvos);
		builder.append("pathVersions", pathVersions);

		// SafeHtml is printed through asString so the log shows the markup text.
		builder.append("tableHtml", tableHtml == null ? null : tableHtml.asString());
		builder.append("newConvoRows", toString(this.newConvoRows));
		builder.append("newOverallConvoRowUpdates", toString(this.newOverallConvoRowUpdates));
		builder.append("convoRowUpdates", toString(this.convoRowUpdates));
		builder.append("changedAnnotations", toString(this.changedAnnotations));

		builder.append("hiddenRevertedFiles", hiddenRevertedFiles);

		return builder.toString();
	}

	/**
	 * Renders each entry as key and HTML text. A null map gives null, and null keys or values
	 * print as "null".
	 */
	private static String toString(Map<?, SafeHtml> htmlMap)
	{
		if (htmlMap == null)
		{
			return null;
		}

		final ToStringBuilder builder = new ToStringBuilder(htmlMap);
		for (Map.Entry<?, SafeHtml> entry : htmlMap.entrySet())
		{
			final Object key = entry.getKey();
			final SafeHtml html = entry.getValue();
			final String keyString = key == null ? "null" : key.toString();
			final String htmlString = html == null ? "null" : html.asString();
			builder.append(keyString, htmlString);
		}

		return builder.toString();
	}
}
