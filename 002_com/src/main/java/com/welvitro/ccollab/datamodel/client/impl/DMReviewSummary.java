package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ArrayLists;
import com.welvitro.util.ListenerList;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@Convertible
public class DMReviewSummary extends AbstractDMConversationProvider implements IReviewSummary, IsSerializable,
      InitAfterDeserialize {
   /**
    * Marked GwtTransient, so listeners are never sent with the object; a deserialized instance
    * starts with the empty list from this initializer, and listeners stay with the instance they
    * were registered on.
    */
   @GwtTransient
   private final ListenerList<IReviewSummaryListener> listeners = new ListenerList<IReviewSummaryListener>();

   @Convert private String updateToken = null;
   @Convert private String name = null;
   @Convert(since = 7078) private boolean isCommitTodo;
   @Convert private DMReviewGeneralInfo generalInfo = null;
   /**
    * Participants keyed by an Integer; a null map in an incoming summary means the part was not
    * sent, and updateFrom then leaves this map alone.
    */
   @Convert private HashMap<Integer, DMReviewParticipant> participants = null;
   @Convert private HashMap<Integer, DMDefectLogEntry> defectLog;
   @Convert protected DMConversation overallConversation;
   @Convert protected HashMap<String, DMScmMaterials> materials;
   @Convert private DMReviewMovingOn movingOn = null;

   /**
    * Used by the serializer, which fills the fields afterwards; initAfterDeserialize must then be
    * called before the children are used through their back references.
    */
   @SuppressWarnings("UnusedDeclaration") // Needed for serialization
   protected DMReviewSummary() {
   }

   /**
    * Stores the maps and child objects from initData by reference, so the caller and this summary
    * share the same HashMap instances.
    */
   public DMReviewSummary(InitData initData) {
      super(initData.superInitData);

      this.updateToken = initData.updateToken;
      this.name = initData.name;
      this.isCommitTodo = initData.isCommitTodo;
      this.generalInfo = initData.generalInfo;
      this.participants = initData.participants;
      this.defectLog = initData.defectLog;
      this.overallConversation = initData.overallConversation;
      this.materials = initData.materials;
      this.movingOn = initData.movingOn;
   }

   /**
    * Each part is checked for null, and so is each map value, because a summary may arrive with
    * parts missing. Without this pass the children's references back to their owner stay unset.
    */
   public void initAfterDeserialize() {
      if (generalInfo != null) {
         generalInfo.initBackReferences(this);
      }
      if (participants != null) {
         for (DMReviewParticipant participant : participants.values()) {
            if (participant != null) {
               participant.initBackReferences(this);
            }
         }
      }
      if (defectLog != null) {
         for (DMDefectLogEntry defectLogEntry : defectLog.values()) {
            if (defectLogEntry != null) {
               defectLogEntry.initBackReference(this);
            }
         }
      }

      if (overallConversation != null) {
         overallConversation.initBackReferences(this);
      }

      if (materials != null) {
         // Iterates entries rather than values because each materials object also receives its own
         // map key.
         for (Map.Entry<String, DMScmMaterials> entry : materials.entrySet()) {
            DMScmMaterials scmMaterials = entry.getValue();
            if (scmMaterials != null) {
               scmMaterials.initBackReferences(this, entry.getKey());
            }
         }
      }
      if (movingOn != null) {
         movingOn.initBackReferences(this);
      }
   }

   /**
    * Merges other into this summary part by part, treating a null part in other as "unchanged".
    * The returned list holds notifications in the order the parts were merged, and none of them
    * has run yet.
    */
   public ArrayList<IUpdate> updateFrom(final DMReviewSummary other) {
      final ArrayList<IUpdate> updates = Lists.newArrayList();
      // The superclass merge runs first, so its notifications come before this class's in the
      // list.
      updates.addAll(super.updateFrom(other));

      if (other.name != null && !other.name.equals(name)) {
         name = other.name;
         updates.add(new IUpdate() { @Override public void run() {
            for (IReviewSummaryListener listener : listeners.getListeners()) {
               // Reads the field when the update runs, not when it was created, so a later merge
               // before running reports the newest name.
               listener.nameChanged(DMReviewSummary.this, name);
            }
         } });
      }

      // A boolean has no null case, so other's value always replaces this one when they differ.
      if (other.isCommitTodo != isCommitTodo) {
         isCommitTodo = other.isCommitTodo;
         updates.add(new IUpdate() { @Override public void run() {
            for (IReviewSummaryListener listener : listeners.getListeners()) {
               listener.isCommitTodoChanged(DMReviewSummary.this, isCommitTodo);
            }
         } });
      }

      // Merges into the existing general info object, so this summary must already have one
      // whenever other carries one.
      if (other.generalInfo != null) {
         updates.addAll(generalInfo.updateFrom(other.generalInfo));
      }

      if (other.participants != null) {
         updates.addAll(DmUtils.update(participants, other.participants,
               new Function<ArrayList<DMReviewParticipant>, IUpdate>() {
                  // Back references for new participants are set during the merge itself, before
                  // any listener is told of them.
                  @Override public IUpdate apply(final ArrayList<DMReviewParticipant> addedParticipants) {
                     for (DMReviewParticipant addedParticipant : addedParticipants) {
                        addedParticipant.initBackReferences(DMReviewSummary.this);
                     }
                     return new IUpdate() { @Override public void run() {
                        for (IReviewSummaryListener listener : listeners.getListeners()) {
                           listener.participantsAdded(DMReviewSummary.this, addedParticipants);
                        }
                     } };
                  }
               },
               new Function<ArrayList<DMReviewParticipant>, IUpdate>() {
                  @Override public IUpdate apply(final ArrayList<DMReviewParticipant> removedParticipants) {
                     return new IUpdate() { @Override public void run() {
                        for (IReviewSummaryListener listener : listeners.getListeners()) {
                           listener.participantsRemoved(DMReviewSummary.this, removedParticipants);
                        }
                     } };
                  }
               }));
      }

      if(other.defectLog != null) {
         updates.addAll(updateDefectLog(other.defectLog));  
      }

      if (other.overallConversation != null) {
         updates.addAll(overallConversation.updateFrom(other.overallConversation));
      }

      if (other.materials != null) {
         updates.addAll(updateMaterials(other.materials));
      }

      if (other.movingOn != null) {
         updates.addAll(movingOn.updateFrom(other.movingOn));
      }

      // Because this assignment comes after every merge step, an exception in any of those steps
      // propagates with the earlier token still in place.
      this.updateToken = other.updateToken; // Last, so it's not set in case of a failure during update
      return updates;
   }

   /**
    * Merges the defect log with the same added/removed callback pattern as participants; added
    * entries are linked back through initBackReference, in the singular form.
    */
   protected ArrayList<IUpdate> updateDefectLog(HashMap<Integer, DMDefectLogEntry> otherDefectLog) {
      return DmUtils.update(defectLog, otherDefectLog,
            new Function<ArrayList<DMDefectLogEntry>, IUpdate>() {
               @Override public IUpdate apply(final ArrayList<DMDefectLogEntry> newDefectLog) {
                  for (DMDefectLogEntry newDefectLogEntry : newDefectLog) {
                     newDefectLogEntry.initBackReference(DMReviewSummary.this);
                  }
                  return new IUpdate() { @Override public void run() {
                     for (IReviewSummaryListener listener : listeners.getListeners()) {
                        listener.defectLogAdded(DMReviewSummary.this, newDefectLog);
                     }
                  } };
               }
            },
            new Function<ArrayList<DMDefectLogEntry>, IUpdate>() {
               @Override public IUpdate apply(final ArrayList<DMDefectLogEntry> deletedDefectLog) {
                  return new IUpdate() { @Override public void run() {
                     for (IReviewSummaryListener listener : listeners.getListeners()) {
                        listener.defectLogDeleted(DMReviewSummary.this, deletedDefectLog);
                     }
                  } };
               }
            });
   }

   /**
    * Merges SCM materials; unlike the other parts, each added object also needs its key in the
    * materials map.
    */
   protected List<IUpdate> updateMaterials(HashMap<String, DMScmMaterials> otherMaterials) {
      return DmUtils.update(materials, otherMaterials,
            new Function<ArrayList<DMScmMaterials>, IUpdate>() {
               @Override public IUpdate apply(final ArrayList<DMScmMaterials> addedScmMaterials) {
                  // Finds each added object's key by inverting the map. Guava's ImmutableBiMap
                  // rejects null values and two keys with equal values, so either case throws
                  // here. If an added object is not in materials when this runs, get returns null
                  // and that null becomes its key.
                  ImmutableBiMap<DMScmMaterials, String> materialsMap = ImmutableBiMap.copyOf(materials).inverse();
                  for (DMScmMaterials added : addedScmMaterials) {
                     added.initBackReferences(DMReviewSummary.this, materialsMap.get(added));
                  }
                  return new IUpdate() { @Override public void run() {
                     for (IReviewSummaryListener listener : listeners.getListeners()) {
                        listener.scmMaterialsAdded(DMReviewSummary.this, addedScmMaterials);
                     }
                  } };
               }
            },
            new Function<ArrayList<DMScmMaterials>, IUpdate>() {
               @Override public IUpdate apply(final ArrayList<DMScmMaterials> deletedScmMaterials) {
                  return new IUpdate() { @Override public void run() {
                     for (IReviewSummaryListener listener : listeners.getListeners()) {
                        listener.scmMaterialsDeleted(DMReviewSummary.this, deletedScmMaterials);
                     }
                  } };
               }
            });
   }

   public String getUpdateToken() {
      return updateToken;
   }

   public String getName() {
      return name;
   }

   public boolean isCommitTodo() {
      return isCommitTodo;
   }

   public DMReviewGeneralInfo getGeneralInfo() {
      return generalInfo;
   }

   public HashMap<Integer, DMReviewParticipant> getParticipantsMap() {
      return participants;
   }

   /**
    * Builds a new set on every call, so changing it does not change the summary; participants that
    * are equal by equals collapse into one entry.
    */
   public HashSet<DMReviewParticipant> getParticipants() {
      return Sets.newHashSet(participants.values());
   }

   /**
    * Replaces the map directly: no back references are set and no listener is notified.
    */
   public void setParticipants(HashMap<Integer, DMReviewParticipant> participants) {
      this.participants = participants;
   }

   /**
    * Returns a new list of the current entries, in HashMap order.
    */
   public ArrayList<DMDefectLogEntry> getDefectLog() {
      return new ArrayList<DMDefectLogEntry>(defectLog.values());
   }

   public ArrayList<DMScmMaterials> getMaterials() {
      return new ArrayList<DMScmMaterials>(materials.values());
   }

   public DMReviewMovingOn getMovingOn() {
      return movingOn;
   }

   public void addReviewSummaryListener(IReviewSummaryListener listener) {
      listeners.add(listener);
   }

   public void removeReviewSummaryListener(IReviewSummaryListener listener) {
      listeners.remove(listener);
   }

   /**
    * Reached through the general info's template, so both must be non-null.
    */
   public ArrayList<? extends ICustomField> getDefectCustomFields() {
      return generalInfo.getTemplate().getDefectCustomFields();
   }

   public DMConversation getOverallConversation() {
      return overallConversation;
   }

   /**
    * This provider exposes no conversation list and allows no new conversations; the summary's
    * conversation is reached only through getOverallConversation.
    */
   @Override public ArrayList<? extends IConversation> getConversations() {
      return ArrayLists.emptyArrayList();
   }

   @Override public boolean allowsNewConversations() {
      return false;
   }

   public String toString() {
      ToStringBuilder builder = new ToStringBuilder(this);
      builder.append("super()", super.toString());
      builder.append("updateToken", updateToken);
      builder.append("name", name);
      builder.append("generalInfo", generalInfo);
      builder.append("participants", participants);
      builder.append("defectLog", defectLog);
      builder.append("overallConversation", overallConversation);
      builder.append("materials", materials);
      builder.append("movingOn", movingOn);
      return builder.toString();
   }

   /**
    * Carries the constructor's arguments in one object, and the superclass's InitData with them.
    */
   public static class InitData {
      private final AbstractDMConversationProvider.InitData superInitData;
      private final String updateToken;
      private final String name;
      private final boolean isCommitTodo;
      private final DMReviewGeneralInfo generalInfo;
      private final HashMap<Integer, DMReviewParticipant> participants;
      private final HashMap<Integer, DMDefectLogEntry> defectLog;
      private final DMConversation overallConversation;
      private final HashMap<String, DMScmMaterials> materials;
      private final DMReviewMovingOn movingOn;

      public InitData(AbstractDMConversationProvider.InitData superInitData, String updateToken, String name,
            boolean isCommitTodo, DMReviewGeneralInfo generalInfo, HashMap<Integer, DMReviewParticipant> participants,
            HashMap<Integer, DMDefectLogEntry> defectLog, DMConversation overallConversation,
            HashMap<String, DMScmMaterials> materials, DMReviewMovingOn movingOn) {
         this.superInitData = superInitData;
         this.updateToken = updateToken;
         this.name = name;
         this.isCommitTodo = isCommitTodo;
         this.generalInfo = generalInfo;
         this.participants = participants;
         this.defectLog = defectLog;
         this.overallConversation = overallConversation;
         this.materials = materials;
         this.movingOn = movingOn;
      }
   }
}
