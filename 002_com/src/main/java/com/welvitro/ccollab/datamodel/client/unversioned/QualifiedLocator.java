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
 * A self-contained qualified locator.  QualifiedLocators are comparable with each other and have consistent
 * equality semantics such that a QualifiedLocator object from one source can be compared with another
 * QualifiedLocator object from a seperate source (different versions of a conversation).
 */
public class QualifiedLocator implements Comparable<QualifiedLocator>, IsSerializable
{
	private ILocator locator;
	private ILocator originLocator;
	private int originVersionId;
	
	public QualifiedLocator(IConversation convo, IVersion afterVersion)
	{
		this(convo.getLocator(afterVersion), convo.getOriginLocator(), convo.getOriginVersionId());
	}
	
	public QualifiedLocator(ILocator locator, ILocator originLocator, int originVersionId)
	{
		assert locator != null;
		assert originLocator != null;
		this.locator = locator;
		this.originLocator = originLocator;
		this.originVersionId = originVersionId;
	}

	private QualifiedLocator()
	{
		// private no-arg constructor for GWT serialization
	}

	public ILocator getLocator()
    {
    	return locator;
    }

	public ILocator getOriginLocator()
	{
		return originLocator;
	}

	public int getOriginVersionId()
	{
		return originVersionId;
	}
	
	public boolean isLocated(IConversation conversation)
	{
		return originLocator.equals(conversation.getLocator(originVersionId)); 
	}
	
	/**
	 * Compares QualifiedLocators starting with Locator position, followed by Origin Locator position, and finally Origin Version position.  
	 * @param other The other locator to compare ordering to
	 * @return  ordering of this with respect to other
	 */
	@Override
	public int compareTo(QualifiedLocator other)
	{
		return ComparisonChain.start().compare(this.getLocator(), other.getLocator()).compare(
				this.getOriginLocator(), other.getOriginLocator()).compare(this.getOriginVersionId(),
				other.getOriginVersionId()).result();
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(locator,  originLocator, originVersionId);
	}
	
	/**
	 * Two qualified locators are equals only if they have the same locator, origin locator, 
	 * and origin version id.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof QualifiedLocator))
		{
			return false;
		}
		QualifiedLocator that = (QualifiedLocator)obj;
		return this.originVersionId == that.originVersionId &&
				this.locator.equals(that.locator) &&
				this.originLocator.equals(that.originLocator);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(locator.toString());
		builder.append(" (OV: ").append(originVersionId).append(" OL: ").append(originLocator.toString()).append(')');
		return builder.toString();
	}
	
public static final QualifiedLocator getNext(List<QualifiedLocator> sortedLocators, QualifiedLocator relativeTo, QualifiedLocator bound, boolean forward)
{
	// If we're searching backwards, then we need to reverse our sortedLocators list (already assumed to be sorted and immutable.)
	// And also our ordering, so that the natural ordering and direction are coherent.  Moving toward "greater than" means
	// moving further forward, so if we're moving backwards, then we need to reverse our ordering.
	Ordering<QualifiedLocator> ordering = Ordering.natural();
	if (!forward)
	{
		sortedLocators = Lists.reverse(sortedLocators);
		ordering = ordering.reverse();
	}
	
	if (relativeTo != null) 
	{
		sortedLocators = SortedLists.subListGreaterThan(sortedLocators, relativeTo, ordering);
		// Special case: a single locator can map to multiple versions.  We want our current relative to be skipped, so we
		// adjust the start index appropriately.
		//
		// Don't bother computing the contains if the size of our list is zero.
		if (!sortedLocators.isEmpty() && sortedLocators.get(0).equals(relativeTo))
		{
			sortedLocators = sortedLocators.subList(1, sortedLocators.size());
		}
	}
	if (bound != null)
	{
		sortedLocators = SortedLists.subListLessThan(sortedLocators, bound, ordering);
	}
	return sortedLocators.isEmpty() ? null : sortedLocators.get(0);
}
}
