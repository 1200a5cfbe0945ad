package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;

public interface IDefectRef {

    /**
     * getId resolves only the id. getDefect also loads the Defect.
     */
    Integer getId() throws CollabClientInvalidInputException;
    Defect getDefect(Engine engine) throws CollabClientInvalidInputException;
}
