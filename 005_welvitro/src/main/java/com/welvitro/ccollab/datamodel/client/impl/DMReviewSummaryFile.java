/*
 * Holds a client-side summary of one file version in a review: its path, change type, source,
 * status text, latest annotation text and conversation summaries, built from a LogicalVersion and
 * the review's conversations. Once the object is built or converted, initBackReferences points
 * each conversation back at this file, and clone does the same for its copied conversations.
 * updateFrom copies changed values from a newer summary at once, but returns the listener
 * notifications as IUpdate objects, so listeners hear nothing until the caller runs them.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.ChangeType;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.FileSource;
import com.welvitro.ccollab.datamodel.ILocator;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFileListener;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.convert.CallAfterConvert;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;
import com.welvitro.util.commons.ObjectUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMReviewSummaryFile implements IReviewSummaryFile, IUpdateable<DMReviewSummaryFile>
{
	/**
	 * Excluded from toString by the annotation; because clone copies fields shallowly, a clone
	 * shares this same listener list with its original.
	 */
	@NoToString
	private final ListenerList<IReviewSummaryFileListener> listeners = new ListenerList<IReviewSummaryFileListener>();

	/**
	 * Not assigned in this class; getChangelist returns whatever the surrounding package code
	 * stores in this package-visible field, and clone copies the same reference.
	 */
	@NoToString
	DMReviewSummaryChangelist changelist;

	@Convert
	private final int versionId;

	@Convert
	private final String path;

	/**
	 * Kept only for the client whose GUID matches the changelist's host GUID; null otherwise,
	 * which makes getLocalFile return null.
	 */
	@Convert
	private final String localFilePath;

	@Convert
	private ChangeType changeType;

	@Convert
	private FileSource fileSource;

	@Convert
	private String statusText;

	@Convert
	private String annotation;

	/**
	 * One summary per chat thread, across all locators of the version, so a locator with several
	 * threads adds several entries.
	 */
	@Convert
	private List<DMConversationSummary> conversations;

	/**
	 * No-argument constructor; Java requires the final fields to be assigned, so they get zero or
	 * null, and conversations is left null.
	 */
	private DMReviewSummaryFile()
	{
		versionId = 0;
		path = null;
		localFilePath = null;
		statusText = null;
		annotation = null;
	}

	public DMReviewSummaryFile(LogicalVersion logicalVersion, Review review, User currentUser, String clientGuid)
	{
		final Version version = logicalVersion.getRealVersion();
		versionId = version.getId();
		path = version.getFilePath();
		// StringUtils.equals is null-safe and treats two nulls as equal, so a null clientGuid
		// keeps the local path when the host GUID is also null.
		if (StringUtils.equals(clientGuid, version.getChangelist().getHostGuid()))
			this.localFilePath = version.getLocalFilePath();
		else
			this.localFilePath = null;
		fileSource = version.getFileSource();
		final LogicalFileHistory history = logicalVersion.getHistory();
		changeType = history.getChangeType(logicalVersion);
		statusText = history.getStatusMessage(logicalVersion);

		final ChatThreadSet reviewConversations = review.getConversations();
		final ChatThread annotationThread = reviewConversations.getAnnotationForVersion(logicalVersion);
		final Comment comment = annotationThread == null ? null : annotationThread.getMostRecentComment();
		// An empty string, not null, means no annotation: used when the version has no annotation
		// thread or the thread has no comment.
		annotation = comment == null ? "" : comment.getText();

		final List<Assignment> assignments = review.getAssignments();
		final List<ILocator> locators = reviewConversations.getLocatorsForVersion(logicalVersion);
		// The locator count is only a starting capacity: each locator may yield zero or many
		// threads.
		conversations = Lists.newArrayListWithCapacity(locators.size());
		for (final ILocator locator : locators)
		{
			for (final ChatThread chatThread : reviewConversations.getThreads(logicalVersion, locator))
				conversations.add(new DMConversationSummary(chatThread, assignments, currentUser));
		}
	}

	/**
	 * Sets each conversation's file field to this object; clone calls it after copying the
	 * conversations so the copies point at the clone rather than at the original.
	 */
	@CallAfterConvert
	protected void initBackReferences()
	{
		for (DMConversationSummary convo : conversations)
		{
			convo.file = this;
		}
	}

	/**
	 * Copies into this object each value of other that differs and returns one IUpdate per changed
	 * part; fields change at once but listeners are told only when the caller runs the updates.
	 * Each run reads the current field, so running it after a later updateFrom reports the newer
	 * value.
	 */
	public List<IUpdate> updateFrom(DMReviewSummaryFile other)
	{
		if (other == null)
			throw new IllegalArgumentException("updateFrom(null) not valid.");

		final List<IUpdate> updates = Lists.newArrayList();

		// A null changeType, fileSource, statusText or conversations list in other means no
		// change; annotation is compared null-safely, so a null annotation in other does replace
		// the current one.
		if (other.changeType != null && other.changeType != changeType)
		{
			changeType = other.changeType;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryFileListener listener : listeners.getListeners())
					{
						listener.changeTypeChanged(DMReviewSummaryFile.this, changeType);
					}
				}
			});
		}

		if (other.fileSource != null && other.fileSource != fileSource)
		{
			fileSource = other.fileSource;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryFileListener listener : listeners.getListeners())
					{
						listener.fileSourceChanged(DMReviewSummaryFile.this, fileSource);
					}
				}
			});
		}

		if (other.statusText != null && !other.statusText.equals(statusText))
		{
			statusText = other.statusText;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryFileListener listener : listeners.getListeners())
					{
						listener.statusTextChanged(DMReviewSummaryFile.this, statusText);
					}
				}
			});
		}

		if (!ObjectUtils.equals(other.annotation, annotation))
		{
			annotation = other.annotation;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryFileListener listener : listeners.getListeners())
					{
						listener.annotationChanged(DMReviewSummaryFile.this, annotation);
					}
				}
			});
		}

		// The function given to DMConversationSummary.update receives a list of conversations,
		// links each one to this file at once, and returns one update that passes the whole list
		// to conversationsAdded.
		if (other.conversations != null)
		{
			updates.addAll(DMConversationSummary.update(conversations, other.conversations,
					new Function<List<DMConversationSummary>, IUpdate>()
					{
						public IUpdate apply(final List<DMConversationSummary> addedConversations)
						{
							for (DMConversationSummary convo : addedConversations)
							{
								convo.file = DMReviewSummaryFile.this;
							}
							return new IUpdate()
							{
								public void run()
								{
									for (IReviewSummaryFileListener listener : listeners.getListeners())
									{
										listener.conversationsAdded(DMReviewSummaryFile.this, addedConversations);
									}
								}
							};
						}
					}));
		}

		return updates;
	}

	@Override
	public DMReviewSummaryFile clone()
	{
		final DMReviewSummaryFile newFile;
		try
		{
			// super.clone copies fields shallowly, so listeners, changelist and the scalar fields
			// are shared with the original; only the conversations are then deep-copied.
			newFile = (DMReviewSummaryFile) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Wrapped as unchecked so clone keeps a signature with no checked exception.
			throw new RuntimeException("Could not clone DMReviewSummaryFile", e);
		}
		newFile.conversations = Lists.newArrayListWithExpectedSize(conversations.size());
		for (DMConversationSummary conversation : conversations)
		{
			newFile.conversations.add(conversation.clone());
		}

		newFile.initBackReferences();

		return newFile;
	}

	/**
	 * @return The changelist containing this file.
	 */
	public DMReviewSummaryChangelist getChangelist()
	{
		return changelist;
	}

	/**
	 * @return The id of the {@link com.welvitro.ccollab.datamodel.Version} this DMReviewSummaryFile corresponds to.
	 */
	public int getVersionId()
	{
		return versionId;
	}

	/**
	 * @return The remote path of this file.
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * @return The local file on this user's local disk, if it was copied from the same user's changelist. Otherwise, null.
	 */
	public File getLocalFile()
	{
		// A null, empty or whitespace-only path yields null instead of a File.
		return StringUtils.isBlank(localFilePath) ? null : new File(localFilePath);
	}

	/**
	 * @return The way this file changed in the review.
	 */
	public ChangeType getChangeType()
	{
		return changeType;
	}

	public FileSource getFileSource()
	{
		return fileSource;
	}

	public String getStatusText()
	{
		return statusText;
	}

	/**
	 * @return The annotation for this file, or an empty string if none exists.
	 */
	public String getAnnotation()
	{
		return annotation;
	}

	public List<DMConversationSummary> getConversations()
	{
		return conversations;
	}

	public void addFileListener(IReviewSummaryFileListener listener)
	{
		listeners.add(listener);
	}

	public void removeFileListener(IReviewSummaryFileListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public String toString()
	{
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}
}
