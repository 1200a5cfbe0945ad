/*
 * Holds the changelists of one review's SCM materials on the client in one of two layouts: the set
 * for the effective consolidation method plus an optional consolidated changelist, or separate
 * sets for each consolidation method. Incoming copies are merged by updateFrom, which changes
 * fields at once but returns IUpdate objects that notify IScmMaterialsListener instances only when
 * run. initBackReferences must run after construction so every child changelist points back to
 * this instance, and copy runs it again on the new instance. getChangelists(method) picks the
 * layout by checking whether any per-method field is set.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMScmMaterials extends DMScm implements IScmMaterials, IUpdateable<DMScmMaterials>, Cloneable {
	@NoToString
    private final ListenerList<IScmMaterialsListener> listeners = new ListenerList<IScmMaterialsListener>();
	
	@NoToString
    DMReviewSummary reviewSummary;
	
	@Convert
	private ScmConsolidationMethod defaultConsolidationMethod;
	
	@Convert 
	private HashMap<Integer, DMReviewSummaryChangelist> allChangelists;
	
	@Convert
	private DMReviewSummaryChangelist rolledUpAllChangelist;
	
	@Convert
	private HashMap<Integer, DMReviewSummaryChangelist> atomicChangelists;
	
	@Convert
	private DMReviewSummaryChangelist rolledUpNonAtomicChangelist; 
	
	/**
	 * The changelists of the effective consolidation method, by id. Null in an update means
	 * unchanged.
	 */
	@Convert
	private HashMap<Integer, DMReviewSummaryChangelist> changelists;

	/**
	 * Ids of the server changelists that the consolidated changelist covers.
	 */
	@Convert
	private HashSet<Integer> consolidatedChangelistIds;

	@Convert
	private DMReviewSummaryChangelist consolidatedChangelist;

	/**
	 * Leaves every changelist field null, so both getChangelists methods return an empty list
	 * until fields are filled.
	 */
	private DMScmMaterials() {
	}

	public DMScmMaterials(DMScm.InitData superInitData, ScmConsolidationMethod defaultConsolidationMethod,
			HashMap<Integer, DMReviewSummaryChangelist> changelists, HashSet<Integer> consolidatedChangelistIds,
			DMReviewSummaryChangelist consolidatedChangelist) {
		// The per-method fields stay null here, which makes getChangelists(method) return this
		// effective list whatever method is asked for.
		super(superInitData);
		this.defaultConsolidationMethod = defaultConsolidationMethod;
		this.changelists = changelists;
		this.consolidatedChangelistIds = consolidatedChangelistIds;
		this.consolidatedChangelist = consolidatedChangelist;
	}

	/**
	 * The changelists under every consolidation method at once, for clients older than build
	 * 7025.
	 */
	public DMScmMaterials(DMScm.InitData superInitData, ScmConsolidationMethod defaultConsolidationMethod,
			HashMap<Integer, DMReviewSummaryChangelist> allChangelists, DMReviewSummaryChangelist rolledUpAllChangelist,
			HashMap<Integer, DMReviewSummaryChangelist> atomicChangelists, DMReviewSummaryChangelist rolledUpNonAtomicChangelist) {
		// changelists and consolidatedChangelist stay null here, so getChangelists() returns an
		// empty list and the data is reached only through getChangelists(method).
		super(superInitData);
		this.defaultConsolidationMethod = defaultConsolidationMethod;
		this.allChangelists = allChangelists;
		this.rolledUpAllChangelist = rolledUpAllChangelist;
		this.atomicChangelists = atomicChangelists;
		this.rolledUpNonAtomicChangelist = rolledUpNonAtomicChangelist;
	}

	/**
	 * The back-references are not converted, so the owning review summary restores them. Each
	 * changelist of the map covers its own id; the consolidated one covers consolidatedChangelistIds.
	 */
	protected void initBackReferences(DMReviewSummary reviewSummary, String scmMaterialsId) {
		this.reviewSummary = reviewSummary;
		if (changelists != null) {
			for (Map.Entry<Integer, DMReviewSummaryChangelist> entry : changelists.entrySet()) {
				// A fresh singleton set is built for each entry, so every map changelist covers
				// exactly its own key: key 12 gives the set {12}.
				entry.getValue().initBackReferences(this, Collections.singleton(entry.getKey()));
			}
		}
		if (consolidatedChangelist != null) {
			consolidatedChangelist.initBackReferences(this, consolidatedChangelistIds);
		}
		// Arrays.asList accepts the null maps and the loop skips them, so a model built in either
		// layout passes through here.
		for (Map<Integer, DMReviewSummaryChangelist> map : Arrays.asList(allChangelists, atomicChangelists)) {
			if (map != null) {
				for (Map.Entry<Integer, DMReviewSummaryChangelist> entry : map.entrySet()) {
					entry.getValue().initBackReferences(this, Collections.singleton(entry.getKey()));
				}
			}
		}
		for (DMReviewSummaryChangelist rolledUp : Arrays.asList(rolledUpAllChangelist, rolledUpNonAtomicChangelist)) {
			if (rolledUp != null) {
				// Rolled-up changelists get a null id set, unlike map entries.
				rolledUp.initBackReferences(this, null);
			}
		}
	}

	/**
	 * Mutates this instance now, but listeners are only told when the returned updates are run. A
	 * null field in other means unchanged, except that the consolidated changelist comes and goes
	 * with the ids it covers.
	 */
	@Override
	public List<IUpdate> updateFrom(final DMScmMaterials other) {
		if (other == null) {
			throw new IllegalArgumentException("updateFrom(null) not valid.");
		}
		List<IUpdate> updates = Lists.newArrayList();

		// A null method in other keeps the current one, and an equal one queues nothing, so
		// listeners hear only real changes.
		if (other.defaultConsolidationMethod != null &&
				!other.defaultConsolidationMethod.equals(defaultConsolidationMethod)) {
			defaultConsolidationMethod = other.defaultConsolidationMethod;
			updates.add(new IUpdate() {
		            @Override public void run() {
		                for (IScmMaterialsListener listener : listeners.getListeners()) {
		                    listener.defaultConsolidationMethodChanged(DMScmMaterials.this, defaultConsolidationMethod);
		                }
		            }
		        });
		}

		if (other.changelists != null) {
			// A model built in the per-method layout has no effective map yet, so an empty one is
			// made and every entry of other can be merged as new.
			if (changelists == null) {
				changelists = new HashMap<Integer, DMReviewSummaryChangelist>();
			}
			// The added handler sets each new changelist's scmMaterials to this instance right
			// away; both handlers defer their listener calls to the returned updates.
			updates.addAll(DmUtils.update(changelists, other.changelists,
					new AddedChangelistsHandler(), new DeletedChangelistsHandler()));
		}

		// The ids and the consolidated changelist change only together: when other carries no ids,
		// both are left as they are, even if other has a consolidated changelist.
		if (other.consolidatedChangelistIds != null) {
			consolidatedChangelistIds = other.consolidatedChangelistIds;
			// Example: this has no consolidated changelist and other brings ids {4, 7} with one; a
			// copy is stored, a changelistsAdded update naming that one changelist is queued, and
			// the copy is told it covers {4, 7}.
			if (other.consolidatedChangelist != null) {
				if (consolidatedChangelist != null) {
					updates.addAll(consolidatedChangelist.updateFrom(other.consolidatedChangelist));
				} else {
					// A copy is taken so this model does not share a child with other.
					consolidatedChangelist = other.consolidatedChangelist.copy();
					updates.add(new AddedChangelistsHandler().apply(Lists.newArrayList(consolidatedChangelist)));
				}
				// Runs after both the in-place update and the new copy, so the consolidated
				// changelist covers the ids just taken from other.
				consolidatedChangelist.initBackReferences(this, consolidatedChangelistIds);
			} else if (consolidatedChangelist != null) {
				// The list is built before the field is cleared so the deletion notice still names
				// the removed changelist.
				ArrayList<DMReviewSummaryChangelist> deletedChangelists = Lists.newArrayList(consolidatedChangelist);
				consolidatedChangelist = null;
				updates.add(new DeletedChangelistsHandler().apply(deletedChangelists));
			}
		}

		// Only the default method, the effective map and the consolidated changelist are merged;
		// the per-method fields keep their current values.
		return updates;
	}

	/**
	 * The copy shares the SCM details and the listener list, and has its own changelists.
	 */
	@Override
	public DMScmMaterials copy() {
		final DMScmMaterials newScmMaterials;
		try {
			newScmMaterials = (DMScmMaterials)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Could not copy DMScmMaterials", e);
		}
		// Each container is replaced with its own copy so a later updateFrom on one instance does
		// not change the other's children.
		newScmMaterials.changelists = changelists == null ? null : DmUtils.copy(changelists);
		newScmMaterials.consolidatedChangelistIds = consolidatedChangelistIds == null ? null : new HashSet<Integer>(consolidatedChangelistIds);
		newScmMaterials.consolidatedChangelist = consolidatedChangelist == null ? null : consolidatedChangelist.copy();
		newScmMaterials.allChangelists = allChangelists == null ? null : DmUtils.copy(allChangelists);
		newScmMaterials.atomicChangelists = atomicChangelists == null ? null : DmUtils.copy(atomicChangelists);
		newScmMaterials.rolledUpAllChangelist = rolledUpAllChangelist == null ? null : rolledUpAllChangelist.copy();
		newScmMaterials.rolledUpNonAtomicChangelist = rolledUpNonAtomicChangelist == null ? null : rolledUpNonAtomicChangelist.copy();
		// Points every copied changelist at the new instance instead of this one.
		newScmMaterials.initBackReferences(reviewSummary, null);
		return newScmMaterials;
	}

	/**
	 * Returns the live map, so changes made through it skip updateFrom and its listener notices.
	 */
	public HashMap<Integer, DMReviewSummaryChangelist> getChangelistsMap() {
		return changelists;
	}

	public Set<Integer> getConsolidatedChangelistIds() {
		return consolidatedChangelistIds;
	}

	public DMReviewSummaryChangelist getconsolidatedChangelist() {
		return consolidatedChangelist;
	}

	/**
	 * The consolidated changelist, if any, comes before the others.
	 */
	@Override
	public List<DMReviewSummaryChangelist> getChangelists() {
		// A new list is built on every call; the map part follows HashMap iteration order, which
		// is not fixed.
		List<DMReviewSummaryChangelist> retVal = new ArrayList<DMReviewSummaryChangelist>();
		if (consolidatedChangelist != null) {
			retVal.add(consolidatedChangelist);
		}
		if (changelists != null) {
			retVal.addAll(changelists.values());
		}
		return retVal;
	}

	@Override
	public DMReviewSummary getReviewSummary() {
		return reviewSummary;
	}

	
	@Override
	public ScmConsolidationMethod getDefaultConsolidationMethod() {
		return defaultConsolidationMethod;
	}

	/**
	 * For NONE and NONATOMIC, each call returns a new list. For ALL it returns an immutable
	 * one-element list. When only the effective method's changelists are held, returns those.
	 */
	@Override
	public List<DMReviewSummaryChangelist> getChangelists(ScmConsolidationMethod consolidationMethod) {
		// When all four per-method fields are null, the argument is ignored and the effective list
		// is returned.
		if (allChangelists == null && rolledUpAllChangelist == null && atomicChangelists == null && rolledUpNonAtomicChangelist == null) {
			return getChangelists();
		}
		return consolidationMethod.accept(new ScmConsolidationMethod.IScmConsolidationMethodVisitor<List<DMReviewSummaryChangelist>>() {
			@Override
			public List<DMReviewSummaryChangelist> visitNone() {
				return new ArrayList<DMReviewSummaryChangelist>(allChangelists.values());
			}
			
			@Override
			public List<DMReviewSummaryChangelist> visitAll() {
				return Collections.singletonList(rolledUpAllChangelist);
			}
			
			@Override
			public List<DMReviewSummaryChangelist> visitNonAtomic() {
				// Room for the rolled-up changelist is counted only when it exists: three atomic
				// changelists plus a rolled-up one give a capacity of four, with the rolled-up one
				// first.
				List<DMReviewSummaryChangelist> retVal = new ArrayList<DMReviewSummaryChangelist>(atomicChangelists.size() + ((rolledUpNonAtomicChangelist != null)?1:0));
				if(rolledUpNonAtomicChangelist != null) {
					retVal.add(rolledUpNonAtomicChangelist);
				}
				retVal.addAll(atomicChangelists.values());
				return retVal;
			}
		});
	}
	
	private class AddedChangelistsHandler implements Function<ArrayList<DMReviewSummaryChangelist>, IUpdate> {
		@Override
		public IUpdate apply(final ArrayList<DMReviewSummaryChangelist> addedChangelists) {
			for (DMReviewSummaryChangelist changelist : addedChangelists) {
				// Set during updateFrom, so the back-reference is in place before any listener
				// hears of the addition.
				changelist.scmMaterials = DMScmMaterials.this;
			}
			return new IUpdate() {
				@Override
				public void run() {
					for (IScmMaterialsListener listener : listeners.getListeners()) {
						listener.changelistsAdded(DMScmMaterials.this, addedChangelists);
					}
				}
			};
		}
	}

	private class DeletedChangelistsHandler implements Function<ArrayList<DMReviewSummaryChangelist>, IUpdate> {
		@Override
		public IUpdate apply(final ArrayList<DMReviewSummaryChangelist> deletedChangelists) {
			return new IUpdate() {
				@Override
				public void run() {
					for (IScmMaterialsListener listener : listeners.getListeners()) {
						listener.changelistsDeleted(DMScmMaterials.this, deletedChangelists);
					}
				}
			};
		}
	}

	@Override
	public void addMaterialsListener(IScmMaterialsListener listener) {
		// A listener added after updateFrom but before its updates run still gets those notices,
		// because the list is read at run time.
		listeners.add(listener);
	}
	
	@Override
	public void removeMaterialsListener(IScmMaterialsListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}

}
