package com.welvitro.collaborator.rtc.process;

public abstract class Component {
    // this class holds only constants
    private Component() {
    }

    /**
     * The link type id relatedReview in CollaboratorService begins with this same prefix.
     */
    public static final String COMPONENT_ID = "com.welvitro.collaborator.rtc.process";
}
