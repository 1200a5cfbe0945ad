/*
 * Read-only description of a group: a guid, title, description and three flags, all set once from
 * an InitData bundle and exposed through getters. Two groups are equal exactly when their guids
 * are equal, and the hash uses only the guid, so instances carrying different titles or flags for
 * the same guid collapse to one entry in sets and maps.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Objects;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

/**
 * Holds the data of a group
 */
@Convertible
public class DMGroup implements IGroup, IsSerializable
{
	@Convert private String guid;
	@Convert private String title;
	@Convert private String description;
	@Convert private boolean associableWithReviews;
    @Convert(since = 8000)
    private boolean isReviewPool;
    @Convert(since = 8000) private boolean active;

	public DMGroup(InitData initData)
	{
		this.guid = initData.guid;
		this.title = initData.title;
		this.description = initData.description;
		this.associableWithReviews = initData.associableWithReviews;
        this.isReviewPool = initData.isReviewPool;
        this.active = initData.active;
	}

	/**
	 * Protected no-argument constructor for GWT serialization, which fills the fields afterwards.
	 */
	@SuppressWarnings("unused")
	protected DMGroup()
	{}

	public String getGuid()
	{
		return guid;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isAssociableWithReviews()
	{
		return associableWithReviews;
	}

	public boolean isReviewPool()
    {
        return isReviewPool;
    }

    public boolean isActive()
    {
        return active;
    }

	/**
	 * Compares the guid alone; title, description and flags are ignored, so an older copy of a
	 * group equals a newer one.
	 */
	public boolean equals(Object obj)
	{
		return obj instanceof DMGroup && guid.equals(((DMGroup)obj).guid);
	}

	public int hashCode()
	{
		return Objects.hashCode(guid);
	}

	@Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("guid", guid);
        builder.append("title", title);
        builder.append("description", description);
        builder.append("associableWithReviews", associableWithReviews);
        builder.append("isReviewPool", isReviewPool);
        builder.append("active", active);
        return builder.toString();
    }

	/**
	 * Bundles the six constructor values; its fields are private, but DMGroup can read them
	 * because an enclosing class can see the private members of its nested class.
	 */
	public static class InitData
	{
		private final String guid;
		private final String title;
		private final String description;
		private final boolean associableWithReviews;
        private final boolean isReviewPool;
        private final boolean active;

		public InitData(String guid, String title, String description, boolean associableWithReviews, boolean isReviewPool, boolean active)
		{
			this.guid = guid;
			this.title = title;
			this.description = description;
			this.associableWithReviews = associableWithReviews;
            this.isReviewPool = isReviewPool;
            this.active = active;
        }
	}
}
