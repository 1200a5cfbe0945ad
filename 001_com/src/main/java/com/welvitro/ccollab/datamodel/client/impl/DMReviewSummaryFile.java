/*
 * Holds one reviewed file's summary: version id, path, change type, line counts, status, rework
 * count, progress, annotation, conversations and a hidden flag. updateFrom merges a newer snapshot
 * field by field, assigning new values at once and returning IUpdate objects that notify the
 * file's listeners only when run. initBackReferences, called by the owning changelist, points this
 * file at that changelist and each of its conversations at this file. copy rebuilds the
 * conversation list from per-conversation copies and keeps the same changelist reference.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.io.File;
import java.util.ArrayList;

/** Review file summary data. */
@Convertible
public class DMReviewSummaryFile implements IReviewSummaryFile, IUpdateable<DMReviewSummaryFile>, IsSerializable
{
	/**
	 * Not serialized, and read by each IUpdate only when it runs, so the current listener set at
	 * run time receives the event.
	 */
	@GwtTransient private final ListenerList<IReviewSummaryFileListener> listeners = new ListenerList<IReviewSummaryFileListener>();

	/**
	 * Null until initBackReferences runs; it is not part of the serialized state.
	 */
	@GwtTransient private DMReviewSummaryChangelist changelist;

	/**
	 * The owning changelist uses this value, read through getLatestVersionId, as the key of its
	 * version-indexed map.
	 */
	@Convert int versionId;

	@Convert private String path;

	/**
	 * A null or empty value makes getLocalFile return null instead of a File.
	 */
	@Convert private String localFilePath;

	@Convert private ChangeType changeType;

	@Convert private FileSource fileSource;

	@Convert(since = 7000)
	private Integer linesAdded;

	@Convert(since = 7000)
	private Integer linesModified;

	@Convert(since = 7000)
	private Integer linesDeleted;

	@Convert private String statusText;

	/**
	 * The constructors take an int, so it is non-null after construction; getNumReworks still maps
	 * a null value to 0.
	 */
	@Convert(since = 7000)
	private Integer numReworks;

	@Convert private String annotation;

	@Convert private Integer progress;

	@Convert private ArrayList<DMConversationSummary> conversations;

	/**
	 * updateFrom never compares this flag, or path and localFilePath, so only the constructors and
	 * copy set them.
	 */
	@Convert(since = 11000)
	boolean hidden;

	public DMReviewSummaryFile()
	{
	}

	/**
	 * Delegates with hidden set to false and progress set to null.
	 */
	public DMReviewSummaryFile(int versionId,
							   String path,
							   String localFilePath,
							   ChangeType changeType,
							   FileSource fileSource,
							   Integer linesAdded,
							   Integer linesModified,
							   Integer linesDeleted,
							   String statusText,
							   int numReworks,
							   String annotation,
							   ArrayList<DMConversationSummary> conversations)
	{
		this(versionId, path, localFilePath, changeType, fileSource, linesAdded, linesModified, linesDeleted, statusText, numReworks, annotation, conversations, false, null);
	}
	public DMReviewSummaryFile(int versionId,
	                           String path,
	                           String localFilePath,
	                           ChangeType changeType,
	                           FileSource fileSource,
	                           Integer linesAdded,
	                           Integer linesModified,
	                           Integer linesDeleted,
	                           String statusText,
	                           int numReworks,
	                           String annotation,
	                           ArrayList<DMConversationSummary> conversations,
	                           boolean hidden,
	                           Integer progress)
	{
		this.versionId = versionId;
		this.path = path;
		this.localFilePath = localFilePath;
		this.changeType = changeType;
		this.fileSource = fileSource;
		this.linesAdded = linesAdded;
		this.linesModified = linesModified;
		this.linesDeleted = linesDeleted;
		this.statusText = statusText;
		this.numReworks = numReworks;
		this.annotation = annotation;
		this.conversations = conversations;
		this.hidden = hidden;
		this.progress = progress;
	}

	/**
	 * A null conversation list is skipped; otherwise every conversation is re-pointed at this
	 * file.
	 */
	protected void initBackReferences(DMReviewSummaryChangelist changelist)
	{
		this.changelist = changelist;
		if (conversations != null)
		for (DMConversationSummary convo : conversations)
		{
			convo.initBackReferences(this);
		}
	}

	/**
	 * Two comparison styles apply. changeType, fileSource, statusText and numReworks ignore a null
	 * in other and keep the old value. Line counts, progress and annotation use null-safe
	 * equality, so a null in other clears the field and fires an event. Example: linesAdded 5 here
	 * and null in other sets it to null and reports linesAddedChanged with null.
	 */
	@Override
	public ArrayList<IUpdate> updateFrom(final DMReviewSummaryFile other)
	{
		if (other == null)
		{
			throw new IllegalArgumentException("updateFrom(null) not valid.");
		}

		ArrayList<IUpdate> updates = Lists.<IUpdate>newArrayList();
			
		// latestVersionId
		if (other.versionId != versionId)
		{
			versionId = other.versionId;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryFileListener listener : listeners.getListeners())
					{
						listener.latestVersionIdChanged(DMReviewSummaryFile.this, versionId);
					}
				}
			});
		}

		// changeType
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

		// fileSource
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

		// linesAdded
		if (!Objects.equal(other.linesAdded, linesAdded))
		{
			linesAdded = other.linesAdded;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryFileListener listener : listeners.getListeners())
					{
						listener.linesAddedChanged(DMReviewSummaryFile.this, linesAdded);
					}
				}
			});
		}

		// linesModified
		if (!Objects.equal(other.linesModified, linesModified))
		{
			linesModified = other.linesModified;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryFileListener listener : listeners.getListeners())
					{
						listener.linesModifiedChanged(DMReviewSummaryFile.this, linesModified);
					}
				}
			});
		}

		// linesDeleted
		if (!Objects.equal(other.linesDeleted, linesDeleted))
		{
			linesDeleted = other.linesDeleted;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryFileListener listener : listeners.getListeners())
					{
						listener.linesDeletedChanged(DMReviewSummaryFile.this, linesDeleted);
					}
				}
			});
		}

		// statusText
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

		// numReworks
		if (other.numReworks != null && !other.numReworks.equals(numReworks))
		{
			numReworks = other.numReworks;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryFileListener listener : listeners.getListeners())
					{
						listener.numReworksChanged(DMReviewSummaryFile.this, numReworks);
					}
				}
			});
		}

		// progress
		if (!Objects.equal(other.progress, progress))
		{
			progress = other.progress;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryFileListener listener : listeners.getListeners())
					{
						listener.progressChanged(DMReviewSummaryFile.this, progress);
					}
				}
			});
		}

		// annotation
		if (!Objects.equal(other.annotation, this.annotation))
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

		// conversations
		if (other.conversations != null)
		{
			updates.addAll(DMConversationSummary.update(conversations, other.conversations, new Function<ArrayList<DMConversationSummary>, IUpdate>()
			{
				public IUpdate apply(final ArrayList<DMConversationSummary> addedConversations)
				{
					// assign backwards references
					for (DMConversationSummary convo : addedConversations)
					{
						convo.initBackReferences(DMReviewSummaryFile.this);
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

	public DMReviewSummaryFile copy()
	{
		// When present, a new list is built, so adding to or removing from the copy's conversations
		// does not touch this file's list.
		ArrayList<DMConversationSummary> newConversations = null;
		if (conversations != null)
		{
			newConversations = Lists.newArrayListWithExpectedSize(conversations.size());
			for (DMConversationSummary conversation : conversations)
			{
				newConversations.add(conversation.copy());
			}
		}
		// getNumReworks turns a null count into 0 because this constructor takes an int, so a copy
		// of a file with a null count holds 0.
		DMReviewSummaryFile newFile = new DMReviewSummaryFile(versionId, path, localFilePath, changeType, fileSource, linesAdded, linesModified, linesDeleted, statusText, getNumReworks(), annotation, newConversations, hidden, progress);
		// The copy points at the same changelist as this file until initBackReferences is called
		// on it again.
		newFile.initBackReferences(changelist);
		return newFile;
	}

	public DMReviewSummaryChangelist getChangelist()
	{
		return changelist;
	}

	public Integer getProgress()
	{
		return progress;
	}

	public int getLatestVersionId()
	{
		return versionId;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * Both null and "" give null, so callers need only one check.
	 */
	public File getLocalFile()
	{
		return Strings.isNullOrEmpty(localFilePath) ? null : new File(localFilePath);
	}

	public ChangeType getChangeType()
	{
		return changeType;
	}

	public FileSource getFileSource()
	{
		return fileSource;
	}

	public Integer getLinesAdded()
	{
		return linesAdded;
	}

	public Integer getLinesModified()
	{
		return linesModified;
	}

	public Integer getLinesDeleted()
	{
		return linesDeleted;
	}

	public String getStatusText()
	{
		return statusText;
	}

	/**
	 * Unboxes safely; a null count, such as one left unset after deserialization, reads as 0.
	 */
	public int getNumReworks()
	{
		return numReworks != null ? numReworks : 0;
	}

	public String getAnnotation()
	{
		return annotation;
	}

	public ArrayList<DMConversationSummary> getConversations()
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
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("versionId", versionId);
		builder.append("path", path);
		builder.append("localFilePath", localFilePath);
		builder.append("changeType", changeType);
		builder.append("fileSource", fileSource);
		builder.append("linesAdded", linesAdded);
		builder.append("linesModified", linesModified);
		builder.append("linesDeleted", linesDeleted);
		builder.append("statusText", statusText);
		builder.append("numReworks", numReworks);
		builder.append("annotation", annotation);
		builder.append("conversations", conversations);
		builder.append("progress", progress);
		return builder.toString();
	}
}
