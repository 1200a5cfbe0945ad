/*
 * Pairs a defect snapshot with where the defect was raised: the locator of the defect's latest
 * conversation and, when the defect is attached to a file version, that version's id and path.
 * initBackReference links the owning review summary. getFile needs it to search the summary's
 * materials, and it also becomes the defect's conversation provider. updateFrom first merges the
 * defect, then compares the locator and file version, and returns deferred listener notifications.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.annotations.NoToString;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.ILocator;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntryListener;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ScmConsolidationMethod;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.List;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMDefectLogEntry implements IDefectLogEntry, IUpdateable<DMDefectLogEntry> {

	@NoToString
	private final ListenerList<IDefectLogEntryListener> listeners = new ListenerList<IDefectLogEntryListener>();
	@NoToString
	private DMReviewSummary reviewSummary;
	@Convert
	private DMDefect defect;
	@Convert
	private ILocator locator;
	@Convert
	private Integer fileVersionId;
	@Convert
	private String filePath;

	private DMDefectLogEntry() {
		defect = null;
	}

	public DMDefectLogEntry(User currentUser, Defect defect, List<DMCustomField> customFields) {
		this.defect = new DMDefect(currentUser, defect, customFields);
		// The locator is taken from the most recent conversation the review holds for this defect.
		ChatThread chatThread = defect.getReview().getConversations().getLatestConversation(defect);
		locator = chatThread.getLocator();
		Version version = defect.getVersion();
		// A defect with no version keeps both the id and the path null, and getFile then returns
		// null.
		fileVersionId = version == null ? null : version.getId();
		filePath = version == null ? null : version.getFilePath();
	}

	/**
	 * Must run before getFile on an entry with a file version, because reviewSummary is null until
	 * then.
	 */
	void initBackReference(DMReviewSummary reviewSummary) {
		this.reviewSummary = reviewSummary;
		this.defect.conversationProvider = this.reviewSummary;
	}

	@Override
	public List<IUpdate> updateFrom(DMDefectLogEntry other) {
		if (other == null) {
			throw new IllegalArgumentException("updateFrom(null) not valid.");
		}
		List<IUpdate> updates = Lists.newArrayList();

		// Defect updates are queued first, so their notifications run before the locator and file
		// notifications. A null field in other is treated as carrying no information and never
		// clears the current value.
		if (other.defect != null) {
			updates.addAll(defect.updateFrom(other.defect));
		}
		if (other.locator != null && !other.locator.equals(locator)) {
			locator = other.locator;
			updates.add(new IUpdate() {
				public void run() {
					for (IDefectLogEntryListener listener : listeners.getListeners()) {
						listener.locatorChanged(DMDefectLogEntry.this, locator);
					}
				}
			});
		}
		// The path is copied along with the id, but only a change of id triggers this. A new path
		// with the same id is ignored, and one fileVersionIdChanged call reports the new id.
		if (other.fileVersionId != null && !other.fileVersionId.equals(fileVersionId)) {
			fileVersionId = other.fileVersionId;
			filePath = other.filePath;
			updates.add(new IUpdate() {
				public void run() {
					for (IDefectLogEntryListener listener : listeners.getListeners()) {
						listener.fileVersionIdChanged(DMDefectLogEntry.this, fileVersionId);
					}
				}
			});
		}

		return updates;
	}

	@Override
	public DMDefectLogEntry clone() {
		DMDefectLogEntry newDefectLogEntry;
		try {
			newDefectLogEntry = (DMDefectLogEntry) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Could not clone DMDefectLogEntry");
		}
		// The defect is cloned separately, so merging into the copy's defect does not change this
		// entry's defect. The listener list and the review summary are still shared.
		newDefectLogEntry.defect = defect.clone();
		return newDefectLogEntry;
	}

	public DMReviewSummary getReviewSummary() {
		return reviewSummary;
	}

	@Override
	public Integer getIdentityToken() {
		return defect.getIdentityToken();
	}

	@Override
	public DMDefect getDefect() {
		return defect;
	}

	@Override
	public ILocator getLocator() {
		return locator;
	}

	@Override
	public Integer getFileVersionId() {
		return fileVersionId;
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public IReviewSummaryFile getFile() {
		if (fileVersionId == null) {
			return null;
		}
		// Unboxed once before the nested search instead of on every comparison.
		int fileVersionInt = fileVersionId;
		for (DMScmMaterials materials : reviewSummary.getMaterials()) {
			// Scans every changelist of every materials entry, unconsolidated, and returns the
			// first file whose version id matches.
			for (IReviewSummaryChangelist changelist : materials.getChangelists(ScmConsolidationMethod.CONSOLIDATE_NONE)) {
				for (IReviewSummaryFile file : changelist.getFiles()) {
					if (file.getVersionId() == fileVersionInt) {
						return file;
					}
				}
			}
		}
		// A version id found in no materials is an error, not a null result. Null is returned only
		// for entries that have no file version.
		throw new RuntimeException("Could not find file with version id " + fileVersionInt);
	}

	@Override
	public void addDefectLogEntryListener(IDefectLogEntryListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeDefectLogEntryListener(IDefectLogEntryListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}

}
