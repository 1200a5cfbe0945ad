/*
 * Joins the AutomaticLink contract with HasId, so an implementation exposes AutomaticLink's
 * members together with an Integer id.
 */
package com.welvitro.collaborator.json.interfaces.automaticlink.response;

import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.review.AutomaticLink;

public interface AdminAutomaticLink extends HasId, AutomaticLink {
}
