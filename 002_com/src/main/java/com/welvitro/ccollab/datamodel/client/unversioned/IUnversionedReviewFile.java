/*
 * Combines the review file and conversation provider contracts and adds a getter for the ILocator
 * to start from.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewFile;

public interface IUnversionedReviewFile extends IReviewFile, IUnversionedConversationProvider {

  ILocator getInitialLocator();
}
