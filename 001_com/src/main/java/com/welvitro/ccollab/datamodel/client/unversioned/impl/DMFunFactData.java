/*
 * Holds a refresh memento and a fun-fact text, set by the package-private constructor and read
 * through the IFunFactData getters; toString prints both.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.client.unversioned.IFunFactData;

/**
 * See {@link IFunFactData} for docs.
 */
public class DMFunFactData implements IFunFactData {

    private String refreshMemento;
    private String funFact;

    /**
     * Leaves both strings null; code outside this package and class cannot use it, so other code
     * builds instances through the two-argument constructor.
     */
    private DMFunFactData() {
        super();
    }

    DMFunFactData(String refreshMemento, String funFact) {
        this.refreshMemento = refreshMemento;
        this.funFact = funFact;
    }

    @Override
    public String getRefreshMemento() {
        return this.refreshMemento;
    }

    @Override
    public String getFunFact() {
        return this.funFact;
    }

    @Override
    public String toString() {
        return getClass().getName() + " {"
            + "\n    refreshMemento: " + refreshMemento
            + "\n    funFact: " + funFact
            + "\n}";
    }
    
    

}
