/*
 * Action item that also exposes its review title, author text, deadline and phase;
 * isAuthorCurrentUser returns a boxed Boolean rather than boolean.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IActionItem;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.Date;

public interface IUnversionedActionItem extends IActionItem {
	String getReviewTitle();

	String getAuthorText();

	Boolean isAuthorCurrentUser();

	Date getDeadline();

	Phase getPhase();
}
