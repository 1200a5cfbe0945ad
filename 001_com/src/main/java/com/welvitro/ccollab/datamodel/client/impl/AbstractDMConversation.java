/*
 * Holds where a conversation began: an origin version id and an origin locator, both carried
 * through GWT serialization and the Convert mapping. Subclasses pass these two values up as an
 * InitData bundle, and getInitData rebuilds that bundle so a subclass can create a new instance
 * with the same origin. equals, hashCode and the shared COMPARATOR all use the same two fields, so
 * objects that are equal also sort together.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.Comparator;

@Convertible
public abstract class AbstractDMConversation implements IsSerializable {
    @Convert
    private Integer originVersionId;

    @Convert
    private ILocator originLocator;

    /**
     * GWT serialization of IsSerializable types needs a no-argument constructor. This one sets the
     * version id to 0, not null, so under equals it differs from an instance built with a null id.
     */
    protected AbstractDMConversation() {
        this(0, null);
    }

    protected AbstractDMConversation(InitData initData) {
        this(initData.originVersionId, initData.originLocator);
    }

    private AbstractDMConversation(Integer originVersionId, ILocator originLocator) {
        this.originVersionId = originVersionId;
        this.originLocator = originLocator;
    }


    public Integer getOriginVersionId() {
        return originVersionId;
    }

    public ILocator getOriginLocator() {
        return originLocator;
    }


    @Override
    public boolean equals(Object obj) {
        // The instanceof test also rejects null, and it accepts any subclass, so two different
        // subclasses with the same id and locator are equal.
        if (!(obj instanceof AbstractDMConversation)) {
            return false;
        }
        AbstractDMConversation that = (AbstractDMConversation)obj;
        return (
                Objects.equal(originVersionId, that.originVersionId) &&
                        Objects.equal(originLocator, that.originLocator)
        );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(originVersionId, originLocator);
    }

    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("originVersionId", originVersionId);
        b.append("originLocator", originLocator);
        return b.toString();
    }


    // region Protected Implementation Members

    protected InitData getInitData() {
        return new InitData(originVersionId, originLocator);
    }


    /**
     * Sorts by version id with nulls first, then by the locators' natural order. For example, ids
     * null, 3, 5 sort in that order, and only equal ids fall through to the locator comparison.
     */
    protected static final Comparator<AbstractDMConversation> COMPARATOR = new Comparator<AbstractDMConversation>() {
        @Override
        public int compare(AbstractDMConversation o1, AbstractDMConversation o2) {
            return ComparisonChain.start()
                    .compare(o1.originVersionId, o2.originVersionId, Ordering.natural().nullsFirst())
                    .compare(o1.originLocator, o2.originLocator)
                    .result();
        }
    };

    // endregion


    public static class InitData {
        protected final Integer originVersionId;
        protected final ILocator originLocator;

        public InitData(Integer originVersionId, ILocator originLocator) {
            this.originVersionId = originVersionId;
            this.originLocator = originLocator;
        }
    }
}
