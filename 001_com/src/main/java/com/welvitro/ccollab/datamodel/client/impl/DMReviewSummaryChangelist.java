/*
 * Holds one changelist's metadata and its files, and merges a newer snapshot of the same
 * changelist into itself. updateFrom compares each field with another instance and assigns changed
 * values at once. It returns IUpdate objects that notify the registered listeners only when the
 * caller runs them, so the caller chooses when events fire. initBackReferences links the SCM
 * materials, the id set and every file back to this instance, and it must follow construction, as
 * copy does. Files are reached through filesByPath; the version-keyed map is filled only by the
 * constructor.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A container for changelist data.
 *
 * In this case, "changelist" is the generic term for a commit, change set,
 * or changelist, depending on the SCM plugin.
 *
 */
@Convertible
public class DMReviewSummaryChangelist implements IReviewSummaryChangelist, IUpdateable<DMReviewSummaryChangelist>, IsSerializable
{
	/**
	 * Bundles the six converted metadata fields so the constructor and copyInitData can pass them
	 * as one value; the references are stored as given, not copied.
	 */
	public static class InitData
	{
		private String scmId;
		private String name;
		private ArrayList<String> authors;
		private Date date;
		private String description;
		private List<IReviewSummaryChange> changes;

		public InitData(String scmId, String name, ArrayList<String> authors, Date date, String description, List<IReviewSummaryChange> changes)
		{
			this.scmId = scmId;
			this.name = name;
			this.authors = authors;
			this.date = date;
			this.description = description;
			this.changes = changes;
		}
	}

	/**
	 * Not serialized, and read only inside the IUpdate closures at run time, so a listener added
	 * after updateFrom but before run still receives the event.
	 */
	@GwtTransient private final ListenerList<IReviewSummaryChangelistListener> listeners = new ListenerList<IReviewSummaryChangelistListener> ();

	/**
	 * Set only by initBackReferences, so it stays null on a fresh or deserialized instance until
	 * that call.
	 */
	@GwtTransient protected DMScmMaterials scmMaterials;

	@GwtTransient protected Set<Integer> ids;

	@Convert private String scmId;

	@Convert private String name;

	@Convert private ArrayList<String> authors;

	@Convert private Date date;

	@Convert private String description;

	@Convert private List<IReviewSummaryChange> changes;

	/**
	 * Keyed by each file's latest version id and written only in the constructor; updateFrom,
	 * copy, getFiles and initBackReferences all use filesByPath instead.
	 */
	@Convert(deprecated = 7014)
	@GwtTransient
	private HashMap<Integer, DMReviewSummaryFile> files;

	/**
	 * Keyed by path; in the constructor a later file with the same path replaces an earlier one,
	 * so two files with path "a" leave just the second.
	 */
	@Convert(since = 7014)
	private HashMap<String, DMReviewSummaryFile> filesByPath;

	protected DMReviewSummaryChangelist()
	{
	}

	/**
	 * A null initData leaves all metadata null, and a null files collection leaves both maps null,
	 * so getFiles then returns null rather than an empty list.
	 */
	public DMReviewSummaryChangelist(InitData initData, Collection<DMReviewSummaryFile> files)
	{
		if (initData != null)
		{
			this.scmId = initData.scmId;
			this.name = initData.name;
			this.authors = initData.authors;
			this.date = initData.date;
			this.description = initData.description;
			this.changes = initData.changes;
		}
		if (files != null)
		{
			this.files = Maps.newHashMapWithExpectedSize(files.size());
			this.filesByPath = Maps.newHashMapWithExpectedSize(files.size());

			for (DMReviewSummaryFile file : files)
			{
				// File back references are not set here; initBackReferences does that once the
				// owner is known.
				this.files.put(file.getLatestVersionId(), file);
				filesByPath.put(file.getPath(), file);
			}
		}
	}

	/**
	 * Stores the given set itself rather than a copy, so changes to the caller's set show through
	 * getIds.
	 */
	protected void initBackReferences(DMScmMaterials scmMaterials, Set<Integer> ids)
	{
		this.scmMaterials = scmMaterials;
		this.ids = ids;
		// for each file in this changelist...
		if (filesByPath != null)
		{
			for (DMReviewSummaryFile file : filesByPath.values())
			{
				file.initBackReferences(this);
			}
		}
	}

	/**
	 * A null field in other never clears the matching field here, because each block first
	 * requires a non-null value. Fields are assigned before any returned IUpdate runs, and the
	 * closures read the fields at run time, so they report whatever value is current when run.
	 * Updates are queued in this order: ids, authors added, authors deleted, name, description,
	 * date, changes, files.
	 */
	@Override
	public ArrayList<IUpdate> updateFrom(final DMReviewSummaryChangelist other)
	{
		if (other == null)
		{
			throw new IllegalArgumentException("updateFrom(null) not valid");
		}

		ArrayList<IUpdate> updates = Lists.<IUpdate>newArrayList();

		// IDs
		if (other.ids != null && !other.ids.equals(this.ids))
		{
			this.ids = other.ids;

			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryChangelistListener listener : listeners.getListeners())
					{
						listener.idsChanged(DMReviewSummaryChangelist.this, ids);
					}
				}
			});
		}

		// authors
		if (other.authors != null && !other.authors.equals(authors))
		{
			// Example: this holds [a, b] and other holds [b, c], so added is [c] and deleted is
			// [a]. Because equals compares order, [a, b] against [b, a] reassigns the list but
			// fires no event, since both diffs are empty.
			final ArrayList<String> addedAuthors = new ArrayList<String>(other.authors);
			if (this.authors != null)
			{
				addedAuthors.removeAll(this.authors);
			}
			
			final ArrayList<String> deletedAuthors = this.authors == null ? new ArrayList<String>() : new ArrayList<String>(this.authors);
			deletedAuthors.removeAll(other.authors);
			
			// Takes a fresh copy so later edits to other's list do not reach this changelist.
			authors = new ArrayList<String>(other.authors);
			
			if (!addedAuthors.isEmpty())
			{
				updates.add(new IUpdate()
				{
					public void run()
					{
						for (IReviewSummaryChangelistListener changelistListener : listeners.getListeners())
						{
							changelistListener.authorsAdded(DMReviewSummaryChangelist.this, addedAuthors);
						}
					}
				});
			}
			
			if (!deletedAuthors.isEmpty())
			{
				updates.add(new IUpdate()
				{
					public void run()
					{
						for (IReviewSummaryChangelistListener changelistListener : listeners.getListeners())
						{
							changelistListener.authorsDeleted(DMReviewSummaryChangelist.this, deletedAuthors);
						}
					}
				});
			}
		}

		// name
		if (other.name != null && !other.name.equals(name))
		{
			name = other.name;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryChangelistListener listener : listeners.getListeners())
					{
						listener.nameChanged(DMReviewSummaryChangelist.this, name);
					}
				}
			});
		}

		// description
		if (other.description != null && !other.description.equals(description))
		{
			description = other.description;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryChangelistListener listener : listeners.getListeners())
					{
						listener.descriptionChanged(DMReviewSummaryChangelist.this, description);
					}
				}
			});
		}

		// date
		if (other.date != null && !other.date.equals(date))
		{
			date = other.date;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryChangelistListener listener : listeners.getListeners())
					{
						listener.dateChanged(DMReviewSummaryChangelist.this, date);
					}
				}
			});
		}

		// changes
		if (other.changes != null && changesIsNotEquals(other))
		{
			changes = other.changes;
			updates.add(new IUpdate()
			{
				public void run()
				{
					for (IReviewSummaryChangelistListener listener : listeners.getListeners())
					{
						listener.changelistChanged(DMReviewSummaryChangelist.this, changes);
					}
				}
			});
		}

		// files
		if (other.filesByPath != null)
		{
			// Creates an empty map so the merge below has somewhere to put files that exist only
			// in other.
			if (this.filesByPath == null)
			{
				this.filesByPath = new HashMap<String, DMReviewSummaryFile>();
			}
			// The first function sets back references on the files it receives immediately, not
			// when the update runs, and only the listener call is deferred. The second function
			// sets no references.
			updates.addAll(DmUtils.update(filesByPath, other.filesByPath, new Function<ArrayList<DMReviewSummaryFile>, IUpdate>()
			{
				public IUpdate apply(final ArrayList<DMReviewSummaryFile> addedFiles)
				{
					// assign backwards references
					for (DMReviewSummaryFile file : addedFiles)
					{
						file.initBackReferences(DMReviewSummaryChangelist.this);
					}
					
					return new IUpdate()
					{
						public void run()
						{
							for (IReviewSummaryChangelistListener listener : listeners.getListeners())
							{
									listener.filesAdded(DMReviewSummaryChangelist.this, addedFiles);
								
							}
						}
					};
				}
			}, new Function<ArrayList<DMReviewSummaryFile>, IUpdate>()
			{
					public IUpdate apply(final ArrayList<DMReviewSummaryFile> deletedFiles)
					{
						return new IUpdate()
						{
							public void run()
							{
								for (IReviewSummaryChangelistListener listener : listeners.getListeners())
								{
									listener.filesDeleted(DMReviewSummaryChangelist.this, deletedFiles);
								}
							}
						};
				}
			}));
		}

		return updates;
	}

	/**
	 * Passes the same authors list, date and changes list, so an instance built from this data
	 * shares them with this one.
	 */
	protected InitData copyInitData()
	{
		return new InitData(scmId, name, authors, date, description, changes);
	}

	public DMReviewSummaryChangelist copy()
	{
		// A null map here gives the copy null files, matching the constructor's null branch.
		Collection<DMReviewSummaryFile> newFiles = filesByPath == null ? null : DmUtils.copy(filesByPath.values());
		DMReviewSummaryChangelist newChangelist = new DMReviewSummaryChangelist(copyInitData(), newFiles);
		// The copy shares this instance's SCM materials and id set rather than copying them.
		newChangelist.initBackReferences(scmMaterials, ids);
		return newChangelist;
	}

	public DMScmMaterials getScmMaterials()
	{
		return scmMaterials;
	}

	public Set<Integer> getIds()
	{
		return ids;
	}

	public String getScmId()
	{
		return scmId;
	}

	public String getName()
	{
		return name;
	}

	public ArrayList<String> getAuthors()
	{
		return authors;
	}

	public Date getDate()
	{
		return date;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * Builds a new list on each call, so editing the result leaves the map untouched; the order
	 * follows HashMap iteration, not insertion.
	 */
	public ArrayList<DMReviewSummaryFile> getFiles()
	{
		return filesByPath == null ? null : new ArrayList<DMReviewSummaryFile>(filesByPath.values());
	}

	public List<IReviewSummaryChange> getChanges()
	{
		return changes;
	}

	public void addChangelistListener(IReviewSummaryChangelistListener listener)
	{
		listeners.add(listener);
	}

	public void removeChangelistListener(IReviewSummaryChangelistListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("scmId", scmId);
		builder.append("name", name);
		builder.append("authors", authors);
		builder.append("date", date);
		builder.append("description", description);
		builder.append("filesByPath", filesByPath);
		builder.append("changes", changes);
		return builder.toString();
	}

	/**
	 * Returns true when this side has no list or the sizes differ; otherwise it returns true only
	 * if some element of other is not contained in this list.
	 */
	private boolean changesIsNotEquals(DMReviewSummaryChangelist other)
	{
		if (this.changes == null || other.changes.size() != this.changes.size())
		{
			return true;
		}
		for (IReviewSummaryChange change : other.changes)
		{
			if (!this.changes.contains(change))
			{
				return true;
			}
		}
		return false;
	}
}
