/*
 * Carries the data for the Add Participants screen as a GWT-serializable value object: the users,
 * the group tree, a flag for each list telling whether it is partial, and the recent participants.
 * The public constructor sets every field once, and callers only read them through getters.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IRecentParticipants;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.impl.DMRecentParticipants;

import java.util.ArrayList;

/**
 * Value object with the data for the Add Participants screen.
 */
public class AddParticipantsData implements IsSerializable {
    private ArrayList<? extends IUser> users;
    /**
     * These are boxed Booleans filled from primitive booleans by the public constructor. Only an
     * instance that starts from the private no-argument constructor has them null before its
     * fields are filled in.
     */
    private Boolean partialUsers;
    private GroupsList pools;
    private Boolean partialGroups;
    private DMRecentParticipants recentParticipants;

    public static final int DAYS_ASSIGNMENT_IS_RECENT = 60;

    public AddParticipantsData(final ArrayList<? extends IUser> users,
                               final boolean isUserListPartial, final GroupsList pools,
                               final boolean isGroupListPartial, final DMRecentParticipants recentParticipants) {
        this.users = users;
        this.pools = pools;
        this.partialUsers = isUserListPartial;
        this.partialGroups = isGroupListPartial;
        this.recentParticipants = recentParticipants;
    }

    /**
     * GWT RPC needs a no-argument constructor to rebuild the object. Making it private forces
     * other code to go through the full constructor.
     */
    @SuppressWarnings("unused")
    private AddParticipantsData() {
    }

    public ArrayList<? extends IUser> getUsers() {
        return users;
    }

    public Boolean isPartialUsers() {
        return partialUsers;
    }

    public GroupsList getPools() {
        return pools;
    }

    public Boolean isPartialGroups() {
        return partialGroups;
    }

    /**
     * Returns the stored DMRecentParticipants under the IRecentParticipants interface type, so
     * callers see only that interface.
     */
    public IRecentParticipants getRecentParticipants() {
        return recentParticipants;
    }
}
