/*
 * Ranks file paths by how many comments they received over the past seven days. getItems asks the
 * engine for comments since one week ago, tallies them per file path of the commented version,
 * sorts the paths by count from highest to lowest, and wraps the top maxQuantity entries as
 * HotFileFeedItem. All items built in one call share one timestamp and one GUID prefix, and the
 * feed reports sixty cacheable minutes.
 */
package com.welvitro.ccollab.feeds;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.CollabFeedBase;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.feeds.IFeedItem;
import com.welvitro.util.Hashing;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CollabFeedHotFiles
	extends CollabFeedBase
{

	/**
	 * Wraps one path-to-count map entry. The title is the path, the description is the count, and
	 * the date is the moment the feed was built, not the time of any comment.
	 */
	private static final class HotFileFeedItem
		implements IFeedItem
	{
		private final Date now;
		private final Entry<String, Integer> entry;
		private final String guidPrefix;

		private HotFileFeedItem(Date now, Entry<String, Integer> entry,
			String guidPrefix)
		{
			this.now = now;
			this.entry = entry;
			this.guidPrefix = guidPrefix;
		}

		public String getUrl()
		{
			return "";
		}

		public String getTitle()
		{
			return this.entry.getKey();
		}

		public String getGuid()
		{
			return this.guidPrefix + "/" + this.entry.getKey();
		}

		public String getDescription()
		{
			return this.entry.getValue().toString() + " comments";
		}

		public Date getDate()
		{
			return this.now;
		}

		public String getAuthorName()
		{
			return "";
		}

		public String getAuthorEmail()
		{
			return "";
		}
	}

	public CollabFeedHotFiles(Engine engine)
	{
		super(engine);
	}

	public String getTitle()
	{
		return "Hot Files in " + Product.getFeatures().getName();
	}

	public String getDescription()
	{
		return "The most talked about files in the last week";
	}

	public int getCacheableMinutes()
	{
		return 60;
	}

	public IFeedItem[] getItems(int maxQuantity)
	{
		final Calendar oneWeekAgo = new GregorianCalendar();
		// GregorianCalendar.add rolls over month and year boundaries, so seven days before January
		// 3 lands in late December of the prior year.
		oneWeekAgo.add(Calendar.DAY_OF_YEAR, -7);

		final Iterator<Comment> comments = this.engine.commentsFind(
			oneWeekAgo.getTime(), null);

		// count the number of comments made against each file path
		final Map<String, Integer> map = Maps.newHashMap();
		while (comments.hasNext())
		{
			final Version v = comments.next().getVersion();

			// A comment without a version is skipped, so it adds to no file's count.
			if (v == null)
				continue;

			final String path = v.getFilePath();
			if (map.containsKey(path))
			{
				// Repeated paths accumulate; three comments on the same path leave that path
				// mapped to 3.
				map.put(path, map.get(path) + 1);
			}
			else
			{
				map.put(path, 1);
			}
		}

		// extract the results
		final List<Entry<String, Integer>> vals = Lists.newArrayList(map.entrySet());

		// sort the results
		Collections.sort(vals, new Comparator<Entry<String, Integer>>()
		{
			public int compare(Entry<String, Integer> o1, Entry<String, Integer> o2)
			{
				// Comparing o2 to o1 puts the highest counts first. Ties keep the HashMap's
				// iteration order, because Collections.sort is stable but that source order is
				// unspecified.
				return o2.getValue().compareTo(o1.getValue());
			}
		});

		// convert the results to the required return format
		final int size = Math.min(vals.size(), maxQuantity);
		final IFeedItem[] feed = new IFeedItem[size];
		// The prefix is drawn once per call, so every item in this feed shares it, while a later
		// call can give the same path a different GUID.
		final String guidPrefix = Hashing.getGuid();
		final Date now = new Date();
		int k = 0;
		for (final Entry<String, Integer> entry : vals.subList(0, size))
			feed[k++] = new HotFileFeedItem(now, entry, guidPrefix);

		return feed;
	}
}
