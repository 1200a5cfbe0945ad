/*
 * Builds a feed of defect-fix events from the user's engine. getItems pulls review events from the
 * engine's fix-feed query and passes each one through an event-type visitor that wraps a
 * defect-state change as a FixFeedItem. It stops after maxQuantity items or when the iterator runs
 * out. Each item takes its date from the event, and its title, text and author from the defect and
 * the defect's creator; the feed reports five cacheable minutes.
 */
package com.welvitro.ccollab.feeds;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.CollabFeedBase;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ReviewEvent;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.feeds.IFeedItem;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CollabFeedFixes extends CollabFeedBase
{

	private static class FixFeedItem
		implements IFeedItem
	{
		/**
		 * The defect supplies the title, body and author, while the event below supplies the date
		 * and the id used in the GUID.
		 */
		Defect defect;
		ReviewEvent event;

		public FixFeedItem(Defect defect, ReviewEvent event)
		{
			this.defect = defect;
			this.event = event;
		}

		public Date getDate()
		{
			return this.event.getTimestamp();
		}

		public String getTitle()
		{
			return this.defect.getName();
		}

		public String getDescription()
		{
			// The body is the defect text, then a blank line, then the summary of its user-defined
			// fields.
			return this.defect.getText() + "\n\n"
				+ this.defect.getUserDefinedFieldsSummary();
		}

		public String getUrl()
		{
			return "";
		}

		public String getGuid()
		{
			// The engine's external URL is joined with the event id, so two fix events on the same
			// defect still get different GUIDs.
			return this.defect.getEngine().getSystemGlobals().getUrlExternal(false)
				+ "/fix-event-id/" + this.event.getId();
		}

		public String getAuthorEmail()
		{
			return this.defect.getCreator().getEmail();
		}

		public String getAuthorName()
		{
			return this.defect.getCreator().getDisplayName();
		}
	}

	private User user;

	public CollabFeedFixes(User user)
	{
		super(user.getEngine());
		this.user = user;
	}

	@Override
	public String getTitle()
	{
		return "Found and Fixed in " + Product.getFeatures().getName();
	}

	@Override
	public String getDescription()
	{
		return "Every time a defect is marked fixed, it shows up here";
	}

	@Override
	public int getCacheableMinutes()
	{
		return 5;
	}

	public IFeedItem[] getItems(int maxQuantity)
	{
		final Iterator<ReviewEvent> fixEvents = this.user.getEngine()
			.reviewEventFindForFixFeed();

		final List<IFeedItem> feed = Lists.newArrayList();
		// The post-decrement tests the count before lowering it, so maxQuantity 3 yields at most 3
		// items, and 0 or a negative value yields an empty array.
		while (maxQuantity-- > 0 && fixEvents.hasNext())
		{
			final ReviewEvent event = fixEvents.next();

			// Only visitDefectStateChanged is overridden, so for any other event type the item is
			// whatever the abstract visitor returns, and that value is still added below.
			final IFeedItem item = event.getEventType()
				.accept(event, new EventType.AbstractEventVisitor<IFeedItem>()
				{
					@Override
					public IFeedItem visitDefectStateChanged(Defect defect, DefectState state)
					{
						return new FixFeedItem(defect, event);
					}
				});

			feed.add(item);
		}

		return feed.toArray(new IFeedItem[0]);
	}

}
