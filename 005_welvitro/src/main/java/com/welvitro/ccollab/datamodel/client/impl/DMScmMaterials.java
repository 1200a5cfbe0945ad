package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.IScmMaterialsListener;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelistFactory;
import com.welvitro.ccollab.datamodel.displaymodel.ScmConsolidationMethod;
import com.welvitro.convert.CallAfterConvert;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;
import com.welvitro.util.SmartBearUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Client-side view of one SCM's review materials. It holds the changelists under every
 * consolidation method at once, so callers can switch views without a server round trip.
 */
@Convertible
public class DMScmMaterials extends DMScm implements IScmMaterials, IUpdateable<DMScmMaterials>{
	@NoToString
    private final ListenerList<IScmMaterialsListener> listeners = new ListenerList<IScmMaterialsListener>();
	
	@NoToString
    DMReviewSummary reviewSummary;
	
	@Convert
	private ScmConsolidationMethod defaultConsolidationMethod;
	
	@Convert 
	private Map<Integer, DMReviewSummaryChangelist> allChangelists;
	
	@Convert
	private DMReviewSummaryChangelist rolledUpAllChangelist;
	
	@Convert
	private Map<Integer, DMReviewSummaryChangelist> atomicChangelists;
	
	@Convert
	private DMReviewSummaryChangelist rolledUpNonAtomicChangelist; 
	
	private DMScmMaterials() {
	}
	
	/**
	 * The list must be non-empty: the SCM and the default consolidation method are both taken from
	 * the first changelist.
	 */
	public DMScmMaterials(final List<Changelist> changelists, final Review review, final User currentUser,
		final String clientGuid) {
		super(changelists.get(0).getScm());
		this.defaultConsolidationMethod = review.getDefaultConsolidationMethod(changelists.get(0).getScm());
				
		// Every enum value is visited, not just the default method, so all three views are filled
		// in on construction.
		for (ScmConsolidationMethod consolidationMethod : ScmConsolidationMethod.values()) {
			consolidationMethod.accept(new ScmConsolidationMethod.IScmConsolidationMethodVisitor<Void>() {

				@Override
				public Void visitNone() {
					Collection<LogicalChangelist> logicalChangelists =
						new LogicalChangelistFactory().createLogicalChangelists(
							ScmConsolidationMethod.CONSOLIDATE_NONE, changelists);
					// Keyed by the id of the first real changelist in each logical changelist.
					// LinkedHashMap keeps the factory's order for getChangelists.
					allChangelists = new LinkedHashMap<Integer, DMReviewSummaryChangelist>(
						logicalChangelists.size());
					for (LogicalChangelist logicalChangelist : logicalChangelists) {
						Changelist changelist = logicalChangelist.getChangelists().get(0);
						allChangelists.put(changelist.getId(), new DMReviewSummaryChangelist(
							changelist.getScmIdentifier(), logicalChangelist, review, currentUser,
							clientGuid));
					}
					return null;
				}

				@Override
				public Void visitNonAtomic() {
					Collection<LogicalChangelist> logicalChangelists =
						new LogicalChangelistFactory().createLogicalChangelists(
							ScmConsolidationMethod.CONSOLIDATE_NONATOMIC, changelists);
					atomicChangelists = new LinkedHashMap<Integer, DMReviewSummaryChangelist>(
						logicalChangelists.size());
					rolledUpNonAtomicChangelist = null;
					
					for (LogicalChangelist logicalChangelist : logicalChangelists) {
						Changelist changelist = logicalChangelist.getChangelists().get(0);
						// All non-atomic changelists must fold into one logical changelist. A
						// second one is rejected, because there is only one field to hold it.
						if(!changelist.isAtomic()) {
							if(rolledUpNonAtomicChangelist != null) {
								throw new RuntimeException("More than one rolled-up non-atomic changelist found");
							}
							rolledUpNonAtomicChangelist = new DMReviewSummaryChangelist(
								null/*Non-atomic changelists won't have SCM Identifiers*/, 
								logicalChangelist, review, currentUser, clientGuid);
						} else {
							atomicChangelists.put(changelist.getId(), new DMReviewSummaryChangelist(
									changelist.getScmIdentifier(), logicalChangelist, review, currentUser,
									clientGuid));
						}
					}
					return null;
				}

				@Override
				public Void visitAll() {
					Collection<LogicalChangelist> logicalChangelists =
						new LogicalChangelistFactory().createLogicalChangelists(
							ScmConsolidationMethod.CONSOLIDATE_ALL, changelists);
					// The 'all' view must always be exactly one logical changelist.
					if (logicalChangelists.size() != 1)
						throw new RuntimeException("'consolidate all' did not result in one changelist");
					rolledUpAllChangelist = new DMReviewSummaryChangelist(
						null/*Rolled-up changelists won't have SCM Identifiers*/, 
						SmartBearUtils.getFirstObject(logicalChangelists), review, currentUser, clientGuid);
					return null;
				}

			});
		}
	}

	/**
	 * The back-reference scmMaterials is not converted, so it is restored after conversion. The
	 * same step is used after clone, so that copied children point at the copy.
	 */
	@CallAfterConvert
	protected void initBackReferences() {
		for (DMReviewSummaryChangelist changelist : allChangelists.values()) {
			changelist.scmMaterials = this;
		}
		rolledUpAllChangelist.scmMaterials = this;
		for (DMReviewSummaryChangelist changelist : atomicChangelists.values()) {
			changelist.scmMaterials = this;
		}
		if(rolledUpNonAtomicChangelist != null) {
			rolledUpNonAtomicChangelist.scmMaterials = this;
		}
	}
	
	/**
	 * Mutates this instance now, but listeners are only told when the returned updates are run. A
	 * null field in other means no data for that view, so it is skipped and not read as a
	 * deletion. The rolled-up non-atomic changelist is the exception.
	 */
	@Override
	public List<IUpdate> updateFrom(final DMScmMaterials other) {
		if (other == null) {
			throw new IllegalArgumentException("updateFrom(null) not valid.");
		}
		List<IUpdate> updates = Lists.newArrayList();

		if (other.defaultConsolidationMethod != null &&
				!other.defaultConsolidationMethod.equals(defaultConsolidationMethod)) {
			defaultConsolidationMethod = other.defaultConsolidationMethod;
			updates.add(new IUpdate() {
		            @Override public void run() {
		                for (IScmMaterialsListener listener : listeners.getListeners()) {
		                    // Reads the field when run, not when queued, so a later change before
		                    // run() is what listeners receive.
		                    listener.defaultConsolidationMethodChanged(DMScmMaterials.this, defaultConsolidationMethod);
		                }
		            }
		        });
		}
		
		for (ScmConsolidationMethod consolidationMethod : ScmConsolidationMethod.values()) {
			updates.addAll(consolidationMethod.accept(new ScmConsolidationMethod.IScmConsolidationMethodVisitor<List<IUpdate>>() {
				@Override
				public List<IUpdate> visitNone() {
					if (other.allChangelists != null) {
						return DmUtils.update(allChangelists, other.allChangelists,
							new AddedChangelistsHandler(ScmConsolidationMethod.CONSOLIDATE_NONE),
							new DeletedChangelistsHandler(ScmConsolidationMethod.CONSOLIDATE_NONE));
					}
					return Collections.emptyList();
				}

				@Override
				public List<IUpdate> visitNonAtomic() {
					List<IUpdate> updates = Lists.newArrayList();
					if (other.atomicChangelists != null) {
						updates.addAll(DmUtils.update(atomicChangelists, other.atomicChangelists,
							new AddedChangelistsHandler(ScmConsolidationMethod.CONSOLIDATE_NONATOMIC),
							new DeletedChangelistsHandler(ScmConsolidationMethod.CONSOLIDATE_NONATOMIC)));
					}
					// Here null in other does mean removal. Add, update and delete are each
					// handled, because this changelist comes and goes as non-atomic changes appear
					// and disappear.
					if(other.rolledUpNonAtomicChangelist != null) {
						if(rolledUpNonAtomicChangelist != null) {
							updates.addAll(rolledUpNonAtomicChangelist.updateFrom(other.rolledUpNonAtomicChangelist));
						} else {
							// A copy is taken so this model does not share a child with other. The
							// add handler then points the copy back at this instance.
							rolledUpNonAtomicChangelist = other.rolledUpNonAtomicChangelist.clone();
							updates.add(new AddedChangelistsHandler(ScmConsolidationMethod.CONSOLIDATE_NONATOMIC).apply(Collections.singletonList(rolledUpNonAtomicChangelist)));
						}
					} else if(rolledUpNonAtomicChangelist != null) {
						List<DMReviewSummaryChangelist> deletedChangelists = Collections.singletonList(rolledUpNonAtomicChangelist);
						// The field is cleared right away. Listeners still get the old changelist
						// in the deleted list.
						rolledUpNonAtomicChangelist = null;
						updates.add(new DeletedChangelistsHandler(ScmConsolidationMethod.CONSOLIDATE_NONATOMIC).apply(deletedChangelists));
					}
					return updates;
				}

				@Override
				public List<IUpdate> visitAll() {
					if(other.rolledUpAllChangelist != null) {
						return rolledUpAllChangelist.updateFrom(other.rolledUpAllChangelist);
					}
					return Collections.emptyList();
				}
			}));
		}
		
		return updates;
	}
	
	@Override
	public DMScmMaterials clone() {
		final DMScmMaterials newScmMaterials;
		try {
			newScmMaterials = (DMScmMaterials)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Could not clone DMScmMaterials", e);
		}
		
		for (ScmConsolidationMethod consolidationMethod : ScmConsolidationMethod.values()) {
			consolidationMethod.accept(new ScmConsolidationMethod.IScmConsolidationMethodVisitor<Void>() {
				
				@Override
				public Void visitNone() {
					newScmMaterials.allChangelists = DMScmMaterials.clone(allChangelists);
					return null;
				}
				
				@Override
				public Void visitNonAtomic() {
					newScmMaterials.atomicChangelists = DMScmMaterials.clone(atomicChangelists);
					if(rolledUpNonAtomicChangelist != null) {
						newScmMaterials.rolledUpNonAtomicChangelist = rolledUpNonAtomicChangelist.clone();
					}
					return null;
				}
				
				@Override
				public Void visitAll() {
					newScmMaterials.rolledUpAllChangelist = rolledUpAllChangelist.clone();
					return null;
				}
			});
		}
		newScmMaterials.initBackReferences();
		return newScmMaterials;
	}
	
	/**
	 * Each entry value is cloned into a new LinkedHashMap, which keeps key order.
	 */
	private static Map<Integer, DMReviewSummaryChangelist> clone(Map<Integer, DMReviewSummaryChangelist> changelists) {
		Map<Integer, DMReviewSummaryChangelist> clonedChangelists = new LinkedHashMap<Integer, DMReviewSummaryChangelist>(changelists.size());
		for(Map.Entry<Integer, DMReviewSummaryChangelist> changelistEntry : changelists.entrySet()) {
			clonedChangelists.put(changelistEntry.getKey(), changelistEntry.getValue().clone());
		}
		
		return clonedChangelists;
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
	 * one-element list.
	 */
	@Override
	public List<DMReviewSummaryChangelist> getChangelists(ScmConsolidationMethod consolidationMethod) {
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
				List<DMReviewSummaryChangelist> retVal = new ArrayList<DMReviewSummaryChangelist>(atomicChangelists.size() + ((rolledUpNonAtomicChangelist != null)?1:0));
				// The rolled-up non-atomic changelist, if present, always comes before the atomic
				// ones.
				if(rolledUpNonAtomicChangelist != null) {
					retVal.add(rolledUpNonAtomicChangelist);
				}
				retVal.addAll(atomicChangelists.values());
				return retVal;
			}
		});
	}
	
	/**
	 * Back-references are set as soon as apply is called. Only the listener notification waits
	 * until run().
	 */
	private class AddedChangelistsHandler implements Function<List<DMReviewSummaryChangelist>, IUpdate> {
		private final ScmConsolidationMethod consolidationMethod;
		
		private AddedChangelistsHandler(ScmConsolidationMethod consolidationMethod) {
			this.consolidationMethod = consolidationMethod;
		}
		
		@Override
		public IUpdate apply(final List<DMReviewSummaryChangelist> addedChangelists) {
			for (DMReviewSummaryChangelist changelist : addedChangelists) {
				changelist.scmMaterials = DMScmMaterials.this;
			}
			return new IUpdate() {
				@Override
				public void run() {
					for (IScmMaterialsListener listener : listeners.getListeners()) {
						listener.changelistsAdded(DMScmMaterials.this, consolidationMethod, addedChangelists);
					}
				}
			};
		}
	}

	/**
	 * Only builds the notification. The deleted changelists keep their scmMaterials reference.
	 */
	private class DeletedChangelistsHandler implements Function<List<DMReviewSummaryChangelist>, IUpdate> {
		private final ScmConsolidationMethod consolidationMethod;
		
		private DeletedChangelistsHandler(ScmConsolidationMethod consolidationMethod) {
			this.consolidationMethod = consolidationMethod;
		}
		
		@Override
		public IUpdate apply(final List<DMReviewSummaryChangelist> deletedChangelists) {
			return new IUpdate() {
				@Override
				public void run() {
					for (IScmMaterialsListener listener : listeners.getListeners()) {
						listener.changelistsDeleted(DMScmMaterials.this, consolidationMethod, deletedChangelists);
					}
				}
			};
		}
	}

	@Override
	public void addMaterialsListener(IScmMaterialsListener listener) {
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
