/*
 * Holds one changelist of a review summary (SCM id, name, authors, date, description and files)
 * and merges a newer copy into itself, returning listener notifications that run only when the
 * caller runs them. Files are kept in a map keyed by path, which is the map that updateFrom,
 * getFiles, copy and initBackReferences work on. The owning materials and the id set are not
 * serialized; they come from initBackReferences, which also links every file back to this
 * changelist. copy builds a new instance from the same init data and copied files, then attaches
 * it to the same owner and id set.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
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
import java.util.Set;

@Convertible
public class DMReviewSummaryChangelist implements IReviewSummaryChangelist,
      IUpdateable<DMReviewSummaryChangelist>, IsSerializable {
   @GwtTransient
   private final ListenerList<IReviewSummaryChangelistListener> listeners = new ListenerList<IReviewSummaryChangelistListener>();

   /**
    * Not serialized: set by initBackReferences, and ids may also be replaced by updateFrom.
    */
   @GwtTransient protected DMScmMaterials scmMaterials;
   @GwtTransient protected Set<Integer> ids;

   @Convert private String scmId;
   @Convert private String name;
   @Convert private ArrayList<String> authors;
   @Convert private Date date;
   @Convert private String description;
   @Convert(deprecated = 7014) @GwtTransient private HashMap<Integer, DMReviewSummaryFile> files;
   @Convert(since = 7014) private HashMap<String, DMReviewSummaryFile> filesByPath;

   @SuppressWarnings("UnusedDeclaration") // Default constructor for Serialization
   protected DMReviewSummaryChangelist() {
   }

   /**
    * A null initData leaves the descriptive fields null, and a null files collection leaves both
    * maps null. Two files with the same latest-version id or the same path keep only the last one
    * in that map.
    */
   public DMReviewSummaryChangelist(InitData initData, Collection<DMReviewSummaryFile> files) {
      if(initData != null) {
         this.scmId = initData.scmId;
         this.name = initData.name;
         this.authors = initData.authors;
         this.date = initData.date;
         this.description = initData.description;
      }
      if(files != null) {
         this.files = Maps.newHashMapWithExpectedSize(files.size());
         this.filesByPath = Maps.newHashMapWithExpectedSize(files.size());
         for(DMReviewSummaryFile file : files) {
            this.files.put(file.getLatestVersionId(), file);
            this.filesByPath.put(file.getPath(), file);
         }
      }
   }

   /**
    * Links every file in filesByPath back to this changelist as well as storing the owner and ids.
    */
   protected void initBackReferences(DMScmMaterials scmMaterials, Set<Integer> ids) {
      this.scmMaterials = scmMaterials;
      this.ids = ids;
      if(this.filesByPath != null) {
         for(DMReviewSummaryFile file : this.filesByPath.values()) {
            file.initBackReferences(this);
         }
      }
   }

   /**
    * A null field in other means "unchanged". Each changed field gets its own update, and a field
    * equal to the current value produces none.
    */
   public ArrayList<IUpdate> updateFrom(final DMReviewSummaryChangelist other) {
      if (other == null) {
         throw new IllegalArgumentException("updateFrom(null) not valid");
      }
      ArrayList<IUpdate> updates = Lists.newArrayList();

      // Set equality compares members, so two different Set types holding the same ids count as
      // equal and trigger no update.
      if (other.ids != null && !other.ids.equals(ids)) {
         ids = other.ids;
         updates.add(new IUpdate() { public void run() {
            for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
               listener.idsChanged(DMReviewSummaryChangelist.this, ids);
            }
         } });
      }
      // A null authors list counts as empty. Example: [a, b] becoming [b, c]
      // reports c added and a deleted. [a, b] becoming [b, a] replaces the list but notifies
      // nobody, because both differences are empty.
      if (other.authors != null && !other.authors.equals(authors)) {
         // removeAll drops every occurrence, so [a, a] becoming [a] leaves both differences empty
         // and nobody is notified.
         final ArrayList<String> addedAuthors = new ArrayList<String>(other.authors);
         final ArrayList<String> deletedAuthors = authors == null ? new ArrayList<String>() : new ArrayList<String>(authors);
         addedAuthors.removeAll(deletedAuthors);
         deletedAuthors.removeAll(other.authors);
         // Keeps a copy, so later changes to other's list do not reach this changelist.
         authors = new ArrayList<String>(other.authors);
         if (!addedAuthors.isEmpty()) {
            updates.add(new IUpdate() { public void run() {
               for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
                  listener.authorsAdded(DMReviewSummaryChangelist.this, addedAuthors);
               }
            } });
         }
         if (!deletedAuthors.isEmpty()) {
            updates.add(new IUpdate() { public void run() {
               for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
                  listener.authorsDeleted(DMReviewSummaryChangelist.this, deletedAuthors);
               }
            } });
         }
      }
      if (other.name != null && !other.name.equals(name)) {
         name = other.name;
         updates.add(new IUpdate() { public void run() {
            for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
               listener.nameChanged(DMReviewSummaryChangelist.this, name);
            }
         } });
      }
      if (other.description != null && !other.description.equals(description)) {
         description = other.description;
         updates.add(new IUpdate() { public void run() {
            for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
               listener.descriptionChanged(DMReviewSummaryChangelist.this, description);
            }
         } });
      }
      // Date equality compares milliseconds, so the same instant held in another Date object is
      // not a change.
      if (other.date != null && !other.date.equals(date)) {
         date = other.date;
         updates.add(new IUpdate() { public void run() {
            for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
               listener.dateChanged(DMReviewSummaryChangelist.this, date);
            }
         } });
      }
      if(other.filesByPath != null) {
         updates.addAll(DmUtils.update(filesByPath, other.filesByPath,
            new Function<ArrayList<DMReviewSummaryFile>, IUpdate>() {
               // Added files are linked back to this changelist before the notification is built.
               public IUpdate apply(final ArrayList<DMReviewSummaryFile> addedFiles) {
                  for(DMReviewSummaryFile file : addedFiles) {
                     file.initBackReferences(DMReviewSummaryChangelist.this);
                  }
                  return new IUpdate() { public void run() {
                     for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
                        listener.filesAdded(DMReviewSummaryChangelist.this, addedFiles);
                     }
                  } };
               }
            },
            new Function<ArrayList<DMReviewSummaryFile>, IUpdate>() {
               public IUpdate apply(final ArrayList<DMReviewSummaryFile> deletedFiles) {
                  return new IUpdate() { public void run() {
                     for (IReviewSummaryChangelistListener listener : listeners.getListeners()) {
                        listener.filesDeleted(DMReviewSummaryChangelist.this, deletedFiles);
                     }
                  } };
               }
            })
         );
      }
      return updates;
   }

   /**
    * Passes the same authors list and Date object, so a copy shares these mutable values with this
    * changelist until updateFrom replaces them.
    */
   protected InitData copyInitData() {
      return new InitData(scmId, name, authors, date, description);
   }

   /**
    * The new instance has its own, empty listener list; files pass through DmUtils.copy, while
    * scmMaterials and the ids set are shared by reference.
    */
   public DMReviewSummaryChangelist copy() {
      Collection<DMReviewSummaryFile> newFiles = (filesByPath == null) ? null : DmUtils.copy(filesByPath.values());
      DMReviewSummaryChangelist newChangelist =
            new DMReviewSummaryChangelist(copyInitData(), newFiles);
      newChangelist.initBackReferences(scmMaterials, ids);
      return newChangelist;
   }

   public DMScmMaterials getScmMaterials() {
      return scmMaterials;
   }

   public Set<Integer> getIds() {
      return ids;
   }

   public String getScmId() {
      return scmId;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public ArrayList<String> getAuthors() {
      // Returns the stored list itself, so callers can change it.
      return authors;
   }

   @Override
   public Date getDate() {
      return date;
   }

   @Override
   public String getDescription() {
      return description;
   }

   @Override
   public ArrayList<DMReviewSummaryFile> getFiles() {
      // A new list on every call, or null when the changelist was built without files.
      return filesByPath == null ? null : new ArrayList<DMReviewSummaryFile>(filesByPath.values());
   }

   public void addChangelistListener(IReviewSummaryChangelistListener listener) {
      listeners.add(listener);
   }

   public void removeChangelistListener(IReviewSummaryChangelistListener listener) {
      listeners.remove(listener);
   }
   
   @Override
   public String toString() {
      ToStringBuilder builder = new ToStringBuilder(this);
      builder.append("scmId", scmId);
      builder.append("name", name);
      builder.append("authors", authors);
      builder.append("date", date);
      builder.append("description", description);
      builder.append("filesByPath", filesByPath);
      return builder.toString();
   }

   public static class InitData {
      private String scmId;
      private String name;
      private ArrayList<String> authors;
      private Date date;
      private String description;

      public InitData(String scmId, String name, ArrayList<String> authors, Date date, String description) {
         this.scmId = scmId;
         this.name = name;
         this.authors = authors;
         this.date = date;
         this.description = description;
      }
   }
}
