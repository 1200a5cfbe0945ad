/*
 * Carries a fun-fact string together with a refresh memento string.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface IFunFactData extends IsSerializable {
    public String getFunFact();

    public String getRefreshMemento();

}
