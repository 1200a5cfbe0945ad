/*
 * Forwards review phase changes and role changes to the shared JiraService, so the linked issue's
 * phase and participant fields follow the review. All other trigger events keep the
 * TriggersAdapter behaviour.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.triggers.TriggersAdapter;

public class JiraTrigger extends TriggersAdapter {
  private JiraService jiraService;

  public JiraTrigger(JiraService jiraService) {
    this.jiraService = jiraService;
  }

  @Override
  public void reviewPhaseChanged(Review review, Phase oldPhase, Phase newPhase, User actor) {
    jiraService.updateReviewPhase(review, newPhase);
  }

  @Override
  public void roleChanged(Review review, User user, Role role) {
    jiraService.updateParticipants(review);
  }
}
