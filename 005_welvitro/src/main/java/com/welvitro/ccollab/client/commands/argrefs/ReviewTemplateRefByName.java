/*
 * Refers to a review template by name and looks it up through the engine only when
 * getReviewTemplate is called; getRef returns the name as given.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ReviewTemplate;

public class ReviewTemplateRefByName implements IReviewTemplateRef {

  public ReviewTemplateRefByName(String name) {
    this.name = name;
  }

  @Override
  public ReviewTemplate getReviewTemplate(Engine engine) throws CollabClientException {
    ReviewTemplate result = engine.reviewTemplateByName(name);
    // An unknown name is reported as an input error instead of returning null.
    if (result == null) throw new CollabClientInvalidInputException("No Review Template named '" + name + "'");
    return result;
  }

  @Override
  public String getRef() {
    return name;
  }

  private String name;
}
