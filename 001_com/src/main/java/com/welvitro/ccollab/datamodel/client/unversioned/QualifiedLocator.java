package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.collections.SortedLists;

import java.util.List;

/**
 * Wraps a locator together with its origin locator and origin version id.
 */
public class QualifiedLocator implements Comparable<QualifiedLocator>, IsSerializable {

	private ILocator locator;

	private ILocator originLocator;

	private int originVersionId;

	/**
	 * Takes the origin from beforeVersion: its locator and id become the origin locator and origin
	 * version.
	 */
	public QualifiedLocator(IConversation convo, IVersion beforeVersion, IVersion afterVersion) {
		this(convo.getLocator(afterVersion), convo.getLocator(beforeVersion), beforeVersion.getId());
	}

	/**
	 * Takes the origin recorded on the conversation itself rather than from a version pair.
	 */
	public QualifiedLocator(IConversation convo, IVersion afterVersion) {
		this(convo.getLocator(afterVersion), convo.getOriginLocator(), convo.getOriginVersionId());
	}

	public QualifiedLocator(ILocator locator, ILocator originLocator, int originVersionId) {
		assert locator != null;
		assert originLocator != null;
		this.locator = locator;
		this.originLocator = originLocator;
		this.originVersionId = originVersionId;
	}

	private QualifiedLocator() {
	} // for serialization

	public ILocator getLocator() {
		return locator;
	}

	public ILocator getOriginLocator() {
		return originLocator;
	}

	public int getOriginVersionId() {
		return originVersionId;
	}

	/**
	 * True when the conversation still resolves to the same origin locator in the origin version.
	 */
	public boolean isLocated(IConversation conversation) {
		return originLocator.equals(conversation.getLocator(originVersionId));
	}

	/**
	 * Orders by locator, then by origin locator, then by origin version id.
	 */
	public int compareTo(QualifiedLocator other) {
		return ComparisonChain.start().compare(getLocator(), other.getLocator())
				.compare(getOriginLocator(), other.getOriginLocator()).compare(getOriginVersionId(), other.getOriginVersionId()).result();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(locator, originLocator, originVersionId);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QualifiedLocator)) {
			return false;
		}
		QualifiedLocator that = (QualifiedLocator)obj;
		// Assumes non-null locators, as the public constructor asserts.
		return originVersionId == that.originVersionId && locator.equals(that.locator) && originLocator.equals(that.originLocator);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(locator.toString());
		builder.append(" (OV: ").append(originVersionId).append(" OL: ").append(originLocator.toString()).append(')');
		return builder.toString();
	}

	/**
	 * Gets the QualifiedLocator directly after or before the argued
	 * QualifiedLocator.
	 * 
	 * @param relativeTo the locator to start from; null to start at the beginning
	 * @param forward <code>true</code> to get the next locator; <code>false</code> to get the previous one.
	 * 
	 * @return the corresponding QualifiedLocator instance; null if the location
	 *         does not have next or prev, as applicable
	 */
	public static final QualifiedLocator getNext(List<QualifiedLocator> sortedLocators, QualifiedLocator relativeTo, QualifiedLocator bound, boolean forward) {
		// sortedLocators must be in ascending natural order. Going backward reverses both the list
		// and the ordering, so the steps below always look for the "next" entry.
		Ordering<QualifiedLocator> ordering = Ordering.natural();
		if (!forward) {
			sortedLocators = Lists.reverse(sortedLocators);
			ordering = ordering.reverse();
		}

		if (relativeTo != null) {
			sortedLocators = SortedLists.subListGreaterThan(sortedLocators, relativeTo, ordering);
			// Drops only the first remaining entry when it has the same locator as relativeTo.
			// Later entries with that locator are kept.
			if (!sortedLocators.isEmpty() && sortedLocators.get(0).getLocator().equals(relativeTo.getLocator())) {
				sortedLocators = sortedLocators.subList(1, sortedLocators.size());
			}
		}

		if (bound != null) {
			// Keeps only the entries that subListLessThan places before bound in the current
			// direction.
			sortedLocators = SortedLists.subListLessThan(sortedLocators, bound, ordering);
		}

		// Returns the first entry not equal to relativeTo. Returns null when the list is empty
		// after trimming.
		for (QualifiedLocator result : sortedLocators) {
			if (!result.equals(relativeTo)) {
				return result;
			}
		}
		return null;
	}
}
