/*
 * Supplies conversations keyed by locator; IFileDiffModel.Version extends it.
 */
package com.welvitro.ccollab.datamodel.client2;

import com.welvitro.ccollab.datamodel.client.ILocator;

import java.util.Map;

public interface IConversationProvider {
    public Map<ILocator, IFileDiffModel.IConversation> getConversations();
}
