/*
 * Holds where a conversation starts, as an origin version id and a locator within it, and gives
 * subclasses value equality, hashing and an ordering on that pair.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.ILocator;
import com.welvitro.ccollab.datamodel.OverallLocator;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.util.Comparator;

import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.lang.builder.HashCodeBuilder;

@Convertible
abstract class AbstractDMConversation {

	@Convert
	private final Integer originVersionId;
	
	@Convert
	private final ILocator originLocator;
	
	protected AbstractDMConversation(ChatThread thread) {
		// A missing thread stands for the overall conversation: version id 0 and the overall
		// locator.
		if (thread == null) {
			originVersionId = 0;
			originLocator = OverallLocator.INSTANCE;
		}
		else {
			Version originVersion = thread.getOriginVersion();
			// A thread without an origin version keeps a null id, which the getter reports as 0.
			originVersionId = originVersion == null ? null : originVersion.getId();
			originLocator = thread.getOriginLocation();
		}
	}
	
	protected AbstractDMConversation() {
		originVersionId = 0;
		originLocator = null;
	}
	
	/**
	 * returns the id of the version this conversation is on, or 0 for the overall conversation or
	 * a thread with no origin version
	 */
	public int getOriginVersionId() {
		return originVersionId == null ? 0 : originVersionId;
	}
	
	public ILocator getOriginLocator() {
		return originLocator;
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof AbstractDMConversation)) {
			return false;
		}
		
		// The raw Integer fields are compared with a null-safe check, so a null id and an id of 0
		// are not equal here even though getOriginVersionId returns 0 for both; hashCode uses the
		// same two fields.
		return ObjectUtils.equals(originVersionId, ((AbstractDMConversation)obj).originVersionId) && originLocator.equals(((AbstractDMConversation)obj).originLocator);
	}
	
	public int hashCode() {
		return new HashCodeBuilder().append(originVersionId).append(originLocator).toHashCode();
	}
	
	protected static final Comparator<AbstractDMConversation> COMPARATOR;
	
	static {
		// ComparatorChain tries its comparators in order and returns the first nonzero result, so
		// conversations sort by origin version id and only ties fall through to the locator's
		// ordering.
		ComparatorChain comp = new ComparatorChain();
		comp.addComparator(new Comparator<AbstractDMConversation>() {

			@Override
			public int compare(AbstractDMConversation o1, AbstractDMConversation o2) {
				return CompareUtils.compareNumbers(o1.originVersionId, o2.originVersionId, 0);
			}
		});
		comp.addComparator(new Comparator<AbstractDMConversation>() {

			@Override
			public int compare(AbstractDMConversation o1, AbstractDMConversation o2) {
				return o1.originLocator.compareTo(o2.originLocator);
			}
		});
		COMPARATOR = comp;
	}
	
}
