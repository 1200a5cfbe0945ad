/*
 * Command addchangelist, which launches the AddChangelist standalone application with the review
 * spec inherited from AbstractGuiCreateReviewCommand and the given changelist refs.
 */
package com.welvitro.ccollab.client.commands.eclipse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandAddChangelist;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;

import java.util.List;
import java.util.Map;

public class CommandGuiAddChangelist extends AbstractGuiCreateReviewCommand implements ICommandAddChangelist {

    public static final ISimpleCommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandGuiAddChangelist.class, "addchangelist",
            "Attaches an atomic changelist to a Review");

    private IChangelistRef[] changelistRefs;

    @Command.Argument @ValidateBean.Ordering(2) @ValidateBean.Token("changelist") @ValidateBean.Description("SCM-specific ID of an atomic set of changes")
    public void setChangelists(IChangelistRef... changelists) {
        changelistRefs = changelists;
    }

    public IChangelistRef[] getChangelists() {
        return changelistRefs;
    }

    public CommandGuiAddChangelist() {
        super("com.welvitro.collaborator.ui.standalone.AddChangelist");
    }

    @Override
    protected Map<?, ?> getApplicationArguments() {
        // Copied for the same reason as in the parent, because the base map is immutable.
        Map<Object, Object> args = Maps.newHashMap(super.getApplicationArguments());
        // The copied map already holds <review>. This adds <changelists> as a list of each ref's
        // getId string, in array order. setChangelists must have run first, since a null array
        // throws NullPointerException at length.
        List<String> changelists = Lists.newArrayListWithExpectedSize(getChangelists().length);
        for (IChangelistRef changelistRef : getChangelists()) {
            changelists.add(changelistRef.getId());
        }
        args.put("<changelists>", changelists);
        return args;
    }
}
