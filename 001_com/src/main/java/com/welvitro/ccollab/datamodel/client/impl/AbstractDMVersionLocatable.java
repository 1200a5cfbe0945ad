/*
 * Records who created an object and when, plus a back reference to the conversation provider,
 * which turns the creator id into a contributor. The provider reference is GwtTransient and is set
 * only by initBackReferences. After deserialization it stays null until that call, and getCreator
 * with a positive creator id depends on it being set.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.Date;

@Convertible
public abstract class AbstractDMVersionLocatable implements IsSerializable {
    @Convert
    private Integer creatorId;

    @Convert
    protected Date creationDate;

    /** Back reference to the conversation provider, set by initBackReferences. */
    @GwtTransient
    private AbstractDMConversationProvider conversationProvider;


    protected AbstractDMVersionLocatable(InitData initData) {
        this.creatorId = initData.creatorId;
        this.creationDate = initData.creationDate;
    }

    protected AbstractDMVersionLocatable() {
        this.creatorId = null;
        this.creationDate = null;
    }

    protected void initBackReferences(AbstractDMConversationProvider conversationProvider) {
        this.conversationProvider = conversationProvider;
    }

    public AbstractDMConversationProvider getConversationProvider() {
        return this.conversationProvider;
    }

    /**
     * Unboxes creatorId, so a null id, as left by the no-argument constructor, throws
     * NullPointerException here.
     */
    int getCreatorId() {
        return creatorId;
    }

    /**
     * Ids of 0 or below mean no creator and give null. A positive id is looked up through the
     * provider's getUser, which throws if no contributor has that id.
     */
    public DMContributor getCreator() {
        if (creatorId > 0) {
            return this.conversationProvider.getUser(creatorId);
        } else {
            return null;
        }
    }


    public Date getCreationDate() {
        return creationDate;
    }


    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("creatorId", creatorId);
        b.append("creationDate", creationDate);
        return b.toString();
    }


    // region Protected Implementation Members

    protected InitData getInitData() {
        return new InitData(creatorId, creationDate);
    }

    // endregion


    public static class InitData {
        private final Integer creatorId;
        private final Date creationDate;

        public InitData(Integer creatorId, Date creationDate) {
            this.creatorId = creatorId;
            this.creationDate = creationDate;
        }
    }
}
