/*
 * Contract for reading a review's summary: its participants, general information, defect log, SCM
 * materials and moving-on data, plus registration of listeners for summary changes. It also takes
 * on the conversation-provider and client-event-provider contracts.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.impl.DMReviewParticipant;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Allows you to get review summary information.
 */
public interface IReviewSummary extends IConversationProvider, IClientEventProvider {

  // get review participants.
  HashSet<? extends IReviewParticipant> getParticipants();

  /**
   * Participants are set and read as a map keyed by Integer holding the concrete participant type,
   * while getParticipants returns them as a set of the interface type.
   */
  void setParticipants(HashMap<Integer, DMReviewParticipant> participants);

  HashMap<Integer, DMReviewParticipant> getParticipantsMap();

  IReviewGeneralInfo getGeneralInfo();

  ArrayList<? extends IDefectLogEntry> getDefectLog();

  ArrayList<? extends IScmMaterials> getMaterials();

  IReviewMovingOn getMovingOn();

  void addReviewSummaryListener(IReviewSummaryListener listener);

  void removeReviewSummaryListener(IReviewSummaryListener listener);

  boolean isCommitTodo();
}
